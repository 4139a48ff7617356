/*
 * Shows one line of white text centred on the view, fading in while it shrinks to its resting
 * size. The text is rasterised into a bitmap once, at construction. update() turns game time into
 * a fraction from 0 to 1, and draw() scales and fades the bitmap from that fraction. The fraction
 * stays 0 until the first update() call, so a draw before then paints the text fully transparent
 * at 1.6 times its size.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class DoneTextSprite implements Sprite {
    private Paint mPaint = new Paint();

    private Rect mTextBounds = new Rect();
    private String mDisplayText;
    private float mTextSize;
    /**
     * MIN_VALUE means the animation has not started. The first update() records its game time as
     * the start.
     */
    private long mAnimationStartTimeMs = Long.MIN_VALUE;
    private long mAnimationDurationMs;
    /**
     * Animation progress from 0 to 1, written only by update() and read by draw().
     */
    private double mAnimationFraction = 0;
    private Typeface mTypeface;

    private int mViewWidth;
    private int mViewHeight;

    private Rect mScrRect = new Rect();
    private RectF mDstRect = new RectF();

    private Bitmap mPrerenderedText;

    private static final float TEXT_SIZE_FACTOR = 1.2f;
    private static final float TEXT_END_ALPHA = 1.0f;
    private static final float TEXT_START_ALPHA = 0.0f;
    private static final float TEXT_SIZE_ANIMATION_FROM_SIZE_FACTOR = 1.6f;

    public DoneTextSprite(Typeface typeface,
                          String displayText,
                          long animationDurationMs,
                          int viewWidth,
                          int viewHeight,
                          float textSize) {
        mTypeface = typeface;
        // The text is drawn 1.2 times the size the caller passes.
        mTextSize = textSize * TEXT_SIZE_FACTOR;

        mPaint.setTypeface(mTypeface);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(Color.WHITE);

        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mDisplayText = displayText;
        mAnimationDurationMs = animationDurationMs;

        prerenderText();
    }

    @Override
    public void draw(Canvas canvas) {
        // The view size is halved in integer arithmetic before it becomes the float centre.
        float x = mViewWidth / 2;
        float y = mViewHeight / 2;
        float w = mPrerenderedText.getWidth();
        float h = mPrerenderedText.getHeight();

        mScrRect.set(0, 0, (int)w, (int)h);

        // The scale falls linearly from 1.6 at fraction 0 to 1.0 at fraction 1, while alpha rises
        // from 0 to 1. At fraction 0.5 the bitmap is drawn 1.3 times its size with alpha 127.
        float animationSizeRatio = (float)(TEXT_SIZE_ANIMATION_FROM_SIZE_FACTOR -
                (TEXT_SIZE_ANIMATION_FROM_SIZE_FACTOR - 1.0) *
                        mAnimationFraction);

        float animationAlpha = (float)((TEXT_END_ALPHA - TEXT_START_ALPHA) *
                mAnimationFraction + TEXT_START_ALPHA);

        mPaint.setAlpha((int)(255 * animationAlpha));

        // The destination rectangle stays centred on the view, so the text shrinks about its own
        // centre.
        mDstRect.set(
                x - w * animationSizeRatio / 2,
                y - h * animationSizeRatio / 2,
                x + w * animationSizeRatio / 2,
                y + h * animationSizeRatio / 2
        );

        canvas.drawBitmap(mPrerenderedText, mScrRect, mDstRect, mPaint);
    }

    @Override
    public void update(long systemTimeMS, long gameTimeMs) {
        if (mAnimationStartTimeMs == Long.MIN_VALUE) {
            mAnimationStartTimeMs = gameTimeMs;
        }

        // This uses game time, not the system clock. The fraction is clamped at 1 so the text
        // rests at full size and full opacity.
        mAnimationFraction = (gameTimeMs - mAnimationStartTimeMs) /
                ((double)mAnimationDurationMs);

        if (mAnimationFraction > 1.0) {
            mAnimationFraction = 1.0;
        }
    }

    private void prerenderText() {
        mPaint.setTextSize(mTextSize);
        mPaint.getTextBounds(mDisplayText, 0, mDisplayText.length(), mTextBounds);

        float textWidth = mPaint.measureText(mDisplayText);
        float textHeight = mTextBounds.height();

        // The extra pixel in each dimension covers the fractions dropped by the int casts and
        // keeps the size positive, so an empty string still yields a 1 by 1 bitmap.
        Bitmap prerenderedTitle = Bitmap.createBitmap(
                (int)textWidth + 1, (int)textHeight + 1, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(prerenderedTitle);

        canvas.drawColor(Color.TRANSPARENT);

        // The baseline goes the bounds' top below the bitmap's top edge, so the text, descenders
        // included, fills the bitmap's height.
        canvas.drawText(mDisplayText, 0, -mTextBounds.top, mPaint);

        mPrerenderedText = prerenderedTitle;
    }

    @Override
    public int getZindex() {
        // Higher than the 0 that the background and centre-line sprites return.
        return 100;
    }
}
