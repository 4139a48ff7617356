/*
 * Draws up to three arcs on one circle: an optional full background ring, a primary arc for a
 * progress fraction starting at the top, and an optional secondary arc that continues from where
 * the primary one ends. setStyle sets the colors, stroke width and whether the ring is shown.
 * setProgress turns fractions into angles and invalidates, and onSizeChanged records the size that
 * onDraw uses to fit the arcs. A single Paint is shared and recolored before each arc.
 */
package com.calrozo.utils.Views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class DoubleArcProgressBar extends View{

    private Paint paint;
    private RectF rectF;
    private float strokeWidth;

    private int colorPrimary;
    private int colorSecondary;
    private int colorBackground;
    private boolean hasSecondary;
    private boolean hasBackground;
    private float sweepSecondary;
    private float angleFromSecondary;
    private float sweepPrimary;
    private float angleFromPrimary;

    private int w;
    /**
     * Holds the last size from onSizeChanged and stays 0 until the first layout.
     */
    private int h;

    public DoubleArcProgressBar(Context context) {
        super(context);
        init(context);
    }

    public DoubleArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DoubleArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DoubleArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        h = 0;
        w = 0;
        paint = null;
        rectF = new RectF();

        // The defaults are green arcs with a 5-pixel stroke and no background ring.
        setStyle(Color.GREEN, Color.GREEN, 5.0f, false, 0);
        sweepSecondary = 0.0f;
        angleFromSecondary = 0.0f;
        sweepPrimary = 0.0f;
        angleFromPrimary = 0.0f;
        hasBackground = false;
    }

    /**
     * Progress values are fractions of a full turn. With 0.25 and 0.5, the primary arc sweeps 90
     * degrees from -90 (12 o'clock, since 0 degrees points to 3 o'clock and angles grow clockwise)
     * to 0, and the secondary arc sweeps 180 degrees from 0 to 180. A secondary progress of
     * exactly 0 hides the secondary arc even when hasSecondary is true.
     */
    public void setProgress(boolean hasSecondary, float primaryProgress, float secondaryProgress){
        sweepPrimary = 360.0f * primaryProgress;
        angleFromPrimary = -90.0f;

        angleFromSecondary = angleFromPrimary + sweepPrimary;
        sweepSecondary = 360.0f * secondaryProgress;

        this.hasSecondary = (hasSecondary && secondaryProgress != 0.0f);

        invalidate();
    }

    /**
     * Rebuilds the shared paint with the primary color and stroke. It does not invalidate, so the
     * new style shows on the next draw, such as the one setProgress triggers.
     */
    public void setStyle(int colorPrimary, int colorSecondary, float strokeWidth, boolean hasBackground, int colorBackground){

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setColor(colorPrimary);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        this.strokeWidth = strokeWidth;
        this.colorPrimary = colorPrimary;
        this.colorSecondary = colorSecondary;
        this.hasBackground = hasBackground;
        this.colorBackground = colorBackground;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(Color.TRANSPARENT);

        // Insets the bounds by half the stroke width so the stroke, which is centered on the arc
        // path, stays inside the view.
        rectF.set(0f + strokeWidth / 2, 0f + strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);

        if(hasBackground) {
            paint.setColor(colorBackground);
            canvas.drawArc(rectF, 0, 360, false, paint);
        }

        paint.setColor(colorPrimary);
        // Drawn after the background so it lies on top, and the secondary arc is drawn last, over
        // both.
        canvas.drawArc(rectF, angleFromPrimary, sweepPrimary, false, paint);

        if(hasSecondary){
            paint.setColor(colorSecondary);
            canvas.drawArc(rectF, angleFromSecondary, sweepSecondary, false, paint);
        }
    }
}
