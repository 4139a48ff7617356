/*
 * Launch screen that sends the user to onboarding, the main menu or the step-mode tutorial game.
 * When onboarding is not completed and tutorial mode was not requested, it finishes and opens
 * onboarding. Otherwise it waits in onResume until the default presets and lessons config has been
 * transferred, listening on the config manager if needed. It then either opens the menu, or copies
 * default assets, loads the tutorial lesson's first scene into the shared audio player while
 * showing percentage progress, and opens GameActivity. Each transition is delayed so the splash
 * stays visible for at least SPLASH_MIN_DELAY_MS after creation.
 */
package com.calrozo.rhythms.Screens;

import BelroTix.OboeAudioPlayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.OnboardingActivities.OnboardingActivityStartMakeBeats;
import com.calrozo.rhythms.OnboardingActivities.OnboardingState;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.GameActivity;
import com.calrozo.rhythms.Screens.Menu.MenuFragmentActivity;
import com.calrozo.rhythms.Utils.AssetsTransferTask;
import com.calrozo.rhythms.Utils.MetronomeUtils;
import com.calrozo.rhythms.Utils.RhythmsLessonUtils;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;
import com.tordevio.rhythmsuser.UserManager;

public class SplashScreenActivity extends RhythmsActivity {

    /**
     * Intent extra key; true selects the tutorial path and also skips the onboarding redirect.
     */
    public static final String ONBOARDING_PLAY_STEP_MODE =
            "SplashScreenActivity_ONBOARDING_PLAY_STEP_MODE";

    /**
     * Minimum time in ms the splash stays visible, measured from mCreateTime.
     */
    private static final long SPLASH_MIN_DELAY_MS = 3000;
    /**
     * Interval in ms between refreshes of the loading percentage label.
     */
    private static final int LOADING_PRESET_ANIMATION_DELAY = 200;

    /**
     * Separate from the base class's mHandler; carries the progress ticks and the delayed
     * transition, and is emptied in onDestroy.
     */
    private Handler handler = new Handler();

    private boolean mIsPaused = false;
    /**
     * Set once loadTutorialOrShowMenu gets past the paused check, so later onResume calls do not
     * start the flow twice.
     */
    private boolean mIsDefaultConfigsTaskDone = false;
    private boolean mPlayTutorial = false;

    private Long mCreateTime;
    private TextView mLoadingText;
    private TextView mLoadingPercents;
    private AssetsTransferTask mAssetsTransferTask;

    /**
     * Fires when the default config transfer completes; it unregisters itself and continues the
     * flow. On failure it only logs, so nothing navigates away.
     */
    private MyOnTaskCompletedListener<Void, Void> mOnDefaultConfigsTransferredListener = new MyOnTaskCompletedListener<Void, Void>() {
        @Override
        public void onTaskSuccess(Void result) {
            MyLog.d("Successfully transferred default presets and lessons config");
            getPresetsAndLessonsConfigManager().removeOnUpdateListener(this);
            loadTutorialOrShowMenu();
        }

        @Override
        public void onTaskFailed(Void result) {
            MyLog.e("failed to transfer default presets and lessons config");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Analytics.trackAppOpened();
        mPlayTutorial = getIntent().getBooleanExtra(ONBOARDING_PLAY_STEP_MODE, false);

        SharedPreferences sharedPreferences = getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
        boolean isOnboardingCompleted = sharedPreferences.getBoolean("PARAM_IS_ONBOARDING_COMPLETED", false);
        // Continue here only if onboarding was completed before or the tutorial was explicitly
        // requested.
        if (!(isOnboardingCompleted || mPlayTutorial)) {
            finish();
            startActivity(new Intent(this, OnboardingActivityStartMakeBeats.class));
        } else {
            mLoadingPercents = findViewById(R.id.loading_splash_screen_presents);
            mLoadingText = findViewById(R.id.loading_label_splash_screen);

            // The labels stay hidden until the tutorial preset starts loading.
            mLoadingText.setVisibility(View.GONE);
            mLoadingPercents.setVisibility(View.GONE);

            mCreateTime = SystemClock.elapsedRealtime();

            // For a logged-in user, starts a user data request with all five arguments passed as
            // null.
            if (UserManager.isLoggedIn())
                getUserApiManager().getUserData(null, null, null, null, null);

            MyLog.d("Started SplashScreen");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        // A pending transfer is awaited through the listener; an already finished one continues at
        // once, unless the flow already ran.
        if (!getPresetsAndLessonsConfigManager().isDefaultConfigTransferred()) {
            getPresetsAndLessonsConfigManager().addOnUpdateListener(mOnDefaultConfigsTransferredListener);
        } else {
            if (!mIsDefaultConfigsTaskDone)
                loadTutorialOrShowMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;

        // The listener is removed while paused and added again in onResume, so its callback never
        // reaches a paused activity.
        getPresetsAndLessonsConfigManager().removeOnUpdateListener(mOnDefaultConfigsTransferredListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);

        if (mAssetsTransferTask != null) {
            mAssetsTransferTask.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Cancels any preset load still running when the user backs out, passing null as the
        // callback.
        getOboeAudioPlayer().cancelLoadingPreset(null);
    }

    private void loadTutorialOrShowMenu() {
        // A call while paused is dropped; the next onResume calls again because
        // mIsDefaultConfigsTaskDone is still false.
        if (mIsPaused)
            return;

        mIsDefaultConfigsTaskDone = true;
        MyLog.d("loadTutorialOrShowMenu called");

        if (!mPlayTutorial) {
            moveToNextActivity(MenuFragmentActivity.class);
        } else {
            MyLog.d("tutorial was not completed yet, preparing");
            copyDefaultPresetsAnsLessons();
        }
    }

    private void copyDefaultPresetsAnsLessons() {
        // Kept in a field so onDestroy can cancel the copy. On success the onboarding preset load
        // starts; on failure a toast is shown and the splash finishes.
        mAssetsTransferTask = new AssetsTransferTask(getContext(), new MyOnTaskCompletedListener<Void, Void>() {
            @Override
            public void onTaskSuccess(Void result) {
                beginLoadingOnboardingPresetAndLesson();
            }

            @Override
            public void onTaskFailed(Void result) {
                ToastFactory.makeText(SplashScreenActivity.this,
                        getResources().getString(R.string.error_loading_preset_onboarding),
                        Toast.LENGTH_LONG).show();

                SplashScreenActivity.this.finish();
            }
        });
        mAssetsTransferTask.run();
    }

    private void beginLoadingOnboardingPresetAndLesson() {
        MyLog.d("Starting to load preset for onboarding: 102");

        Lesson onboarding_lesson = LessonsManager.getLessonById(RhythmsConstants.LESSON_ID_TUTORIAL);
        // Without the tutorial lesson there is nothing to load, so the splash shows an error and
        // closes.
        if (onboarding_lesson == null) {
            ToastFactory.makeText(getContext(), getResources().getString(R.string.error_loading_lesson_onboarding), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        OboeAudioPlayer player = getOboeAudioPlayer();
        // The player is shared app-wide, so a load already in progress is cancelled first and the
        // new load starts from the cancel callback.
        if (player.isLoadingPreset()) {
            player.cancelLoadingPreset(() -> loadOnboardingPresetScene(player, onboarding_lesson));
        } else {
            loadOnboardingPresetScene(player, onboarding_lesson);
        }

        mLoadingText.setVisibility(View.VISIBLE);
        mLoadingPercents.setVisibility(View.VISIBLE);

        // Starts the polling loop that updates the percentage label.
        postBottomProgressBarAnimation();
    }

    private void loadOnboardingPresetScene(OboeAudioPlayer player, Lesson onboarding_lesson) {
        // Only the pads of the tutorial's first scene are loaded: if sceneStart were 8 and
        // SCENE_PADS_COUNT 12, sceneEnd would be 20.
        int sceneStart = RhythmsLessonUtils.getFirstScenePadIndex(onboarding_lesson);
        int sceneEnd = sceneStart + RhythmsConstants.SCENE_PADS_COUNT;
        player.loadPresetOrScene(
                getContext(),
                onboarding_lesson.getPreset(), sceneStart, sceneEnd,
                MetronomeUtils.getMetronomeFilePaths(getContext()),
                new OboeAudioPlayer.OnLoadPresetListener() {
                    @Override
                    public void onPresetLoaded() {
                        // The tutorial game opens through the same minimum-delay transition as the
                        // menu.
                        moveToNextActivity(GameActivity.class);
                    }

                    @Override
                    public void onPresetLoadFailed(String errorText) {
                        ToastFactory.makeText(SplashScreenActivity.this, errorText, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
        );
    }

    private void moveToNextActivity(Class<?> nextActivityClass) {
        Long delay;
        // Remaining time until the minimum splash duration, for example 3000 - 1200 = 1800 ms when
        // the activity was created 1200 ms ago; mCreateTime must have been set in onCreate.
        delay = SPLASH_MIN_DELAY_MS - (SystemClock.elapsedRealtime() - mCreateTime);
        if (delay < 0) {
            // A splash shown longer than the minimum, for example 4000 ms, gives -1000, which is
            // clamped to 0 so the transition posts immediately.
            delay = 0L;
        }

        MyLog.d("delay for splash screen: " + delay);

        handler.postDelayed(() -> {
            Intent intent = new Intent(SplashScreenActivity.this, nextActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The tutorial lesson id, step game mode and onboarding state are added whichever
            // activity is opened, the menu included.
            Bundle b = new Bundle();
            b.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", RhythmsConstants.LESSON_ID_TUTORIAL);
            b.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", RhythmsConstants.GAME_MODE_STEP);
            b.putInt("PlayActivity_PARAM_ONBOARDING_STATE", OnboardingState.STATE_ONBOARDING_STEP_MODE);

            getPresetsAndLessonsConfigManager().startConfigUpdate();

            intent.putExtras(b);
            MyLog.d("starting tutorial activity");
            startActivity(intent);
            // Finishing removes the splash from the back stack, and onDestroy then clears the
            // handler, which stops the progress polling.
            finish();
        }, delay);
    }

    /**
     * Converts the player's progress fraction to a truncated percentage, for example 0.456 to 45%,
     * then re-posts itself, so it repeats every 200 ms until the handler is cleared.
     */
    private Runnable mPresetDownloadProgressBarUpdate = () -> {
        double progress = getOboeAudioPlayer().getProgress();
        mLoadingPercents.setText(((int)(progress * 100.0)) + "%");
        postBottomProgressBarAnimation();
    };

    private void postBottomProgressBarAnimation() {
        handler.postDelayed(mPresetDownloadProgressBarUpdate, LOADING_PRESET_ANIMATION_DELAY);
    }
}
