// Stand-in for Firebase Cloud Messaging (push service): no server is reached. Topic subscribe and
// unsubscribe record the topic in memory, log it and succeed.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging sInstance = new FirebaseMessaging();

    private final Set<String> mTopics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return sInstance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        mTopics.add(topic);
        Log.i("FirebaseMessaging", "subscribed to topic " + topic + "; topics now " + mTopics);
        return new Task<>(null, null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribed from topic " + topic + "; topics now " + mTopics);
        return new Task<>(null, null);
    }
}
