/*
 * Keeps favorite lesson ids as the keys of a HashMap in memory and persists the map as a
 * Base64-serialized string in shared preferences. onResume reloads the map from storage, and
 * toggleLessonFavorites changes only memory. applyFavorites must be called to save, or toggles are
 * lost at the next onResume.
 */
package com.calrozo.rhythms;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.analytics.Analytics;
import com.calrozo.utils.Other.Base64StringSerializer;
import com.calrozo.utils.System.MyLog;

import java.io.IOException;
import java.util.HashMap;

public class RhythmsFavoritesManager {
    private static final String SHARED_PREFERENCES_VALUE = "RhythmsFavoritesWorker_string";
    /**
     * Only the keys carry meaning; toggleLessonFavorites always stores 0 as the value.
     */
    private HashMap<Integer, Integer> mFavoriteLessonIds;

    private Context mContext;


    public RhythmsFavoritesManager(Context context) {
        mContext = context;
        // Loading right away lets isLessonFavorite work as soon as the object is constructed.
        onResume();
    }

    public void onResume() {
        //Read favorites
        SharedPreferences prefs = mContext.getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
        String favoritesJson = prefs.getString(SHARED_PREFERENCES_VALUE, "");
        // An empty string means nothing has been saved yet, so the code starts with an empty map.
        if (!favoritesJson.equals("")) {
            try {
                // The unchecked cast expects the string to decode to the map written by
                // applyFavorites.
                mFavoriteLessonIds = (HashMap<Integer, Integer>) Base64StringSerializer.fromString(favoritesJson);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            mFavoriteLessonIds = new HashMap<Integer, Integer>();
        }
    }

    public void toggleLessonFavorites(int lessonId) {
        // Because membership is checked first, each call flips the state: lesson 5 absent becomes
        // put(5, 0), and a second call removes it again.
        if (isLessonFavorite(lessonId)) {
            mFavoriteLessonIds.remove(lessonId);
            MyLog.d("[RhythmsFavoritesManager] lesson " + lessonId + " set as NOT favorite");
            Analytics.trackLessonRemoveFromFavoriteClicked(lessonId);
        }
        else {
            mFavoriteLessonIds.put(lessonId, 0);
            MyLog.d("[RhythmsFavoritesManager] lesson " + lessonId + " set as favorite");
            Analytics.trackLessonAddToFavoriteClicked(lessonId);
        }
    }

    public void applyFavorites() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE).edit();

        try {
            editor.putString(SHARED_PREFERENCES_VALUE, Base64StringSerializer.toString(mFavoriteLessonIds));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // apply writes asynchronously; the in-memory map is already up to date.
        editor.apply();

        MyLog.d("applied favorites");
    }

    public void onDestroy() {
        // onResume and applyFavorites both need the context, so they must be called before this.
        mContext = null;
    }

    public boolean isLessonFavorite(int lessonId) {
        return mFavoriteLessonIds.containsKey(lessonId);
    }
}
