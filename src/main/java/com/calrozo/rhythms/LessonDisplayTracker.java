/*
 * Remembers which lesson ids have been shown, stored as decimal strings in a string set in shared
 * preferences and loaded into memory once, at construction. isLessonNew checks only the in-memory
 * set, which storeDispalyedLessonId updates before it persists.
 */
package com.calrozo.rhythms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class LessonDisplayTracker {

    private static final String PREF_DISPLAYED_LESSONS = "LessonDisplayTracker_PREF_DISPALYED_LESSONS";

    private Context mContext;

    Set<String> mDisplayedLessons;

    public LessonDisplayTracker(Context context) {
        mContext = context;

        //read list of displayed lessons
        mDisplayedLessons = new HashSet<String>(getSharedPreferences().
                getStringSet(PREF_DISPLAYED_LESSONS, new HashSet<String>()));
    }

    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
    }

    public void storeDispalyedLessonId(int lessonId) {
        SharedPreferences settings = getSharedPreferences();

        SharedPreferences.Editor itemEditor = settings.edit();

        // Adding an id that is already present leaves the set unchanged, but the preference is
        // still rewritten.
        mDisplayedLessons.add("" + lessonId);

        itemEditor.putStringSet(PREF_DISPLAYED_LESSONS, mDisplayedLessons);

        itemEditor.apply();
    }

    public boolean isLessonNew(int lessonId) {
        return !mDisplayedLessons.contains("" + lessonId);
    }
}
