/*
 * Checks how a user's level is recounted from best lesson scores. Setup stores two level-1 lessons
 * of weight 10 and 20 and removes earlier level rows and best scores, so level 1 needs 2 × (10 +
 * 20) = 60 points. Each play saves a best score and recounts the level in a single transaction.
 * The level row is read plainly and also as a stored row with a change listener, whose
 * notifications arrive only when the main looper runs.
 */
package com.calrozo.RhythmsStatistics.UserLevelStatistic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.rhythmsshared.Settings;

import io.realm.ObjectChangeSet;
import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// A plain Application: the app's own one starts importing the bundled catalogue into the store.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class UserLevelStatisticsManagerTest {
    private static final String USER = "user";

    @Before
    public void storeTwoLevelOneLessons() {
        // Analytics gets the application and the settings id before any recount runs.
        Analytics.init(RuntimeEnvironment.getApplication(), null, Settings.GOOGLE_ANALYTICS_ID);
        LessonBestStatisticsManager.clearData();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Level rows of earlier tests are deleted, so the first recount starts with no row for
        // this user.
        realm.where(UserLevelStatistic.class).findAll().deleteAllFromRealm();
        realm.where(Lesson.class).findAll().deleteAllFromRealm();
        realm.copyToRealm(lesson(1, 10));
        realm.copyToRealm(lesson(2, 20));
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void raisesTheLevelOnceItsPointsReachTwiceTheLessonWeights() {
        play(1, 30);
        play(2, 29);
        UserLevelStatistic statistic = UserLevelStatisticsManager.getUserLevelStatistic(USER, false);
        // The best scores sum to 30 + 29 = 59, one short of the 60 required, so the level stays at
        // 1.
        assertEquals(1, statistic.getUserLevel());
        assertEquals(59, statistic.getUserPoints());
        assertEquals(60, statistic.getRequiredPoints());

        // The lessons list keeps the stored row and watches it for level changes.
        List<Integer> watchedLevels = new ArrayList<>();
        // With true the returned row accepts a change listener, which records the level it sees on
        // each change.
        UserLevelStatisticsManager.getUserLevelStatistic(USER, true).addChangeListener(
                (UserLevelStatistic kept, ObjectChangeSet changes) -> watchedLevels.add(kept.getUserLevel()));
        // Lesson 2's best rises from 29 to 30, so the points reach 30 + 30 = 60 and the level
        // becomes 2.
        play(2, 30);
        assertEquals(2, UserLevelStatisticsManager.getUserLevelStatistic(USER, false).getUserLevel());
        // Realm delivers change notifications through the main looper, so the list stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // There is exactly one notification, carrying level 2, because the earlier plays ran
        // before the listener was added.
        assertEquals(List.of(2), watchedLevels);
    }

    /**
     * Saves the best score and recounts the level in one transaction, as a finished game does.
     */
    private static void play(int lessonId, int points) {
        LessonDetailedStatistic attempt = new LessonDetailedStatistic();
        attempt.setLessonId(lessonId);
        attempt.setUserId(USER);
        attempt.setPoints(points);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LessonBestStatisticsManager.saveLessonResultsIfBetter(realm, attempt);
        // The recount runs after the best score is saved in the same transaction, so it already
        // counts the new score.
        UserLevelStatisticsManager.updateUserLevelStatistic(realm, USER);
        realm.commitTransaction();
        realm.close();
    }

    private static Lesson lesson(int id, int weight) {
        Lesson lesson = new Lesson();
        lesson.realmSet$id(id);
        lesson.realmSet$level(1);
        lesson.realmSet$weight(weight);
        return lesson;
    }
}
