/*
 * Keeps a persisted count of finished games and maps it to the screen to show after a game, then
 * routes the player onward from the results. The count lives in private SharedPreferences;
 * increaseGamesCount writes it and getNextScreenType reads it, so the screen chosen depends on
 * whether increaseGamesCount was called first. Navigation either opens the unlocked-level screen,
 * starts the next lesson, or opens the not-enough-level screen, and each path finishes the calling
 * activity.
 */
package com.calrozo.rhythms.Screens.GameResults;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.Screens.LevelNotEnoughActivity;
import com.calrozo.rhythms.Screens.RhythmsActivitiesUtils;
import com.calrozo.rhythms.Screens.UnlockedLevelActivity;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.tordevio.rhythmsuser.User;

//
// Coordinates the sequence and frequency of each of the screens shown after the game is completed -
// sign-in screen, subscription offer or native ad. Also, coordinates
// navigation to the next activity (level unlocked, not enough level to play the next lesson)
//
public class GameResultsCoordinator {

    /**
     * The static reset and the instance methods share this file name and key, so clearing via
     * reset affects every coordinator instance.
     */
    private static final String SHARED_PREFERENCES_NAME = "GameActivitiesCoordinator_SHARED_PREFERENCES_NAME";
    private static final String PARAM_GAMES_COUNT = "GameActivitiesCoordinator_PARAM_GAMES_COUNT";
    /**
     * Passed as the next lesson id in step mode, where no next lesson is looked up here.
     */
    private static final int UNDEFINED = 0;

    //Games count divisible by 5 or 12
    private static final int[] GAMES_COUNT_TO_SHOW_SIGN_IN = new int[]{5, 12};
    //Games count divisible by 9 or 16
    private static final int[] GAMES_COUNT_TO_SHOW_SUBSCRIBE = new int[]{9, 16};
    //Games count divisible by 6, 10, 13 or 17
    private static final int[] GAMES_COUNT_TO_SHOW_NATIVE_AD = new int[]{6, 10, 13, 17};

    //Return values
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_SING_IN = 1;
    public static final int SCREEN_TYPE_SUBSCRIBE = 2;
    public static final int SCREEN_TYPE_NATIVE_AD = 3;

    private Context mContext;

    /**
     * The context is used only to reach SharedPreferences for the games count.
     */
    public GameResultsCoordinator(Context context) {
        mContext = context;
    }

    /**
     * Writes 0 rather than removing the key; getGamesCount also defaults to 0, so both states read
     * the same.
     */
    public static void reset(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PARAM_GAMES_COUNT, 0);
        editor.apply();
    }

    /**
     * Read-increment-write through getGamesCount; apply() persists asynchronously, while the
     * in-memory preferences reflect the new value for the next read.
     */
    public void increaseGamesCount() {
        int newGamesCount = getGamesCount() + 1;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PARAM_GAMES_COUNT, newGamesCount);
        editor.apply();
    }

    /**
     * The three checks run in priority order and the first divisor that divides the count wins. A
     * count of 0 (fresh install or after reset) divides by 5, so it yields the sign-in screen.
     */
    public int getNextScreenType() {
        int gamesCount = getGamesCount();

        //Check for sign-in screen
        for (int i = 0; i < GAMES_COUNT_TO_SHOW_SIGN_IN.length; i++) {
            if ((gamesCount % GAMES_COUNT_TO_SHOW_SIGN_IN[i]) == 0) {
                return SCREEN_TYPE_SING_IN;
            }
        }

        //Check for subscription screen
        for (int i = 0; i < GAMES_COUNT_TO_SHOW_SUBSCRIBE.length; i++) {
            // Reached only when neither 5 nor 12 divides the count, e.g. 18 gives subscribe
            // because 18 % 9 == 0.
            if ((gamesCount % GAMES_COUNT_TO_SHOW_SUBSCRIBE[i]) == 0) {
                return SCREEN_TYPE_SUBSCRIBE;
            }
        }

        //Check for native ad screen
        for (int i = 0; i < GAMES_COUNT_TO_SHOW_NATIVE_AD.length; i++) {
            // Listed divisors can be shadowed by earlier groups: 10 returns sign-in because 10 % 5
            // == 0, while 26 reaches here via 26 % 13 == 0. A count such as 7 falls through to the
            // default.
            if ((gamesCount % GAMES_COUNT_TO_SHOW_NATIVE_AD[i]) == 0) {
                return SCREEN_TYPE_NATIVE_AD;
            }
        }

        return SCREEN_TYPE_DEFAULT;
    }

    public void navigateToNextActivity(Activity activity, User user, int lessonId, int gameMode,
                                       boolean isLevelUnlocked) {
        if (isLevelUnlocked) {
            startUnlockedLevelActivity(activity, lessonId, gameMode);
        } else {
            // Step mode skips the level check and the next-lesson lookup entirely.
            if (gameMode == RhythmsConstants.GAME_MODE_STEP) {
                RhythmsActivitiesUtils.startNextLesson(activity, gameMode, lessonId, UNDEFINED);
                activity.finish();
            } else {
                Lesson nextLesson = LessonsManager.getNextLessonById(lessonId);
                //No next lesson: just finish activity
                if (nextLesson == null) {
                    activity.finish();
                    return;
                }
                int nextLessonId = nextLesson.getId();
                int userLevel =
                        UserLevelStatisticsManager.getUserLevelStatistic(user.getId(), false).getUserLevel();
                // The next lesson starts only when its required level is at or below the user's
                // current level; otherwise that required level is passed to the not-enough-level
                // screen.
                if (nextLesson.getLevel() <= userLevel) {
                    //Start next lesson
                    RhythmsActivitiesUtils.startNextLesson(activity, gameMode, lessonId, nextLessonId);
                    activity.finish();
                } else {
                    //Start LevelNotEnoughActivity
                    Intent intent = new Intent(activity, LevelNotEnoughActivity.class);
                    intent.putExtra("RhythmsConstants_INTENT_EXTRAS_USER_LEVEL", nextLesson.getLevel());
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Passes lesson id and game mode so the unlocked-level screen can continue from the same
     * lesson.
     */
    public void startUnlockedLevelActivity(Activity activity, int lessonId, int gameMode) {
        Intent intent = new Intent(activity, UnlockedLevelActivity.class);
        intent.putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", lessonId);
        intent.putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", gameMode);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    private int getGamesCount() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(PARAM_GAMES_COUNT, 0);
    }
}
