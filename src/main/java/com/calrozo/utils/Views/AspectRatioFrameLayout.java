/*
 * Frame layout whose height follows its width times a ratio read from the myAspectRatio XML
 * attribute. Only the constructors that receive attributes read it, so the one-argument
 * constructor leaves the ratio at 0. With a ratio of 0, measuring is left entirely to FrameLayout.
 * Otherwise the offered width is kept and the height is forced to the value chosen in onMeasure.
 */
package com.calrozo.utils.Views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import drumpads24.calrozo.com.ref2_utils.R;

public class AspectRatioFrameLayout extends FrameLayout {

    /**
     * Stored as height divided by width, with 0 meaning no ratio. A subclass may change it, and
     * the new value is used at the next measure.
     */
    protected float mAspectRatio = 0.0f;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
        // A missing attribute gives 0.0f, so the layout then behaves as a plain FrameLayout.
        mAspectRatio = a.getFloat(R.styleable.AspectRatioFrameLayout_myAspectRatio, 0.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(mAspectRatio == 0.0f) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else {
            final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

            int calculatedHeight = originalHeight;

            // Ratio is height/width: a width of 1000 with ratio 0.5 gives 500. The height only
            // ever shrinks to this value and never grows past the offered height, unless the
            // height is unspecified, which offers no limit.
            final float finalHeight = (int) (originalWidth * mAspectRatio);
            if(finalHeight < originalHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
                calculatedHeight = (int) finalHeight;

            // Both sizes are passed as EXACTLY, so children are measured against this fixed box
            // and the layout takes exactly these sizes.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
        }
    }
}
