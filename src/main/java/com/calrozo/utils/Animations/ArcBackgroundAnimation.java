/*
 * Drives an ArcBackgroundView by moving its fill edge across the whole view each frame, downwards
 * by default or upwards when inverted. The constructor initializes the view with the fill colour,
 * a starting edge position and the arc depth. applyTransformation then sets a new edge position
 * from interpolated time, and the view redraws itself.
 */
package com.calrozo.utils.Animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ArcBackgroundAnimation extends Animation
{
    private ArcBackgroundView mView;
    private int mArcHeight;
    private boolean mInvert;


    public ArcBackgroundAnimation(ArcBackgroundView view, int invisibleColor, int arcHeight, int duration, final Animation.AnimationListener listener) {
        this(view, invisibleColor, arcHeight, duration, false, listener);
    }


    // invert -> the arc moves upwards, from the bottom of the view to above its top.
    public ArcBackgroundAnimation(ArcBackgroundView view, int invisibleColor, int arcHeight, int duration, boolean invert, final Animation.AnimationListener listener)
    {
        super();

        mInvert = invert;

        mView = view;

        setDuration(duration);

        if (invert) {
            // Uses the view's current height, so the view must already be laid out for the
            // inverted run to start at its bottom edge.
            mView.init(invisibleColor, mView.getHeight(), arcHeight);
        } else {
            mView.init(invisibleColor, 0, arcHeight);
        }

        mArcHeight = arcHeight;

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
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // The travel is the view height plus the arc depth, so that the bulge below the edge also
        // leaves the view. Example: height 1000 and arc 100 give 1100.
        int totalDiffHeight = mView.getHeight() + mArcHeight;

        if (!mInvert) {
            // With 1000 and 100, position runs from 0 to 1100: the view starts empty and ends
            // covered, with the arc below its bottom.
            int nextArcPosition = (int)(interpolatedTime * (float)totalDiffHeight);
            mView.setArcPosition(nextArcPosition);
        } else {
            // With 1000 and 100, position runs from 1000 down to -100, so the arc's lowest point
            // finishes exactly at the top edge.
            int nextArcPosition =(int) ((float)totalDiffHeight - interpolatedTime * (float)totalDiffHeight) - mArcHeight;
            mView.setArcPosition(nextArcPosition);
        }
    }


    @Override
    public boolean willChangeBounds()
    {
        return false;
    }
}
