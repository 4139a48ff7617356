// Stand-in for Firebase Cloud Messaging (push service): a received message. Its notification
// part exists when the bundle it is made from holds a "body" text.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        String body = bundle.getString("body");
        mNotification = body == null ? null : new Notification(body);
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
