/*
 * Connects a running Game to its three views: each update call advances the game, then pushes
 * per-frame fade alphas, one-time milestone callbacks and tutorial pointers and tips to the views.
 * Milestone callbacks are guarded by flags, and balloon tips are posted through a Handler rather
 * than called directly. When the game tail completes outside preview mode, a background thread
 * saves the lesson result in one Realm transaction, along with any result kept by pauseGame,
 * recomputes the user level if a best result improved, and posts the move to the results screen.
 * onDestroyActivity stops that work only by setting a flag and clearing pending posts.
 */
package com.calrozo.rhythms.Screens.Game.Presenter;

import android.content.Context;
import android.os.Handler;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatisticsManager;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.Game.Model.Note;
import com.calrozo.rhythms.Screens.Game.View.GameActivityView;
import com.calrozo.rhythms.Screens.Game.View.GamePadsView;
import com.calrozo.rhythms.Screens.Game.View.GameView;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;

public class GamePresenterImpl implements GamePresenter {
    private GameView mGameView;
    private GamePadsView mGamePadsView;
    private GameActivityView mGameActivityView;
    private UserApiManager mUserApiManager;
    private volatile Game mGame;
    /**
     * One-shot guards for the milestones in updateViews; the shown code only ever sets them to
     * true, so each milestone fires at most once per presenter.
     */
    private boolean mGameTailCompletedCalled = false;
    private boolean mGameCompletedCalled = false;
    private boolean mGameStartedCalled = false;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the presenter, and every post below runs on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean mIsLevelUnlocked = false;
    /**
     * Both are written by the save thread and read only in the runnable it posts after the
     * transaction ends.
     */
    private int mUserLevelImprovementPercent = 0;

    /**
     * Last pad index passed to displayPadPointer, or -1 while no pointer is shown; lets
     * updateViews remove the pointer just once when step mode stops waiting.
     */
    private int mLastStepModeWaitingForNoteIndex = -1;

    public GamePresenterImpl(GameView gameView,
                             GamePadsView gamePadsView,
                             GameActivityView gameActivityView,
                             UserApiManager userApiManager) {
        mGameView = gameView;
        mGamePadsView = gamePadsView;
        mGameActivityView = gameActivityView;
        mUserApiManager = userApiManager;
    }

    @Override
    public void setGame(Game game) {
        mGame = game;
    }

    @Override
    public Game getGame() {
        return mGame;
    }

    @Override
    public void onGameControlEvent(int padIndex, int action) {
        mGame.onControlEvent(padIndex, action);
    }

    @Override
    public void onDestroyActivity() {
        mGamePadsView.onDestroyActivity();
        mGameView.onDestroyActivity();
        // cancel only sets a flag that run checks at fixed points; work already under way, such as
        // the body of the Realm transaction, carries on.
        mSaveDetailedStatisticsThread.cancel();
        // A null token removes every pending callback, including a results-screen post from the
        // save thread that has not run yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void pauseGame() {
        mGame.pauseGame();

        // keep the unfinished result so it can be saved when the game is finished
        LessonDetailedStatistic unFinishedLessonResult = mGame.getLessonResult();
        // Marked unfinished (0) before the temporary save; the save thread later stores it in the
        // same transaction as the final result and then removes the temporary copy.
        unFinishedLessonResult.setIsFinished(0);
        LessonDetailedStatisticsManager.tempSaveLessonDetailedStatistic(mGameActivityView.getContext(),
                unFinishedLessonResult);
    }

    @Override
    public void unPauseGame() {
        mGame.unPauseGame();
    }


    @Override
    public void playSound(int soundIndex, int velocity) {
        mGameActivityView.playSound(soundIndex, velocity);
    }

    @Override
    public void playSound(int soundIndex) {
        mGameActivityView.playSound(soundIndex);
    }

    @Override
    public void stopSound(int soundIndex) {
        mGameActivityView.stopSound(soundIndex);
    }

    @Override
    public void playNote(int midiNote) {
        mGameActivityView.playNote(midiNote);
    }

    @Override
    public void stopNote(int midiNote) {
        mGameActivityView.stopNote(midiNote);
    }

    @Override
    public long update(long presentationTimeMs) {
        long gameTimeMs = mGame.update(presentationTimeMs);
        updateViews();
        return gameTimeMs;
    }

    private void updateViews() {
        // Runs on every update, unlike the guarded blocks below.
        mGamePadsView.updateNoteFadeAlphas(mGame.getNoteFadeAlphas());

        // this should be called only once, at the end of the game
        if (mGame.isGameTailCompleted() && !mGameTailCompletedCalled) {
            // Besides firing once, the flag keeps Thread.start from being called a second time on
            // the same save thread, which would throw IllegalThreadStateException.
            onGameTailCompleted();
            mGameTailCompletedCalled = true;
        }

        if (mGame.isGameCompleted() && !mGameCompletedCalled) {
            mGameActivityView.onGameCompleted();
            // Half the tail duration is passed on as a delay; for example, a 4000 ms tail gives
            // 2000 ms.
            long gameTailDeplayMs = mGame.getGameTailDurationMs() / 2;
            mGameView.onGameCompleted(gameTailDeplayMs);
            mGameCompletedCalled = true;
        }

        if (!mGameStartedCalled) {
            // Fires once, on the first update in which the onboarding state is anything other than
            // 1.
            if (mGame.getOnboardingState() != 1) {
                mGameActivityView.onGameStarted();
                mGameStartedCalled = true;
            }
        }

        // the following only shows the step mode tips, used only in lesson 125
        if (mGame.getLesson().getId() == RhythmsConstants.LESSON_ID_TUTORIAL) {
            int newStepModeWaitingForNoteIndex = mGame.getStepModeWaitingForNoteIndex();
            // Step mode has just stopped waiting: the pointer is removed once and the remembered
            // index is reset, so later updates skip this branch.
            if (newStepModeWaitingForNoteIndex == -1 && mLastStepModeWaitingForNoteIndex != -1) {
                mGamePadsView.removePadPointer();
                mLastStepModeWaitingForNoteIndex = -1;
            } else if (newStepModeWaitingForNoteIndex != -1) {
                mGamePadsView.displayPadPointer(newStepModeWaitingForNoteIndex);
                mLastStepModeWaitingForNoteIndex = newStepModeWaitingForNoteIndex;

                Note stepModeWaitingForNote = mGame.getStepModeWaitingForNote();
                if (stepModeWaitingForNote != null) {
                    mHandler.post(() -> mGameActivityView.displayWaitingForNoteBalloonTip(stepModeWaitingForNote));
                }
            }

            Note hitNote = mGame.getHitNote();
            // Hit and too-early tips are posted on each update in which the game reports a
            // non-null note.
            if (hitNote != null) mHandler.post(() -> mGameActivityView.displayNoteHitBalloonTip(hitNote));

            Note tooEarlyNote = mGame.getTooEarlyNote();
            if (tooEarlyNote != null) mHandler.post( () -> mGameActivityView.displayNoteTooEarlyBalloonTip(tooEarlyNote));
        }
    }

    private void onGameTailCompleted() {
        // game mode 2 is a preview, no statistics are saved
        if (mGame.getGameMode() == RhythmsConstants.GAME_MODE_PREVIEW) {
            mGameActivityView.finishPreview();
        } else {
            mSaveDetailedStatisticsThread.start();
        }
    }

    /**
     * Thread subclass with a cancel hook, so onDestroyActivity can tell the save thread to stop.
     */
    private abstract class CancellableThread extends Thread {
        public abstract void cancel();
    }
    /**
     * Created once, when the presenter is built, and started at most once, from
     * onGameTailCompleted.
     */
    private CancellableThread mSaveDetailedStatisticsThread = new CancellableThread() {
        volatile boolean mIsCancelled = false;

        @Override
        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public void run() {
            Context context = mGameActivityView.getContext();
            // Realm instances are confined to the thread that opens them, so the worker opens its
            // own and closes it in finally.
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.beginTransaction();
                // Returning here still passes through finally, which rolls back the transaction
                // just opened and closes Realm.
                if (mIsCancelled) return;
                boolean needUserLvlUpdate = false;
                LessonDetailedStatistic tempLessonDetailedStatistics =
                        LessonDetailedStatisticsManager.getTempLessonDetailedStatistics(context);
                // A result kept by pauseGame is saved first, in the same transaction, and only
                // then is its temporary copy removed.
                if (tempLessonDetailedStatistics != null) {
                    // The non-short-circuit | makes the save call run even when needUserLvlUpdate
                    // is already true; || would skip it.
                    needUserLvlUpdate = needUserLvlUpdate | saveLessonDetailedStatistic(realm,
                            tempLessonDetailedStatistics);
                    LessonDetailedStatisticsManager.removeTempLessonDetailedStatistic(context);
                }
                LessonDetailedStatistic lessonResult = mGame.getLessonResult();
                lessonResult.setIsFinished(1);
                needUserLvlUpdate = needUserLvlUpdate | saveLessonDetailedStatistic(realm,
                                lessonResult);

                // check the level up state
                UserLevelStatistic userLevelBeforeFinish =
                        UserLevelStatisticsManager.getUserLevelStatistic(mGame.getUserId(), false);
                // The level is read before and after the optional recompute so that a rise can be
                // detected.
                int userLvlBeforeFinish = userLevelBeforeFinish.getUserLevel();

                // The level is recomputed only when at least one save reported an improved best
                // result.
                if (needUserLvlUpdate) {
                    UserLevelStatisticsManager.updateUserLevelStatistic(realm, lessonResult.getUserId());
                }
                UserLevelStatistic userLevelAfterFinish =
                        UserLevelStatisticsManager.getUserLevelStatistic(mGame.getUserId(), false);
                int userLvlAfterFinish = userLevelAfterFinish.getUserLevel();

                if (userLvlAfterFinish > userLvlBeforeFinish ) {
                    mIsLevelUnlocked = true;
                    MyLog.d("Level up has been detected. New level: " + userLvlAfterFinish);
                }
                // Share of the new level's required points gained by this lesson, truncated by the
                // int cast; for example, 200 points before, 260 after and 400 required give 60 /
                // 400 × 100 = 15.
                mUserLevelImprovementPercent = (int)((
                        (float)(userLevelAfterFinish.getUserPoints() - userLevelBeforeFinish.getUserPoints())
                                / userLevelAfterFinish.getRequiredPoints()) * 100f);

                realm.commitTransaction();
            } finally {
                // A cancel or an exception leaves the transaction open; it is rolled back here.
                if (realm.isInTransaction()) realm.cancelTransaction();
                realm.close();
            }
            // A cancel during the transaction is honoured here, after Realm is closed, so the user
            // API call and the results post are skipped.
            if (mIsCancelled) return;

            if (!mGame.getUserId().isEmpty()) {
                mUserApiManager.saveLessonDetailedStatistics();
            }

            mHandler.post(() -> {
                // Checked again to cover a post that lands after onDestroyActivity has already
                // cleared the Handler's queue.
                if (mIsCancelled) return;

                mGameActivityView.proceedToGameResults(mIsLevelUnlocked, mUserLevelImprovementPercent);
            });
        }

        // Stores the detailed statistic and returns what saveLessonResultsIfBetter reports; that
        // value decides whether the user level is recomputed.
        private boolean saveLessonDetailedStatistic(Realm realm, LessonDetailedStatistic statistic) {
            LessonDetailedStatisticsManager.saveLessonDetailedStatistic(realm, statistic);
            return LessonBestStatisticsManager.saveLessonResultsIfBetter(realm, statistic);
        }
    };
}
