/*
 * Shows a rate-the-app dialog at most once every 28 days to users whose level for a given
 * statistic is at least 3, and opens the store listing when they agree. The last display time is
 * kept in a private SharedPreferences file.
 */
package com.calrozo.rhythms.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.rhythms.R;

import java.util.Date;

public class RateUsUtils {
    private static final long RATE_US_SHOW_PERIOD_MS = 1000L * 60 * 60 * 24 * 28; //once in 4 weeks
    private static final String PARAM_LAST_RATE_US_DISPLAY_DATE = "RateUsUtils_PARAM_LAST_RATE_US_DISPLAY_DATE";
    private static final String SP_RATE_US_NAME = "RateUsUtils_SP_RATE_US_NAME";

    public static void showRateUsPage(@NonNull Activity activity){
        String applicationId = "com.example.rhythms";
        activity.startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + applicationId)
                )
        );
    }

    public static void showRateUs(@NonNull final Activity activity, @NonNull final String statisticName){
        if (!shouldShowRateUs(activity, statisticName)){
            return;
        }

        // Both buttons close the dialog, and shouldShowRateUs has already saved the display time,
        // so declining also waits a full period.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.rate_us_message))
                .setPositiveButton(R.string.rate_us_positive_text,
                        (dialog, which) -> showRateUsPage(activity))
                .setNegativeButton(R.string.rate_us_negative_text, (dialog, which) -> {
                        dialog.dismiss();
                }).show();
    }

    private static boolean shouldShowRateUs(@NonNull final Activity activity,
                                            @NonNull final String statisticName){
        // The level check runs first, so ineligible users never read or write the stored date.
        if (UserLevelStatisticsManager.getUserLevelStatistic(
                statisticName, false).getUserLevel() < 3){
            return false;
        }

        SharedPreferences sp = activity.getSharedPreferences(SP_RATE_US_NAME, Context.MODE_PRIVATE);
        long lastShowDate = sp.getLong(PARAM_LAST_RATE_US_DISPLAY_DATE, 0);
        long currentTime = new Date().getTime();

        // A missing entry reads as 0, so the first eligible call shows the dialog; after that the
        // gap must exceed 2,419,200,000 ms, so a dialog shown on day 0 can appear again only after
        // day 28.
        if (currentTime - lastShowDate > RATE_US_SHOW_PERIOD_MS){
            SharedPreferences.Editor editor = sp.edit();
            // Saving now, before the dialog appears, starts the next period even if the user
            // ignores the dialog.
            editor.putLong(PARAM_LAST_RATE_US_DISPLAY_DATE, currentTime);
            editor.apply();

            return true;
        }

        return false;
    }
}
