// Stand-in for Firebase Cloud Messaging (push service): the Service base class of the app's
// messaging services. No push server reaches it here, so onNewToken and onMessageReceived are
// called only by whoever starts them; by default they do nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
