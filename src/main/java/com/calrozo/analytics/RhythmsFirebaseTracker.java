/*
 * Firebase Analytics implementation of FirebaseTrackerInterface. Event names are built from
 * category and action, normalised by prepareString and cut to 40 characters. A label is attached
 * as a string parameter keyed by its label type, cut to 100 characters, only when both label and
 * type are non-null. Screens, user properties and user id are handed to Firebase Analytics
 * directly.
 */
package com.calrozo.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class RhythmsFirebaseTracker implements FirebaseTrackerInterface {

    /**
     * Set in the constructor and cleared by onDestroy; every other method calls through it, so the
     * tracker is unusable after onDestroy.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final int MAX_NAME_LENGTH = 40;
    private static final int MAX_LABEL_LENGTH = 100;

    public RhythmsFirebaseTracker(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // track sessions longer than 1000 ms
        mFirebaseAnalytics.setMinimumSessionDuration(1000);
    }

    @Override
    public void onDestroy() {
        mFirebaseAnalytics = null;
    }

    /**
     * Example: name "Lesson", action "Skip clicked", label "3", type lesson_id logs
     * lesson_skip_clicked with parameter lesson_id="3". A null action makes the name the
     * normalised category alone.
     */
    @Override
    public void trackEvent(String name, String action, String label, String labelType) {
        Bundle firebaseParams = new Bundle();
        // optional parameters
        if (label != null && labelType != null) {
            String correctLabel;
            if (label.length() > MAX_LABEL_LENGTH) {
                correctLabel = label.substring(0, MAX_LABEL_LENGTH);
            } else {
                correctLabel = label;
            }
            firebaseParams.putString(labelType, correctLabel);
        }

        String firebaseEventName = prepareString(name+"_"+action);
        if (action == null) {
            firebaseEventName = prepareString(name);
        }

        String correctName;
        if (firebaseEventName.length() > MAX_NAME_LENGTH) {
            correctName = firebaseEventName.substring(0, MAX_NAME_LENGTH);
        } else {
            correctName = firebaseEventName;

        }
        mFirebaseAnalytics.logEvent(correctName, firebaseParams);
    }

    /**
     * Like trackEvent, but the Bundle always holds the number under the "value" key, whether or
     * not a label is attached.
     */
    @Override
    public void trackValuedEvent(String name, String action, long value, String label, String labelType) {
        Bundle firebaseParams = new Bundle();
        // value is always sent
        firebaseParams.putLong("value", value);
        // optional parameters
        if (label != null && labelType != null) {
            String correctLabel;
            if (label.length() > MAX_LABEL_LENGTH) {
                correctLabel = label.substring(0, MAX_LABEL_LENGTH);
            } else {
                correctLabel = label;
            }
            firebaseParams.putString(labelType, correctLabel);
        }

        String firebaseEventName = prepareString(name+"_"+action);
        if (action == null) {
            firebaseEventName = prepareString(name);
        }

        String correctName;
        if (firebaseEventName.length() > MAX_NAME_LENGTH) {
            correctName = firebaseEventName.substring(0, MAX_NAME_LENGTH);
        } else {
            correctName = firebaseEventName;

        }
        mFirebaseAnalytics.logEvent(correctName, firebaseParams);
    }

    /**
     * The screen name is normalised the same way as event names but not truncated.
     */
    @Override
    public void trackOpenScreen(Activity activity, String screenName) {
        mFirebaseAnalytics.setCurrentScreen(activity, prepareString(screenName), null);
    }

    @Override
    public void setUserProperty(String userPropertyName, String userPropertyValue) {
        mFirebaseAnalytics.setUserProperty(userPropertyName, userPropertyValue);
    }

    @Override
    public void setUserId(String userId) {
        mFirebaseAnalytics.setUserId(userId);
    }

    /**
     * Lowercases with the default locale, turns spaces into underscores and removes colons;
     * replaceAll reads its first argument as a regex, here just a plain space or colon.
     * "Lesson_Skip clicked" becomes "lesson_skip_clicked".
     */
    private String prepareString(String rawString) {
        return rawString.toLowerCase()
                .replaceAll(" ", "_")
                .replaceAll(":", "")
                ;
    }

}
