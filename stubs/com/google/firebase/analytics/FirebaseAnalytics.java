// Stand-in for Firebase Analytics (analytics service): nothing is sent; every event, screen, user
// property and user id it is given is written to logcat under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Only logs: setCurrentScreen ignores screenClassOverride here, whereas the real call records it
 * as the screen class.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setMinimumSessionDuration(long milliseconds) {
        Log.i(TAG, "minimum session duration: " + milliseconds + " ms");
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("event: ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "screen: " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property: " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id: " + id);
    }
}
