/*
 * Paints a translucent background and sweeps a slanted filled parallelogram across it as a shine
 * effect, with an optional rounded outline. init creates the Paint and colors that onDraw uses, so
 * it must run before the view is first drawn. startHighlightAnimation stores each interpolated
 * frame time in mTime and invalidates. onDraw then rebuilds the parallelogram path from mTime and
 * the current size.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ParallelogramHighlightView extends View {

    public static final int DEFAULT_BG_COLOR = Color.argb(50, 255, 255, 255);
    public static final int DEFAULT_FG_COLOR = Color.argb(128, 255, 255, 255);
    private Paint mPaint;
    private int mBgColor;
    private int mFgColor;
    /**
     * Horizontal extent of the shape's slant, as a multiple of the view height.
     */
    private float mShapeWidthFactor;
    private  Path mPath = new Path();
    /**
     * Sweep progress from 0 to 1, written only by the running animation.
     */
    private float mTime = 0;
    private float mStrokeWidth = 0;
    private int mStrokeColor = 0;
    private float mCornerRadius = 0;

    private RectF mRect = new RectF();

    public ParallelogramHighlightView(Context context) {
        super(context);
    }

    public ParallelogramHighlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallelogramHighlightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ParallelogramHighlightView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(int aBgColor, int aFgColor, float shapeWidthFactor){
        mShapeWidthFactor = shapeWidthFactor;
        mBgColor = aBgColor;
        mFgColor = aFgColor;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mFgColor);
    }

    public void init(float shapeWidthFactor){
        init(DEFAULT_BG_COLOR, DEFAULT_FG_COLOR, shapeWidthFactor);
    }

    /**
     * A positive stroke width turns on the outline, and a positive corner radius rounds both the
     * background and the outline.
     */
    public void setStrokeParams(float strokeWidth, float cornerRadius, int color){
        mStrokeWidth = strokeWidth;
        mStrokeColor = color;
        mCornerRadius = cornerRadius;
    }

    //todo: cache things if needed
    private void calcPath(float width, float height){
        mPath.rewind();

        // For example, a factor of 0.5 and a height of 40 give a shapeXWidth of 20 px.
        float shapeXWidth = mShapeWidthFactor * height;

        // moves the shape from fully left of the view (mTime = 0) to fully right of it (mTime = 1)
        float offset = -2 * shapeXWidth + mTime * (width + 4 * shapeXWidth);
        // With a width of 100 and a shapeXWidth of 20, offset runs from -40 to 140, so the 40 px
        // wide shape starts at -40..0 and ends at 140..180, off both edges.
        mPath.moveTo(offset, height);
        mPath.lineTo(offset + shapeXWidth, 0);
        mPath.lineTo(offset + 2 * shapeXWidth, 0);
        mPath.lineTo(offset + shapeXWidth, height);
        mPath.close();
    }

    public void startHighlightAnimation(int animDurationMs,
                                        Animation.AnimationListener animListener){
        Animation anim = new Animation(){
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                setAnimationTime(interpolatedTime);
                invalidate();
            }
        };
        // The sweep starts and ends slowly and moves fastest across the middle.
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(animDurationMs);
        anim.setAnimationListener(animListener);

        startAnimation(anim);
    }

    private void setAnimationTime(float time){
        mTime = time;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline pass of the previous frame leaves the paint in STROKE mode, so fill must be
        // restored first.
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawColor(Color.TRANSPARENT);
        mRect.set(0,0,
                getWidth(),getHeight());
        mPaint.setColor(mBgColor);
        // A rounded fill leaves the corners transparent, while drawColor covers the whole canvas.
        if (mCornerRadius > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }else
            canvas.drawColor(mBgColor);

        calcPath(getWidth(), getHeight());

        mPaint.setColor(mFgColor);
        canvas.drawPath(mPath, mPaint);

        // The outline is drawn last so that it sits over the highlight, and it reuses mRect and
        // the same corner radius as the background.
        if (mStrokeWidth > 0){
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mStrokeColor);
            canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
        }

        super.onDraw(canvas);
    }
}
