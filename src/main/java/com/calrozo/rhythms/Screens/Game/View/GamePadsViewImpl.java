/*
 * Builds the game's 4 by 3 grid of rounded, column-coloured pads labelled A1 to D3 inside a frame
 * set to a 4:3 ratio. Pad touches become presenter calls that play or stop notes, and the pressed
 * pad's label briefly grows. updateNoteFadeAlphas copies per-pad fade alphas into a shared array,
 * and a handler loop reads it about every 16 ms to dim pads and mark which are enabled; the touch
 * handler reads that enabled flag. An onboarding finger pointer is added over one pad and removed,
 * both through handler posts. setPresenter must be called before any touch, and onDestroyActivity
 * stops the loop and the pointer animation.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.Presenter.GameControlsState;
import com.calrozo.rhythms.Screens.Game.Presenter.GamePresenter;
import com.calrozo.rhythms.Screens.Game.Utils.GameUtils;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Animations.AnimationUtils;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Views.AspectRatioFrameLayout;
import com.calrozo.utils.Views.MyTextView;

public class GamePadsViewImpl extends AspectRatioFrameLayout implements GamePadsView {
    private GamePresenter mPresenter;
    /**
     * Indexed row * 3 + column and filled by createPad, so index 7 is row 2, column 1, labelled
     * C2.
     */
    private FrameLayout[] mPadButtons = new FrameLayout[RhythmsConstants.SCENE_PADS_COUNT];
    private FrameLayout[] mPadRows = new FrameLayout[4];
    private TextView[] mTextViews = new TextView[RhythmsConstants.SCENE_PADS_COUNT];

    private static final float PADS_VIEW_ASPECT_RATIO = 4f/3f;
    private float mPadTextSize;
    /**
     * Extra text size at the peak of the press animation, as a fraction of the base size: a 40 px
     * label peaks at 54 px.
     */
    private static final float PAD_TEXT_ANIMATION_SCALE_ADD = 0.35f;
    private static final int PAD_TEXT_ANIMATION_DURATION_MS = 250;
    /**
     * Alpha of a pad whose fade alpha is 0; updatePadFadeAlphas maps fade alphas 0..1 onto 0.1..1.
     */
    private static final float PAD_DISABLED_ALPHA = 0.1f;
    /**
     * Written by the UI loop and read on touch: a pad is enabled when its latest fade alpha is
     * non-zero.
     */
    private boolean[] mPadsEnabled = new boolean[RhythmsConstants.SCENE_PADS_COUNT];

    private static final long UI_UPDATE_MIN_INTERVAL_MS = 16;
    /**
     * Latest fade alphas, copied in by updateNoteFadeAlphas and read by the UI loop under the same
     * lock.
     */
    private volatile double[] mNoteFadeAlphas = new double[RhythmsConstants.SCENE_PADS_COUNT];
    /**
     * Created during construction, so it posts to that thread's looper; the UI loop and both
     * pointer methods run there.
     */
    private Handler mHandler = new Handler();
    private static final float PAD_POINTER_ANIMATION_AMPLITUDE_FRACTION = 0.2f;
    private static final int PAD_POINTER_ANIMATION_LOOP_DURATION_MS = 400;
    private static final int PAD_POINTER_APPEAR_DURATION_MS = 200;
    private static final int PAD_POINTER_DISAPPEAR_DURATION_MS = 100;
    /**
     * Side of the finger image as a fraction of pad height.
     */
    private static final float PAD_POINTER_SIZE_RELATIVE_TO_PAD = 0.35f;
    /**
     * Places the finger's top-left two thirds of the way into the pad, both down and across.
     */
    private static final float PAD_POINTER_OFFSET = 0.666666667f;
    ImageView mOnboardingPadPointer;
    /**
     * The pointer's endless bobbing, cancelled when the pointer is removed or the activity ends.
     */
    private AnimatorSet mOnboardingPadPointerAnimator;

    /**
     * Copied from the game by setPresenter; while it is 0 every pad plays its note on touch,
     * otherwise only pads with a non-zero fade alpha do.
     */
    private int mOnboardingState = 0;

    public static final float PAD_CORNER_RADIUS_DP = 3.3f;

    public GamePadsViewImpl(Context context) {
            super(context);
            initPads(context);
        }

    public GamePadsViewImpl(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPads(context);
        }

    public GamePadsViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPads(context);
        }

    public GamePadsViewImpl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initPads(context);
        }

    /**
     * Shared by all constructors: builds four weighted rows of three pads each and starts the
     * fade-alpha loop. Field initialisers run before this body, so mUpdateUiRunnable and the
     * arrays already exist when it runs.
     */
    private void initPads(Context context) {
        setBackgroundResource(R.color.ldp_background);

        mAspectRatio = PADS_VIEW_ASPECT_RATIO;

        mPadTextSize = getResources().getDimensionPixelSize(R.dimen.ldp_game_pad_text_size);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        for (int i = 0; i < 4; i++) {
            LinearLayout rowContainer = createPadsRow(linearLayout, i);

            for (int j = 0; j < 3; j++) {
                rowContainer.addView(createPad(i, j));
            }
        }

        mHandler.post(mUpdateUiRunnable);
    }

    /**
     * Must run before the first touch, because handlePadTouch reaches the game through the
     * presenter; the onboarding state is read once here and never refreshed.
     */
    public void setPresenter(GamePresenter presenter) {
        this.mPresenter = presenter;
        mOnboardingState = mPresenter.getGame().getOnboardingState();
    }

    public int getVerticalPadsPadding() {
            return (int) MiscUtils.dpToPx(getContext(), 8);
        }

    public int getHorizontalPadsPadding() {
            return (int) MiscUtils.dpToPx(getContext(), 12);
        }

    /**
     * Half of 6 dp, because neighbouring pads and rows each put this margin on their facing sides,
     * leaving a 6 dp gap between them.
     */
    public int getInternalPadsPadding() {
            return (int) ((MiscUtils.dpToPx(getContext(), 6)) / 2);
        }

    /**
     * Top of a row relative to this view: the outer vertical padding, then for each earlier row
     * its height plus both half-gaps. Example with 8 px padding, 3 px half-gaps and 100 px pads:
     * row 2 starts at 8 + 2 * (6 + 100) = 220.
     */
    public int getPadsRowOffsetTop(int rowIndex) {
            int offset = getVerticalPadsPadding();
            offset = offset + rowIndex * (getInternalPadsPadding() * 2 + getPadHeight());

            return offset;
        }

    /**
     * All pads have equal weights, so pad 0 stands for every pad; the size is 0 until the first
     * layout pass.
     */
    public int getPadHeight() {
            return mPadButtons[0].getHeight();
        }

    public int getPadWidth() {
            return mPadButtons[0].getWidth();
        }

    @Override
    public synchronized void updateNoteFadeAlphas(double[] alphas) {
        System.arraycopy(alphas, 0, mNoteFadeAlphas, 0, mNoteFadeAlphas.length);
    }

    @Override
    public void displayPadPointer(int padId) {
        mHandler.post(() -> {
            if (mOnboardingPadPointer != null && mOnboardingPadPointer.getParent() != null) {
                return;
            }

            mOnboardingPadPointer = new ImageView(getContext());

            int fingerSize = (int) (getPadHeight() * PAD_POINTER_SIZE_RELATIVE_TO_PAD);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fingerSize, fingerSize);

            // Row comes from GameUtils.getNoteLine. The pad's left within its row equals its x in
            // this view, because rows fill the width and have no horizontal margins.
            int marginTop = (int) (getPadsRowOffsetTop(GameUtils.getNoteLine(padId)) + getPadHeight() * PAD_POINTER_OFFSET);
            int marginLeft = (int) (mPadButtons[padId].getLeft() + getPadWidth() * PAD_POINTER_OFFSET);

            layoutParams.setMargins(marginLeft, marginTop, 0, 0);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_onboarding_finger_rotated);

            mOnboardingPadPointer.setImageDrawable(drawable);
            addView(mOnboardingPadPointer, layoutParams);

            // Kept in a field so removePadPointer and onDestroyActivity can cancel the endless
            // bobbing.
            AnimatorSet animatorSet = new AnimatorSet();
            mOnboardingPadPointerAnimator = animatorSet;
            ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(
                            mOnboardingPadPointer,
                            View.X,
                            marginLeft,
                            marginLeft + (int) (fingerSize * PAD_POINTER_ANIMATION_AMPLITUDE_FRACTION))
                    .setDuration(PAD_POINTER_ANIMATION_LOOP_DURATION_MS);
            // REVERSE with INFINITE repeats moves the finger out and back forever; only cancel
            // stops it.
            translationXAnimator.setRepeatMode(ValueAnimator.REVERSE);
            translationXAnimator.setRepeatCount(ValueAnimator.INFINITE);
            ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(
                            mOnboardingPadPointer,
                            View.Y,
                            marginTop,
                            marginTop + (int) (fingerSize * PAD_POINTER_ANIMATION_AMPLITUDE_FRACTION))
                    .setDuration(PAD_POINTER_ANIMATION_LOOP_DURATION_MS);
            translationYAnimator.setRepeatMode(ValueAnimator.REVERSE);
            translationYAnimator.setRepeatCount(ValueAnimator.INFINITE);

            // The 200 ms fade-in runs alongside the first bobbing cycles.
            animatorSet.playTogether(
                    translationXAnimator,
                    translationYAnimator,
                    ObjectAnimator.ofFloat(
                            mOnboardingPadPointer,
                            View.ALPHA,
                            0f,
                            1f)
                            .setDuration(PAD_POINTER_APPEAR_DURATION_MS));
            animatorSet.start();
        });
    }

    @Override
    public void removePadPointer() {
        mHandler.post(() -> {
            if (mOnboardingPadPointer == null || mOnboardingPadPointer.getParent() == null) {
                return;
            }

            ObjectAnimator animator = ObjectAnimator.ofFloat(
                            mOnboardingPadPointer,
                            View.ALPHA,
                            1f,
                            0f)
                    .setDuration(PAD_POINTER_DISAPPEAR_DURATION_MS);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mOnboardingPadPointerAnimator.cancel();
                    removeView(mOnboardingPadPointer);
                    mOnboardingPadPointer = null;
                }
            });
            animator.start();
        });
    }

    @Override
    public void onDestroyActivity() {
        mHandler.removeCallbacksAndMessages(null);
        if (mOnboardingPadPointerAnimator != null) mOnboardingPadPointerAnimator.cancel();
    }

    /**
     * The row wrapper is a FrameLayout with zero height and weight 1, so the four rows split the
     * height equally; outer rows get the 8 dp padding on their outside edge and the half-gap
     * inside. Returns the inner horizontal LinearLayout that receives the pads, while mPadRows
     * keeps the wrapper.
     */
    private LinearLayout createPadsRow(LinearLayout linearLayout, int rowIndex) {
            FrameLayout rowContainer = new FrameLayout(getContext());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0);
            layoutParams.weight = 1f;

            int step = getInternalPadsPadding();
            layoutParams.setMargins(
                    0,
                    rowIndex == 0 ? getVerticalPadsPadding() : step,
                    0,
                    rowIndex == 3 ? getVerticalPadsPadding() : step);

            linearLayout.addView(rowContainer, layoutParams);
            mPadRows[rowIndex] = rowContainer;

            LinearLayout rowContainerContent = new LinearLayout(getContext());
            rowContainerContent.setOrientation(LinearLayout.HORIZONTAL);

            rowContainer.addView(rowContainerContent, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            return rowContainerContent;
        }

    /**
     * Each pad has zero width and weight 1, so the three in a row share the width equally, and
     * outer columns get 12 dp on their outside edge. The label is the row letter A to D plus the
     * column number 1 to 3, and the colour depends only on the column: green, blue, purple.
     */
    private FrameLayout createPad(int rowIndex, int columnIndex) {
        int step = getInternalPadsPadding();

        FrameLayout result = new FrameLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(
                columnIndex == 0 ? getHorizontalPadsPadding() : step,
                0,
                columnIndex == 2 ? getHorizontalPadsPadding() : step,
                0);
        layoutParams.weight = 1f;

        result.setLayoutParams(layoutParams);
        result.setClickable(true);

        MyTextView textView = new MyTextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPadTextSize);
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        textViewParams.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface("quicksand_bold");

        switch (rowIndex) {
            case 0: {
                textView.setText("A" + (columnIndex + 1));
                break;
            }
            case 1: {
                textView.setText("B" + (columnIndex + 1));
                break;
            }
            case 2: {
                textView.setText("C" + (columnIndex + 1));
                break;
            }
            case 3: {
                textView.setText("D" + (columnIndex + 1));
                break;
            }
        }

        int padIndex = rowIndex * 3 + columnIndex;

        switch (columnIndex) {
            case 0: {
                result.setBackground(getPadBackground(R.color.ldp_pad_green));
                break;
            }
            case 1: {
                result.setBackground(getPadBackground(R.color.ldp_pad_blue));
                break;
            }
            case 2: {
                result.setBackground(getPadBackground(R.color.ldp_pad_purple));
                break;
            }
        }
        result.getBackground().mutate();
        result.addView(textView, textViewParams);

        // padIndex is captured per pad, so each listener reports its own pad.
        result.setOnTouchListener((view, event) -> handlePadTouch(padIndex, event));

        mPadButtons[rowIndex * 3 + columnIndex] = result;
        mTextViews[rowIndex * 3 + columnIndex] = textView;
        return result;
    }

    private GradientDrawable getPadBackground(int colorResId) {
        float dpCorners = MiscUtils.dpToPx(getContext(), PAD_CORNER_RADIUS_DP);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dpCorners);
        gradientDrawable.setColor(getResources().getColor(colorResId));

        return gradientDrawable;
    }

    /**
     * Returns false so the event goes on to the clickable pad's own touch handling, which keeps
     * the rest of the gesture, including UP and CANCEL, coming to this listener.
     */
    private boolean handlePadTouch(int padIndex, MotionEvent event) {
        // In game mode 2 touches are consumed without playing anything
        if (mPresenter.getGame().getGameMode() == RhythmsConstants.GAME_MODE_PREVIEW) {
            return true;
        }

        // Maps the pad to a note for the lesson's scene; the result is used to play, to stop and
        // to look up the preset pad.
        int noteIndex = GameUtils.getNoteIndex(padIndex, mPresenter.getGame().getLesson().getScene());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The presenter hears every press, whether or not a note plays.
            mPresenter.onGameControlEvent(padIndex, GameControlsState.STATE_DOWN);

            if (mOnboardingState == 0
                    || mPadsEnabled[padIndex]) {
                mPresenter.playNote(noteIndex);
            }

            // The label grows on every press, even when no note is played.
            animatePadOnTouch(padIndex);
        }

        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mPresenter.onGameControlEvent(padIndex, GameControlsState.STATE_RELEASED);

            // A note whose preset pad has playFully set keeps sounding after release; all other
            // notes stop on UP or CANCEL.
            if (!mPresenter.getGame().getLesson().getPreset().getPadWithIndex(noteIndex).playFully)
                mPresenter.stopNote(noteIndex);
        }

        return false;
    }

    /**
     * Sets the label's text size each frame over 250 ms of eased time. In the first half the size
     * is base * (1 + 0.35 * s), in the second base * (1.35 - 0.35 * s), with s from
     * AnimationUtils.scaleAnimationTime for that half. So in the first half s of 0 gives the base
     * size and s of 1 gives 1.35 times it, and the second half runs the other way.
     */
    private void animatePadOnTouch(final int padIndex) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float scale;

                if (interpolatedTime < 0.5f) {
                    scale = AnimationUtils.scaleAnimationTime(0f, 0.5f, interpolatedTime);
                    scale = mPadTextSize * scale * PAD_TEXT_ANIMATION_SCALE_ADD + mPadTextSize;
                } else {
                    scale = AnimationUtils.scaleAnimationTime(0.5f, 1f, interpolatedTime);
                    scale = mPadTextSize + mPadTextSize * PAD_TEXT_ANIMATION_SCALE_ADD -
                            mPadTextSize * scale * PAD_TEXT_ANIMATION_SCALE_ADD;
                }

                mTextViews[padIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
                mTextViews[padIndex].invalidate();
            }
        };

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(PAD_TEXT_ANIMATION_DURATION_MS);

        mTextViews[padIndex].startAnimation(animation);
    }

    /**
     * Each pad's alpha is 0.1 + 0.9 * fade alpha, so 0 gives 0.1, 0.5 gives 0.55 and 1 gives 1.
     * The same pass marks pads with a non-zero fade alpha as enabled, under the lock shared with
     * updateNoteFadeAlphas.
     */
    private synchronized void updatePadFadeAlphas() {
        for (int i = 0; i < mPadButtons.length; i++) {
            mPadsEnabled[i] = mNoteFadeAlphas[i] == 0 ? false : true;

            mPadButtons[i].setAlpha((float) (mNoteFadeAlphas[i] * (1f-PAD_DISABLED_ALPHA) + PAD_DISABLED_ALPHA));
            mPadButtons[i].invalidate();
        }
    }

    /**
     * Reposts itself with a 16 ms delay, about 60 updates a second, until onDestroyActivity clears
     * the handler.
     */
    private Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNoteFadeAlphas != null) {
                updatePadFadeAlphas();
            }

            mHandler.postDelayed(mUpdateUiRunnable, UI_UPDATE_MIN_INTERVAL_MS);
        }
    };
}
