/*
 * Keeps a UserLevelStatistic row per user id in Realm, in step with lesson best scores.
 * updateUserLevelStatistic reads the highest played lesson level and that level's points from
 * LessonBestStatisticsManager, decides whether the user has moved up, and upserts the row through
 * the realm it is given. Because it calls copyToRealmOrUpdate, the caller must already have a
 * write transaction open. getUserLevelStatistic reads the row either detached or live, and
 * debugSetUserLevel overwrites the level and clears the points.
 */
package com.calrozo.RhythmsStatistics.UserLevelStatistic;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.utils.Other.RealmUtils;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;

public class UserLevelStatisticsManager {

    /**
     * findFirst is used, so if several rows share a userId, only the first match is refreshed.
     */
    public static void updateUserLevelStatistic(Realm realm, String userId) {
        UserLevelStatistic statistic = realm
                .where(UserLevelStatistic.class)
                .equalTo("userId", userId)
                .findFirst();

        // A missing row gets the next id from RealmUtils and stays unmanaged until
        // copyToRealmOrUpdate writes it below.
        if (statistic == null) {
            statistic = new UserLevelStatistic();
            statistic.setId(RealmUtils.getAutoIncrementId(realm, UserLevelStatistic.class));
            statistic.setUserId(userId);
        }

        int maxPlayedLevel = LessonBestStatisticsManager.getMaxPlayedLessonLevel(userId);
        int requiredPointsForMaxPlayedLevel = getRequiredPoints(maxPlayedLevel);
        int userPointsForMaxPlayedLevel = LessonBestStatisticsManager.getLevelPoints(userId, maxPlayedLevel);

        // Example: the max played level is 2, it needs 40 points and the user has 40. The row
        // becomes level 3, with level 3's requirement and 0 points. With 30 points it stays at
        // level 2 with 30 of 40.
        if (userPointsForMaxPlayedLevel >= requiredPointsForMaxPlayedLevel) {
            // level up
            statistic.setUserLevel(maxPlayedLevel + 1);
            statistic.setRequiredPoints(getRequiredPoints(statistic.getUserLevel()));
            statistic.setUserPoints(0);

            MyLog.d("User level up from " + maxPlayedLevel + " to " + (maxPlayedLevel + 1));
            Analytics.trackUserProperty("current_level", "" + (maxPlayedLevel + 1));
            Analytics.trackLevelUnlocked(maxPlayedLevel + 1);
        } else {
            // keep level as is
            if (maxPlayedLevel == 0) {
                maxPlayedLevel = 1;
            }
            statistic.setUserLevel(maxPlayedLevel);
            statistic.setRequiredPoints(requiredPointsForMaxPlayedLevel);
            statistic.setUserPoints(userPointsForMaxPlayedLevel);
            Analytics.trackUserProperty("current_level", "" + maxPlayedLevel);
        }

        realm.copyToRealmOrUpdate(statistic);

        MyLog.d("Recounted required points. New value: " + statistic.getRequiredPoints() +
                ", user points: " + statistic.getUserPoints() +
                ", user level: " + statistic.getUserLevel() +
                "; max played level: " + maxPlayedLevel +
                ", required points for max played level: " + requiredPointsForMaxPlayedLevel +
                ", user points for max played level: " + userPointsForMaxPlayedLevel);
    }

    /**
     * When keepInRealm is true and a row exists, the managed object is returned and the default
     * Realm instance stays open, so the caller owns closing it. In every other case the instance
     * is closed before returning.
     */
    public static UserLevelStatistic getUserLevelStatistic(String userId, boolean keepInRealm) {
        Realm realm = Realm.getDefaultInstance();

        UserLevelStatistic statistic = realm.where(UserLevelStatistic.class)
                .equalTo("userId", userId)
                .findFirst();

        // With no row, a fresh unmanaged default is returned at level 1 with 0 points.
        if (statistic == null) {
            statistic = new UserLevelStatistic();
        } else {
            if (!keepInRealm) {
                statistic = realm.copyFromRealm(statistic);
            } else {
                // The kept row is read and watched through the realm, so it is left open.
                return statistic;
            }
        }
        realm.close();

        return statistic;
    }

    public static void debugSetUserLevel(String userId, int level) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        UserLevelStatistic statistic = realm
                .where(UserLevelStatistic.class)
                .equalTo("userId", userId)
                .findFirst();

        // If no row exists, nothing is changed. The transaction is cancelled so the instance can
        // be closed cleanly.
        if (statistic == null) {
            realm.cancelTransaction();
            realm.close();
            return;
        }

        statistic.setUserLevel(level);
        // Setting required points to 0 makes getUserLevelProgressPercent report 0.
        statistic.setRequiredPoints(0);
        statistic.setUserPoints(0);

        realm.commitTransaction();
        realm.close();
    }

    private static int getRequiredPoints(int level) {
        // With int arithmetic, times 100 and then divided by 100 gives back the weight, so the
        // result is double the weight. Example: a weight of 15 gives 1500 / 100 = 15, then 15 * 2
        // = 30.
        return LessonsManager.getLessonsWeightForLevel(level) * 100 / 100 * 2;
    }
}
