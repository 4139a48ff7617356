/*
 * A SurfaceView that forwards its surface lifecycle to a GameRenderer thread and exposes the
 * game-view operations to the presenter. init must run before the surface reports a size, because
 * surfaceChanged uses the renderer that init creates. The first size change builds the screen and
 * starts the renderer, destruction pauses drawing, and onDestroyActivity stops the thread and
 * waits for it to end.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenter;
import com.calrozo.utils.System.MyLog;

public class GameViewImpl extends SurfaceView implements SurfaceHolder.Callback, GameView {

    SurfaceHolder mSurfaceHolder;
    GameRenderer mRenderer;
    GamePresenter mPresenter;

    public GameViewImpl(Context context) {
        super(context);
        initView(context);
    }

    public GameViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GameViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public GameViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }

    /**
     * Stores the presenter before creating the renderer, because the renderer reads the game from
     * it.
     */
    public void init(GamePresenter presenter) {
        mPresenter = presenter;
        initGameRenderer();
    }

    public void initGameRenderer() {
        mRenderer = new GameRenderer(getContext(), mSurfaceHolder, mPresenter);
        mRenderer.setGame(mPresenter.getGame());
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MyLog.d("Surface created");
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the first size report before the thread starts defines the board; later reports
        // just mark the surface ready again.
        mRenderer.setSurfaceParams(format, width, height);
        MyLog.d("Surface changed. Width: " + width + ", height: " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drawing stops while the surface is gone, but the renderer thread keeps running until
        // recycle is called.
        mRenderer.setSurfaceReady(false);
        MyLog.d("Surface destroyed");
    }

    @Override
    public void onGameCompleted(long doneTextAnimationDurationMs) {
        mRenderer.onGameCompleted(doneTextAnimationDurationMs);
    }

    @Override
    public void onDestroyActivity() {
        joinRendererThread();
    }

    public GameRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Sets the stop flag so the render loop exits, then blocks until the thread ends. This is a
     * no-op before init, and join returns at once if the thread never started.
     */
    public void joinRendererThread() {
        if (!isInitialized()) {
            return;
        }

        mRenderer.recycle();
        try {
            mRenderer.join();
            MyLog.d("Update thread successfully joined");
        } catch (InterruptedException e) {
            MyLog.e("Error joining drawing mDrawingThread: " + e.toString());
        }
    }

    private boolean isInitialized() {
        return mRenderer != null;
    }
}
