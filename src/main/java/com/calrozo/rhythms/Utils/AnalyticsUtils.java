package com.calrozo.rhythms.Utils;

import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsshared.RhythmsConstants;

public class AnalyticsUtils {

    /**
     * Game mode 0 is step, 1 live and 2 preview; any other number is passed on as it is.
     */
    public static String getAnalyticsStringForGameMode(int gameMode) {
        switch (gameMode) {
            case RhythmsConstants.GAME_MODE_STEP:
                return Analytics.GAME_MODE_STEP;
            case RhythmsConstants.GAME_MODE_LIVE:
                return Analytics.GAME_MODE_LIVE;
            case RhythmsConstants.GAME_MODE_PREVIEW:
                return Analytics.GAME_MODE_PREVIEW;
            default:
                return "" + gameMode;
        }
    }
}
