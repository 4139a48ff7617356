package com.calrozo.utils.Animations;

import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing, for callers that override only what they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
