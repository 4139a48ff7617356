/*
 * Image view that always takes the offered width and sets its height from it, using either a fixed
 * 16:9 ratio or the drawable's own width-to-height ratio. Without a drawable it measures like a
 * normal image view.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class GrowImageView
        extends
        AppCompatImageView {

    private boolean mIsAspectRatio16To9 = false;

    public GrowImageView(Context context) {
        super(context);
    }

    public GrowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GrowImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Read only in onMeasure, so a change takes effect at the next layout pass.
     */
    public void setMaintainAspectRatio16To9(boolean is16To9){
        mIsAspectRatio16To9 = is16To9;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final Drawable drawable = getDrawable();

        if(drawable == null){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The drawable's own ratio, e.g. a 400x200 drawable gives 2.0.
        final float imageSideRatio = (float)drawable.getIntrinsicWidth()/(float)drawable.getIntrinsicHeight();

        int calculatedHeight = originalHeight;

        float finalHeight;
        // For a width of 1080, the 16:9 ratio gives 1080 / 1.777... = 607.5, cut to 607, while a
        // 400x200 drawable gives 1080 / 2.0 = 540.
        if(mIsAspectRatio16To9){
            finalHeight = originalWidth / (16.f/9.f);
        }else{
            finalHeight = originalWidth / imageSideRatio;
        }

        calculatedHeight = (int) finalHeight;

        // The offered height and its mode are ignored and the computed height is forced as
        // EXACTLY, so the view can come out taller than its parent offered.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(originalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(calculatedHeight, View.MeasureSpec.EXACTLY)
        );
    }
}
