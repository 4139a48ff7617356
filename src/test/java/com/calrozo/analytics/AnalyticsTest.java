/*
 * Checks how an event name is formed from a category and an action: it is lower-cased, runs of
 * other characters become single underscores, and the result is cut to 40 characters, then looked
 * for in logcat under the FirebaseAnalytics tag.
 */
package com.calrozo.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The Firebase Analytics stand-in writes each event it is given to logcat.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class AnalyticsTest {

    @Test
    public void eventNameIsLowerCasedUnderscoredAndCutTo40Characters() {
        Application app = RuntimeEnvironment.getApplication();
        Analytics.init(app, new RhythmsFirebaseTracker(app), "UA-test");

        // The joined name lesson_remove_from_favorite_clicked_from_pregame_screen is 40 characters
        // long up to the second "from", where it is cut. The ": " becomes one underscore.
        Analytics.trackAnalyticsEvent("Lesson", "Remove from favorite clicked: from pregame screen");

        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("event: lesson_remove_from_favorite_clicked_from")));
    }
}
