/*
 * Plays a spring-like scale effect as a chain of separate animations, one per bounce, each started
 * when the previous one ends. The fields carry the state between links: the current scale, the
 * next direction, the deviation and the bounce counter. start first waits out an optional delay,
 * then picks the next target and starts a bounce on the view. Its end listener records the reached
 * scale, flips the direction and calls start again. The caller's listener is attached only to the
 * final bounce, and no state is reset, so each instance plays its sequence once.
 */
package com.calrozo.utils.Animations;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SpringAnimation
{
    private float mMaxScaleRange;
    private float mDecay;
    /**
     * Length of each single bounce in milliseconds; it is truncated to a long when applied.
     */
    private float mBounceDuration;
    private int mBounceCount;
    /**
     * Bounces started so far; the bounce that brings it to mBounceCount is the last.
     */
    private int mCurrentBounceCount;
    private boolean mStartFromMax;
    /**
     * Current deviation from scale 1, reduced by the decay before each bounce.
     */
    private float mScaleFactor;
    /**
     * Scale at which the next bounce starts, taken from the target of the one before.
     */
    private float mCurrentScale;
    private boolean mNextScaleUp;
    private Animation.AnimationListener mAnimationListener;
    private boolean mAddAlphaAppearance = false;
    private int mInitialDelay;


    // Each bounce multiplies the scale deviation by decay and flips its direction;
    // the last bounce returns the view to scale 1.
    public SpringAnimation(float maxScaleRange, float decay, float bounceDuration, int bounceCount,
                           boolean startFromMax, boolean addAlphaAppearance, int initialDelay,
                           Animation.AnimationListener listener)
    {
        mMaxScaleRange = maxScaleRange;
        mDecay = decay;
        mStartFromMax = startFromMax;
        mBounceDuration = bounceDuration;
        mBounceCount = bounceCount;
        mCurrentBounceCount = 0;
        mAnimationListener = listener;
        mAddAlphaAppearance = addAlphaAppearance;
        mInitialDelay = initialDelay;

        // Starting from the maximum begins at 1 plus the range and moves down; otherwise the view
        // starts at 1 and moves up.
        if (mStartFromMax) {
            mNextScaleUp = false;
            mCurrentScale = mMaxScaleRange + 1f;
        } else {
            mNextScaleUp = true;
            mCurrentScale = 1f;
        }

        // The decay is applied before the first bounce, so that bounce deviates by range times
        // decay, not by the full range.
        mScaleFactor = mMaxScaleRange;
    }


    public void start(final View view)
    {
        if (mInitialDelay > 0) {
            // A bare Animation changes nothing on screen and acts only as a timer for the delay.
            Animation delayAnimation = new Animation(){
            };
            delayAnimation.setDuration(mInitialDelay);
            delayAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The delay is cleared before the recursive call so that the call goes on to
                    // the first bounce instead of waiting again.
                    mInitialDelay = 0;
                    start(view);
                }
            });
            view.startAnimation(delayAnimation);
            return;
        }

        mScaleFactor = mScaleFactor * mDecay;
        mCurrentBounceCount += 1;

        // Example: range 0.2, decay 0.5, three bounces, not from the maximum: 1 to 1.1, then 1.1
        // to 0.95, then the third's deviation is forced to 0, so 0.95 to 1. A count below 1 is
        // never reached, so the chain does not stop.
        if (mCurrentBounceCount == mBounceCount) {
            mScaleFactor = 0;
        }

        Animation scaleAnimationButton = new Animation(){
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                float targetScale;
                if (mNextScaleUp) {
                    targetScale = 1f + mScaleFactor;
                } else {
                    targetScale = 1f - mScaleFactor;
                }

                view.setScaleX(getValuesMerge(mCurrentScale, targetScale, interpolatedTime));
                view.setScaleY(getValuesMerge(mCurrentScale, targetScale, interpolatedTime));

                // The fade-in happens only during the first bounce, with alpha going from 0 to 1.
                if (mAddAlphaAppearance && mCurrentBounceCount == 1) {
                    view.setAlpha(interpolatedTime);
                }
            }
        };
        scaleAnimationButton.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimationButton.setDuration((long)mBounceDuration);
        // Intermediate bounces chain into the next one, and only the last bounce carries the
        // caller's listener.
        if (mCurrentBounceCount != mBounceCount) {
            scaleAnimationButton.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (mNextScaleUp) {
                        // Records the target just reached, so the next bounce starts from there.
                        mCurrentScale = 1f + mScaleFactor;
                    } else {
                        mCurrentScale = 1f - mScaleFactor;
                    }
                    mNextScaleUp = !mNextScaleUp;
                    start(view);
                }
            });
        } else {
            scaleAnimationButton.setAnimationListener(mAnimationListener);
        }

        view.startAnimation(scaleAnimationButton);
    }


    private float getValuesMerge(float from, float to, float factor)
    {
        // Linear blend: a factor of 0 gives from, and 1 gives to.
        return from + (to-from)*factor;
    }
}
