/*
 * Fades a view by adding a fixed alpha change, scaled by interpolated time, to the alpha the view
 * had when this object was built. The constructor captures that alpha, sets the duration, wraps an
 * optional listener and can start itself on the view; each frame writes the alpha straight to the
 * view rather than through the Transformation.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AlphaAnimation extends Animation
{
    private View mView;
    private float mInitialAlpha;
    private float mDelta;


    public AlphaAnimation(View view, int duration, float delta, AnimationListener listener, boolean startNow)
    {
        super();

        mView = view;

        // Captured at construction, not at start, so an alpha change made before the animation
        // runs is overwritten on its first frame.
        mInitialAlpha = mView.getAlpha();

        mDelta = delta;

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
        // Example: start alpha 1, delta -1, time 0.25 gives 0.75; the sum is not clamped.
        float newAlpha = mInitialAlpha + interpolatedTime * mDelta;
        mView.setAlpha(newAlpha);
    }


    @Override
    public boolean willChangeBounds()
    {
        return false;
    }
}
