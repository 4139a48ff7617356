/*
 * Holds the JSON config key names that Lesson reads, the lessons subdirectory under the app's
 * external storage, and the name each lesson's MIDI file gets inside its own directory.
 */
package com.calrozo.lessons;

public class LessonsConstants {
    public static final String LESSON_CONFIG_ID = "id";
    public final static String LESSON_CONFIG_NAME = "name";
    public final static String LESSON_CONFIG_ORDER_BY = "orderBy";
    public final static String LESSON_CONFIG_DESCRIPTION = "description";
    public final static String LESSON_CONFIG_PRESET_ID = "presetId";
    public final static String LESSON_CONFIG_BPM = "bpm";
    public final static String LESSON_CONFIG_DIFFICULTY = "difficulty";
    public final static String LESSON_CONFIG_LEVEL = "level";
    public final static String LESSON_CONFIG_WEIGHT = "weight";
    public final static String LESSON_CONFIG_MIDI = "midi";
    /**
     * The mp3 path comes from the "preview" key.
     */
    public final static String LESSON_CONFIG_MP3 = "preview";
    public static final String LESSON_CONFIG_VERSION = "version";
    public static final String LESSON_CONFIG_IS_BONUS = "isBonus";
    public static final String LESSON_CONFIG_SCENE = "scene";

    /**
     * Passed to ExternalStorageUtils.getAppSubdir; each lesson's directory sits beneath it, named
     * by the lesson's id.
     */
    public static final String DIR_LESSONS_PATH = "/Lessons";

    public static final String LESSON_FILE_NAME  = "lesson.mid";
}
