package com.calrozo.utils;

public class VersionConfig
{
    /**
     * These are the values for BUILD_VERSION. The flags below are mutable static fields, so any
     * code can change them at runtime.
     */
    public static final int LDP_VERSION_MAIN = 0;
    public static final int LDP_VERSION_ALCATEL_IDOL = 1;
    public static final int LDP_VERSION_LOOP_PADS = 2;

    // Set actual BUILD_VERSION
    public static int BUILD_VERSION = LDP_VERSION_MAIN;


    // Makes presets free
    public static boolean FREE_PRESETS = false;


    // Disables onboarding feature
    public static boolean NO_ONBOARDING = false;

    // Disables google ad feature
    public static boolean NO_GOOGLE_ADS = false;

    // There will be no pads editor screen
    public static boolean NO_PADS_EDITOR = false;

    // Disables artist profile feature
    public static boolean NO_ARTIST_PROFILE = true;
}
