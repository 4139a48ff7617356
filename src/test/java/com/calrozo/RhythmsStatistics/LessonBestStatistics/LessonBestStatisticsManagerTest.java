/*
 * Checks that the best score kept for a user, lesson and game mode is replaced only by a higher
 * one. Each save goes through the begin, save and commit sequence a caller uses. The stored value
 * is read back after the saves. Best scores are wiped before each test, so rows from earlier tests
 * cannot raise the bar.
 */
package com.calrozo.RhythmsStatistics.LessonBestStatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: the app's own one starts importing the bundled catalogue into the store.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LessonBestStatisticsManagerTest {

    @Before
    public void clearBestScores() {
        LessonBestStatisticsManager.clearData();
    }

    @Test
    public void keepsOnlyAStrictlyBetterScore() {
        assertTrue(save(50));
        // A lower score returns false, and an equal one does too. After the first 50, both 40 and
        // another 50 leave the stored 50 in place.
        assertFalse(save(40));
        assertFalse(save(50));
        assertEquals(50, LessonBestStatisticsManager.getLessonPoints("user", 7, 1));

        assertTrue(save(60));
        assertEquals(60, LessonBestStatisticsManager.getLessonPoints("user", 7, 1));
    }

    private static boolean save(int points) {
        LessonDetailedStatistic attempt = new LessonDetailedStatistic();
        attempt.setLessonId(7);
        attempt.setUserId("user");
        attempt.setGameMode(1);
        attempt.setPoints(points);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The manager writes through the caller's realm, so it must be called inside the open
        // transaction. Its result tells whether the stored best was replaced.
        boolean saved = LessonBestStatisticsManager.saveLessonResultsIfBetter(realm, attempt);
        realm.commitTransaction();
        realm.close();
        return saved;
    }
}
