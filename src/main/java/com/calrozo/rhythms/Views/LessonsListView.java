/*
 * Builds and runs a scrolling lessons list inside this FrameLayout. init creates a
 * SwipeRefreshLayout that holds a LinearLayout, which holds a RecyclerView driven by a vertical
 * LinearLayoutManager and a LessonsListViewAdapter. In full-list mode, both pull-to-refresh and
 * the config manager's update listener start config refreshes, and the refresh spinner shows
 * whenever the manager's state is not idle. After the first layout pass, the view gives its height
 * to the adapter. If a shared-preferences flag is unset, it schedules an onboarding pointer and
 * highlight over one lesson, which go away on the first scroll or touch. Hosts must call init
 * before any other method and forward the onPause, onResume and onDestroy lifecycle calls.
 */
package com.calrozo.rhythms.Views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.drumpads24.PresetsAndLessonsConfig.PresetsAndLessonsConfigManager;
import com.calrozo.drumpads24.presetsConfig.PresetsConfigManager;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.RhythmsFavoritesManager;
import com.calrozo.utils.Animations.SimpleAnimationListener;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;
import com.calrozo.utils.Views.ParallelogramHighlightView;

import java.util.List;

public class LessonsListView extends FrameLayout {

    /**
     * Sets the pointer's left margin to the lesson's right edge minus pointer size times this
     * factor. With a right edge of 1000px and a size of 100px, the margin is 1000 - 200 = 800.
     */
    private static final float ONBOARDING_POINTER_RELATIVE_OFFSET = 2.0f;
    /**
     * Sets the bob distance to pointer size times this fraction, so a 100px pointer moves 20px.
     */
    private static final float ONBOARDING_POINTER_ANIMATION_AMPLITUDE_FRACTION = 0.2f;
    /**
     * Adapter position of the lesson to point at. The onboarding is skipped if that item is not
     * laid out at the time.
     */
    private static final int ONBOARDING_POINTER_LESSON_POSITION = 3;
    private static final int ONBOARDING_POINTER_ANIMATION_LOOP_DURATION = 400;
    private static final int ONBOARDING_POINTER_APPEAR_DURATION = 300;
    private static final int ONBOARDING_POINTER_DISAPPEAR_DURATION = 200;

    /**
     * Delay in milliseconds between the first layout and the start of the onboarding.
     */
    private static final int ONBOARDING_ANIMATION_START_DELAY = 700;

    // Highlight
    private static final int HIGHLIGHT_COLOR = 0xB2FFFFFF;
    private static final float HIGHLIGHT_WIDTH_FACTOR = 1.5f;
    private static final int HIGHLIGHT_ANIMATION_DURATION = 600;

    private RecyclerView mRecyclerView;
    private ParallelogramHighlightView mLessonHighlightView;
    private LessonsListViewAdapter mAdapter;
    private ImageView mOnboaringPointer;

    private LinearLayoutManager mLinearLayoutManager;
    private RhythmsFavoritesManager mFavoritesWorker;
    private PresetsAndLessonsConfigManager mPresetsAndLessonsConfigManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Remembers the last type chosen through mOnLessonTypeSelectedListener, so refreshLessonsList
     * rebuilds the list with the same filter.
     */
    private int mCurrentLessonType = LessonsListViewAdapter.LESSON_TYPE_LEVELS;
    /**
     * When false, pull-to-refresh is disabled, no config listener is registered, and
     * checkConfigsUpdateInProgress does nothing.
     */
    private boolean mIsFullList = true;

    /**
     * The no-argument Handler binds to the looper of the constructing thread. It runs the delayed
     * onboarding start, and onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    public LessonsListView(Context context) {
        super(context);
    }

    public LessonsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LessonsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LessonsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Must run once before the other public methods, because every view and manager field stays
     * null until it does. finishActivityOnClick and isFullList are passed on to the adapter.
     */
    public void init(boolean finishActivityOnClick, PresetsAndLessonsConfigManager presetsAndLessonsConfigManager, boolean isFullList) {

        mRecyclerView = new RecyclerView(getContext());
        mFavoritesWorker = new RhythmsFavoritesManager(getContext());
        mPresetsAndLessonsConfigManager = presetsAndLessonsConfigManager;
        mSwipeRefreshLayout = new SwipeRefreshLayout(getContext());

        LinearLayout container = new LinearLayout(getContext());
        mSwipeRefreshLayout.addView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(mRecyclerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        this.addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIsFullList = isFullList;
        // A pull starts a config update and then sets the spinner from the manager's current
        // state.
        if(mIsFullList) {
            mSwipeRefreshLayout.setOnRefreshListener(
                    () -> {
                        updateConfigs();
                        checkConfigsUpdateInProgress();
                    }
            );
        }
        else {
            // With refresh disabled, the pull gesture shows no spinner and calls no listener.
            mSwipeRefreshLayout.setEnabled(false);
        }

        mLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new LessonsListViewAdapter(getContext(), mFavoritesWorker, LessonsManager.getLessonsList(), finishActivityOnClick, isFullList);
        mRecyclerView.setAdapter(mAdapter);

        // Global layout callbacks fire on every layout pass. The isInitialized flag limits the
        // work to the first pass, when getHeight is already measured.
        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private boolean isInitialized = false;
                    @Override
                    public void onGlobalLayout() {
                        if(!isInitialized) {
                            isInitialized = true;
                            MyLog.d("onGlobalLayout called");
                            mAdapter.setRecyclerViewHeight(getHeight());

                            // Handle onboarding animation
                            SharedPreferences sharedPreferences = getContext().getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
                            boolean isOnboardingAnimationShown = sharedPreferences.getBoolean("PARAM_IS_ONBOARDING_LESSON_LIST_ANIMATION_SHOWN", false);
                            // The flag is saved as soon as the start is scheduled, so later calls
                            // to init on this install do not schedule it again.
                            if (!isOnboardingAnimationShown) {
                                mHandler.postDelayed(() -> startOnboardingAnimation(), ONBOARDING_ANIMATION_START_DELAY);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("PARAM_IS_ONBOARDING_LESSON_LIST_ANIMATION_SHOWN", true);
                                editor.apply();
                            }
                        }
                    }
                }
        );

        // Registers for config update results before starting the first update. onDestroy removes
        // the listener.
        if(mIsFullList) {
            mPresetsAndLessonsConfigManager.addOnUpdateListener(mOnConfigsUpdateListener);
            updateConfigs();
        }
    }

    /**
     * Adds a bobbing finger pointer and a fading highlight over the lesson at
     * ONBOARDING_POINTER_LESSON_POSITION, then sets up one-shot scroll and touch listeners that
     * remove both.
     */
    private void startOnboardingAnimation() {
        mOnboaringPointer = new ImageView(getContext());
        int onboardingPointerSize = getContext().getResources().getDimensionPixelSize(R.dimen.ldp_lessons_menu_onboarding_pointer_size);
        LayoutParams layoutParams = new LayoutParams(onboardingPointerSize, onboardingPointerSize);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_onboarding_finger);
        mOnboaringPointer.setImageDrawable(drawable);

        // findViewByPosition returns null when that position is not currently laid out. In that
        // case nothing is added and mLessonHighlightView stays null.
        View lessonView = mLinearLayoutManager.findViewByPosition(ONBOARDING_POINTER_LESSON_POSITION);
        if(lessonView == null) {
            return;
        }

        // Example: left 0, width 1000, top 600, height 200 and size 100 give startX 1000 and
        // startY 600 + 200 - 50 = 750. The pointer's centre then sits on the lesson's bottom edge.
        float startX = lessonView.getLeft() + lessonView.getWidth();
        int startY = (int) (lessonView.getTop() + lessonView.getHeight() - onboardingPointerSize / 2f);
        layoutParams.setMargins((int) (startX - onboardingPointerSize * ONBOARDING_POINTER_RELATIVE_OFFSET), startY, 0, 0);
        this.addView(mOnboaringPointer, layoutParams);

        AnimatorSet animatorSet = new AnimatorSet();
        // Moves Y from startY to startY plus the amplitude over 400 ms. Reverse mode with infinite
        // repeats makes it bob down and up without end, while the alpha fades in over 300 ms at
        // the same time.
        ObjectAnimator pointerYAnimation = ObjectAnimator.ofFloat(mOnboaringPointer,
                View.Y,
                startY,
                startY + (int) (onboardingPointerSize * ONBOARDING_POINTER_ANIMATION_AMPLITUDE_FRACTION))
                .setDuration(ONBOARDING_POINTER_ANIMATION_LOOP_DURATION);

        pointerYAnimation.setRepeatMode(ValueAnimator.REVERSE);
        pointerYAnimation.setRepeatCount(Animation.INFINITE);

        ObjectAnimator pointerAlphaAnimation = ObjectAnimator.ofFloat(
                mOnboaringPointer,
                View.ALPHA,
                0.0f,
                1.0f)
                .setDuration(ONBOARDING_POINTER_APPEAR_DURATION);

        animatorSet.playTogether(pointerYAnimation, pointerAlphaAnimation);
        animatorSet.start();


        // Lesson highlight
        mLessonHighlightView = new ParallelogramHighlightView(getContext());
        mLessonHighlightView.init(0, HIGHLIGHT_COLOR, HIGHLIGHT_WIDTH_FACTOR);
        mLessonHighlightView.setStrokeParams(0f, 0f, Color.TRANSPARENT);

        // Gives the highlight the same size and offset as the lesson view. It removes itself when
        // its highlight animation ends.
        FrameLayout.LayoutParams highlightLayoutParams = new LayoutParams(lessonView.getWidth(), lessonView.getHeight());
        highlightLayoutParams.setMargins(lessonView.getLeft(), lessonView.getTop(), 0, 0);
        this.addView(mLessonHighlightView, highlightLayoutParams);

        mLessonHighlightView.startHighlightAnimation(
                HIGHLIGHT_ANIMATION_DURATION,
                new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        LessonsListView.this.removeView(mLessonHighlightView);
                    }
                });

        // Any change of scroll state clears the onboarding views. The listener unregisters itself,
        // so this happens once.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mRecyclerView.removeOnScrollListener(this);
                removeOnboardingAnimatedViews();
            }
        });

        // The first touch that reaches the RecyclerView clears the onboarding views. Returning
        // false lets the touch still reach the list items, and the listener then unregisters
        // itself.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                                                 @Override
                                                 public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                                                     removeOnboardingAnimatedViews();
                                                     mRecyclerView.removeOnItemTouchListener(this);
                                                     return false;
                                                 }
                                                 @Override
                                                 public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                                                 }
                                                 @Override
                                                 public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                                                 }
                                             });

    }

    /**
     * Both fields are non-null only after startOnboardingAnimation got past its null check, so
     * this does nothing when the onboarding never appeared.
     */
    public void removeOnboardingAnimatedViews() {
        if(mOnboaringPointer != null && mLessonHighlightView != null) {
            removeAnimatedViews(mOnboaringPointer, mLessonHighlightView);
        }
    }

    /**
     * The pointer fades out over 200 ms and is removed when the fade ends. The highlight is
     * removed at once.
     */
    private void removeAnimatedViews(View arrow, View highlightView) {
        ObjectAnimator disappearAnimation = ObjectAnimator.ofFloat(
                arrow,
                View.ALPHA,
                1.0f,
                0.0f)
                .setDuration(ONBOARDING_POINTER_DISAPPEAR_DURATION);
        disappearAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LessonsListView.this.removeView(arrow);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        disappearAnimation.start();
        removeView(highlightView);
    }

    /**
     * The manager reports the result through mOnConfigsUpdateListener.
     */
    private void updateConfigs() {
        mPresetsAndLessonsConfigManager.startConfigUpdate();
    }

    /**
     * Unregisters the config listener and drops a pending onboarding start, so neither runs
     * against a destroyed view.
     */
    public void onDestroy() {
        mAdapter.onDestroy();
        mFavoritesWorker.onDestroy();
        mPresetsAndLessonsConfigManager.removeOnUpdateListener(mOnConfigsUpdateListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    public void scrollToTop() {
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Saves the favorites changed while the list was visible.
     */
    public void onPause() {
        mAdapter.onPause();
        mFavoritesWorker.applyFavorites();
    }

    /**
     * Syncs the spinner with the config manager, reloads favorites and rebinds every item so
     * changes made elsewhere show up.
     */
    public void onResume() {
        checkConfigsUpdateInProgress();
        mFavoritesWorker.onResume();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Hosts pass this to a type selector. Each selection rebuilds the list filtered by that type.
     */
    public OnLessonTypeSelectedListener getOnLessonTypeSelectedListener () {
        return mOnLessonTypeSelectedListener;
    }


    /**
     * Replaces the data with the given lessons, using the overload that takes no lesson type.
     */
    public void setLessonsList(List<Lesson> lessonsList) {
        mAdapter.changeDataSet(lessonsList, mIsFullList);
    }

    /**
     * Rebuilds from LessonsManager with the remembered type, then updates the spinner.
     */
    public void refreshLessonsList() {
        mAdapter.changeDataSet(mCurrentLessonType, LessonsManager.getLessonsList(), mIsFullList);
        checkConfigsUpdateInProgress();
    }

    /**
     * Shows the spinner for any state other than PresetsConfigManager.STATE_IDLE. Does nothing in
     * the short list, whose refresh layout is disabled.
     */
    public void checkConfigsUpdateInProgress() {
        if(!mIsFullList) {
            return;
        }
        mSwipeRefreshLayout.setRefreshing(mPresetsAndLessonsConfigManager.getState() != PresetsConfigManager.STATE_IDLE);
    }

    public void setFinishActivityOnClick(boolean finishActivityOnClick) {
        mAdapter.setFinishActivityOnClick(finishActivityOnClick);
    }

    /**
     * Saves the type first, so later refreshes keep the same filter.
     */
    private OnLessonTypeSelectedListener mOnLessonTypeSelectedListener = new OnLessonTypeSelectedListener() {
        @Override
        public void OnLessonTypeSelected(int lessonType) {
            mCurrentLessonType = lessonType;
            mAdapter.changeDataSet(lessonType, LessonsManager.getLessonsList(), mIsFullList);
        }
    };

    /**
     * On success, reloads the lessons, applies the current type filter again and updates the
     * spinner. On failure, only the spinner is updated.
     */
    MyOnTaskCompletedListener<Void, Void> mOnConfigsUpdateListener = new MyOnTaskCompletedListener<Void, Void>() {
        @Override
        public void onTaskSuccess(Void aVoid) {
            mAdapter.changeDataSet(LessonsManager.getLessonsList(), mIsFullList);
            mAdapter.notifyDataSetChanged();
            refreshLessonsList();
            checkConfigsUpdateInProgress();

        }
        @Override
        public void onTaskFailed(Void  aVoid) {
            checkConfigsUpdateInProgress();
        }
    };
}
