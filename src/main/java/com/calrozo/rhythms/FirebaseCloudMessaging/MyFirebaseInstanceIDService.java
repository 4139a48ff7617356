/*
 * When Firebase issues a new messaging token, the previously cached token is kept as the old one,
 * the new token is cached, and the topic subscription is refreshed. Then, on the main thread, both
 * tokens are sent for the logged-in user to the server. The order in onNewToken matters: the cache
 * must be read into the old-token slot before cacheFcmToken overwrites it.
 */
package com.calrozo.rhythms.FirebaseCloudMessaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserFcmTokenManager;
import com.tordevio.rhythmsuser.UserManager;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        MyLog.d("Refreshed token: " + token);
        // Must run before cacheFcmToken, since getCachedFcmToken still returns the previous token
        // here.
        UserFcmTokenManager.saveOldFcmToken(UserFcmTokenManager.getCachedFcmToken());
        // Cached first because updateFirebaseMessagingChannelSubscriptionState returns early while
        // the cached token is empty.
        UserFcmTokenManager.cacheFcmToken(token);
        RhythmsNotificationUtils.updateFirebaseMessagingChannelSubscriptionState(getApplication());

        sendRegistrationToServer();
    }

    private void sendRegistrationToServer() {
        ((MainApplication)getApplication()).runOnMainThread(() -> {
            // When no user is logged in, nothing is sent.
            if (UserManager.isLoggedIn()) {
                User user = UserManager.getCurrentUser();
                if (UserManager.isLoggedIn())
                    ((MainApplication)getApplication()).getUserApiManager().updateUserFcmToken(
                            user.getId(),
                            UserFcmTokenManager.getCachedFcmToken(),
                            UserFcmTokenManager.getOldFcmToken());
            }
        });
    }
}
