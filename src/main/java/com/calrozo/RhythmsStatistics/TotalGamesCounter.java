/*
 * Keeps a running count of games played in private SharedPreferences. The count survives restarts
 * and starts from 0 when nothing is stored yet.
 */
package com.calrozo.RhythmsStatistics;

import android.content.Context;
import android.content.SharedPreferences;

public class TotalGamesCounter {

    private static final String SHARED_PREFERENCES_NAME = "TotalGamesCounter_SHARED_PREFERENCES_NAME";

    private static final String PARAM_TOTAL_GAMES_COUNT = "UserStatistic_PARAM_TOTAL_GAMES_COUNT";

    /**
     * Reads the stored value, adds one and writes it back. On a fresh install the read yields 0,
     * so the first call stores 1. apply() commits to memory at once and writes to disk in the
     * background.
     */
    public static void increaseTotalGamesCount(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        int previousTotalGamesCount = prefs.getInt(PARAM_TOTAL_GAMES_COUNT, 0);
        int newTotalGamesCount = previousTotalGamesCount + 1;

        editor.putInt(PARAM_TOTAL_GAMES_COUNT, newTotalGamesCount);

        editor.apply();
    }

    public static int getTotalGamesCount(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return prefs.getInt(PARAM_TOTAL_GAMES_COUNT, 0);
    }


}
