/*
 * Shows or hides an activity's status bar by setting the decor view's system UI visibility, only
 * on API levels above Jelly Bean, and then swapping the window's two fullscreen flags; the two
 * public methods mirror each other step for step.
 */
package com.calrozo.utils.Activities;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class ActivityUtils
{
    public static void initForDisplayCutoutMode()
    {
    }

    public static void hideStatusBar(Activity activity)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // The opposing flag is cleared first because FLAG_FORCE_NOT_FULLSCREEN overrides
        // FLAG_FULLSCREEN, so leaving it set would keep the status bar shown.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
}
