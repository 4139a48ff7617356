/*
 * Shows and hides four coloured balloon tips over a FrameLayout, each placed so it points at a
 * given spot during play. The constructor adds all four tips to the root as invisible views. Each
 * public method then picks a tip, asks the BalloonTipView for top and left margins, keeps it left
 * of a right border, and starts a fade. mWasWaitedOnNote links handleWaitingForNote and
 * handleNoteHit: the first shows the tap-the-pad tip once and leaves it up, and the next hit fades
 * that tip instead of showing the perfect tip. Tips from showTooEarly and from a regular hit fade
 * in and then slowly fade out on their own.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Views.BalloonTipView;

import java.util.Random;

public class BalloonTipsManager {
    /**
     * Fade-in length for every tip; the fade-outs take 1000 ms after an automatic
     * appear-then-disappear and 300 ms when a hit dismisses the tap-the-pad tip.
     */
    private static final int VIEW_APPEAR_DURATION_MS = 200;
    private static final int VIEW_DISAPPEAR_DURATION_LONG_MS = 1000;
    private static final int VIEW_DISAPPEAR_DURATION_MS = 300;
    /**
     * Picks between the two too-early texts with even odds on each call.
     */
    private Random mRandom = new Random();
    /**
     * True from the moment the tap-the-pad tip is shown until the next handleNoteHit, so repeated
     * waiting calls do not restart that tip's fade-in.
     */
    private boolean mWasWaitedOnNote = false;
    private FrameLayout mTipsRootView;

    private BalloonTipView mPerfect;
    private BalloonTipView mTooEarly;
    private BalloonTipView mWaitForIt;
    private BalloonTipView mTapThePad;

    /**
     * The root must already provide a Context and Resources. Every tip is added with
     * FrameLayout.LayoutParams, which setBalloonTipMargins later casts back to, and starts
     * invisible until a method positions it; children added later draw above earlier ones, so the
     * perfect tip sits on top.
     */
    public BalloonTipsManager(FrameLayout tipsRootView) {
        Context ctx = tipsRootView.getContext();
        Resources res = tipsRootView.getResources();
        mTipsRootView = tipsRootView;

        mTooEarly = new BalloonTipView(ctx);
        mWaitForIt = new BalloonTipView(ctx);
        mPerfect = new BalloonTipView(ctx);
        mTapThePad = new BalloonTipView(ctx);

        tipsRootView.addView(mTapThePad, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        tipsRootView.addView(mTooEarly, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        tipsRootView.addView(mWaitForIt, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        tipsRootView.addView(mPerfect, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mTooEarly.setText(res.getString(R.string.balloon_tip_too_early));
        mWaitForIt.setText(res.getString(R.string.balloon_tip_wait_for_it));
        mPerfect.setText(res.getString(R.string.balloon_tip_perfect));
        mTapThePad.setText(res.getString(R.string.balloon_tip_tap_the_pad));

        mTooEarly.setColor(res.getColor(R.color.ldp_pad_purple));
        mWaitForIt.setColor(res.getColor(R.color.ldp_pad_purple));

        mPerfect.setText(res.getString(R.string.balloon_tip_perfect));
        mTapThePad.setText(res.getString(R.string.balloon_tip_tap_the_pad));

        mPerfect.setColor(res.getColor(R.color.ldp_pad_green));
        mTapThePad.setColor(res.getColor(R.color.ldp_pad_blue));

        mTooEarly.setVisibility(View.INVISIBLE);
        mWaitForIt.setVisibility(View.INVISIBLE);
        mPerfect.setVisibility(View.INVISIBLE);
        mTapThePad.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the tap-the-pad tip at the pointer and leaves it fully visible; only the next
     * handleNoteHit takes it down, and calls while it is already up do nothing.
     */
    public void handleWaitingForNote(int pointerX, int pointerY, int viewTop, int xBorder) {
        if (!mWasWaitedOnNote) {
            mWasWaitedOnNote = true;
            // Cleared before the tip is made visible, because a cleared fade-out still runs its
            // hiding end handler.
            mTapThePad.clearAnimation();
            mTapThePad.setVisibility(View.VISIBLE);

            int marginTop = getMarginYForTargetY(mTapThePad, pointerY, viewTop);

            int absoluteMarginLeft = getMarginXForTargetX(mTapThePad, pointerX, xBorder);

            setBalloonTipMargins(mTapThePad, absoluteMarginLeft, marginTop);
            animateAppearBalloonTip(mTapThePad);
        }
    }

    /**
     * Shows one of two too-early texts at the pointer, chosen at random, and hides the other, so
     * only one is visible even if the previous call chose the other text.
     */
    public void showTooEarly(int pointerX, int pointerY, int viewTop, int xBorder) {
        BalloonTipView balloonTipView;
        boolean isTooEarly = mRandom.nextBoolean();
        if (isTooEarly) {
            balloonTipView = mTooEarly;
        } else {
            balloonTipView = mWaitForIt;
        }

        // Clearing a running fade-out fires its end handler, which hides the tip, so this comes
        // before the tip is shown.
        mTooEarly.clearAnimation();
        mWaitForIt.clearAnimation();
        mTooEarly.setVisibility(isTooEarly ? View.VISIBLE : View.INVISIBLE);
        mWaitForIt.setVisibility(isTooEarly ? View.INVISIBLE : View.VISIBLE);

        int marginTop = getMarginYForTargetY(balloonTipView, pointerY, viewTop);

        int absoluteMarginLeft = getMarginXForTargetX(balloonTipView, pointerX, xBorder);

        setBalloonTipMargins(balloonTipView, absoluteMarginLeft, marginTop);
        // Fades in over 200 ms, then fades out over 1000 ms and ends invisible.
        animateAppearDisappearBalloonTip(balloonTipView);
    }

    /**
     * While the tap-the-pad tip is up, a hit only dismisses it with the short 300 ms fade and
     * clears the flag; the perfect tip appears only on hits that did not follow a waiting tip.
     */
    public void handleNoteHit(int pointerX, int pointerY, int viewTop, int xBorder) {
        if (mWasWaitedOnNote) {
            mWasWaitedOnNote = false;
            animateDisappearBalloonTip(mTapThePad, false);
        } else {
            mPerfect.clearAnimation();
            mPerfect.setVisibility(View.VISIBLE);

            int marginTop = getMarginYForTargetY(mPerfect, pointerY, viewTop);

            int absoluteMarginLeft = getMarginXForTargetX(mPerfect, pointerX, xBorder);

            setBalloonTipMargins(mPerfect, absoluteMarginLeft, marginTop);
            animateAppearDisappearBalloonTip(mPerfect);
        }
    }

    /**
     * Places the tip by its top-left margins inside the root, with right and bottom set to zero;
     * requestLayout makes the new margins take effect on the next layout pass.
     */
    private void setBalloonTipMargins(BalloonTipView balloonTipView, int absoluteMarginLeft, int marginTop) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) balloonTipView.getLayoutParams();
        layoutParams.setMargins(absoluteMarginLeft, marginTop, 0, 0);
        balloonTipView.requestLayout();
        balloonTipView.invalidate();
    }

    /**
     * Asks the tip for the top margin that puts its pointer on the target. A negative answer means
     * the tip would start above the root, so it is placed at pointerTargetY plus viewTop instead
     * and its pointer type is switched to false; otherwise the type is set to true.
     */
    private int getMarginYForTargetY(BalloonTipView view, int pointerTargetY, int viewTop) {
        int marginTop = view.getMarginYForTargetY(pointerTargetY);

        if (marginTop < 0) {
            marginTop = pointerTargetY + viewTop;
            view.setPointerType(false);
        } else {
            view.setPointerType(true);
        }

        return marginTop;
    }

    /**
     * Resets the pointer margin and takes the tip's suggested left margin; if the right edge would
     * reach xBorder, the tip moves so that edge sits one pixel left of xBorder and the pointer
     * shifts to keep aiming at the target. Example: xBorder 1000, width 300, target 950, suggested
     * left 850: 850 + 300 >= 1000, so left becomes 699, and a pointer width of 20 gives 950 - 699
     * - 20 = 231. getWidth is the last laid-out width, which is 0 before the first layout.
     */
    private int getMarginXForTargetX(BalloonTipView view, int pointerTargetX, int xBorder) {
        view.setDefaultPointerMargin();

        int absoluteMarginLeft = view.getMarginXForTargetX(pointerTargetX);

        if ((absoluteMarginLeft + view.getWidth()) >= xBorder) {
            absoluteMarginLeft = xBorder - view.getWidth() - 1;
            int marginLeft = pointerTargetX - absoluteMarginLeft - view.getPointerWidth();
            view.setPointerMargin(marginLeft);
        }

        return absoluteMarginLeft;
    }

    /**
     * When the appear animation ends, alpha is pinned to 1 and the slow fade-out is chained; that
     * fade-out's own end handler hides the view.
     */
    private void animateAppearDisappearBalloonTip(final View balloonTipView) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                balloonTipView.setAlpha(1f);
                animateDisappearBalloonTip(balloonTipView, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(VIEW_APPEAR_DURATION_MS);
        balloonTipView.startAnimation(animation);
    }

    /**
     * Fades from full to none and sets the view INVISIBLE on end, so the tip ends hidden rather
     * than just transparent; isDisappearSlow picks 1000 ms over 300 ms.
     */
    private void animateDisappearBalloonTip(final View balloonTipView, boolean isDisappearSlow) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

        animation.setDuration(isDisappearSlow ? VIEW_DISAPPEAR_DURATION_LONG_MS : VIEW_DISAPPEAR_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                balloonTipView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        balloonTipView.startAnimation(animation);
    }

    /**
     * Fade-in only; the tip stays visible afterwards until another animation hides it.
     */
    private void animateAppearBalloonTip(final View view) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(VIEW_APPEAR_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setAlpha(1f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }
}
