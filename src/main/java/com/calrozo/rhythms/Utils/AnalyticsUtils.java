package com.calrozo.rhythms.Utils;

import com.calrozo.analytics.Analytics;

public class AnalyticsUtils {

    /**
     * Game mode 0 is step, 1 live and 2 preview; any other number is passed on as it is.
     */
    public static String getAnalyticsStringForGameMode(int gameMode) {
        switch (gameMode) {
            case 0:
                return Analytics.GAME_MODE_STEP;
            case 1:
                return Analytics.GAME_MODE_LIVE;
            case 2:
                return Analytics.GAME_MODE_PREVIEW;
            default:
                return "" + gameMode;
        }
    }
}
