/*
 * Resizes a view by adding fixed X and Y scale changes, scaled by interpolated time, to the scale
 * the view had when this object was built. The constructor captures that scale, sets the duration,
 * wraps an optional listener and can start the animation at once. Each frame writes the scale to
 * the view, which keeps the final size afterwards.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScaleAnimation extends Animation
{
    private View mView;
    private float mDeltaX;
    private float mDeltaY;
    private float mInitialScaleX;
    private float mInitialScaleY;


    public ScaleAnimation(View view, int duration, float deltaX, float deltaY, final AnimationListener listener, boolean startNow)
    {
        super();

        mView = view;

        // Captured at construction, so a scale set later but before the start is replaced on the
        // first frame.
        mInitialScaleX = view.getScaleX();
        mInitialScaleY = view.getScaleY();

        mDeltaX = deltaX;
        mDeltaY = deltaY;

        setDuration(duration);
        // Forwards every callback to the caller's listener, which may be null.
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
        // Example: start scale 1, deltaX 0.5, time 0.4 gives 1.2.
        float nextScaleX = mInitialScaleX + interpolatedTime * mDeltaX;
        float nextScaleY = mInitialScaleY + interpolatedTime * mDeltaY;

        mView.setScaleX(nextScaleX);
        mView.setScaleY(nextScaleY);
    }


    @Override
    public boolean willChangeBounds()
    {
        return false;
    }
}
