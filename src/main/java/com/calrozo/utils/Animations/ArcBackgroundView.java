/*
 * Fills a view from its top down to a movable edge and adds a half-ellipse bulge hanging below
 * that edge. Nothing is drawn until init supplies the colour, starting edge and bulge depth;
 * setArcPosition then moves the edge and requests a redraw. The width comes from onSizeChanged,
 * and the height is read by the animation that drives it.
 */
package com.calrozo.utils.Animations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcBackgroundView extends View
{
    /**
     * Y coordinate of the straight fill edge, in pixels from the view's top; it may be negative or
     * beyond the height.
     */
    private int mArcPosition;
    private int mWidth;
    /**
     * onDraw draws nothing until init has created the paint.
     */
    private boolean mInitialized = false;
    private Paint mPaint;
    private RectF mOval = new RectF();
    private int mArcHeight;


    public ArcBackgroundView(Context context) {
        super(context);
    }


    public ArcBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ArcBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public ArcBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void init(int invisibleColor, int arcPosition, int arcHeight)
    {
        mArcPosition = arcPosition;
        mInitialized = true;
        mPaint = new Paint();
        mPaint.setColor(invisibleColor);
        mPaint.setStyle(Paint.Style.FILL);

        // Enable anti-aliased edges
        mPaint.setAntiAlias(true);

        mArcHeight = arcHeight;

        invalidate();
    }


    public void setArcPosition(int arcPosition)
    {
        mArcPosition = arcPosition;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!mInitialized) {
            return;
        }

        // Solid part, from the top down to the edge.
        canvas.drawRect(0, 0, mWidth, mArcPosition, mPaint);

        // The oval is half a width wider than the view, a quarter on each side, so the bulge meets
        // the edges at a slant. Example: width 400 gives -100 to 500, and its height is twice the
        // arc depth, centred on the edge.
        mOval.set(-mWidth/4, mArcPosition-mArcHeight, mWidth + mWidth/4, mArcPosition + mArcHeight);

        // Sweeping 0 to 180 degrees clockwise covers the oval's lower half, so the bulge lies
        // below the edge.
        canvas.drawArc(mOval, 0, 180, false, mPaint);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
    }
}
