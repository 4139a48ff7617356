/*
 * Keeps the device's subscription to the "general_v1" topic in step with three inputs: the cached
 * token, the device notification setting and the logged-in user's "P1" setting. It also registers
 * the app's notification channel on Android O and later.
 */
package com.calrozo.rhythms.FirebaseCloudMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calrozo.rhythms.R;
import com.calrozo.utils.System.NotificationUtils;
import com.tordevio.rhythmsuser.UserFcmTokenManager;
import com.tordevio.rhythmsuser.UserManager;

public class RhythmsNotificationUtils {

    public static void updateFirebaseMessagingChannelSubscriptionState(Context context) {
        String currentToken = UserFcmTokenManager.getCachedFcmToken();
        // No cached token yet means nothing is changed; onNewToken calls this again once a token
        // is cached.
        if (currentToken.isEmpty()) {
            return;
        }

        if (!NotificationUtils.areNotificationsEnabledInDeviceSettings(context)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("general_v1");
            return;
        }

        // Unsubscribes only a logged-in user with "P1" off; a logged-out user stays subscribed
        // while device notifications are enabled.
        if (UserManager.isLoggedIn() && !UserManager.getCurrentUser().getNotificationByName("P1")) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("general_v1");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("general_v1");
        }

    }

    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String channelId = "10010";
        String channelName = context.getString(R.string.notifications_channel_name);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // getSystemService may return null, in which case no channel is created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
