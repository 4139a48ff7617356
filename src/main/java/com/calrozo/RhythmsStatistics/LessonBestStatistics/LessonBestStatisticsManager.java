/*
 * Reads and writes LessonBestStatistic rows so that each user, lesson and game mode keeps only its
 * highest score. saveLessonResultsIfBetter works on a Realm the caller supplies and owns. The
 * other methods each open the default Realm instance, query it, and close it before returning. The
 * read methods answer presence checks, single-lesson points, per-level sums and the highest level
 * played. clearData wipes every stored record.
 */
package com.calrozo.RhythmsStatistics.LessonBestStatistics;

import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.utils.Other.RealmUtils;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;
import io.realm.RealmResults;

public class LessonBestStatisticsManager {
    /**
     * The caller must already be inside a write transaction on realm, because this creates and
     * modifies Realm objects. The realm is not closed here. Returns true only when a new record is
     * stored or the points rise: with old 120, new 120 returns false, while new 150 stores 150 and
     * returns true.
     */
    public static boolean saveLessonResultsIfBetter(Realm realm, LessonDetailedStatistic lessonDetailedStatistic) {
        boolean statsSaved = false;

        // The lookup key is the triple of lesson, user and game mode, so each game mode keeps its
        // own best score.
        LessonBestStatistic lessonBestStatistic = realm.where(LessonBestStatistic.class)
                .equalTo("lessonId", lessonDetailedStatistic.getLessonId())
                .equalTo("userId", lessonDetailedStatistic.getUserId())
                .equalTo("gameMode", lessonDetailedStatistic.getGameMode())
                .findFirst();

        if (lessonBestStatistic == null) {
            MyLog.d("No stats for lesson " + lessonDetailedStatistic.getLessonId() + " was found, creating new");

            /** No previous statistics for this lesson, saving current */
            lessonBestStatistic = new LessonBestStatistic();

            lessonBestStatistic.setPoints(lessonDetailedStatistic.getPoints());
            lessonBestStatistic.setGameMode(lessonDetailedStatistic.getGameMode());
            lessonBestStatistic.setUserId(lessonDetailedStatistic.getUserId());
            lessonBestStatistic.setLessonId(lessonDetailedStatistic.getLessonId());
            // The id is taken from RealmUtils before copying, because id is the primary key that
            // copyToRealmOrUpdate matches on.
            lessonBestStatistic.setId(RealmUtils.getAutoIncrementId(realm, LessonBestStatistic.class));
            // The Lesson is resolved inside this same realm. The link stays null if no Lesson has
            // that id.
            lessonBestStatistic.setLesson(realm.where(Lesson.class)
                    .equalTo("id", lessonDetailedStatistic.getLessonId())
                    .findFirst());

            realm.copyToRealmOrUpdate(lessonBestStatistic);
            statsSaved = true;
        }
        else {
            /** Compare previous and current results */
            int previousPoints = lessonBestStatistic.getPoints();

            MyLog.d("Stats for lesson " + lessonDetailedStatistic.getLessonId() + " were found! Old points: " + previousPoints + ", new points: " + lessonDetailedStatistic.getPoints());

            if (lessonDetailedStatistic.getPoints() > previousPoints) {
                // This object came from a query, so it is managed, and the setter writes straight
                // into the caller's open transaction.
                lessonBestStatistic.setPoints(lessonDetailedStatistic.getPoints());
                statsSaved = true;
            }

        }

        return statsSaved;
    }

    /**
     * Counts matches across all game modes, so any single mode with a record is enough to return
     * true.
     */
    public static boolean hasLessonRecords(String firebaseUserUid, int lessonId) {

        boolean hasRecord = false;

        Realm realm = Realm.getDefaultInstance();

        long recordsCount =  realm.where(LessonBestStatistic.class)
                .equalTo("lessonId", lessonId)
                .equalTo("userId", firebaseUserUid)
                .count();

        if (recordsCount != 0) {
            hasRecord = true;
        }

        realm.close();

        return hasRecord;
    }

    /**
     * Same as the two-argument overload, but only records in the given game mode count.
     */
    public static boolean hasLessonRecords(String firebaseUserUid, int lessonId, int gameMode) {

        boolean hasRecord = false;

        Realm realm = Realm.getDefaultInstance();

        long recordsCount =  realm.where(LessonBestStatistic.class)
                .equalTo("lessonId", lessonId)
                .equalTo("userId", firebaseUserUid)
                .equalTo("gameMode", gameMode)
                .count();

        if (recordsCount != 0) {
            hasRecord = true;
        }

        realm.close();

        return hasRecord;
    }

    /**
     * Returns 0 when no record exists. The realm is closed on both return paths.
     */
    public static int getLessonPoints(String firebaseUid, int lessonId, int gameMode) {

        int totalPoints = 0;
        Realm realm = Realm.getDefaultInstance();

        LessonBestStatistic lessonBestStatistic = realm.where(LessonBestStatistic.class)
                .equalTo("lessonId", lessonId)
                .equalTo("userId", firebaseUid)
                .equalTo("gameMode", gameMode)
                .findFirst();

        if (lessonBestStatistic == null) {
            realm.close();
            return totalPoints;
        }

        totalPoints = lessonBestStatistic.getPoints();

        realm.close();

        return totalPoints;
    }

    /**
     * Sums points over every game mode and every lesson whose linked Lesson has this level.
     * Records with a null lesson link never match, and a sum over no rows yields 0.
     */
    public static int getLevelPoints(String firebaseUid, int levelId) {

        int totalPoints = 0;

        Realm realm = Realm.getDefaultInstance();

        totalPoints =  realm.where(LessonBestStatistic.class)
                .equalTo("userId", firebaseUid)
                .equalTo("lesson.level", levelId)
                .sum("points")
                .intValue();

        realm.close();

        return totalPoints;
    }

    /**
     * Starts at 1, so a user with no records, or with only null lesson links, gets 1. Rows without
     * a linked Lesson are skipped rather than dereferenced.
     */
    public static int getMaxPlayedLessonLevel(String firebaseUserId) {

        Realm realm = Realm.getDefaultInstance();

        int maxLevel = 1;

        RealmResults<LessonBestStatistic> lessonBestStatistics =  realm.where(LessonBestStatistic.class)
                .equalTo("userId", firebaseUserId)
                .findAll();

        for (LessonBestStatistic lessonBestStatistic : lessonBestStatistics) {
            if (lessonBestStatistic.getLesson() != null) {
                if (lessonBestStatistic.getLesson().getLevel() > maxLevel)
                    maxLevel = lessonBestStatistic.getLesson().getLevel();
            }
        }

        realm.close();

        return maxLevel;
    }


    /**
     * Deletes the records of every user, not only the current one, in a single transaction.
     */
    public static void clearData() {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.where(LessonBestStatistic.class).findAll().deleteAllFromRealm();

        realm.commitTransaction();

        realm.close();
    }

}
