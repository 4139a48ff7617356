/*
 * Reports first-launch and update analytics, using a shared preferences file to remember the first
 * launch date and the last seen app version. On the first launch it stores both values and reports
 * the install. On later launches it compares the stored version with the one in this method and
 * reports an update only when they differ.
 */
package com.calrozo.rhythms;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.analytics.Analytics;
import com.calrozo.utils.System.MyLog;

import java.util.Date;

public class AppAnalyticsManager {
    private static final String PARAM_APP_VERSION = "FirstLaunchAnalyticsManager_PARAM_APP_VERSION";
    private static final String PARAM_FIRST_LAUNCH_DATE = "FirstLaunchAnalyticsManager_PARAM_FIRST_LAUNCH_DATE";

    public static void init(Application app) {

        SharedPreferences settings = app.getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
        MyLog.d("App version name: 1.0.7, launch date: " + new Date().toGMTString());
        // An empty stored date marks the first run. The version is saved together with it so that
        // the next launch does not also count as an update.
        if (settings.getString(PARAM_FIRST_LAUNCH_DATE, "").isEmpty()) {
            String launchDate = new Date().toGMTString();
            SharedPreferences.Editor editor = settings.edit();

            editor.putString(PARAM_FIRST_LAUNCH_DATE, launchDate);
            editor.putString(PARAM_APP_VERSION, "1.0.7");
            editor.apply();

            Analytics.trackUserProperty("app_install_date", launchDate);
            Analytics.trackAppFirstLaunch();
        }
        else if (!"1.0.7".equals(settings.getString(PARAM_APP_VERSION, ""))) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PARAM_APP_VERSION, "1.0.7");
            editor.apply();

            Analytics.trackAppUpdated();
        }


    }
}
