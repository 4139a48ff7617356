/*
 * Shows one text per beat centred on the view, such as a count-in. Each string is pre-rendered
 * into a bitmap in the constructor, and updateMetronome supplies the beat count and the fraction
 * through the beat. Within each beat, draw scales the current bitmap from 0.3 to full size and
 * fades it in from transparent to opaque. Once the beat count reaches the number of texts, nothing
 * is drawn. update does nothing, so this sprite changes only through updateMetronome.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class StartTextSprite implements Sprite {
    private static final float TEXT_SIZE_FACTOR = 1.6f;
    private static final float TEXT_SIZE_ANIMATION_FROM_SIZE_FACTOR = 0.3f;
    private static final float TEXT_START_ALPHA = 0;
    private static final float TEXT_END_ALPHA = 1.0f;
    private String[] mDisplayTexts;
    private Paint mPaint = new Paint();
    private long mBeatCount = 0;
    private double mBeatFraction = 0;
    private Typeface mTypeface;
    private int mViewWidth;
    private int mViewHeight;
    private Rect mScrRect = new Rect();
    private RectF mDstRect = new RectF();
    private Rect mTextBounds = new Rect();
    private float mTextSize;
    private Bitmap[] mPrerenderedTexts;


    public StartTextSprite(Typeface typeface, String[] displayTexts, int viewWidth, int viewHeight, float fontSize) {
        mTypeface = typeface;
        mDisplayTexts = displayTexts;
        // Example: a font size of 50 gives text drawn at 80.
        mTextSize = fontSize * TEXT_SIZE_FACTOR;

        mPaint.setTypeface(mTypeface);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setTextSize(mTextSize);
        mPaint.setColor(Color.WHITE);

        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        prerenderTexts();
    }

    @Override
    public void draw(Canvas canvas) {
        // Beats past the last text draw nothing.
        if (mBeatCount >= mDisplayTexts.length) {
            return;
        }

        float x = mViewWidth / 2;
        float y = mViewHeight / 2;

        // Each beat picks its own bitmap, so beat 0 shows the first text.
        Bitmap textBitmap = mPrerenderedTexts[(int)mBeatCount];
        float textWidth = textBitmap.getWidth();
        float textHeight = textBitmap.getHeight();

        //it's scr copy
        mScrRect.set(0, 0, (int)textWidth, (int)textHeight);

        //set alpha and scale by time of current beat
        float scaleFromFactor = TEXT_SIZE_ANIMATION_FROM_SIZE_FACTOR;

        double interpolateFactor = mBeatFraction;
        // Example: at fraction 0.5 the scale is 0.3 + 0.7 * 0.5 = 0.65 and the alpha is 127.
        float scaleFactor = (float)(scaleFromFactor + (1.0-scaleFromFactor) * interpolateFactor);
        mPaint.setAlpha((int)((float)(TEXT_START_ALPHA + interpolateFactor * (TEXT_END_ALPHA - TEXT_START_ALPHA)) * 255));

        //it's dst copy
        mDstRect.set(
                x - (textWidth * scaleFactor)/2f,
                y - (textHeight * scaleFactor)/2f,
                x + (textWidth * scaleFactor)/2f,
                y + (textHeight * scaleFactor)/2f);

        // The paint's alpha is applied to the bitmap, which produces the fade.
        canvas.drawBitmap(textBitmap, mScrRect, mDstRect, mPaint);
    }

    public void updateMetronome(long beatCount, double beatFraction) {
        mBeatCount = beatCount;
        mBeatFraction = beatFraction;
    }

    private void prerenderTexts() {
        mPrerenderedTexts = new Bitmap[mDisplayTexts.length];

        for (int index = 0; index < mPrerenderedTexts.length; index++ ) {
            prerenderText(index);
        }
    }

    /**
     * The bitmap is one pixel larger than the measured width and bounds height, so truncation does
     * not clip the edge.
     */
    private void prerenderText(int index) {
        String text = mDisplayTexts[index];

        // Resets the size before measuring so every text is measured and drawn at the same size.
        mPaint.setTextSize(mTextSize);
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        float measuredTextWidth = mPaint.measureText(text);
        int measuredTextHeight = mTextBounds.height();

        Bitmap generatedBitmap = Bitmap.createBitmap(
                (int)measuredTextWidth + 1,
                measuredTextHeight + 1,
                Bitmap.Config.ARGB_8888);

        Canvas tmpCanvas = new Canvas(generatedBitmap);
        tmpCanvas.drawColor(Color.TRANSPARENT);
        // The baseline goes the bounds' top below the bitmap's top edge, so descenders fit too.
        tmpCanvas.drawText(text, 0, -mTextBounds.top, mPaint);

        mPrerenderedTexts[index] = generatedBitmap;
    }

    @Override
    public int getZindex() {
        // Higher than the 0 used by notes and the progress bar.
        return 100;
    }

    @Override
    public void update(long systemTimeMS, long gameTimeMs) {
        // nothing
    }
}
