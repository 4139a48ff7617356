/*
 * Constants for fixed points of normalized animation time, plus a helper that maps a sub-interval
 * of that time back onto 0..1.
 */
package com.calrozo.utils.Animations;

public class AnimationUtils
{
    public static final float ANIMATION_START_TIME = 0f;
    public static final float ANIMATION_HALF_TIME = 0.5f;
    public static final float ANIMATION_END_TIME = 1f;

    public static float scaleAnimationTime(float startTime, float endTime, float currentTime)
    {
        // Example: start 0.5, end 1, current 0.75 gives 0.5; equal start and end divide by zero.
        return (currentTime - startTime) / (endTime - startTime);
    }
}
