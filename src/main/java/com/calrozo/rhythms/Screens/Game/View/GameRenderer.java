/*
 * A dedicated thread that advances and draws the game at a fixed cadence on a SurfaceHolder. Each
 * tick converts wall-clock presentation time into game time through the presenter, lets the
 * GameScreen add and remove note sprites, updates every sprite and then paints them in list order
 * onto a locked canvas. The surface size is fixed by the first setSurfaceParams call, which also
 * starts the thread, and recycle() ends the loop so that a caller can join the thread.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.calrozo.rhythms.Screens.Game.Model.Game;
import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenter;
import com.calrozo.rhythms.Screens.Game.View.sprites.Sprite;
import com.calrozo.utils.System.MyLog;

public class GameRenderer extends Thread {

    private static final long NULL_CANVAS_SLEEP_TIME_MS = 500;
    private static final long UPDATE_DELAY_MS = 16;

    /**
     * Volatile because recycle() is called from another thread while run() polls this flag, so the
     * loop sees the change and exits.
     */
    private volatile boolean mIsRecycled;
    private boolean mIsThreadStarted = false;
    private boolean mIsSurfaceReady;

    private SurfaceHolder mSurfaceHolder;
    private long mNextUpdateTime;
    private GamePresenter mGamePresenter;

    private int mSurfaceFormat;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private long mGameTimeMs;
    private long mStartTimeMs = -1; //set lazily on the first update
    private long mPresentationTimeMs;

    private GameScreen mGameScreen;


    GameRenderer(Context context, SurfaceHolder surfaceHolder, GamePresenter gamePresenter) {
        mIsRecycled = false;

        mSurfaceHolder = surfaceHolder;
        mGameScreen = new GameScreen(context, gamePresenter);
        mGamePresenter = gamePresenter;
    }

    public void setGame(Game game) {
        mGameScreen.setGame(game);
    }

    /**
     * Only the first call before the thread starts records the size and builds the screen's
     * sprites. Later calls, such as those after the surface is recreated, only mark the surface
     * ready again, so size changes after the start are not applied.
     */
    void setSurfaceParams(int format, int surface_width, int surface_height) {
        if (!mIsThreadStarted) {
            mSurfaceFormat = format;
            mSurfaceWidth = surface_width;
            mSurfaceHeight = surface_height;

            mGameScreen.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);

            setSurfaceReady(true);

            mFpsStartCountTime = SystemClock.elapsedRealtime();
        } else {
            setSurfaceReady(true);
        }
    }

    /**
     * Starts the thread only on a change from not ready to ready while it has not started, because
     * a Thread can be started only once; later calls just toggle whether update() draws.
     */
    public void setSurfaceReady(boolean isReady) {
        if (!mIsSurfaceReady && isReady && !mIsThreadStarted) {
            startThread();
        }
        mIsSurfaceReady = isReady;
    }

    public void recycle() {
        mIsRecycled = true;
    }

    private void startThread() {
        mNextUpdateTime = SystemClock.elapsedRealtime() + UPDATE_DELAY_MS;
        mIsThreadStarted = true;
        MyLog.d("Starting GameRenderer thread");
        start();
    }

    @Override
    public void run() {
        while (!mIsRecycled) {
            long time = SystemClock.elapsedRealtime();
            if (time > mNextUpdateTime) {
                // Reschedules on the original 16 ms grid instead of from now, so lateness does not
                // accumulate. With next=1000 and time=1040, this gives 1040+16-(40%16=8)=1048,
                // which lies on the 1000, 1016, 1032, 1048 grid.
                mNextUpdateTime = time + UPDATE_DELAY_MS - (time - mNextUpdateTime) % UPDATE_DELAY_MS;
                update();
            }
        }
    }

    public void onGameCompleted(long doneTextAnimationDurationMs) {
        mGameScreen.addDoneTextSprite(doneTextAnimationDurationMs);
    }

    public GameScreen getGameScreen() {
        return mGameScreen;
    }

    private void update() {
        // Ticks that arrive while the surface is not ready are skipped entirely, so presentation
        // time does not start until the first drawable tick.
        if (mIsRecycled || !mIsSurfaceReady) {
            return;
        }

        if (mStartTimeMs == -1) {
            mStartTimeMs = SystemClock.elapsedRealtime();
        }
        mPresentationTimeMs = SystemClock.elapsedRealtime() - mStartTimeMs;
        // The presenter maps presentation time to game time. Notes are added and removed for that
        // time before the sprites update and render, so a new note is drawn in the same frame it
        // appears.
        mGameTimeMs = mGamePresenter.update(mPresentationTimeMs);

        mGameScreen.update(mGameTimeMs);
        updateSprites();

        renderSprites();
    }

    private void updateSprites() {
        mGameScreen.updateMetronome(mPresentationTimeMs, mGameTimeMs);
        for (Sprite sprite : mGameScreen.getSprites()) {
            sprite.update(mPresentationTimeMs, mGameTimeMs);
        }
    }

    private void renderSprites() {
        Canvas canvas = mSurfaceHolder.lockCanvas();
        if (canvas != null) {
            paintSprites(canvas);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        } else {
            try {
                Thread.sleep(NULL_CANVAS_SLEEP_TIME_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void paintSprites(Canvas canvas) {
        for (Sprite sprite : mGameScreen.getSprites()) {
            sprite.draw(canvas);
        }
    }

    private long mFpsStartCountTime = 0;
    private int mFps = 0;

    @SuppressWarnings("unused")
    private void debug_countFps() {
        mFps += 1;
        long time = SystemClock.elapsedRealtime();

        if (time - mFpsStartCountTime < 1000) {
            return;
        }

        MyLog.d("FPS: " + mFps);

        mFpsStartCountTime = time;
        mFps = 0;
    }
}
