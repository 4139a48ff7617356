/*
 * Helpers that start framework scale animations on a view. Both animateInfiniteBounce variants
 * shrink the view about its centre and grow it back, forever. The default uses fixed constants;
 * the other takes an end scale and a factor on the default duration. getDelayAnimaion returns an
 * animation that changes nothing on screen.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MyAnimations
{
    public static final long INFINITE_BOUNCE_DURATION_MS = 250L;
    public static final float INFINITE_BOUNCE_LOW_AMPLITUDE_FACTOR = 0.985f;
    public static final float INFINITE_BOUNCE_END_SCALE_FACTOR = 0.96f;
    public static final float INFINITE_BOUNCE_LOW_SPEED_FACTOR = 1.5f;


    public static void animateInfiniteBounce(View view)
    {
        // Both pivots are at 0.5 relative to the view itself, so the view shrinks towards its
        // centre.
        android.view.animation.ScaleAnimation scaleAnimationButton = new android.view.animation.ScaleAnimation(
                1f, INFINITE_BOUNCE_END_SCALE_FACTOR,
                1f, INFINITE_BOUNCE_END_SCALE_FACTOR,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimationButton.setDuration(INFINITE_BOUNCE_DURATION_MS);
        scaleAnimationButton.setInterpolator(new AccelerateDecelerateInterpolator());
        // Infinite repeats in REVERSE mode alternate shrinking to 0.96 and growing back to 1, each
        // leg 250 ms, so one full bounce lasts 500 ms.
        scaleAnimationButton.setRepeatCount(Animation.INFINITE);
        scaleAnimationButton.setRepeatMode(Animation.REVERSE);

        view.startAnimation(scaleAnimationButton);
    }


    public static void animateInfiniteBounce(View view, float endScaleFactor, float durationFactor)
    {
        android.view.animation.ScaleAnimation scaleAnimationButton = new android.view.animation.ScaleAnimation(1f, endScaleFactor,
                1f, endScaleFactor,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Example: factor 1.5 gives 375 ms per leg; the cast drops any fraction.
        scaleAnimationButton.setDuration((long)(INFINITE_BOUNCE_DURATION_MS * durationFactor));
        scaleAnimationButton.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimationButton.setRepeatCount(Animation.INFINITE);
        scaleAnimationButton.setRepeatMode(Animation.REVERSE);

        view.startAnimation(scaleAnimationButton);
    }


    /**
     * It only calls the base transformation, which applies nothing, so with a duration set by the
     * caller it can serve as a timed wait.
     */
    public static Animation getDelayAnimaion()
    {
        return new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
            }
        };
    }
}
