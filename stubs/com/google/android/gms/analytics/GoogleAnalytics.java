// Stand-in for Google Analytics (analytics service): nothing is sent. Its trackers write every hit
// and field to logcat under the tag "GoogleAnalytics".
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        Log.i(TAG, "dry run: " + dryRun);
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "new tracker " + trackingId);
        return new Tracker();
    }

    public void dispatchLocalHits() {
        // hits are logged when sent, so nothing waits here
    }
}
