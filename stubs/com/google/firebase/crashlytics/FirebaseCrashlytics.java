// Stand-in for Firebase Crashlytics (crash reporting service): nothing is uploaded; each message
// is written to logcat under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
