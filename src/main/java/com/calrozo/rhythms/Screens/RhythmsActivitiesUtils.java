/*
 * Static helpers that open follow-up screens: the pre-game screen for the next or a repeated
 * lesson, and the menu.
 */
package com.calrozo.rhythms.Screens;

import android.app.Activity;
import android.content.Intent;

import com.calrozo.rhythms.Screens.Menu.MenuFragmentActivity;
import com.calrozo.rhythmsshared.RhythmsConstants;

public class RhythmsActivitiesUtils {


    /**
     * A gameMode of 1 (live) opens lessonIdToUnlock. Any other value reopens lessonIdUnlocked. Both
     * calls pass true.
     */
    public static void startNextLesson(Activity callerActivity, int gameMode, int lessonIdUnlocked, int lessonIdToUnlock) {
        if (gameMode != RhythmsConstants.GAME_MODE_LIVE) {
            PreGameActivity.startPreGameActivity(callerActivity, lessonIdUnlocked, true);
        } else {
            PreGameActivity.startPreGameActivity(callerActivity, lessonIdToUnlock, true);
        }
    }

    public static void startMenuActivity(Activity callerActivity) {
        Intent intent = new Intent(callerActivity, MenuFragmentActivity.class);
        // CLEAR_TOP closes activities stacked above an existing menu instead of piling another
        // menu on top of them.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        callerActivity.startActivity(intent);
    }

}
