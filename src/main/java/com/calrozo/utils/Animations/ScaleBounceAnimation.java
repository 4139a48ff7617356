/*
 * Scales a view past a peak and then settles it at a final scale, in one animation. The first 80%
 * of interpolated time moves from the view's scale at construction to the peak, and the last 20%
 * moves from the peak to the end scale. Each part is rescaled to its own 0..1 progress. The
 * constructor also wraps an optional listener and can start the animation at once.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScaleBounceAnimation extends Animation
{
    private View mView;
    private float mMaxBounceScaleX;
    private float mMaxBounceScaleY;
    private float mInitialScaleX;
    private float mInitialScaleY;
    private float mEndScaleX;
    private float mEndScaleY;


    public ScaleBounceAnimation(View view, int duration, float maxBounceScaleX, float endScaleX,
                                float maxBounceScaleY, float endScaleY,
                                final AnimationListener listener, boolean startNow)
    {
        super();

        mView = view;

        // Captured at construction, so the rise starts from the scale the view had then.
        mInitialScaleX = view.getScaleX();
        mInitialScaleY = view.getScaleY();

        mMaxBounceScaleX = maxBounceScaleX;
        mMaxBounceScaleY = maxBounceScaleY;
        mEndScaleX = endScaleX;
        mEndScaleY = endScaleY;

        setDuration(duration);
        setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });

        if (startNow) {
            mView.startAnimation(this);
        }
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        float nextScaleX;
        float nextScaleY;

        // The split applies to interpolated time, after any interpolator, so it need not fall at
        // 80% of clock time.
        if (interpolatedTime < 0.8f) {

            // Maps 0..0.8 onto 0..1. Example: start 1, peak 1.2, time 0.4 becomes 0.5, giving
            // scale 1.1.
            interpolatedTime = interpolatedTime * 1.25f;

            nextScaleX = mInitialScaleX + interpolatedTime * (mMaxBounceScaleX - mInitialScaleX);
            nextScaleY = mInitialScaleY + interpolatedTime * (mMaxBounceScaleY - mInitialScaleY);

            mView.setScaleX(nextScaleX);
            mView.setScaleY(nextScaleY);

        } else {

            // Maps 0.8..1 onto 0..1. Example: peak 1.2, end 1.0, time 0.9 becomes 0.5, giving
            // scale 1.1.
            interpolatedTime = (interpolatedTime - 0.8f) * 5f;

            nextScaleX = mMaxBounceScaleX + interpolatedTime * (mEndScaleX - mMaxBounceScaleX);
            nextScaleY = mMaxBounceScaleY + interpolatedTime * (mEndScaleY - mMaxBounceScaleY);

            mView.setScaleX(nextScaleX);
            mView.setScaleY(nextScaleY);
        }
    }


    @Override
    public boolean willChangeBounds()
    {
        return false;
    }
}
