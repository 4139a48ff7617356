/*
 * Holds a user's statistics summary, built from a JSON string and cached in private
 * SharedPreferences. The two-argument constructor parses a fresh string and stores it. The
 * one-argument constructor rebuilds the object from that stored string. Both feed
 * parseFromJSONObject, which fills daily points, time totals, overall totals and two top-lesson
 * lists. Callers then read the results through getters.
 */
package com.calrozo.RhythmsStatistics;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.utils.System.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatistic {

    private static final String SHARED_PREFERENCES_NAME = "UserStatistic_SHARED_PREFERENCES_NAME";

    /**
     * Key under which the raw JSON string from the two-argument constructor is stored.
     */
    private static final String PARAM_CACHED_STATISTIC_JSON_OBJECT = "UserStatistic_PARAM_CACHED_STATISTIC_JSON_OBJECT";

    /*** JSONArray to parse from */
    public static final String PARAM_DAILY_STATISTICS = "dailyStatistics";
    private static final String PARAM_DATE = "date";
    private static final String PARAM_POINTS = "points";

    /**
     * Daily points entries, kept in the order they appear in the JSON array.
     */
    private ArrayList<PointsByDate> mPointsByDates = new ArrayList<>();

    /**
     * The time totals are copied from the JSON exactly, with no unit conversion.
     */
    private long mDayTime;
    private long mWeekTime;
    private long mTotalTime;
    public static final String PARAM_TIME_STATISTICS = "timeStatistics";
    private static final String PARAM_DAY_TIME = "dayTime";
    private static final String PARAM_WEEK_TIME = "weekTime";
    private static final String PARAM_TOTAL_TIME = "totalTime";

    private int mTotalPoints;
    private int mTotalStepGamesCount;
    private int mTotalLiveGamesCount;
    public static final String PARAM_TOTAL_STATISTICS = "totalStatistics";
    private static final String PARAM_TOTAL_POINTS = "totalPoints";
    private static final String PARAM_TOTAL_STEP_GAMES_COUNT = "totalStepGamesCount";
    private static final String PARAM_TOTAL_LIVE_GAMES_COUNT = "totalLiveGamesCount";

    public static final String PARAM_TOP_LESSONS_BY_POINTS = "topLessonsByPoints";
    private ArrayList<LessonByPoints> mLessonsByPoints = new ArrayList<>();


    public static final String PARAM_TOP_LESSONS_BY_GAMES_COUNT = "topLessonsByGamesCount";
    private ArrayList<LessonByGamesCount> mLessonsByGamesCount = new ArrayList<>();


    private static final String PARAM_LESSON_ID = "lessonId";
    private static final String PARAM_GAMES_COUNT = "gamesCount";

    /**
     * When nothing is cached, the object keeps its defaults: empty lists and zero totals. If
     * parsing fails, the error is logged, sections parsed before the failing key keep their
     * values, and the rest stay at defaults.
     */
    public UserStatistic(Context context) {
        /** Constructing from cache */

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        final String cachedStatistic = prefs.getString(PARAM_CACHED_STATISTIC_JSON_OBJECT, "");

        if (cachedStatistic.isEmpty()) {
            return ;
        }

        try {
            JSONObject jsonObject = new JSONObject(cachedStatistic);
            parseFromJSONObject(jsonObject);
        }
        catch (JSONException jsone) {
            MyLog.e("Failed to parse cached UserStatistic object from SharedPreferences: " + jsone.toString());
        }

    }

    /**
     * The string is written to the cache whether or not it parsed. A later cache-based constructor
     * will therefore see the same string.
     */
    public UserStatistic(Context context, String statisticJSONString) {

        try {
            JSONObject jsonObject = new JSONObject(statisticJSONString);
            parseFromJSONObject(jsonObject);
        }
        catch (JSONException jsone) {
            MyLog.e("Failed to parse cached UserStatistic object from SharedPreferences: " + jsone.toString());
        }

        /** Save statistic into SharedPreferences */

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PARAM_CACHED_STATISTIC_JSON_OBJECT, statisticJSONString);

        editor.apply();

        MyLog.d("UserStatistic update successfully");
    }

    /**
     * Sections are read in a fixed order and reading stops at the first missing key. Entries are
     * appended without clearing the lists first, so this must run at most once per instance.
     */
    private void parseFromJSONObject(JSONObject jsonObject) throws JSONException {

        /** Parsing daily statistics */
        JSONArray dailyStatisticsJsonArray = jsonObject.getJSONArray(PARAM_DAILY_STATISTICS);
        for (int i = 0; i < dailyStatisticsJsonArray.length(); i++) {
            JSONObject dayStatisticJsonObject = dailyStatisticsJsonArray.getJSONObject(i);
            // The date is multiplied by 1000 before storing, so 86400 in the JSON becomes 86400000
            // here.
            PointsByDate pointsByDate = new PointsByDate(dayStatisticJsonObject.getLong(PARAM_DATE) * 1000, dayStatisticJsonObject.getInt(PARAM_POINTS) );
            mPointsByDates.add(pointsByDate);
        }

        /** Parsing time statistics */
        JSONObject timeStatisticsObject = jsonObject.getJSONObject(PARAM_TIME_STATISTICS);
        mDayTime = timeStatisticsObject.getLong(PARAM_DAY_TIME);
        mWeekTime = timeStatisticsObject.getLong(PARAM_WEEK_TIME);
        mTotalTime = timeStatisticsObject.getLong(PARAM_TOTAL_TIME);


        /** Parsing total statistics */
        JSONObject totalStatisticsObject = jsonObject.getJSONObject(PARAM_TOTAL_STATISTICS);
        mTotalPoints = totalStatisticsObject.getInt(PARAM_TOTAL_POINTS);
        mTotalStepGamesCount = totalStatisticsObject.getInt(PARAM_TOTAL_STEP_GAMES_COUNT);
        mTotalLiveGamesCount = totalStatisticsObject.getInt(PARAM_TOTAL_LIVE_GAMES_COUNT);

        /** Parsing topLessonsByPoints statistics */
        JSONArray topLessonsByPointsJSONArray = jsonObject.getJSONArray(PARAM_TOP_LESSONS_BY_POINTS);
        for (int i = 0; i < topLessonsByPointsJSONArray.length(); i++) {
            // Each element holds a lesson id and its points.
            JSONObject lessonStatisticJsonObject = topLessonsByPointsJSONArray.getJSONObject(i);
            LessonByPoints lessonByPoints = new LessonByPoints(lessonStatisticJsonObject.getInt(PARAM_LESSON_ID), lessonStatisticJsonObject.getInt(PARAM_POINTS) );
            mLessonsByPoints.add(lessonByPoints);
        }

        /** Parsing topLessonsByGamesCount statistics */
        JSONArray topLessonsByGamesCountJSONArray = jsonObject.getJSONArray(PARAM_TOP_LESSONS_BY_GAMES_COUNT);
        for (int i = 0; i < topLessonsByGamesCountJSONArray.length(); i++) {
            JSONObject lessonStatisticJsonObject = topLessonsByGamesCountJSONArray.getJSONObject(i);
            LessonByGamesCount lessonByGamesCount = new LessonByGamesCount(lessonStatisticJsonObject.getInt(PARAM_LESSON_ID), lessonStatisticJsonObject.getInt(PARAM_GAMES_COUNT) );
            mLessonsByGamesCount.add(lessonByGamesCount);
        }

    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this object's data.
     */
    public ArrayList<PointsByDate> getPointsByDates() {
        return mPointsByDates;
    }

    public ArrayList<LessonByPoints> getLessonsByPoints() {
        return mLessonsByPoints;
    }

    public ArrayList<LessonByGamesCount> getLessonsByGamesCount() {
        return mLessonsByGamesCount;
    }

    public long getDayTime() {
        return mDayTime;
    }

    public long getWeekTime() {
        return mWeekTime;
    }

    public long getTotalTime() {
        return mTotalTime;
    }

    public int getTotalPoints() {
        return mTotalPoints;
    }

    public int getTotalStepGamesCount() {
        return mTotalStepGamesCount;
    }

    public int getTotalLiveGamesCount() {
        return mTotalLiveGamesCount;
    }

    /**
     * Non-static inner class, so each instance holds a reference to its enclosing UserStatistic.
     * Outside this class, one can only be created through an existing UserStatistic instance.
     */
    public class PointsByDate {

        public long date;
        public int points;

        public PointsByDate(long date, int points) {
            this.date = date;
            this.points = points;
        }
    }

    /**
     * One element of the top-lessons-by-points list, filled from lessonId and points.
     */
    public class LessonByPoints {

        public int lessonId;
        public int points;

        public LessonByPoints(int lessonId, int points) {
            this.lessonId = lessonId;
            this.points = points;
        }
    }

    /**
     * One element of the top-lessons-by-games-count list, filled from lessonId and gamesCount.
     */
    public class LessonByGamesCount {

        public int lessonId;
        public int gamesCount;

        public LessonByGamesCount(int lessonId, int gamesCount) {
            this.lessonId = lessonId;
            this.gamesCount = gamesCount;
        }
    }
}
