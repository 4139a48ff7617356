/*
 * Slides a view by adding fixed X and Y offsets, scaled by interpolated time, to the translation
 * the view had when this object was built. The constructor captures that translation, sets the
 * duration, wraps an optional listener and can start the animation at once. Each frame sets the
 * view's translation directly, so the view keeps its final position after the animation ends.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MoveAnimation extends Animation
{
    private View mView;
    private float mDeltaX;
    private float mDeltaY;
    private float mInitialTranslationX;
    private float mInitialTranslationY;


    public MoveAnimation(View view, int duration, float deltaX, float deltaY, final AnimationListener listener, boolean startNow)
    {
        super();

        mView = view;

        // Captured at construction, so a translation set after this and before the start is
        // replaced on the first frame.
        mInitialTranslationX = view.getTranslationX();
        mInitialTranslationY = view.getTranslationY();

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
        // Example: start X 20, deltaX 100, time 0.25 gives 45.
        float nextTranslationX = mInitialTranslationX + interpolatedTime * mDeltaX;
        float nextTranslationY = mInitialTranslationY + interpolatedTime * mDeltaY;

        mView.setTranslationX(nextTranslationX);
        mView.setTranslationY(nextTranslationY);
    }


    @Override
    public boolean willChangeBounds()
    {
        return false;
    }
}
