// Stand-in for Google Analytics (analytics service): logs each hit, with the current screen name,
// and each field it is given to logcat under the tag "GoogleAnalytics"; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String mScreenName;

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void set(String key, String value) {
        Log.i(GoogleAnalytics.TAG, "set " + key + "=" + value);
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, "hit " + hit + (mScreenName == null ? "" : " on screen " + mScreenName));
    }
}
