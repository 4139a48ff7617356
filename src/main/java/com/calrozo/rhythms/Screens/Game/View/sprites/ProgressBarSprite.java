/*
 * Draws a full-width background strip with a progress strip over it, sized by the share of game
 * time elapsed. Example: 30000 of 120000 ms on a 1080-pixel view gives a 270-pixel bar.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class ProgressBarSprite implements Sprite {
    private Paint mPaint = new Paint();

    private long mGameDurationMs;
    private int mViewWidth;
    private int mProgressLineHeight;
    private int mOffsetY;
    private int mProgressColor;
    private int mBackgroundColor;

    private RectF mCoordsRect = new RectF();
    private RectF mCoordsBackgroundRect = new RectF();

    public ProgressBarSprite(long gameDurationMs, int viewWidth, int progressLineHeight, int offsetY, int progressColor, int backgroundColor) {
        mGameDurationMs = gameDurationMs;
        mViewWidth = viewWidth;
        mProgressLineHeight = progressLineHeight;
        mOffsetY = offsetY;
        mProgressColor = progressColor;
        mBackgroundColor = backgroundColor;

        // The background never changes, so it is set once here. The progress rectangle stays empty
        // until the first update.
        mCoordsBackgroundRect.set(0, mOffsetY, mViewWidth, mOffsetY+progressLineHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mBackgroundColor);
        canvas.drawRect(mCoordsBackgroundRect, mPaint);

        mPaint.setColor(mProgressColor);
        canvas.drawRect(mCoordsRect, mPaint);
    }

    @Override
    public void update(long systemTimeMS, long gameTimeMs) {
        // Computed in double to avoid integer division of the two times.
        mCoordsRect.set(0, mOffsetY, (float)((double)gameTimeMs / (double) mGameDurationMs) * mViewWidth, mOffsetY+mProgressLineHeight);
    }

    @Override
    public int getZindex() {
        return 0;
    }
}
