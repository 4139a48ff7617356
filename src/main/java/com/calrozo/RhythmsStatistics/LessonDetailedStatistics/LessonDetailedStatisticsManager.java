/*
 * Moves lesson attempt statistics between three places: a Realm table of LessonDetailedStatistic
 * rows, one pending record in a private SharedPreferences file, and detached copies handed to
 * callers. An attempt can be parked with tempSaveLessonDetailedStatistic, read back on a later run
 * with getTempLessonDetailedStatistics, written to Realm by saveLessonDetailedStatistic and then
 * dropped with removeTempLessonDetailedStatistic. saveLessonDetailedStatistic and
 * removeDetailedLessonStatisticsForIds use the caller's Realm and open no transaction, so the
 * caller must already be in a write transaction. getLessonResultsForUserId and clearData open and
 * close the default Realm themselves.
 */
package com.calrozo.RhythmsStatistics.LessonDetailedStatistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.utils.Other.DateTimeUtils;
import com.calrozo.utils.Other.RealmUtils;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class LessonDetailedStatisticsManager {

    /**
     * Plain holder pairing a points value with a date; both fields are public and mutable.
     */
    public static class LessonPointsAndDate {
        public int points;
        public Date date;

        public LessonPointsAndDate(int points, Date date) {
            this.points = points;
            this.date = date;
        }
    }

    /**
     * Holder for a lesson id, its name and a count. The constructor is package-private, so only
     * code in this package can create one.
     */
    public static class LessonAttemptData {
        public int lessonId;
        public int count;
        public String lessonName;

        LessonAttemptData(int lessonId, String lessonName, int count){
            this.lessonId = lessonId;
            this.count = count;
            this.lessonName = lessonName;
        }
    }

    /**
     * Flag key telling whether the preferences file holds a pending record. The value keys below
     * are only meaningful while it is true.
     */
    private static final String SP_HAS_UNSAVED_RECORD = "MainStatisticTracker_hasUnsavedRecord";
    private static final String SP_LESSON_ID =  "MainStatisticTracker_lessonId";
    private static final String SP_USER_ID =  "MainStatisticTracker_userId";
    private static final String SP_GAME_MODE =  "MainStatisticTracker_gameMode";
    private static final String SP_GAME_DATE =  "MainStatisticTracker_gameDate";
    private static final String SP_REQUIRED_CLICKS =  "MainStatisticTracker_requiredClicks";
    private static final String SP_TOTAL_CLICKS =  "MainStatisticTracker_totalClicks";
    private static final String SP_CORRECT_CLICKS =  "MainStatisticTracker_correctClicks";
    private static final String SP_WRONG_CLICKS =  "MainStatisticTracker_wrongClicks";
    private static final String SP_MISSED_CLICKS =  "MainStatisticTracker_missedClicks";
    private static final String SP_REQUIRED_DURATION =  "MainStatisticTracker_requiredDuration";
    private static final String SP_ACTUAL_DURATION =  "MainStatisticTracker_actualDuration";
    private static final String SP_POINTS =  "MainStatisticTracker_points";
    private static final String SP_IS_FINISHED =  "MainStatisticTracker_isFinished";

    /**
     * Public so other code can open the same preferences file; every key above lives in it.
     */
    public static final String MAIN_STATISTICS_TRACKER_SP_NAME = "MainStatisticTracker" + "_MAIN_STATISTICS_TRACKER_SP_NAME";


    /**
     * The caller must be inside a write transaction on realm, as copyToRealm needs one. The passed
     * object stays unmanaged and the managed copy is not returned, so later edits to
     * lessonDetailedStatistic are not stored.
     */
    public static void saveLessonDetailedStatistic(Realm realm, LessonDetailedStatistic lessonDetailedStatistic){

        // findFirst yields null when no Lesson has this id. The link is then stored as null while
        // lessonId keeps its value.
        Lesson lesson = realm.where(Lesson.class)
                .equalTo("id", lessonDetailedStatistic.getLessonId())
                .findFirst();
        lessonDetailedStatistic.setLesson(lesson);

        // Overwrites any id the object already had, such as one parsed from JSON, so each saved
        // row gets its key from RealmUtils.
        int autoincrementId = RealmUtils.getAutoIncrementId(realm, LessonDetailedStatistic.class);
        lessonDetailedStatistic.setId(autoincrementId);

        MyLog.d("Added detailed stats for lessonId: " + lessonDetailedStatistic.getLessonId()
                + ", userId: " + lessonDetailedStatistic.getUserId()
                + ", gameMode: " + lessonDetailedStatistic.getGameMode()
                + ", gameDate: " + lessonDetailedStatistic.getGameDate()
                + ", requiredClick: " + lessonDetailedStatistic.getRequiredClicks()
                        + ", totalClicks: " + lessonDetailedStatistic.getTotalClicks()
                        + ", correctClicks: " + lessonDetailedStatistic.getCorrectClicks()
                        + ", wrongClicks: " + lessonDetailedStatistic.getWrongClicks()
                        + ", missedClicks: " + lessonDetailedStatistic.getMissedClicks()
                        + ", requiredDuration: " + lessonDetailedStatistic.getRequiredDuration()
                        + ", actualDuration: " + lessonDetailedStatistic.getActualDuration()
                        + ", points: " + lessonDetailedStatistic.getPoints()
                        + ", getIsFinished: " + lessonDetailedStatistic.getIsFinished()
        );

        realm.copyToRealm(lessonDetailedStatistic);
    }

    /**
     * Saves the LDS object to shared prefs so it can be restored on the next run.
     * Only one such item can be stored.
     */
    public static void tempSaveLessonDetailedStatistic(Context context, LessonDetailedStatistic lds){
        SharedPreferences sp = context.getSharedPreferences(LessonDetailedStatisticsManager.MAIN_STATISTICS_TRACKER_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Every key is overwritten, so a second call replaces the previous pending record. The id
        // and the lesson link are not written.
        editor.putBoolean(SP_HAS_UNSAVED_RECORD, true);
        editor.putInt(SP_LESSON_ID, lds.getLessonId());
        editor.putString(SP_USER_ID, lds.getUserId());
        editor.putInt(SP_GAME_MODE, lds.getGameMode());
        // The pattern keeps whole seconds, so a game date of 10:15:30.750 comes back as 10:15:30
        // when restored.
        editor.putString(SP_GAME_DATE, DateTimeUtils.dateToFormatString(lds.getGameDate(), "yyyy-MM-dd HH:mm:ss"));
        editor.putInt(SP_REQUIRED_CLICKS, lds.getRequiredClicks());
        editor.putInt(SP_TOTAL_CLICKS, lds.getTotalClicks());
        editor.putInt(SP_CORRECT_CLICKS, lds.getCorrectClicks());
        editor.putInt(SP_WRONG_CLICKS, lds.getWrongClicks());
        editor.putInt(SP_MISSED_CLICKS, lds.getMissedClicks());
        editor.putLong(SP_REQUIRED_DURATION, lds.getRequiredDuration());
        editor.putLong(SP_ACTUAL_DURATION, lds.getActualDuration());
        editor.putInt(SP_POINTS, lds.getPoints());
        editor.putInt(SP_IS_FINISHED, lds.getIsFinished());

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in the same process already sees these values.
        editor.apply();
    }

    public static LessonDetailedStatistic getTempLessonDetailedStatistics(Context context){
        SharedPreferences sp = context.getSharedPreferences(LessonDetailedStatisticsManager.MAIN_STATISTICS_TRACKER_SP_NAME, Context.MODE_PRIVATE);
        // Only this flag decides whether a record exists. removeTempLessonDetailedStatistic leaves
        // the values in place, so without the check stale values would be read back.
        boolean hasSavedOne = sp.getBoolean(SP_HAS_UNSAVED_RECORD, false);
        if (hasSavedOne){

            MyLog.d("Found stored detailed level statistics from last run");

            // The returned object is unmanaged, with id 0 and no lesson;
            // saveLessonDetailedStatistic fills both. Missing keys fall back to 0 or an empty
            // string.
            LessonDetailedStatistic lds = new LessonDetailedStatistic();

            lds.setLessonId(sp.getInt(SP_LESSON_ID, 0));
            lds.setUserId(sp.getString(SP_USER_ID, ""));
            lds.setGameMode(sp.getInt(SP_GAME_MODE, 0));
            lds.setGameDate(DateTimeUtils.dateFromFormatString(sp.getString(SP_GAME_DATE, ""), "yyyy-MM-dd HH:mm:ss"));
            lds.setRequiredClicks(sp.getInt(SP_REQUIRED_CLICKS, 0));
            lds.setTotalClicks(sp.getInt(SP_TOTAL_CLICKS, 0));
            lds.setCorrectClicks(sp.getInt(SP_CORRECT_CLICKS, 0));
            lds.setWrongClicks(sp.getInt(SP_WRONG_CLICKS, 0));
            lds.setMissedClicks(sp.getInt(SP_MISSED_CLICKS, 0));
            lds.setRequiredDuration(sp.getLong(SP_REQUIRED_DURATION, 0));
            lds.setActualDuration(sp.getLong(SP_ACTUAL_DURATION, 0));
            lds.setPoints(sp.getInt(SP_POINTS, 0));
            lds.setIsFinished(sp.getInt(SP_IS_FINISHED, 0));

            return lds;
        } else return null;

    }

    /**
     * Clears only the flag. The stored values remain but are ignored until the next
     * tempSaveLessonDetailedStatistic overwrites them.
     */
    public static void removeTempLessonDetailedStatistic(Context context){
        SharedPreferences sp = context.getSharedPreferences(LessonDetailedStatisticsManager.MAIN_STATISTICS_TRACKER_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SP_HAS_UNSAVED_RECORD, false);
        editor.apply();
    }

    /**
     * Get all records with an empty user id and for this user
     */
    public static List<LessonDetailedStatistic> getLessonResultsForUserId(String userId){
        // Opens its own default Realm and closes it before returning, so callers need no Realm of
        // their own.
        Realm realm = Realm.getDefaultInstance();
        List<LessonDetailedStatistic> result = realm.where(LessonDetailedStatistic.class)
                .equalTo("userId", "")
                .or()
                .equalTo("userId", userId)
                .findAll();
        // copyFromRealm detaches the rows into plain objects that stay readable after
        // realm.close() below; the query results would become invalid once the Realm is closed.
        List<LessonDetailedStatistic> copiedResults = realm.copyFromRealm(result);

        realm.close();

        return copiedResults;
    }

    /**
     * Runs one query per id and deletes whatever matches; unknown ids and an empty set delete
     * nothing. deleteAllFromRealm needs an open write transaction on realm.
     */
    public static void removeDetailedLessonStatisticsForIds(Realm realm, HashSet<Integer> detailedStatisticsIdsToRemove){

        for (Integer id : detailedStatisticsIdsToRemove){
            realm
                    .where(LessonDetailedStatistic.class)
                    .equalTo("id", id)
                    .findAll()
                    .deleteAllFromRealm();
        }

    }

    /**
     * Deletes every LessonDetailedStatistic row, for all users, inside its own transaction; the
     * pending preferences record is left untouched.
     */
    public static void clearData(){
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm
                .where(LessonDetailedStatistic.class)
                .findAll()
                .deleteAllFromRealm();
        realm.commitTransaction();

        realm.close();
    }

}
