/*
 * Reads metronome preferences from an app-settings shared preferences file and falls back to the
 * DEFAULT_ constants when a key has never been written. The class keeps no state, and each call
 * looks up the preferences again.
 */
package com.calrozo.rhythms;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {

    public static final boolean DEFAULT_STEP_ENABLED = false;
    public static final boolean DEFAULT_LIVE_ENABLED = true;
    /**
     * getMetronomeVolume returns this when no volume is stored; no range is enforced on the stored
     * value.
     */
    public static final int DEFAULT_VOLUME = 100;

    public static boolean isStepModeMetronomeEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_APP_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getBoolean("SETTINGS_STEP_MODE_METRONOME_ENABLED", DEFAULT_STEP_ENABLED);
    }

    public static boolean isLiveModeMetronomeEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_APP_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getBoolean("SETTINGS_LIVE_MODE_METRONOME_ENABLED", DEFAULT_LIVE_ENABLED);
    }

    public static int getMetronomeVolume(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_APP_SETTINGS", Context.MODE_PRIVATE);
        return prefs.getInt("SETTINGS_METRONOME_VOLUME", DEFAULT_VOLUME);
    }
}
