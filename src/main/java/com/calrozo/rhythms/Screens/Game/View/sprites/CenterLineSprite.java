/*
 * Draws the hit target: a thin vertical line through the middle of one cell column, an optional
 * metronome pulse around it, and a cell-wide band over both. The caller passes the time into the
 * current beat through updateMetronome(). draw() turns that time into a pulse that starts wide and
 * most opaque on the beat and shrinks to nothing halfway through it. update() is empty, so the
 * metronome time is the only state that changes after construction.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.calrozo.rhythms.Screens.Game.Utils.GameConstants;

public class CenterLineSprite implements Sprite {
    private static final float PULSE_ALPHA = 0.3f;
    private static final float PULSE_DURATION_FACTOR = 0.5f;

    private Paint mPaint = new Paint();
    private float mLineWidth;
    private float mLineHeight;
    private float mOffsetX;
    private int mColor;
    private int mBgColor;
    private double mBeatDurationMs;
    private double mCurrentBeatTimeMs = 0;
    private float mPulseWidth;
    private float mCellSize;
    private boolean mIsMetronomeEnabled;

    public CenterLineSprite(int lineWidth,
                            int viewHeight,
                            float cellSize,
                            int color,
                            int bgColor,
                            double beatDurationMs,
                            boolean isMetronomeEnabled) {
        mLineWidth = lineWidth;
        mLineHeight = viewHeight;
        // Truncated to whole pixels; this is the pulse's full width when its factor is 1.
        mPulseWidth = (int) (cellSize * GameConstants.CENTER_LINE_PULSE_WIDTH_FACTOR);
        mOffsetX = GameConstants.CENTER_LINE_OFFSET * cellSize;
        mColor = color;
        mBgColor = bgColor;
        mPaint.setStyle(Paint.Style.FILL);

        mBeatDurationMs = beatDurationMs;
        mCellSize = cellSize;
        mIsMetronomeEnabled = isMetronomeEnabled;
    }

    /**
     * Read as the time into the current beat, because getPulseWidthFactor() compares it against
     * half the beat length.
     */
    public void updateMetronome(double beatPartMs) {
        mCurrentBeatTimeMs = beatPartMs;
    }

    @Override
    public void update(long systemTimeMS, long gameTimeMs) {

    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(mColor);

        // Centre of the target cell, whose left edge is mOffsetX pixels from the view's left.
        float xTarget = mOffsetX + mCellSize / 2;

        canvas.drawRect(
                xTarget - (mLineWidth / 2),
                0,
                xTarget + (mLineWidth / 2),
                mLineHeight,
                mPaint
        );

        float pulseWidthFactor = getPulseWidthFactor();

        if (mIsMetronomeEnabled) {
            if (pulseWidthFactor > 0) {
                mPaint.setAlpha((int) (pulseWidthFactor * 255.0 * PULSE_ALPHA));
                // Each half-width is cast to int before the integer division by 2. With
                // mPulseWidth 45 and factor 0.8 the pulse spans 36 pixels, 18 on each side, at
                // alpha 0.8 * 255 * 0.3 = 61.
                canvas.drawRect(
                        xTarget - (int)(pulseWidthFactor * mPulseWidth) / 2,
                        0,
                        xTarget + (int)(pulseWidthFactor * mPulseWidth) / 2,
                        mLineHeight,
                        mPaint
                );
                mPaint.setAlpha(255);
            }
        }

        // The cell-wide band is drawn last, over the line and the pulse inside the target cell;
        // its colour (ldp_center_line_background) is translucent, so both show through it.
        mPaint.setColor(mBgColor);
        canvas.drawRect(
                mOffsetX,
                0,
                mOffsetX + mCellSize,
                mLineHeight,
                mPaint
        );
    }

    // factor value from 0 to 1 (from max to min)
    private float getPulseWidthFactor() {
        // With a 500 ms beat the pulse lasts 250 ms, and 50 ms in the factor is 200 / 250 = 0.8. A
        // beat shorter than 2 ms truncates to a zero duration, and the check below then returns 0
        // before any division.
        long pulseDuration = (long)(mBeatDurationMs * PULSE_DURATION_FACTOR);
        if (mCurrentBeatTimeMs >= pulseDuration) {
            return 0;
        }

        return ((float)(pulseDuration - mCurrentBeatTimeMs)) / pulseDuration;
    }

    @Override
    public int getZindex() {
        return 0;
    }
}
