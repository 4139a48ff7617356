package com.calrozo.utils.Animations;

import android.animation.Animator;

/**
 * An Animator listener that does nothing, for callers that override only what they need.
 */
public class ObjectAnimatorAnimationListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
