/*
 * Pulses a view by shrinking it and growing it back, either a set number of times or forever. Each
 * run scales the view from 1 down by the amplitude, and REVERSE repeat mode plays the next run
 * backwards. When the animation ends, the listener returns the view to its full size.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PulseAnimation extends Animation
{
    private View mView;
    public static final float PULSE_ANIMATION_AMPLITUDE_DEFAULT = 0.3f;
    public static final int PULSE_ANIMATION_DURATION_DEFAULT = 500;
    private float mAmplitude;


    public PulseAnimation(View view, int duration, int infiniteLoopCount, float amplitude)
    {
        super();

        mView = view;
        mAmplitude = amplitude;

        // One pulse is a run down and a run back, so each run takes half the duration; integer
        // division drops an odd millisecond, so 500 gives 250.
        setDuration(duration / 2);
        // 0 means repeat forever. Otherwise one pulse takes two runs, and the repeat count is the
        // number of runs after the first.
        if (infiniteLoopCount == 0) {
            setRepeatCount(Animation.INFINITE);
        } else {
            // Example: 3 pulses give a repeat count of 5, that is six runs, or three downs and
            // three ups.
            setRepeatCount(infiniteLoopCount * 2 - 1);
        }
        setRepeatMode(Animation.REVERSE);

        setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Puts the view back at full scale whatever interpolated value the last frame
                // left.
                mView.setScaleX(1f);
                mView.setScaleY(1f);
                mView.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Scale is set absolutely from 1, not from the view's earlier scale; amplitude 0.3 takes
        // it down to 0.7.
        float newScale = 1f - mAmplitude*interpolatedTime;

        mView.setScaleX(newScale);
        mView.setScaleY(newScale);
        mView.invalidate();
    }


    @Override
    public boolean willChangeBounds()
    {
        return false;
    }
}
