/*
 * Collects shared constant values: SharedPreferences file names and keys, grid and lesson sizes,
 * difficulty levels, game modes, animation timings and the string keys for intent extras. Every
 * member is a static final primitive or String set from a constant expression, so the compiler
 * inlines the values into the code that uses them.
 */
package com.calrozo.rhythmsshared;

@SuppressWarnings("unused")
public class RhythmsConstants {

    public static final String RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME = "RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME";
    public static final String PARAM_IS_ONBOARDING_COMPLETED = "PARAM_IS_ONBOARDING_COMPLETED";
    public static final String PARAM_IS_ONBOARDING_LESSON_LIST_ANIMATION_SHOWN = "PARAM_IS_ONBOARDING_LESSON_LIST_ANIMATION_SHOWN";

    public static final String LOG_TAG = "DP24";

    public static final String ADMOB_TEST_ID = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Examples of shared preference use:
     * SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_APP_SETTINGS, MODE_PRIVATE);
     * preferences.edit().putBoolean(SETTINGS_STEP_MODE_METRONOME_ENABLED, true).commit();
     * boolean metronomeEnabled = preferences.getBoolean(SETTINGS_STEP_MODE_METRONOME_ENABLED, true);
     */
    public static final String SHARED_PREFERENCES_APP_SETTINGS = "SHARED_PREFERENCES_APP_SETTINGS";
    /**
     * Game data and app settings live in different preferences files, so a key written to one is
     * not visible when reading the other.
     */
    public static final String GAME_SHARED_PREFS_NAME = "RhythmsConstants_GAME_SHARED_PREFS_NAME";
    public static final String SETTINGS_STEP_MODE_METRONOME_ENABLED = "SETTINGS_STEP_MODE_METRONOME_ENABLED";
    public static final String SETTINGS_LIVE_MODE_METRONOME_ENABLED = "SETTINGS_LIVE_MODE_METRONOME_ENABLED";
    public static final String SETTINGS_METRONOME_VOLUME = "SETTINGS_METRONOME_VOLUME";

    //Predefined in-game values
    public static final int PADS_IN_A_COLUMN = 4;
    public static final int PADS_IN_A_ROW = 3;
    /**
     * The note grid has its own constants, 3 per row and 4 lines, even though the numbers match
     * the pad grid, so each grid can change on its own.
     */
    public static final int NOTE_COUNT_IN_ROW = 3;
    public static final int NOTE_LINE_COUNT = 4;
    /**
     * Derived from the grid: 4 pads per column times 3 per row gives 12 pads in a scene, and
     * changing either factor changes this count.
     */
    public static final int SCENE_PADS_COUNT = PADS_IN_A_COLUMN * PADS_IN_A_ROW;

    /**
     * Difficulty rises with the number, from 1 for easy to 3 for hard.
     */
    public static final int LESSON_DIFFICULTY_EASY = 1;
    public static final int LESSON_DIFFICULTY_MEDIUM = 2;
    public static final int LESSON_DIFFICULTY_HARD  = 3;

    //Lesson results (in-game params)
    public static final int MAX_LESSON_POINTS = 100;

    //Metronome
    public static final String METRONOME_DIR_PATH = "/metronome/";

    //Database params

    public static final int DEFAULT_PRESET_ID = 102;

    /**
     * A SimpleDateFormat-style pattern: MM is the month and mm the minutes. HH gives a 24-hour
     * clock, so afternoon hours show as 13 to 23 with no AM/PM marker.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    //Animation constants
    public static final int ANIMATION_START_DELAY = 1000;
    /**
     * The short start delay is half of the regular one.
     */
    public static final int ANIMATION_START_DELAY_SHORT = 500;
    public static final int ANIMATION_DURATION_UNIT = 150;

    //Intent extras
    public static final String INTENT_EXTRAS_SHOW_ANIMATIONS = "RhythmsConstants_INTENT_EXTRAS_SHOW_ANIMATIONS";
    public static final String INTENT_EXTRAS_LESSON_GAME_MODE = "RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE";
    public static final String INTENT_EXTRAS_LESSON_ID = "RhythmsConstants_INTENT_EXTRAS_LESSON_ID";
    public static final String INTENT_EXTRAS_USER_LEVEL = "RhythmsConstants_INTENT_EXTRAS_USER_LEVEL";

    public static final String INTENT_EXTRAS_IS_LEVEL_UNLOCKED                 = "INTENT_EXTRAS_IS_LEVEL_UNLOCKED";
    public static final String INTENT_EXTRAS_STARTED_FROM_PREGAME_ACTIVITY_LESSON_ID = "INTENT_EXTRAS_STARTED_FROM_PREGAME_ACTIVITY_LESSON_ID";
    public static final String INTENT_EXTRAS_ONBOARDING_STATE                  = "PlayActivity_PARAM_ONBOARDING_STATE";

    public static final String INTENT_EXTRAS_USER_LEVEL_IMPROVEMENT_PERCENT         = "INTENT_EXTRAS_USER_LEVEL_IMPROVEMENT_PERCENT";
    public static final String INTENT_EXTRAS_LESSON_STAT_LESSON_NAME                = "INTENT_EXTRAS_LESSON_STAT_LESSON_NAME";
    public static final String INTENT_EXTRAS_LESSON_STAT_SPEED                      = "INTENT_EXTRAS_LESSON_STAT_SPEED";
    public static final String INTENT_EXTRAS_LESSON_STAT_ACCURACY                   = "INTENT_EXTRAS_LESSON_STAT_ACCURACY";
    public static final String INTENT_EXTRAS_LESSON_STAT_NOTE_COUNT                 = "INTENT_EXTRAS_LESSON_STAT_NOTE_COUNT";
    public static final String INTENT_EXTRAS_LESSON_STAT_MISSED_NOTES               = "INTENT_EXTRAS_LESSON_STAT_MISSED_NOTES";
    public static final String INTENT_EXTRAS_LESSON_STAT_WRONG_CLICKS               = "INTENT_EXTRAS_LESSON_STAT_WRONG_CLICKS";
    public static final String INTENT_EXTRAS_LESSON_STAT_CLICKS                     = "INTENT_EXTRAS_LESSON_STAT_CLICKS";
    public static final String INTENT_EXTRAS_LESSON_STAT_LESSON_LEVEL               = "INTENT_EXTRAS_LESSON_STAT_LESSON_LEVEL";
    public static final String INTENT_EXTRAS_LESSON_CURRENT_ATTEMPT_POINTS          = "INTENT_EXTRAS_LESSON_CURRENT_ATTEMPT_POINTS";

    //GAME MODES

    public static final int GAME_MODE_STEP = 0;
    public static final int GAME_MODE_LIVE = 1;
    public static final int GAME_MODE_PREVIEW = 2;

    //Predefined values
    public static final int LESSON_ID_TUTORIAL = 125;

    //Fonts
    public static final String FONT_QUICKSAND_BOLD = "quicksand_bold";

}
