/*
 * Runs one lesson game screen. It reads the lesson id, game mode and onboarding state from the
 * launching intent, loads the Game model, and hands it to a presenter that drives the game view
 * and the pads view. The activity implements the view callbacks the presenter uses: playing notes
 * and sound effects through the Oboe audio player, showing balloon tips over notes, and moving on
 * to the results screen. Shared flags tie the lifecycle to the pause overlay (a non-null
 * mGamePauseMenu means it is showing), to the onboarding intro animation, and to whether leaving
 * the screen should stop audio playback.
 */
package com.calrozo.rhythms.Screens.Game;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.Game.Model.Note;
import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenter;
import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenterImpl;
import com.calrozo.rhythms.Screens.Game.View.BalloonTipsManager;
import com.calrozo.rhythms.Screens.Game.View.GameActivityView;
import com.calrozo.rhythms.Screens.Game.View.GamePadsViewImpl;
import com.calrozo.rhythms.Screens.Game.View.GamePauseMenu;
import com.calrozo.rhythms.Screens.Game.View.GameViewImpl;
import com.calrozo.rhythms.Screens.GameResults.GameResultsActivity;
import com.calrozo.rhythms.Screens.GameResults.GameResultsCoordinator;
import com.calrozo.rhythms.Screens.RhythmsActivitiesUtils;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythms.Screens.UserAccount.RhythmsAccountActivity;
import com.calrozo.rhythms.Utils.AnalyticsUtils;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Animations.SimpleAnimationListener;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.ParallelogramHighlightView;

public class GameActivity extends RhythmsActivity implements GameActivityView {

    /**
     * The saving panel becomes visible this many milliseconds after onGameCompleted, through a
     * runnable posted on mHandler.
     */
    private static final int WAIT_PANEL_APPEAR_DELAY_MS = 1800;
    private static final float HIGHLIGHT_WIDTH_FACTOR = 1.5f;
    private static final int HIGHLIGHT_STROKE_WIDTH_DP = 2;
    private static final int HIGHLIGHT_ANIMATION_DURATION_MS = 600;
    private static final int HIGHLIGHT_COLOR = 0xB2FFFFFF;
    /**
     * The game field gets a quarter of the screen height, for example 1920 px / 4 = 480 px.
     */
    private static final float GAME_VIEW_HEIGHT_FACTOR = 4f;

    private int mGameMode, mOnboardingState;
    private Lesson mLesson;
    private Game mGame;
    private GameViewImpl mGameView;
    private FrameLayout mGameViewContainer;
    private GamePadsViewImpl mGamePadsView;
    private FrameLayout mRootView;
    private GamePresenter mGamePresenter;
    private GamePauseMenu mGamePauseMenu;
    private BalloonTipsManager mBalloonTipsManager;
    private Handler mHandler = new Handler();
    private View mPauseButton;
    private View mWaitPanelSaving;
    private String mUserId;
    /**
     * Set in onCreate. It sizes the game container and the animated text, and places the pause
     * menu content below the field.
     */
    private int mGameFieldHeight = 0;
    /**
     * Set when the intro animation sequence ends, or straight away in onboarding state 2. onResume
     * unpauses an onboarding game only once this is true.
     */
    private boolean mOnboardingAnimationCompleted = false;
    /**
     * Set when the intro animation starts and never cleared, so repeated onResume calls start it
     * only once.
     */
    private boolean mOnboardingAnimationPlaying = false;

    /**
     * Set just before finishing toward results or after a preview, so onPause skips
     * completePlayback in those cases.
     */
    private boolean mCompletePlaybackSoftly = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // The lesson id and game mode come from getExtras(), which must be non-null. The
        // onboarding state falls back to 0, which is a normal game.
        int lessonId = getIntent().getExtras().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID");
        mGameMode = getIntent().getExtras().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE");
        mOnboardingState = getIntent().getIntExtra("PlayActivity_PARAM_ONBOARDING_STATE", 0);
        mUserId = mUser.getId();
        mLesson = LessonsManager.getLessonById(lessonId);

        mRootView = (FrameLayout) getRootView();
        mGameView = (GameViewImpl) findViewById(R.id.game_view);
        mGameViewContainer = (FrameLayout) findViewById(R.id.game_view_container);
        mGamePadsView = (GamePadsViewImpl) findViewById(R.id.game_pads_view);
        mGamePresenter = new GamePresenterImpl(mGameView, mGamePadsView, this, getUserApiManager());
        // The preview player passes through to this activity's playNote and stopNote, which reach
        // the Oboe player.
        mGame = new Game(this, mUserId, mLesson, mGameMode, mOnboardingState, new Game.PreviewNotesPlayer() {
            @Override
            public void playNote(int midiPitch) {
                GameActivity.this.playNote(midiPitch);
            }

            @Override
            public void stopNote(int midiPitch) {
                GameActivity.this.stopNote(midiPitch);
            }
        });

        // If the MIDI file fails to load, the lesson's version file is deleted and the activity
        // finishes. The return stops all later setup.
        if (!mGame.isLessonMidiFileLoadedSuccessfully()) {
            ToastFactory.makeText(this, getString(R.string.loading_lesson_error, mLesson.getName()),
                    Toast.LENGTH_LONG).show();
            MyLog.e("Failed to load midi file, finishing game activity");
            LessonFileUtils.deleteVersionFile(getContext(), mLesson);
            finish();
            return;
        }

        // The presenter receives the game before the view is initialised with it.
        mGamePresenter.setGame(mGame);
        mGameView.init(mGamePresenter);
        mGamePadsView.setPresenter(mGamePresenter);

        mPauseButton = findViewById(R.id.game_pause_button);
        mPauseButton.setOnClickListener(v -> {
            pauseGame();
        });

        mWaitPanelSaving = findViewById(R.id.wait_panel_saving);

        // Any onboarding state hides the pause button. onBackPressed then leaves the screen
        // instead of pausing.
        if (mOnboardingState != 0) {
            mPauseButton.setVisibility(View.GONE);
        } else {
            mPauseButton.setVisibility(View.VISIBLE);
        }

        TextView animatedTextView = (TextView) findViewById(R.id.game_animated_text);

        // The screen height is divided before the cast truncates it, so 1921 px gives 480.
        mGameFieldHeight = (int) (MiscUtils.getScreenHeightInPixels(this)/GAME_VIEW_HEIGHT_FACTOR);
        mGameViewContainer.getLayoutParams().height = mGameFieldHeight;
        animatedTextView.getLayoutParams().height = mGameFieldHeight;

        mBalloonTipsManager = new BalloonTipsManager(mGameViewContainer);

        // State 2 skips the intro animation. Because the flag is already set, onResume unpauses at
        // once.
        if (mOnboardingState == 2) {
            mOnboardingAnimationCompleted = true;
        }

        // State 1 begins paused. It is unpaused only after the intro animation completes.
        if (mOnboardingState == 1) {
            mGamePresenter.pauseGame();
        }

        if (mGame.getOnboardingState() == 1) {
            Analytics.trackOpenScreen(this, "kLDPOnboardingPlayLessonStepMode");
        } else if (mGame.getOnboardingState() == 2) {
            Analytics.trackOpenScreen(this, "kLDPOnboardingPlayLessonLiveMode");
        } else {
            Analytics.trackOpenScreen(this, "kLDPLessonGameScreenName");
        }

        // A static flag that tells the account screen to refresh user data from the server.
        RhythmsAccountActivity.haveToUpdateUserDataFromServer = true;
        Analytics.trackLessonGameStarted(mLesson.getId(), AnalyticsUtils.getAnalyticsStringForGameMode(mGameMode));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio playback is completed unless the activity is leaving softly for results or a
        // preview. onResume prepares it again.
        if (!mCompletePlaybackSoftly) {
            getOboeAudioPlayer().completePlayback();
        }
        // Normal games show the pause overlay. The presenter is then paused for onboarding games
        // as well, unless the game tail has completed.
        if (mOnboardingState == 0 && !mGame.isGameTailCompleted()) {
            pauseGame();
        }
        if (!mGame.isGameTailCompleted()) {
            mGamePresenter.pauseGame();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-prepares playback that onPause may have completed.
        getOboeAudioPlayer().preparePlayback();

        // Normal games stay paused behind the pause overlay until the user resumes. Onboarding
        // games resume here once the intro animation is done.
        if (mOnboardingState != 0 && mOnboardingAnimationCompleted) {
            mGamePresenter.unPauseGame();
        }

        // In onboarding state 1, the first resume launches the intro highlight animation.
        if (mOnboardingState == 1 && !mOnboardingAnimationPlaying) {
            startOnboardingIntroAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        // Onboarding games exit on back. Otherwise back closes an open pause menu, or opens one.
        if (mOnboardingState != 0) {
            super.onBackPressed();
        } else if (mGamePauseMenu != null) {
            mGamePauseMenu.close();
        } else {
            pauseGame();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGamePresenter.onDestroyActivity();
    }

    @Override
    public void onGameCompleted() {
        mHandler.postDelayed(() -> mWaitPanelSaving.setVisibility(View.VISIBLE),
                WAIT_PANEL_APPEAR_DELAY_MS);
    }

    @Override
    public void proceedToGameResults(boolean isLevelUnlocked, int userLevelImprovementPercent) {
        // Waits for the renderer thread before the screen is torn down.
        mGameView.joinRendererThread();
        Intent intent = new Intent(this, GameResultsActivity.class);
        mGame.getStats().addStatsDataToIntent(intent, mGame);
        intent.putExtra("INTENT_EXTRAS_IS_LEVEL_UNLOCKED", isLevelUnlocked);
        intent.putExtra("INTENT_EXTRAS_USER_LEVEL_IMPROVEMENT_PERCENT", userLevelImprovementPercent);

        // The flag must be set before finish so that onPause leaves audio playback running.
        mCompletePlaybackSoftly = true;

        finish();
        startActivity(intent);

        GameResultsCoordinator resultsCoordinator = new GameResultsCoordinator(this);
        resultsCoordinator.increaseGamesCount();

        Analytics.trackLessonGameFinished(mLesson.getId(), AnalyticsUtils.getAnalyticsStringForGameMode(mGameMode));
    }

    @Override
    public void onGameStarted() {

    }

    @Override
    public void finishPreview() {
        mCompletePlaybackSoftly = true;
        finish();
    }

    @Override
    public void playNote(int midiPitch) {
        getOboeAudioPlayer().play(midiPitch);
    }

    @Override
    public void stopNote(int midiPitch) {
        getOboeAudioPlayer().stop(midiPitch);
    }

    @Override
    public void playSound(int midiPitch, int velocity) {
        // Sound effects sit after the instrument notes in the player's index space. If
        // getAdditionalFilesStartIndex returned 128, pitch 36 would play index 164.
        getOboeAudioPlayer().play(
                midiPitch + getOboeAudioPlayer().getAdditionalFilesStartIndex(),
                velocity);
    }

    @Override
    public void playSound(int soundMidiPitch) {
        getOboeAudioPlayer().play(soundMidiPitch + getOboeAudioPlayer().getAdditionalFilesStartIndex());
    }

    @Override
    public void stopSound(int soundMidiPitch) {
        getOboeAudioPlayer().stop(soundMidiPitch + getOboeAudioPlayer().getAdditionalFilesStartIndex());
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void displayWaitingForNoteBalloonTip(Note note) {

        // A null rectangle means the game screen has no coordinates for this note, so no tip is
        // shown.
        RectF noteCoords = mGameView.getRenderer().getGameScreen().getNoteCoordsRect(note);
        if (noteCoords == null) {
            return;
        }

        mBalloonTipsManager.handleWaitingForNote((int) noteCoords.centerX(),
                (int) noteCoords.top, (int) noteCoords.height(),
                mGameView.getWidth());
    }

    @Override
    public void displayNoteHitBalloonTip(Note note) {

        RectF noteCoords = mGameView.getRenderer().getGameScreen().getNoteCoordsRect(note);
        if (noteCoords == null) {
            return;
        }

        mBalloonTipsManager.handleNoteHit((int) noteCoords.centerX(),
                (int) noteCoords.top, (int) noteCoords.height(),
                mGameView.getWidth());
    }

    @Override
    public void displayNoteTooEarlyBalloonTip(Note note) {
        RectF noteCoords = mGameView.getRenderer().getGameScreen().getNoteCoordsRect(note);
        if (noteCoords == null) {
            return;
        }

        // The tip is skipped when the note is not fully inside the right edge. With a view width
        // of 1000, a note width of 100 and left at 950, 950 > 900, so nothing is shown.
        if (noteCoords.left > mGameView.getWidth() - noteCoords.width()) {
            return;
        }

        mBalloonTipsManager.showTooEarly((int) noteCoords.centerX(),
                (int) noteCoords.top, (int) noteCoords.height(),
                mGameView.getWidth());
    }

    /**
     * Builds the pause overlay on demand. A second call while the overlay exists does nothing, so
     * onPause and onBackPressed cannot stack overlays.
     */
    private void pauseGame() {

        if (mGamePauseMenu != null) {
            return;
        }
        //Pause game
        mGamePresenter.pauseGame();
        //Add pause screen
        mGamePauseMenu = new GamePauseMenu(this);

        int headerColor = 0;
        // The header colour follows the game mode. Step mode gets the step colour and every other
        // mode the live colour.
        if (mGameMode == RhythmsConstants.GAME_MODE_STEP) {
            headerColor = getResources().getColor(R.color.ldp_step);
        } else {
            headerColor = getResources().getColor(R.color.ldp_live);
        }

        mGamePauseMenu.setPauseButtonColor(headerColor);
        mRootView.addView(mGamePauseMenu, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        int progressBarHeight = getResources().getDimensionPixelSize(R.dimen.ldp_game_progress_bar_height);

        // The menu content is offset by the field height minus the progress bar height. The resume
        // listener removes the overlay, unpauses, and clears the field so the next pause builds a
        // new menu.
        mGamePauseMenu.init(this, mGame.getLesson().getName(), mGameFieldHeight - progressBarHeight, v -> {
            mRootView.removeView(mGamePauseMenu);
            mGamePresenter.unPauseGame();
            mGamePauseMenu = null;

            Analytics.trackLessonGameResumed(mLesson.getId(), AnalyticsUtils.getAnalyticsStringForGameMode(mGameMode));
        });

        // The restart intent carries only the lesson id and mode, so the new game always starts
        // with onboarding state 0.
        mGamePauseMenu.setOnRestartListener(v -> {

            Bundle extras = new Bundle();
            extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", mLesson.getId());
            extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", mGameMode);
            Intent restartIntent = new Intent(this, GameActivity.class);
            restartIntent.putExtras(extras);
            finish();
            mGamePresenter.onDestroyActivity();
            startActivity(restartIntent);

            Analytics.trackLessonGameRestarted(mLesson.getId(), AnalyticsUtils.getAnalyticsStringForGameMode(mGameMode));
        });

        // Leaves the game for the menu screen and releases the presenter before starting it.
        mGamePauseMenu.setOnChooseBeatListener(v -> {
            finish();
            mGamePresenter.onDestroyActivity();
            RhythmsActivitiesUtils.startMenuActivity(this);

            Analytics.trackLessonGameCancelled(mLesson.getId(), AnalyticsUtils.getAnalyticsStringForGameMode(mGameMode));
        });

        Analytics.trackOpenScreen(this, "kLDPLessonPauseScreenName");
        Analytics.trackLessonGamePaused(mLesson.getId(), AnalyticsUtils.getAnalyticsStringForGameMode(mGameMode));
    }

    /**
     * Adds two highlight views of zero height, one sweeping the note rows and one sweeping the pad
     * rows. They run only after the root view has been laid out and a further one-second delay.
     */
    private void startOnboardingIntroAnimation() {
        mOnboardingAnimationPlaying = true;
        final ParallelogramHighlightView topAnimationView = new ParallelogramHighlightView(this);
        topAnimationView.init(0, HIGHLIGHT_COLOR, HIGHLIGHT_WIDTH_FACTOR);
        final ParallelogramHighlightView bottomAnimationView = new ParallelogramHighlightView(this);
        bottomAnimationView.init(0, HIGHLIGHT_COLOR, HIGHLIGHT_WIDTH_FACTOR);

        topAnimationView.setStrokeParams(MiscUtils.dpToPx(this, HIGHLIGHT_STROKE_WIDTH_DP),
                0.0f, getResources().getColor(R.color.ldp_main));
        bottomAnimationView.setStrokeParams(MiscUtils.dpToPx(this, HIGHLIGHT_STROKE_WIDTH_DP),
                MiscUtils.dpToPx(this, 3.3f), getResources().getColor(R.color.ldp_main));

        mRootView.addView(topAnimationView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0));
        mRootView.addView(bottomAnimationView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0));

        // The listener removes itself on its first call, so the animations are scheduled only
        // once.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                delayedAction(1000, () -> {
                    animateNotesViewRow(topAnimationView, 0);
                    animatePadsRow(bottomAnimationView, 0);
                });
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    private void animateNotesViewRow(ParallelogramHighlightView animationView, int row) {
        // The game view is split into four equal rows, and row r is placed r row heights down. A
        // height of 480 gives rows of 120, with row 2 at a top margin of 240.
        int rowHeight = mGameView.getHeight() / 4;
        FrameLayout.LayoutParams animationLayoutParams = (FrameLayout.LayoutParams) animationView.getLayoutParams();
        animationLayoutParams.height = rowHeight;
        animationLayoutParams.setMargins(0, row * rowHeight, 0, 0);
        animationView.requestLayout();
        // When one row's animation ends, the listener moves the same view to the next row.
        animationView.startHighlightAnimation(HIGHLIGHT_ANIMATION_DURATION_MS, getNextAnimationListenerForNotes(animationView, row + 1));
    }

    private void animatePadsRow(ParallelogramHighlightView animationView, int row) {
        int xMargin = mGamePadsView.getHorizontalPadsPadding();
        int rowHeight = mGamePadsView.getPadHeight();
        // The pad row offset is relative to the pads view. Adding that view's top relative to the
        // root places the highlight in root coordinates.
        int yMargin =  mGamePadsView.getPadsRowOffsetTop(row) + getRelativeTop(mGamePadsView);
        FrameLayout.LayoutParams animationLayoutParams = (FrameLayout.LayoutParams) animationView.getLayoutParams();
        animationLayoutParams.height = rowHeight;
        animationLayoutParams.setMargins(xMargin, yMargin, xMargin, 0);
        animationView.requestLayout();
        animationView.startHighlightAnimation(HIGHLIGHT_ANIMATION_DURATION_MS,
                getNextAnimationListenerForPads(animationView, row + 1));
    }

    private Animation.AnimationListener getNextAnimationListenerForNotes(ParallelogramHighlightView animationView, int nextRow) {
        return new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // After row 3 the note highlight is removed, and 500 ms later the completion step
                // runs. Only this chain, not the pads chain, triggers completion.
                if (nextRow < 4) {
                    animateNotesViewRow(animationView, nextRow);
                } else {
                    mRootView.removeView(animationView);
                    delayedAction(500, () -> onAllOnboardingAnimationsCompleted());
                }
            }
        };
    }

    private Animation.AnimationListener getNextAnimationListenerForPads(ParallelogramHighlightView animationView, int nextRow) {
        return new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The pads chain also stops after four rows, but only removes its view.
                if (nextRow < 4) {
                    animatePadsRow(animationView, nextRow);
                } else {
                    mRootView.removeView(animationView);
                }
            }
        };
    }

    /**
     * Adds each ancestor's getTop until the parent is the root view, which gives the view's top
     * offset within the root. The view must be attached under that root.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * After a further 600 ms, sets the completion flag and unpauses the Game model directly rather
     * than going through the presenter.
     */
    private void onAllOnboardingAnimationsCompleted() {
        delayedAction(600, () -> {
            mOnboardingAnimationCompleted = true;
            mGame.unPauseGame();
            onGameStarted();
        });
    }
}
