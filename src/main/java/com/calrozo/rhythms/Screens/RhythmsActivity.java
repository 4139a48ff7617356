/*
 * Base activity that hands subclasses the app-wide managers held by MainApplication, maps lesson
 * difficulty constants to colours, and runs delayed work on its own Handler. The Handler is
 * created with the looper of the thread that constructs the activity. onDestroy clears its queue,
 * so delayed actions posted through delayedAction never run after destruction. mUser is read once,
 * when the activity is constructed, and changes only when updateUser is called, so getCachedUser
 * can lag behind UserManager. checkLessonAndPresetConsistencyInRealm checks that a loaded lesson
 * is usable and reports failures to analytics.
 */
package com.calrozo.rhythms.Screens;

import BelroTix.OboeAudioPlayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.calrozo.analytics.Analytics;
import com.calrozo.drumpads24.PresetsAndLessonsConfig.PresetsAndLessonsConfigManager;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.firebaseLoginApi.GoogleApiManager;
import com.calrozo.lessons.LessonFiles.LessonsDownloadManager;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.presets.PresetFiles.PresetsDownloadManager;
import com.calrozo.rhythms.AdmobAdsManager;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.R;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserManager;

public class RhythmsActivity extends AppCompatActivity {
    /**
     * Bound to the looper of the thread that creates the activity; used only by delayedAction and
     * emptied in onDestroy.
     */
    private Handler mHandler = new Handler();

    /**
     * A snapshot taken when the activity is constructed; later changes in UserManager are not seen
     * until updateUser runs.
     */
    protected User mUser = UserManager.getCurrentUser();

    /**
     * Set in onDestroy so subclasses can detect callbacks that arrive after the activity is gone.
     */
    protected boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every manager getter casts getApplication() to MainApplication, so the application class
     * must be MainApplication or the cast throws ClassCastException.
     */
    public PresetsAndLessonsConfigManager getPresetsAndLessonsConfigManager() {
        return ((MainApplication)getApplication()).getPresetsAndLessonsConfigManager();
    }

    protected PresetsDownloadManager getPresetsDownloadManager() {
        return ((MainApplication)getApplication()).getPresetsDownloadManager();
    }

    protected LessonsDownloadManager getLessonsDownloadManager() {
        return ((MainApplication)getApplication()).getLessonsDownloadManager();
    }

    /**
     * Maps the three difficulty constants to their colour resources; any other value falls through
     * and returns 0, which as an ARGB colour is fully transparent.
     */
    protected int getDifficultyColor(int difficulty) {
        switch (difficulty) {
            case RhythmsConstants.LESSON_DIFFICULTY_EASY: {
                return getResources().getColor(R.color.ldp_easy);
            }
            case RhythmsConstants.LESSON_DIFFICULTY_MEDIUM: {
                return getResources().getColor(R.color.ldp_medium);
            }
            case RhythmsConstants.LESSON_DIFFICULTY_HARD: {
                return getResources().getColor(R.color.ldp_hard);
            }
        }

        return 0;
    }

    /**
     * Same mapping as getDifficultyColor but to the light variants; unknown difficulties return 0.
     */
    protected int getDifficultyColorLight(int difficulty) {
        switch (difficulty) {
            case RhythmsConstants.LESSON_DIFFICULTY_EASY: {
                return getResources().getColor(R.color.ldp_easy_light);
            }
            case RhythmsConstants.LESSON_DIFFICULTY_MEDIUM: {
                return getResources().getColor(R.color.ldp_medium_light);
            }
            case RhythmsConstants.LESSON_DIFFICULTY_HARD: {
                return getResources().getColor(R.color.ldp_hard_light);
            }
        }

        return 0;
    }

    /**
     * Same mapping to the dark variants; unknown difficulties return 0.
     */
    protected int getDifficultyColorDark(int difficulty) {
        switch (difficulty) {
            case RhythmsConstants.LESSON_DIFFICULTY_EASY: {
                return getResources().getColor(R.color.ldp_easy_dark);
            }
            case RhythmsConstants.LESSON_DIFFICULTY_MEDIUM: {
                return getResources().getColor(R.color.ldp_medium_dark);
            }
            case RhythmsConstants.LESSON_DIFFICULTY_HARD: {
                return getResources().getColor(R.color.ldp_hard_dark);
            }
        }

        return 0;
    }

    public FirebaseLoginManager getFirebaseLoginManager() {
        return ((MainApplication)getApplication()).getFirebaseLoginManager();
    }

    public OboeAudioPlayer getOboeAudioPlayer() {
        return ((MainApplication)getApplication()).getOboeAudioPlayer();
    }

    /**
     * Delay action based on handler
     * @param time delay in ms
     * @param action action to execute
     */
    protected void delayedAction(int time, Runnable action) {
        // The action runs on mHandler's thread after time ms unless onDestroy removes it first.
        mHandler.postDelayed(action, time);
    }

    protected View getRootView() {
        return findViewById(android.R.id.content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;

        // Remove all callbacks to prevent activity leak if some delayed actions
        // are in process
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when the lesson exists and has a preset. lessonId is used in the message
     * only when lesson is null, because otherwise lesson.getId() is reported; for example, a null
     * lesson with lessonId 7 logs "Failed to load lesson with id 7, it's null".
     */
    public boolean checkLessonAndPresetConsistencyInRealm(final Lesson lesson, int lessonId) {
        boolean success = (lesson != null &&
                lesson.getPreset() != null);
        if (!success) {
            String errDescription;
            if (lesson != null) {
                errDescription = "Failed to load lesson with id " + lesson.getId() +
                        ", attached preset with id " + lesson.getPresetId() + " is null";
            } else {
                errDescription = "Failed to load lesson with id " + lessonId + ", it's null";
            }
            Analytics.trackInternalEvent("Lesson: failed to load from Realm", errDescription);
        }
        return success;
    }

    /**
     * Returns the activity itself, so anonymous listeners, where this means the listener, can
     * still get a Context.
     */
    protected Context getContext() {
        return this;
    }

    public LocalSubscriptionsManager getSubscriptionsManager() {
        return ((MainApplication)getApplication()).getLocalSubscriptionsManager();
    }

    public UserApiManager getUserApiManager() {
        return ((MainApplication)getApplication()).getUserApiManager();
    }

    /**
     * Returns the snapshot from construction or from the last updateUser call.
     */
    public User getCachedUser() {
        return mUser;
    }

    public AdmobAdsManager getAdmobAdsLoader() {
        return ((MainApplication)getApplication()).getAdmobAdsLoader();
    }

    public void updateUser() {
        mUser = UserManager.getCurrentUser();
    }

    public GoogleApiManager getGoogleApiManager() {
        return ((MainApplication)getApplication()).getGoogleApiManager();
    }
}
