/*
 * Loading screen between picking a lesson and GameActivity. It checks that the lesson's preset
 * files are present and at the current version. Missing presets are downloaded through the shared
 * PresetsDownloadManager, or the default preset is copied from assets. It then makes sure the
 * lesson file is downloaded, loads the preset's first-scene sounds into the OboeAudioPlayer, and
 * opens GameActivity with the lesson id and game mode. A handler redraws the progress bar every
 * 200 ms from the download state. Any failure shows a toast and closes the screen. If loading
 * finishes while paused, navigation waits for onResume.
 */
package com.calrozo.rhythms.Screens;

import BelroTix.OboeAudioPlayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.RhythmsStatistics.TotalGamesCounter;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.presets.PresetFiles.PresetDownloadState;
import com.calrozo.presets.PresetFiles.PresetFilesUtils;
import com.calrozo.presets.PresetFiles.PresetsDownloadManager;
import com.calrozo.presets.Presets.Preset;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.GameActivity;
import com.calrozo.rhythms.Utils.AssetsTransferTask;
import com.calrozo.rhythms.Utils.MetronomeUtils;
import com.calrozo.rhythms.Utils.RhythmsLessonUtils;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;

import java.io.File;
import java.util.ArrayList;

public class GameLoadingActivity extends RhythmsActivity {
	private int mLessonId;
	private Lesson mLesson;
	/**
	 * Passed through unchanged to GameActivity.
	 */
	private int mGameMode;
	private String mLessonMidiUrl;
	private int mLessonVersion;
	private String mUserId;
	private Toolbar mToolbar;
    private TextView mLoadingProgressText;
	private TextView mLoadingLabel;
	private LinearLayout mRootContainer;

	private ImageView mProgressBar;
	private ImageView mProgressBarGrey;

	private Preset mPreset;
	private int mPresetId;
	private PresetsDownloadManager mPresetsDownloadManager;
    private ImageView mLoadingPanelImageView;
    /**
     * Milliseconds between progress bar refreshes.
     */
    private final static int DOWNLOADING_PRESET_ANIMATION_DELAY = 200;
    /**
     * Created while the activity is constructed; the progress runnable and its rescheduling run on
     * this handler's thread.
     */
    private Handler mUpdateHandler = new Handler();
    private AssetsTransferTask mAssetsTransferTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_loading);

		mToolbar = findViewById(R.id.wait_panel_toolbar);
		mToolbar.setNavigationIcon(R.drawable.ic_close);
		mToolbar.setNavigationOnClickListener((v) -> finish());

        mLoadingProgressText = findViewById(R.id.loading_screen_presents);
		mLoadingLabel = findViewById(R.id.loading_label);

		mLessonId = getIntent().getExtras().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID");
		mGameMode = getIntent().getExtras().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE");

		MyLog.d("onCreate with lesson id: " + mLessonId);
		mLesson = LessonsManager.getLessonById(mLessonId);

		// On failure the screen closes before any preset field is set; onDestroy still runs with
		// mPresetsDownloadManager null.
		if (!checkLessonAndPresetConsistencyInRealm(mLesson, mLessonId)) {
			ToastFactory.makeText(GameLoadingActivity.this, "Lesson with id " + mLessonId + " doesn't exist!", Toast.LENGTH_LONG).show();
			MyLog.e("Tried to current lesson with id: " + mLessonId + " that doesn't exits");
            finish();
			return;
		}

		mPreset = mLesson.getPreset();
		mLessonVersion = mLesson.getVersion();
		mLessonMidiUrl = mLesson.getMidiPath();
		mPresetId = mLesson.getPresetId();

		// First guess only; the checks below clear it if the files on disk are missing or
		// outdated.
		mIsPresetAlreadyDownloaded = PresetFilesUtils.isPresetDownloaded(getApplication(), mPreset);

		File presetDir = PresetFilesUtils.getPresetDir(this, mPreset);
		// A preset counts as current only if its directory exists and its version file matches.
		// For example, a file reading 3 against preset version 4 deletes the version file and
		// forces a new download.
		if (presetDir != null && mIsPresetAlreadyDownloaded) {  //if present, check if version is up to date
            if (presetDir.exists() && presetDir.isDirectory()) {
                int currentPresetVersion = PresetFilesUtils.readVersionFile(this, mPreset);
                if (currentPresetVersion != mPreset.getVersion()) {
                    mIsPresetAlreadyDownloaded = false;
                    PresetFilesUtils.deleteVersionFile(this, mPreset);
                }
            } else {
                mIsPresetAlreadyDownloaded = false;
            }
		}

        mStartProgressFromZero = mIsPresetAlreadyDownloaded;
		MyLog.d("Is preset already downloaded? " + mStartProgressFromZero);

		mProgressBarGrey = findViewById(R.id.loading_screen_download_progress_image_grey);
        mProgressBar = findViewById(R.id.loading_screen_download_progress_image);

        mProgressBarGrey.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

		// Starts the bar empty; the first tick sets the real width.
		setProgressBarWidth(0);

        mPresetsDownloadManager = getPresetsDownloadManager();
        // Registered before any download starts so the completion callback is not missed; removed
        // in onDestroy.
        mPresetsDownloadManager.addOnPresetDownloadListener(mOnPresetDownloadEventListener);

		if (mIsPresetAlreadyDownloaded) {
			startLoadingLesson();
		} else {
		    // The default preset is copied from bundled assets instead of downloaded. The flag is
		    // set first because the progress tick accepts only this flag or a
		    // DOWNLOADING/UNZIPPING state, and download() is never called for this preset.
		    if (mPreset.getId() == RhythmsConstants.DEFAULT_PRESET_ID) {
		        mIsPresetAlreadyDownloaded = true;
		        copyDefaultPresetAndLesson();
            } else {
                mPresetsDownloadManager.download(mPreset);
            }
		}

        mLoadingPanelImageView = findViewById(R.id.wait_panel_animated_logo);
        mRootContainer = findViewById(R.id.loading_screen_container);

        // Tints the screen by difficulty; any other difficulty value keeps the layout's default
        // colors.
        switch (mLesson.getDifficulty()) {
            case RhythmsConstants.LESSON_DIFFICULTY_EASY:
                mRootContainer.setBackgroundColor(getDifficultyColor(RhythmsConstants.LESSON_DIFFICULTY_EASY));
                mToolbar.setBackgroundColor(getDifficultyColor(RhythmsConstants.LESSON_DIFFICULTY_EASY));
                MiscUtils.setViewBackgroundTint(mProgressBarGrey, getDifficultyColorDark(RhythmsConstants.LESSON_DIFFICULTY_EASY));
                MiscUtils.setViewBackgroundTint(mProgressBar, getDifficultyColorLight(RhythmsConstants.LESSON_DIFFICULTY_EASY));
                break;

            case RhythmsConstants.LESSON_DIFFICULTY_MEDIUM:
                mRootContainer.setBackgroundColor(getDifficultyColor(RhythmsConstants.LESSON_DIFFICULTY_MEDIUM));
                mToolbar.setBackgroundColor(getDifficultyColor(RhythmsConstants.LESSON_DIFFICULTY_MEDIUM));
                MiscUtils.setViewBackgroundTint(mProgressBarGrey, getDifficultyColorDark(RhythmsConstants.LESSON_DIFFICULTY_MEDIUM));
                MiscUtils.setViewBackgroundTint(mProgressBar, getDifficultyColorLight(RhythmsConstants.LESSON_DIFFICULTY_MEDIUM));
                break;

            case RhythmsConstants.LESSON_DIFFICULTY_HARD:
                mRootContainer.setBackgroundColor(getDifficultyColor(RhythmsConstants.LESSON_DIFFICULTY_HARD));
                mToolbar.setBackgroundColor(getDifficultyColor(RhythmsConstants.LESSON_DIFFICULTY_HARD));
                MiscUtils.setViewBackgroundTint(mProgressBarGrey, getDifficultyColorDark(RhythmsConstants.LESSON_DIFFICULTY_HARD));
                MiscUtils.setViewBackgroundTint(mProgressBar, getDifficultyColorLight(RhythmsConstants.LESSON_DIFFICULTY_HARD));
                break;
        }

        // Tells the ad loader whether a synced subscription exists.
        getAdmobAdsLoader().refreshAds(SyncedSubscriptionsManager.getSyncedSubscription() == null ? false : true);
        // Starts the progress refresh loop that runs until navigation, error or destroy.
        postBottomProgressBarAnimation();

        Analytics.trackOpenScreen(this, "kLDPLessonDownloadingScreenName");
    }

    /**
     * Copies the default preset and lesson from assets, then continues the normal chain through
     * startLoadingLesson. The task is kept in a field so onDestroy can cancel it.
     */
    private void copyDefaultPresetAndLesson() {
        mAssetsTransferTask = new AssetsTransferTask(getContext(),
                new MyOnTaskCompletedListener<Void, Void>() {
                    @Override
                    public void onTaskSuccess(Void data) {
                        startLoadingLesson();
                    }

                    @Override
                    public void onTaskFailed(Void errorCodeMessage) {
                        ToastFactory.makeText(getContext(),
                                "An error has occurred while trying to copy resources from assets",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
        mAssetsTransferTask.run();
    }

    private void postBottomProgressBarAnimation() {
        // Clearing pending callbacks first keeps a single tick queued, even when this is called
        // repeatedly.
        mUpdateHandler.removeCallbacksAndMessages(null);
        mUpdateHandler.postDelayed(mPresetDownloadProgressBarUpdate, DOWNLOADING_PRESET_ANIMATION_DELAY);
    }

    /**
	 * Sets the progress bar width.
	 * 
	 * @param progress
	 *            new width of the progress bar, in pixels
	 */
	private void setProgressBarWidth(int progress) {
		mProgressBar.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mProgressBar
				.getLayoutParams();
		params.width = progress;
		mProgressBar.setLayoutParams(params);

		// Same view as mProgressBar (same id); invalidating forces a redraw with the new width.
		View progressView = findViewById(R.id.loading_screen_download_progress_image);
        progressView.invalidate();
	}

	/**
	 * Runs once the preset is on disk, from onCreate, after the asset copy, or from the
	 * download-completed callback. It fetches the lesson file if needed, then loads the preset.
	 */
	public void startLoadingLesson() {
		MyLog.d("Start loading lesson with id: " + mLessonId);

		if (LessonFileUtils.isLessonDownloaded(this, mLesson)) {
			loadPreset();
		} else {
            // The listener is set before startDownload so success or failure of this lesson's
            // download reaches this screen.
            getLessonsDownloadManager().setOnDownloadedListener(new MyOnTaskCompletedListener<Void, String>() {
                @Override
                public void onTaskSuccess(Void data) {
                    loadPreset();
                }

                @Override
                public void onTaskFailed(String errorCodeMessage) {
                    ToastFactory.makeText(GameLoadingActivity.this, "Failed to download lesson " + mLessonMidiUrl + ": " + errorCodeMessage, Toast.LENGTH_LONG).show();
                    finish();
                }
            });

            getLessonsDownloadManager().startDownload(mLesson);
		}
	}

	private void loadPreset() {
	    MyLog.d("starting to loadPreset");
        // Only one preset load runs at a time in the player: the running one is cancelled and this
        // method retries from the cancel callback.
        if (getOboeAudioPlayer().isLoadingPreset()) {
            MyLog.d("other preset is already loading - cancel and start a new process");
            getOboeAudioPlayer().cancelLoadingPreset( () -> loadPreset() );
            return;
        }

        // Loads only the first scene's pads, the range from firstScenePadIndex to
        // firstScenePadIndex + SCENE_PADS_COUNT, instead of the whole preset.
        int firstScenePadIndex = RhythmsLessonUtils.getFirstScenePadIndex(mLesson);

        OboeAudioPlayer.OnLoadPresetListener onLoadPresetListener = new OboeAudioPlayer.OnLoadPresetListener() {
            @Override
            public void onPresetLoaded() {
                // While paused, starting GameActivity is deferred to onResume through
                // mNavigateToPlayActivityOnResume.
                if (mIsResumed) {
                    navigateToPlayActivity();
                } else {
                    mNavigateToPlayActivityOnResume = true;
                }
            }

            @Override
            public void onPresetLoadFailed(String errorMessage) {
                ToastFactory.makeText(GameLoadingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                finish();
            }
        };

        ArrayList<String> metronomePahts = MetronomeUtils.getMetronomeFilePaths(this);
        getOboeAudioPlayer().loadPresetOrScene(
                this,
                mPreset,
                firstScenePadIndex,
                firstScenePadIndex + RhythmsConstants.SCENE_PADS_COUNT,
                metronomePahts,
                onLoadPresetListener);
	}

	private void navigateToPlayActivity() {
        Bundle extras = new Bundle();

        extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", mLesson.getId());
        extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", mGameMode);

        Intent intent = new Intent(GameLoadingActivity.this, GameActivity.class);
        intent.putExtras(extras);

        // Stops the progress ticks before leaving this screen.
        mUpdateHandler.removeCallbacksAndMessages(null);

        // Increments the stored count first, so the reported user property is the new total as a
        // string.
        TotalGamesCounter.increaseTotalGamesCount(this);
        Analytics.trackUserProperty("total_games_count", "" + TotalGamesCounter.getTotalGamesCount(this));

        startActivity(intent);

		// Finishing here keeps back navigation from GameActivity from returning to this loading
		// screen.
		finish();
	}

	/**
	 * Shows the error message, if there is one, and closes this activity.
	 */
	private void riseErrorAsync(final String errorMessage) {
		MyLog.e("Error: " + errorMessage);
		// May be called off the UI thread, so the toast and finish are posted there; a null
		// message closes the screen without a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (errorMessage != null) {
					ToastFactory.makeText(GameLoadingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when onCreate returned early after the lesson check failed.
		if (mPresetsDownloadManager != null) {
			mPresetsDownloadManager.removeOnPresetDownloadListener(mOnPresetDownloadEventListener);
			// Stops this screen's preset download when it closes, whether by cancel, error or
			// navigation.
			mPresetsDownloadManager.cancelDownload(mPresetId);
		}
		mUpdateHandler.removeCallbacksAndMessages(null);

		if (mAssetsTransferTask != null) {
		    mAssetsTransferTask.cancel();
        }

		getLessonsDownloadManager().cancelDownload();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels any preset load in progress; the null callback means no retry follows.
		getOboeAudioPlayer().cancelLoadingPreset(null);
	}

	private boolean mStartProgressFromZero = false;
	/**
	 * True once the preset files are known to be on disk and current; read by the progress tick to
	 * show 100%.
	 */
	private boolean mIsPresetAlreadyDownloaded = false;
	private Runnable mPresetDownloadProgressBarUpdate = new Runnable() {
		public void run() {
			int progress;
			// Example: a download at 60 gives 30%, and with a 400 px grey bar the fill becomes 120
			// px. If the preset is neither marked downloaded nor downloading or unzipping, the
			// screen closes quietly and the loop is not rescheduled.
			if (mIsPresetAlreadyDownloaded
					|| mPresetsDownloadManager.getDownloadState(mPresetId) == PresetDownloadState.DOWNLOADING
					|| mPresetsDownloadManager.getDownloadState(mPresetId) == PresetDownloadState.UNZIPPING) {
				// preset download fills the first half of the bar
				progress = mIsPresetAlreadyDownloaded ? 100 : mPresetsDownloadManager.getDownloadProgress() / 2;
			}
			else {
                riseErrorAsync(null);
                return;
			}

			mLoadingProgressText.setText(progress + "%");
			// The fill width is the grey bar's measured width times the progress fraction.
			float progressPercentsFloat = (float)progress / 100;
			float progressBarNewWidth = mProgressBarGrey.getWidth() * progressPercentsFloat;
			setProgressBarWidth((int) progressBarNewWidth);
            // Reschedules itself; the loop ends only when the handler is cleared.
            postBottomProgressBarAnimation();
		}
	};

	private PresetsDownloadManager.OnPresetDownloadEventListener mOnPresetDownloadEventListener = new PresetsDownloadManager.OnPresetDownloadEventListener() {

		@Override
		public void onPresetDownloadCompleted(int presetId) {
			// The shared manager also reports other presets' downloads.
			if (presetId != mPresetId) return;
			mIsPresetAlreadyDownloaded = true;
			startLoadingLesson();
		}

		@Override
		public void onPresetDownloadFailed(int presedId, String errorMessage) {
			// Filters out other presets' failures, as in the completion handler.
			if (presedId != mPresetId) return;
			ToastFactory.makeText(GameLoadingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            MyLog.logCrashlyticsNonFatal("Failed to download preset " + presedId + ". Message: " + errorMessage);
			finish();
		}
	};


    /**
     * Set when the preset finishes loading while paused; onResume consumes it once.
     */
    private boolean mNavigateToPlayActivityOnResume = false;
	private boolean mIsResumed = false;

	@Override
	public void onPause() {
		super.onPause();
		mIsResumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsResumed = true;

		if (mNavigateToPlayActivityOnResume) {
            navigateToPlayActivity();
            // Cleared after navigating so a later resume does not start GameActivity a second
            // time.
            mNavigateToPlayActivityOnResume = false;
        }
	}

}
