/*
 * Handles incoming Firebase messages by logging the body of those carrying a notification payload.
 */
package com.calrozo.rhythms.FirebaseCloudMessaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calrozo.utils.System.MyLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages have no notification part and are ignored.
        if (remoteMessage.getNotification() != null) {
            MyLog.d("Received notification. Message: " + remoteMessage.getNotification().getBody());
        }
    }

}
