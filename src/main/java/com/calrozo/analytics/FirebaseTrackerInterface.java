/*
 * Operations Analytics forwards to its Firebase-side tracker: events with an optional typed label
 * or numeric value, screen views, user properties, user id, and teardown.
 */
package com.calrozo.analytics;

import android.app.Activity;

public interface FirebaseTrackerInterface {
    void onDestroy();
    void trackEvent(String name, String action, String label, String labelType);
    void trackValuedEvent(String name, String action, long value, String label, String labelType);
    void trackOpenScreen(Activity activity, String screenName);
    void setUserProperty(String userPropertyName, String userPropertyValue);
    void setUserId(String userId);
}
