/*
 * Exercises storage of single lesson attempts. Two attempts are written in one transaction and
 * read back for their user. One is then deleted by its id, and the remaining list is checked.
 * Saved attempts are cleared before each test, so the counts start at zero.
 */
package com.calrozo.RhythmsStatistics.LessonDetailedStatistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import io.realm.Realm;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application: the app's own one starts importing the bundled catalogue into the store.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LessonDetailedStatisticsManagerTest {

    @Before
    public void clearAttempts() {
        LessonDetailedStatisticsManager.clearData();
    }

    @Test
    public void savedAttemptIsReturnedUntilItsIdIsRemoved() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LessonDetailedStatisticsManager.saveLessonDetailedStatistic(realm, attempt(40));
        LessonDetailedStatisticsManager.saveLessonDetailedStatistic(realm, attempt(70));
        realm.commitTransaction();

        // Read outside any transaction. The two rows come back in the order they were saved, so
        // index 0 holds 40 points.
        List<LessonDetailedStatistic> saved = LessonDetailedStatisticsManager.getLessonResultsForUserId("user");
        assertEquals(2, saved.size());
        assertEquals(40, saved.get(0).getPoints());

        realm.beginTransaction();
        // The id is taken from the returned row, because the attempt objects built below never had
        // one set. The removal takes a set of ids, so the single id is wrapped in a one-element
        // set.
        LessonDetailedStatisticsManager.removeDetailedLessonStatisticsForIds(realm,
                new HashSet<>(Collections.singletonList(saved.get(0).getId())));
        realm.commitTransaction();
        realm.close();

        List<LessonDetailedStatistic> left = LessonDetailedStatisticsManager.getLessonResultsForUserId("user");
        assertEquals(1, left.size());
        // Only the 70-point attempt is left, which shows that the removal matched by id and not by
        // user or lesson.
        assertEquals(70, left.get(0).getPoints());
    }

    private static LessonDetailedStatistic attempt(int points) {
        LessonDetailedStatistic attempt = new LessonDetailedStatistic();
        attempt.setLessonId(3);
        attempt.setUserId("user");
        attempt.setPoints(points);
        return attempt;
    }
}
