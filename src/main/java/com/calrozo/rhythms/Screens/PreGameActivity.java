/*
 * Shows a lesson's pre-game screen: overall and per-mode progress, the step, live and preview
 * buttons, a skip button, a favourites toggle and, for locked bonus lessons, a subscription offer.
 * onCreate reads the lesson id and animation flag from the intent, checks the lesson, creates the
 * presenter, binds every view and then hands control to the presenter, which calls back through
 * the view methods (loading, error, bonus locked or unlocked, intro animations). Intro animations
 * are chains in which each step's end listener starts the next, and the first step is delayed
 * through mHandler, whose pending posts are dropped in onDestroy. Static helpers open this screen
 * or the game loading screen with the extras onCreate expects.
 */
package com.calrozo.rhythms.Screens;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.RhythmsFavoritesManager;
import com.calrozo.rhythms.Screens.ProductViews.PregameActivityContract;
import com.calrozo.rhythms.Screens.ProductViews.PregameActivityPresenterImpl;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Animations.MyAnimations;
import com.calrozo.utils.Animations.ObjectAnimatorAnimationListener;
import com.calrozo.utils.Animations.SimpleAnimationListener;
import com.calrozo.utils.Graphics.ColorUtils;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.Views.DoubleArcProgressBar;
import com.calrozo.utils.Views.ParallelogramHighlightView;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;

public class PreGameActivity extends RhythmsActivity implements PregameActivityContract.PregameActivityView {
    /**
     * Timings are in milliseconds and scale factors are multiples of the view's normal size; they
     * are shared by the animation chains further down.
     */
    private static final int CONTAINER_TRANSITION_ANIMATION_DURATION_MS = 500;
    private static final int LIVE_CONTAINER_HIGHLIGHT_ANIMATION_DURATION_MS = 400;
    private static final int LOCK_BOUNCE_ANIMATION_DURATION_MS = 140;
    /**
     * The lesson icon starts at 2.4 times its size and shrinks to 1 before the bounce to 1.15 and
     * back.
     */
    private static final float LESSON_IMAGE_SCALE_ANIMATION_FACTOR = 2.4f;
    private static final float LESSON_IMAGE_BOUNCE_ANIMATION_FACTOR = 1.15f;
    private static final int LESSON_IMAGE_SCALE_BOUNCE_ANIMATION_DURATION = 80;
    private static final int LESSON_IMAGE_SCALE_ANIMATION_DURATION = 260;
    private static final int LESSON_IMAGE_ROTATE_ANIMATION_DURATION = 120;
    private static final int LESSON_IMAGE_ROTATE_BOUNCE_ANIMATION_DURATION = 50;
    private static final int LESSON_IMAGE_ROTATE_ANIMATION_DEGREES = 30;
    private static final int LESSON_IMAGE_ROTATE_BOUNCE_ANIMATION_DEGREES = 15;
    /**
     * Together with the next two factors, this gives the unlock icon the scale path 0.3 to 1.3 to
     * 0.8 to 1, one 140 ms step each.
     */
    private static final float LOCK_SPRING_ANIMATION_MAX_FACTOR = 1.3f;
    private static final float LOCK_SPRING_ANIMATION_MID_FACTOR = 0.8f;
    private static final float LOCK_SPRING_ANIMATION_MIN_FACTOR = 0.3f;
    private static final int APPEAR_ANIMATION_DURATION_MS = 600;
    /**
     * Passed once to the highlight overlay's init in onCreate.
     */
    private static final float LIVE_BUTTON_HIGHLIGHT_WIDTH_FACTOR = 1f;
    /**
     * Start delay before the rotate step and before the final slide-out of the lesson animation.
     */
    private static final int ANIMATION_DELAY = 500;
    /**
     * Delay, posted on mHandler, before either intro chain (lesson icon or live unlock) begins.
     */
    private static final int UPDATE_INITIAL_DELAY_MS = 700;

    private Toolbar mMenuDifficultyToolbar;
    private Button mStepButton;
    private Button mLiveButton;
    private View mPreviewButton;
    private ImageView mPreviewButtonIcon;
    private View mPreviewButtonSmall;
    private View mSkipButton;
    private TextView mPreviewButtonText;
    private View mPreviewAndSkipButtonsContainer;
    private View mLoadingView;
    private FrameLayout mBuyButton;
    private View mButtonRestore;
    private TextView mSubscriptionCondition;
    private TextView mSubscriptionTerms;
    private FrameLayout mSubscriptionContainer;

    private View mMainContainer;
    private View mLessonProgressContainer;
    private View mLessonIconContainer;

    private DoubleArcProgressBar mProgressBar; //General progress bar
    private TextView mProgressBarText;  //General progress bar text
    /**
     * Per-mode bars show their mode's score doubled, unlike the general bar, which shows the two
     * scores added together.
     */
    private DoubleArcProgressBar mStepProgressBar;
    private TextView mStepProgressBarText;
    private DoubleArcProgressBar mLiveProgressBar;
    private TextView mLiveProgressBarText;

    private ImageView mLiveModeLock;
    private View mLiveModeInfoBalloon;
    private View mStepModeInfoBalloon;
    private View mLiveModeUnlock;
    private View mLiveModeUnlockedContainer;
    private TextView mLessonNameLabel;
    private ImageView mLessonIcon;

    private ParallelogramHighlightView mLiveModeButtonHighlightView;
    /**
     * Favourite changes are written on pause and its own lifecycle hooks are forwarded from
     * onResume and onDestroy.
     */
    private RhythmsFavoritesManager mFavoritesWorker;

    private ImageView mBgCircle1;
    private ImageView mBgCircle2;
    private ImageView mBgCircle3;
    private ImageView mBgNoScore;
    private ImageView mBgNoScoreBonus;
    private View mTopView;
    private View mBonusLabel;

    /**
     * Read from the intent extras; getInt gives 0 if the key is missing.
     */
    private int mLessonId;
    private Lesson mLesson;
    /**
     * Main-thread handler for delayed animation starts; onDestroy removes all its callbacks so no
     * chain starts after the screen is gone.
     */
    private Handler mHandler = new Handler();
    /**
     * Keeps the intro from running twice on the same instance; recreate() builds a new instance,
     * so the flag starts false again.
     */
    private boolean mAreIntroAnimationPlayed = false;
    private PregameActivityContract.PregameActivityPresenter mPresenter;
    private String mUserId;

    /**
     * Reports a failed subscription sync with a long toast, then hides the loading indicator
     * through showIdleView.
     */
    @Override
    public void handleError() {
        ToastFactory.makeText(getContext(), getString(R.string.subscriptions_error_sync_message), Toast.LENGTH_LONG).show();
        showIdleView();
   }

    @Override
    public void showIdleView() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingView() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBonusLessonLocked() {
        mSubscriptionContainer.setVisibility(View.VISIBLE);

        mMainContainer.setVisibility(View.GONE);
        mStepButton.setVisibility(View.GONE);

        mLiveModeInfoBalloon.setVisibility(View.GONE);
        mStepModeInfoBalloon.setVisibility(View.GONE);

        setLiveModeButtonLocked();
        setPreviewButtonInactive();

        setupSubscriptionView();
    }

    @Override
    public void showBonusLessonUnlocked() {
        mSubscriptionContainer.setVisibility(View.GONE);
        mMainContainer.setVisibility(View.VISIBLE);
        mStepButton.setVisibility(View.VISIBLE);
        setPreviewButtonActive();
    }

    @Override
    public void startIntroAnimations() {
        if(mAreIntroAnimationPlayed) return;

        mAreIntroAnimationPlayed = true;
        startAnimations();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pregame);
        mFavoritesWorker = new RhythmsFavoritesManager(this);
        // The same extra keys are written by startPreGameActivity; the animation flag defaults to
        // false when absent.
        mLessonId = getIntent().getExtras().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID");
        boolean areAnimationsEnabled = getIntent().getExtras().getBoolean("RhythmsConstants_INTENT_EXTRAS_SHOW_ANIMATIONS", false);
        // mUser comes from the base activity and must already be set when onCreate runs.
        mUserId = mUser.getId();

        MyLog.d("onCreate with lesson id: " + mLessonId);

        mLesson = LessonsManager.getLessonById(mLessonId);
        // On a failed check the screen toasts the lesson name, or an empty name when the lesson is
        // null, and finishes before the presenter or any view field is set, so no later code in
        // onCreate runs.
        if (!checkLessonAndPresetConsistencyInRealm(mLesson, mLessonId)) {
            String lessonName = "";
            if (mLesson != null) {
                lessonName = mLesson.getName();
            }
            ToastFactory.makeText(this, getString(R.string.loading_lesson_error, lessonName), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The presenter must exist before setupScoreDisplay, which reads the step and live
        // progress from it.
        mPresenter = new PregameActivityPresenterImpl(this,
                                                mLesson,
                                                mUser,
                                                areAnimationsEnabled,
                                                getSubscriptionsManager(),
                                                getUserApiManager());

        mStepButton = (Button) findViewById(R.id.lesson_activity_step_mode_button);
        mLiveButton = (Button) findViewById(R.id.lesson_activity_live_mode_button);
        mBuyButton = findViewById(R.id.lesson_activity_subscription_button);
        mButtonRestore = findViewById(R.id.lesson_activity_subscription_restore);

        mSubscriptionContainer = findViewById(R.id.lesson_activity_subscription_container);
        mMainContainer = findViewById(R.id.lesson_activity_main_container);

        mPreviewButton = findViewById(R.id.lesson_activity_watch_preview_full_width_button);
        mPreviewButtonIcon = findViewById(R.id.lesson_activity_watch_preview_full_width_icon);
        mPreviewButtonText = findViewById(R.id.lesson_activity_watch_preview_full_width_text);
        mPreviewAndSkipButtonsContainer = findViewById(R.id.lesson_activity_bottom_container);
        mLessonIconContainer = findViewById(R.id.lesson_activity_animated_lesson_container);

        mPreviewButtonSmall = findViewById(R.id.lesson_activity_watch_preview_small_button);
        mSkipButton = findViewById(R.id.lesson_activity_skip_level_button);
        mTopView = findViewById(R.id.menu_select_params_top_container);
        mBonusLabel = findViewById(R.id.lesson_activity_bonus_label);

        mLessonIcon = findViewById(R.id.lesson_activity_animated_lesson_image);
        mLessonNameLabel = findViewById(R.id.lesson_activity_animated_lesson_text);
        mBgNoScore = findViewById(R.id.lesson_activity_no_score_circle);
        mBgNoScoreBonus = findViewById(R.id.lesson_activity_no_score_circle_bonus);
        mStepModeInfoBalloon = findViewById(R.id.lesson_activity_step_mode_info_balloon);
        mLiveModeInfoBalloon = findViewById(R.id.lesson_activity_live_mode_info_balloon);
        mLoadingView = findViewById(R.id.lesson_activity_subscriptions_loading_progress_bar);
        // The three background circles get tints from resources; their scale is set later by
        // setupBgCirclesSize.
        MiscUtils.setViewBackgroundTint(findViewById(R.id.lesson_activity_circle_1), getResources().getColor(R.color.ldp_pregame_circle1));
        MiscUtils.setViewBackgroundTint(findViewById(R.id.lesson_activity_circle_2), getResources().getColor(R.color.ldp_pregame_circle2));
        MiscUtils.setViewBackgroundTint(findViewById(R.id.lesson_activity_circle_3), getResources().getColor(R.color.ldp_pregame_circle3));

        mStepButton.setOnClickListener(v -> {
            stepButtonClickHandler();
            Analytics.trackLessonStepModeClicked(mLessonId);
        });
        // This listener is replaced or removed later by setPreviewButtonActive and
        // setPreviewButtonInactive; the small preview button keeps its listener in every case.
        mPreviewButton.setOnClickListener(v -> handlePreviewButtonClick());
        mPreviewButtonSmall.setOnClickListener(v -> handlePreviewButtonClick());
        mButtonRestore.setOnClickListener(v -> restorePurchases());

        mProgressBar = findViewById(R.id.lesson_activity_progress_bar);
        mProgressBarText = findViewById(R.id.lesson_activity_progress_bar_text);

        mStepProgressBar = findViewById(R.id.lesson_activity_step_mode_progress_bar);
        mStepProgressBarText = findViewById(R.id.lesson_activity_step_mode_progress_bar_text);
        mLiveProgressBar = findViewById(R.id.lesson_activity_live_mode_progress_bar);
        mLiveProgressBarText = findViewById(R.id.lesson_activity_live_mode_progress_bar_text);

        mSubscriptionCondition = findViewById(R.id.lesson_activity_subscription_text_condition);
        mSubscriptionTerms = findViewById(R.id.lesson_activity_subscription_text_terms);

        mLiveModeButtonHighlightView = findViewById(R.id.lesson_activity_live_mode_animation_overlay);
        mLiveModeButtonHighlightView.init(LIVE_BUTTON_HIGHLIGHT_WIDTH_FACTOR);

        // The general bar draws two arcs, step and live colour, with twice the stroke width of the
        // per-mode bars.
        mProgressBar.setStyle(getResources().getColor(R.color.ldp_step),
                getResources().getColor(R.color.ldp_live),
                getResources().getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width)*2,
                true,
                getResources().getColor(R.color.ldp_background));

        // Per-mode bars pass 0 as the second colour and later get 0 as their second progress
        // value, so only one arc shows.
        mStepProgressBar.setStyle(getResources().getColor(R.color.ldp_step),
                0,
                getResources().getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width),
                true,
                getResources().getColor(R.color.ldp_background));

        mLiveProgressBar.setStyle(getResources().getColor(R.color.ldp_live),
                0,
                getResources().getDimensionPixelSize(R.dimen.ldp_circle_progress_bar_stroke_width),
                true,
                getResources().getColor(R.color.ldp_background));

        mLiveModeLock = findViewById(R.id.lesson_activity_live_mode_lock);
        mLiveModeUnlock = findViewById(R.id.lesson_activity_live_mode_unlock);
        mLiveModeUnlockedContainer = findViewById(R.id.lesson_activity_live_mode_unlocked_container);
        mLessonProgressContainer = findViewById(R.id.lesson_activity_circles_container);

        // Needs the presenter, all progress bars and the no-score circles to be bound above.
        setupScoreDisplay();

        mMenuDifficultyToolbar = findViewById(R.id.lesson_activity_toolbar);
        mMenuDifficultyToolbar.inflateMenu(R.menu.toolbar_menu_with_add_to_favorites);
        mMenuDifficultyToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        mMenuDifficultyToolbar.setNavigationOnClickListener(v -> {
            finish();
            Analytics.trackLessonPregameCloseClicked(mLessonId);
        });
        // Toggles the favourite for this lesson and redraws the toolbar icon from the stored
        // state; returning false leaves the event unconsumed.
        mMenuDifficultyToolbar.setOnMenuItemClickListener(item -> {
            switch(item.getItemId()) {
                case R.id.toolbar_add_to_favorites_button: {
                    mFavoritesWorker.toggleLessonFavorites(mLessonId);
                    setFavouriteIcon(mLessonId);
                    return false;
                }
            }
            return false;
        });
        setFavouriteIcon(mLessonId);

        setLessonTitleAndDescription(mLesson.getName(), mLesson.getPreset().getName());
        // The toolbar and the top area both take the colour for the lesson's difficulty.
        mMenuDifficultyToolbar.setBackgroundColor(getDifficultyColor(mLesson.getDifficulty()));
        mTopView.setBackgroundColor(getDifficultyColor(mLesson.getDifficulty()));
        setupBgCirclesSize();

        // isBonus is an int flag where 1 means bonus; only bonus lessons request a subscription
        // sync and show the bonus label.
        if (mLesson.isBonus() == 1) {
            getSubscriptionsManager().syncSubscription();
            mBonusLabel.setVisibility(View.VISIBLE);
        } else {
            mBonusLabel.setVisibility(View.GONE);
        }

        // Called only after every view field is bound, so any view method the presenter calls from
        // here finds them set; the lifecycle observer is added right after.
        mPresenter.onViewCreated();
        getLifecycle().addObserver(mPresenter.getLifeCycleObserver());
        Analytics.trackOpenScreen(this, "kLDPLessonPregameScreenName");
    }

    /**
     * Delegates to the subscriptions manager's retry with true; any outcome arrives through the
     * presenter's callbacks.
     */
    private void restorePurchases() {
        getSubscriptionsManager().retry(true);
    }

    /**
     * Fills the general and per-mode progress displays from the presenter. Example: step 0.25 and
     * live 0.1 give a general bar at 35%, a step bar at 50% and a live bar at 20%. The int cast
     * truncates, so 0.333 doubled shows 66%.
     */
    private void setupScoreDisplay() {
        float stepScore = mPresenter.getStepProgress();
        float liveScore = mPresenter.getLiveProgress();

        // With no score at all the general bar and its text are hidden and a placeholder circle
        // shows instead, the bonus variant for bonus lessons.
        if(stepScore + liveScore == 0) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarText.setVisibility(View.GONE);
            if (mLesson.isBonus() == 1) {
                mBgNoScoreBonus.setVisibility(View.VISIBLE);
            } else {
                mBgNoScore.setVisibility(View.VISIBLE);
            }
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarText.setVisibility(View.VISIBLE);
            if (mLesson.isBonus() == 1) {
                mBgNoScoreBonus.setVisibility(View.GONE);
            } else {
                mBgNoScore.setVisibility(View.GONE);
            }
            mProgressBar.setProgress(true, stepScore, liveScore);
            mProgressBarText.setText(((int) (stepScore*100f + liveScore*100f)) + "%");
        }
        mStepProgressBarText.setText(((int) (stepScore*100f*2f)) + "%");
        mLiveProgressBarText.setText(((int) (liveScore*100f*2f)) + "%");
        mStepProgressBar.setProgress(false, stepScore*2f, 0f);
        mLiveProgressBar.setProgress(false, liveScore*2f, 0f);

        // A zero score greys its per-mode label; nonzero labels keep their layout colour.
        if (stepScore==0) {
            mStepProgressBarText.setTextColor(getResources().getColor(R.color.ldp_font_tertiary));
        }
        if (liveScore==0) {
            mLiveProgressBarText.setTextColor(getResources().getColor(R.color.ldp_font_tertiary));
        }
    }

    /**
     * Chooses the live-button state and intro animation. Step progress with no live progress,
     * animations enabled and no live records plays the unlock sequence; other step progress simply
     * unlocks; no step progress locks live mode and, with animations enabled, plays the lesson
     * icon sequence.
     */
    private void startAnimations() {
        // First time means the statistics store holds no live-mode record for this user and
        // lesson.
        boolean isFirstTime = !LessonBestStatisticsManager.hasLessonRecords(mUserId, mLessonId, RhythmsConstants.GAME_MODE_LIVE);

        if (mPresenter.getStepProgress() > 0) {
            if (mPresenter.getLiveProgress() == 0 && mPresenter.areAnimationsEnabled() && isFirstTime) {
                // The button takes the unlocked layout and click listener but keeps inactive
                // colours, the lock and no live bar, so startLiveModeFadeInAnimation can blend
                // from them. The live button is already clickable while the animation plays.
                setLiveModeButtonLockedForAnimation(); //just reset button state before starting animation
                setLiveModeBottomContainerUnlocked();

                // Posted on mHandler so onDestroy can cancel it if the screen closes during the
                // delay.
                mHandler.postDelayed(() -> startLiveModeUnlockedAnimation(), UPDATE_INITIAL_DELAY_MS);
            } else {
                setLiveModeButtonUnlocked();
            }
        } else {
            setLiveModeButtonLocked();
            if (mPresenter.areAnimationsEnabled()) {
                delayedStartLessonAnimation();
            }
        }

        // On a level-1 lesson with no step progress, the step balloon fades in and the step button
        // bounces; otherwise both balloons are hidden until completeAnimationsSequence shows the
        // live one.
        if(mLesson.getLevel() == 1 && mPresenter.getStepProgress() == 0) {
            mLiveModeInfoBalloon.setVisibility(View.GONE);
            mStepModeInfoBalloon.setVisibility(View.VISIBLE);

            startInfiniteBounceAnimation(mStepButton);
            startAppearAnimation(mStepModeInfoBalloon);
        } else {
            mLiveModeInfoBalloon.setVisibility(View.GONE);
            mStepModeInfoBalloon.setVisibility(View.GONE);
        }
    }

    /**
     * The unlocked call must come first, since it would otherwise undo the lock, hidden bar and
     * inactive colours set after it.
     */
    private void setLiveModeButtonLockedForAnimation() {
        setLiveModeButtonUnlocked();
        mLiveModeLock.setVisibility(View.VISIBLE);
        mLiveProgressBar.setVisibility(View.GONE);
        mLiveProgressBarText.setVisibility(View.GONE);

        MiscUtils.setViewBackgroundTint(mLiveButton, getResources().getColor(R.color.ldp_game_button_inactive));
        mLiveButton.setTextColor(getResources().getColor(R.color.ldp_font_tertiary));
    }

    /**
     * Fills the subscription panel and buy button. Whether the week SKU appears in the purchase
     * history decides everything: without it the trial terms, week price and week purchase flow
     * are used, and with it the regular terms, month price and month purchase flow.
     */
    private void setupSubscriptionView() {
        SkuDetails weekSubscriptionDetails = getSubscriptionsManager().getSubscriptionDetailsBySku("com.calrozo.rhythms.subscription.oneweek2");
        SkuDetails monthSubscriptionDetails = getSubscriptionsManager().getSubscriptionDetailsBySku("com.calrozo.rhythms.subscription.onemonth2");
        boolean hadSubscriptionBefore = getSubscriptionsManager().hasSubscriptionInHistory("com.calrozo.rhythms.subscription.oneweek2");

        String terms = hadSubscriptionBefore
                ? getResources().getString(R.string.subscriptions_terms_regular)
                : getResources().getString(R.string.subscriptions_terms_trial);
        mSubscriptionTerms.setText(terms);

        // A SKU whose details are not loaded shows the literal text "error" as its price.
        String weeklySubscriptionPrice = weekSubscriptionDetails == null ? "error" : weekSubscriptionDetails.getPrice();
        String monthlySubscriptionPrice = monthSubscriptionDetails == null ? "error" : monthSubscriptionDetails.getPrice();
        String condition = hadSubscriptionBefore
                ? getResources().getString(R.string.subscriptions_onboarding_condition_month, monthlySubscriptionPrice)
                : getResources().getString(R.string.subscriptions_onboarding_condition_week, weeklySubscriptionPrice);
        mSubscriptionCondition.setText(condition);
        // hadSubscriptionBefore is captured when the panel is set up, so a later history change
        // does not alter which SKU the button buys until this method runs again.
        mBuyButton.setOnClickListener(v -> {
            if (hadSubscriptionBefore) {
                getSubscriptionsManager().initiatePurchaseFlow(this, "com.calrozo.rhythms.subscription.onemonth2", null, BillingClient.SkuType.SUBS);
                Analytics.trackSubscriptionPurchaseClicked("com.calrozo.rhythms.subscription.onemonth2");
            } else {
                getSubscriptionsManager().initiatePurchaseFlow(this, "com.calrozo.rhythms.subscription.oneweek2", null, BillingClient.SkuType.SUBS);
                Analytics.trackSubscriptionPurchaseClicked("com.calrozo.rhythms.subscription.oneweek2");
            }
        });
    }

    /**
     * Greys the full-width preview button and removes its listener, so taps on it do nothing; the
     * small preview button is not touched.
     */
    private void setPreviewButtonInactive() {
        mPreviewButtonText.setTextColor(getResources().getColor(R.color.ldp_font_tertiary));
        // MULTIPLY tints the icon toward the tertiary colour; setPreviewButtonActive clears the
        // filter with null.
        mPreviewButtonIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.ldp_font_tertiary), PorterDuff.Mode.MULTIPLY);
        mPreviewButton.setOnClickListener(null);
    }

    private void setPreviewButtonActive() {
        mPreviewButtonText.setTextColor(getResources().getColor(R.color.ldp_font_primary));
        mPreviewButtonIcon.setColorFilter(null);
        mPreviewButton.setOnClickListener(v -> handlePreviewButtonClick());
    }

    private void handlePreviewButtonClick() {
        previewButtonClickHandler();
        Analytics.trackLessonPreviewModeClicked(mLessonId);
    }

    /**
     * Shows the lock, swaps the preview/skip container for the full-width preview button, hides
     * live progress and removes the live listener, so taps do nothing.
     */
    private void setLiveModeButtonLocked() {
        mLiveModeLock.setVisibility(View.VISIBLE);
        mPreviewButton.setVisibility(View.VISIBLE);
        mPreviewAndSkipButtonsContainer.setVisibility(View.GONE);
        mLiveProgressBar.setVisibility(View.GONE);
        mLiveProgressBarText.setVisibility(View.GONE);

        MiscUtils.setViewBackgroundTint(mLiveButton, getResources().getColor(R.color.ldp_game_button_inactive));
        mLiveButton.setTextColor(getResources().getColor(R.color.ldp_font_tertiary));
        mLiveButton.setOnClickListener(null);
    }

    /**
     * Mirror of setLiveModeButtonLocked: hides the lock and full-width preview, shows the
     * preview/skip container and live progress, and attaches the live listener.
     */
    private void setLiveModeButtonUnlocked() {
        mLiveModeLock.setVisibility(View.GONE);
        mPreviewButton.setVisibility(View.GONE);
        mPreviewAndSkipButtonsContainer.setVisibility(View.VISIBLE);
        mLiveProgressBar.setVisibility(View.VISIBLE);
        mLiveProgressBarText.setVisibility(View.VISIBLE);

        MiscUtils.setViewBackgroundTint(mLiveButton, getResources().getColor(R.color.ldp_live));
        mLiveButton.setTextColor(getResources().getColor(R.color.ldp_font_primary));
        mLiveButton.setOnClickListener(v -> {
            liveButtonClickHandler();
            Analytics.trackLessonLiveModeClicked(mLessonId);
        });
    }

    /**
     * Only the bottom part of the unlocked state, used while the button itself still looks locked
     * during the unlock animation.
     */
    private void setLiveModeBottomContainerUnlocked() {
        mPreviewButton.setVisibility(View.GONE);
        mPreviewAndSkipButtonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Scales the three circles to 1.2, 0.85 and 0.6 of their layout size once their sizes are
     * known.
     */
    private void setupBgCirclesSize() {
        mBgCircle1 = findViewById(R.id.lesson_activity_circle_1);
        mBgCircle2 = findViewById(R.id.lesson_activity_circle_2);
        mBgCircle3 = findViewById(R.id.lesson_activity_circle_3);

        setupBgCircleSize(mBgCircle1, 1.2f);
        setupBgCircleSize(mBgCircle2, 0.85f);
        setupBgCircleSize(mBgCircle3, 0.6f);
    }

    /**
     * Waits for the first pre-draw, when layout sizes exist, then sets the scale once. scaleY is
     * multiplied by the first circle's width-to-height ratio for all three circles: a 200 by 100
     * first circle with size 0.85 gives scaleX 0.85 and scaleY 1.7.
     */
    private void setupBgCircleSize(final ImageView img, final float size) {
        ViewTreeObserver observer = img.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                float ratio = (float) mBgCircle1.getWidth() / mBgCircle1.getHeight();
                img.setScaleX(size);
                img.setScaleY(size * ratio);

                ViewTreeObserver observer = img.getViewTreeObserver();
                // The listener removes itself so the scale is set only once; returning false
                // cancels this draw pass so the next one uses the new scale.
                observer.removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    /**
     * Uses the filled heart when the favourites manager reports the lesson as favourite and the
     * outline otherwise.
     */
    private void setFavouriteIcon(int lessonId) {
        int iconResourceId = R.drawable.ic_favorite_border_black_24dp;
        if (mFavoritesWorker.isLessonFavorite(lessonId)) {
            iconResourceId = R.drawable.ic_favorite_black_24dp;
        }
        mMenuDifficultyToolbar.getMenu().findItem(R.id.toolbar_add_to_favorites_button).setIcon(getResources().getDrawable(iconResourceId));
    }

    private void stepButtonClickHandler() {
        startLesson(RhythmsConstants.GAME_MODE_STEP);
    }

    private void liveButtonClickHandler() {
        startLesson(RhythmsConstants.GAME_MODE_LIVE);
    }

    private void previewButtonClickHandler() {
        startLesson(RhythmsConstants.GAME_MODE_PREVIEW);
    }

    private void startLesson(int gameMode) {
        startLesson(this, gameMode, mLesson.getId());
    }

    /**
     * Opens the game loading screen with the lesson id and game mode under the extra keys; the
     * calling activity stays open.
     */
    public static void startLesson(Activity context, int gameMode, int lessonId) {
        Bundle extras = new Bundle();
        extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", lessonId);
        extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", gameMode);
        Intent intent = new Intent(context, GameLoadingActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    private void setLessonTitleAndDescription(String title, String description) {
        TextView titleTextView = findViewById( R.id.menu_select_params_title);
        titleTextView.setText(title);
        TextView description_view = findViewById( R.id.menu_select_params_description);
        description_view.setText(description);
    }

    /**
     * setIntent must come before recreate so the rebuilt onCreate reads the new lesson id and
     * animation flag instead of the old extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

    /**
     * Writes favourite changes and completes any audio playback from the base activity's player
     * when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mFavoritesWorker.applyFavorites();
        getOboeAudioPlayer().completePlayback();
    }

    /**
     * The favourite icon and skip button are recomputed on every resume because both depend on
     * stored state read at call time.
     */
    @Override
    public void onResume() {
        super.onResume();
        mFavoritesWorker.onResume();
        setFavouriteIcon(mLessonId);
        updateSkipToNextLessonButtonState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFavoritesWorker.onDestroy();
        // Drops pending delayed starts; animations already running are not cancelled here.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.trackLessonPregameCloseClicked(mLessonId);
    }

    /**
     * Finishes this screen, then opens the pre-game screen for the next lesson with animations on;
     * CLEAR_TOP is set in startPreGameActivity.
     */
    private void skipToNextScreen(int nextLessonId) {
        finish();
        MyLog.d("is finished before calling to startPreGameActivity");
        startPreGameActivity(this, nextLessonId, mLessonId, true);
    }

    /**
     * Three cases: no next lesson disables the button and dims it to 0.54 alpha; a next lesson at
     * or below the user's level skips to it; a higher one opens the level-not-enough screen.
     * Example: next lesson level 3 with user level 2 opens that screen with extra 3.
     */
    private void updateSkipToNextLessonButtonState() {
        final Lesson nextLesson = LessonsManager.getNextLessonById(mLessonId);
        if(nextLesson == null) {
            mSkipButton.setOnClickListener(null);
            mSkipButton.setEnabled(false);
            mSkipButton.setAlpha(0.54f);
        } else if(nextLesson.getLevel() <= UserLevelStatisticsManager.getUserLevelStatistic(mUserId, false).getUserLevel()) {
            mSkipButton.setOnClickListener(v -> {
                skipToNextScreen(nextLesson.getId());
                Analytics.trackLessonSkipClicked(mLessonId);
            });
        } else {
            mSkipButton.setOnClickListener(v -> {
                Intent intent = new Intent(PreGameActivity.this, LevelNotEnoughActivity.class);
                intent.putExtra("RhythmsConstants_INTENT_EXTRAS_USER_LEVEL", nextLesson.getLevel());
                startActivity(intent);
                Analytics.trackLessonSkipClicked(mLessonId);
            });
        }
    }

    /**
     * Fades a view from transparent to opaque over 600 ms; AlphaAnimation leaves the view's alpha
     * property unchanged.
     */
    private void startAppearAnimation(View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(APPEAR_ANIMATION_DURATION_MS);
        view.startAnimation(anim);
    }

    /**
     * First step of the lesson icon chain. INVISIBLE, unlike GONE, keeps the icon container laid
     * out so its width can be read when the move-in starts.
     */
    private void delayedStartLessonAnimation() {
        mLessonIconContainer.setVisibility(View.INVISIBLE);
        mLessonProgressContainer.setVisibility(View.VISIBLE);

        mLessonNameLabel.setText(mLesson.getName());

        startInfiniteBounceAnimation(mStepButton);

        mHandler.postDelayed(() -> startLessonMoveInAnimation(), UPDATE_INITIAL_DELAY_MS);
    }

    /**
     * Places the icon container one width to the right, transparent, with the icon at 2.4 scale,
     * then slides it in while the progress container slides out one width to the left; the end
     * listener starts the fade and shrink.
     */
    private void startLessonMoveInAnimation() {
        mLessonIconContainer.setVisibility(View.VISIBLE);
        mLessonIconContainer.setAlpha(0);

        mLessonIcon.setScaleX(LESSON_IMAGE_SCALE_ANIMATION_FACTOR);
        mLessonIcon.setScaleY(LESSON_IMAGE_SCALE_ANIMATION_FACTOR);

        mLessonIconContainer.setTranslationX(mLessonIconContainer.getWidth());

        mLessonIconContainer.animate()
                .translationX(0)
                .setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateAppearLessonIconContainer();
                    }
                })
                .start();

        mLessonProgressContainer.animate()
                .translationX(-mLessonProgressContainer.getWidth())
                .setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * setListener(null) is needed because a view's property animator keeps its listener between
     * animate() calls; without it the move-in listener would fire again and restart this step.
     */
    private void animateAppearLessonIconContainer() {
        mLessonIconContainer.animate()
                .alpha(1)
                .setListener(null)
                .setDuration(LESSON_IMAGE_SCALE_ANIMATION_DURATION)
                .start();

        startLessonImageAnimationScale();
    }

    /**
     * Shrinks the icon from 2.4 to 1 in 260 ms, then chains the 1.15 bounce, the return to 1 and
     * the rotation.
     */
    private void startLessonImageAnimationScale() {
        mLessonIcon.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(LESSON_IMAGE_SCALE_ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonImageAnimationScaleBounce();
                    }
                })
                .start();
    }

    private void startLessonImageAnimationScaleBounce() {
        mLessonIcon.animate()
                .scaleX(LESSON_IMAGE_BOUNCE_ANIMATION_FACTOR)
                .scaleY(LESSON_IMAGE_BOUNCE_ANIMATION_FACTOR)
                .setDuration(LESSON_IMAGE_SCALE_BOUNCE_ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonImageAnimationScaleEnd();
                    }
                })
                .start();
    }

    private void startLessonImageAnimationScaleEnd(){
        mLessonIcon.animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(LESSON_IMAGE_SCALE_BOUNCE_ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonImageRotateAnimation();
                    }
                })
                .start();
    }

    /**
     * The 500 ms start delay also sticks to this view's animator, so the next step resets it to 0.
     */
    private void startLessonImageRotateAnimation(){
        mLessonIcon.animate()
                .rotation(LESSON_IMAGE_ROTATE_ANIMATION_DEGREES)
                .setStartDelay(ANIMATION_DELAY)
                .setDuration(LESSON_IMAGE_ROTATE_ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonImageRotateBackAnimation();
                    }
                })
                .start();
    }


    /**
     * Rotation back to 0 starts at once; the following steps inherit this zero start delay.
     */
    private void startLessonImageRotateBackAnimation(){
        mLessonIcon.animate()
                .rotation(0)
                .setStartDelay(0)
                .setDuration(LESSON_IMAGE_ROTATE_ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonImageRotateBounceAnimation();
                    }
                })
                .start();
    }

    /**
     * Smaller 15-degree swing of 50 ms out and 50 ms back, then the slide-out.
     */
    private void startLessonImageRotateBounceAnimation(){
        mLessonIcon.animate()
                .rotation(LESSON_IMAGE_ROTATE_BOUNCE_ANIMATION_DEGREES)
                .setDuration(LESSON_IMAGE_ROTATE_BOUNCE_ANIMATION_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonImageRotateBounceAnimationBack();
                    }
                })
                .start();
    }

    private void startLessonImageRotateBounceAnimationBack(){
        mLessonIcon.animate()
                .rotation(0)
                .setDuration(LESSON_IMAGE_ROTATE_BOUNCE_ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startLessonMoveOutAnimation();
                    }
                })
                .start();
    }

    /**
     * Puts the progress container one width to the right and slides it back to 0 while the icon
     * container slides one width left; both wait 500 ms, and the icon container is set GONE at the
     * end. From the first post to the end this chain takes about 3.46 s.
     */
    private void startLessonMoveOutAnimation() {
        mLessonProgressContainer.setTranslationX(mLessonProgressContainer.getWidth());
        mLessonProgressContainer.animate()
                .translationX(0)
                .setStartDelay(ANIMATION_DELAY)
                .setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null)
                .start();

        mLessonIconContainer.animate()
                .translationX(-mLessonIconContainer.getWidth())
                .setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS)
                .setStartDelay(ANIMATION_DELAY)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new ObjectAnimatorAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mLessonIconContainer.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Slides the progress container left by its own width with a view Animation; at the end the
     * container goes GONE, the unlocked container appears and the lock bounce starts.
     */
    private void startLiveModeUnlockedAnimation() {
        mLiveModeUnlockedContainer.setVisibility(View.INVISIBLE);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,-1f, Animation.ABSOLUTE,0f,Animation.ABSOLUTE,0f);
        anim.setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLessonProgressContainer.setVisibility(View.GONE);
                mLiveModeUnlockedContainer.setVisibility(View.VISIBLE);
                startLockBounceAnimation();
            }
        });
        mLessonProgressContainer.startAnimation(anim);
    }

    /**
     * Three scale steps in one set, offset by 0, 140 and 280 ms, all pivoting at the view's
     * centre. The set does not share interpolators, so each step keeps its own.
     */
    private void startLockBounceAnimation() {
        ScaleAnimation scale1 = new ScaleAnimation(LOCK_SPRING_ANIMATION_MIN_FACTOR, LOCK_SPRING_ANIMATION_MAX_FACTOR, LOCK_SPRING_ANIMATION_MIN_FACTOR, LOCK_SPRING_ANIMATION_MAX_FACTOR, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation scale2 = new ScaleAnimation(LOCK_SPRING_ANIMATION_MAX_FACTOR, LOCK_SPRING_ANIMATION_MID_FACTOR, LOCK_SPRING_ANIMATION_MAX_FACTOR, LOCK_SPRING_ANIMATION_MID_FACTOR, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation scale3 = new ScaleAnimation(LOCK_SPRING_ANIMATION_MID_FACTOR, 1f, LOCK_SPRING_ANIMATION_MID_FACTOR, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        scale1.setDuration(LOCK_BOUNCE_ANIMATION_DURATION_MS);
        scale2.setDuration(LOCK_BOUNCE_ANIMATION_DURATION_MS);
        scale3.setDuration(LOCK_BOUNCE_ANIMATION_DURATION_MS);

        scale2.setStartOffset(LOCK_BOUNCE_ANIMATION_DURATION_MS);
        scale3.setStartOffset(LOCK_BOUNCE_ANIMATION_DURATION_MS*2);

        scale1.setInterpolator(new AccelerateInterpolator());
        scale2.setInterpolator(new DecelerateInterpolator());
        scale3.setInterpolator(new DecelerateInterpolator());

        AnimationSet bounceAnimationSet = new AnimationSet(false);
        bounceAnimationSet.addAnimation(scale1);
        bounceAnimationSet.addAnimation(scale2);
        bounceAnimationSet.addAnimation(scale3);

        // The listener sits on the last step, which ends at 420 ms, so the fade-in starts after
        // the whole bounce.
        scale3.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startLiveModeFadeInAnimation();
            }
        });
        mLiveModeUnlock.startAnimation(bounceAnimationSet);
    }

    /**
     * Blends the live button from inactive to live colours over 600 ms while the highlight
     * overlay's alpha follows the same value. At an interpolated time of 0.5 both colours are
     * halfway and the overlay is half transparent.
     */
    private void startLiveModeFadeInAnimation() {
        mLiveModeButtonHighlightView.setVisibility(View.VISIBLE);
        mLiveProgressBar.setVisibility(View.VISIBLE);
        mLiveProgressBarText.setVisibility(View.VISIBLE);

        final int colorFrom = getResources().getColor(R.color.ldp_game_button_inactive);
        final int colorTo = getResources().getColor(R.color.ldp_live);
        final int colorFromText = getResources().getColor(R.color.ldp_font_tertiary);
        final int colorToText = getResources().getColor(R.color.ldp_font_primary);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int newColor = ColorUtils.colorBlend(colorFrom, colorTo, interpolatedTime);
                MiscUtils.setViewBackgroundTint(mLiveButton, newColor);

                int newTextColor = ColorUtils.colorBlend(colorFromText, colorToText, interpolatedTime);
                mLiveButton.setTextColor(newTextColor);

                // Tint and text colour change every frame, so the button and overlay are
                // invalidated to redraw with them.
                mLiveButton.invalidate();
                mLiveModeButtonHighlightView.setAlpha(interpolatedTime);
                mLiveModeButtonHighlightView.invalidate();

            }
        };
        animation.setDuration(APPEAR_ANIMATION_DURATION_MS);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // setLiveModeButtonUnlocked fixes the final colours and state after the per-frame blend,
        // then the highlight sweep begins.
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setLiveModeButtonUnlocked();
                startLiveModeHighlightAnimation(mLiveModeButtonHighlightView);
            }
        });
        mLiveButton.startAnimation(animation);

        // The lock fades without its own GONE step; setLiveModeButtonUnlocked in the end listener
        // above hides it, as both run 600 ms.
        fadeOutAnimation(mLiveModeLock, APPEAR_ANIMATION_DURATION_MS, new DecelerateInterpolator(), false);
        fadeInAnimation(mLiveProgressBar, APPEAR_ANIMATION_DURATION_MS, new DecelerateInterpolator());
        fadeInAnimation(mLiveProgressBarText, APPEAR_ANIMATION_DURATION_MS, new DecelerateInterpolator());
    }


    /**
     * Plays a 0-to-1 AlphaAnimation; the view's own alpha and visibility stay as set.
     */
    private void fadeInAnimation(View view, int duration, Interpolator interpolator) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f );
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        view.startAnimation(anim);
    }

    /**
     * AlphaAnimation does not change the view's alpha property, so without setViewGone the view
     * shows fully again once the fade ends.
     */
    private void fadeOutAnimation(final View view, int duration, Interpolator interpolator, boolean setViewGone) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f );
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        if(setViewGone) {
            anim.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        view.startAnimation(anim);
    }

    /**
     * Runs the overlay's 400 ms highlight and, when it ends, brings the progress container back.
     */
    private void startLiveModeHighlightAnimation(ParallelogramHighlightView overlay) {
        overlay.startHighlightAnimation(LIVE_CONTAINER_HIGHLIGHT_ANIMATION_DURATION_MS, new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateTransitionToProgressContainer();
            }
        });
    }

    /**
     * Fades the highlight overlay out and sets it GONE, and slides the unlocked container out to
     * the left while the progress container slides in from one width to the right; at the end the
     * live button starts bouncing and the live balloon appears.
     */
    private void animateTransitionToProgressContainer() {
        fadeOutAnimation(mLiveModeButtonHighlightView, APPEAR_ANIMATION_DURATION_MS, new DecelerateInterpolator(), true);
        mLessonProgressContainer.setVisibility(View.VISIBLE);

        TranslateAnimation animOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,-1f, Animation.ABSOLUTE,0f,Animation.ABSOLUTE,0f);
        TranslateAnimation animIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f,Animation.RELATIVE_TO_SELF,0f, Animation.ABSOLUTE,0f,Animation.ABSOLUTE,0f);

        animOut.setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS);
        animIn.setDuration(CONTAINER_TRANSITION_ANIMATION_DURATION_MS);
        animIn.setInterpolator(new DecelerateInterpolator());
        animOut.setInterpolator(new DecelerateInterpolator());

        animOut.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLiveModeUnlockedContainer.setVisibility(View.GONE);
                startInfiniteBounceAnimation(mLiveButton);

                completeAnimationsSequence();
            }
        });
        mLiveModeUnlockedContainer.startAnimation(animOut);
        mLessonProgressContainer.startAnimation(animIn);
    }

    private void startInfiniteBounceAnimation(View view) {
        // Skip if an animation is already attached, so bounce animations don't stack on the same view
        if(view.getAnimation() != null) return;
        MyAnimations.animateInfiniteBounce(view);
    }

    /**
     * Last step of the unlock chain: only the live balloon stays, fading in over 600 ms.
     */
    private void completeAnimationsSequence() {
        mLiveModeInfoBalloon.setVisibility(View.VISIBLE);
        mStepModeInfoBalloon.setVisibility(View.GONE);
        startAppearAnimation(mLiveModeInfoBalloon);
    }

    /**
     * Any synced subscription unlocks every lesson. Without one, a lesson is locked only if it
     * exists and its bonus flag is 1, so an unknown id returns false.
     */
    public static boolean isBonusLessonLocked(int lessonId) {
        SyncedSubscription syncedSubscription = SyncedSubscriptionsManager.getSyncedSubscription();

        if (syncedSubscription != null) {
            return false;
        }
        Lesson lesson = LessonsManager.getLessonById(lessonId);
        return lesson != null && lesson.isBonus() == 1;
    }

    /**
     * CLEAR_TOP removes activities above an existing PreGameActivity in the task. The lesson id
     * and animation flag use the extra keys that onCreate reads.
     */
    public static void startPreGameActivity(Activity currentActivity, int nextLessonId, int extraForCompletedLessonId, boolean areAnimationsEnabled) {
        Intent intent = new Intent(currentActivity, PreGameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", nextLessonId);
        intent.putExtra("RhythmsConstants_INTENT_EXTRAS_SHOW_ANIMATIONS", areAnimationsEnabled);
        currentActivity.startActivity(intent);
    }

    /**
     * Passes 0 for the completed lesson id.
     */
    public static void startPreGameActivity(Activity currentActivity, int lessonId, boolean areAnimationsEnabled) {
        startPreGameActivity(currentActivity, lessonId, 0, areAnimationsEnabled);
    }

    /**
     * Passes 0 for the completed lesson id and opens the screen with animations off.
     */
    public static void startPreGameActivity(Activity currentActivity, int nextLessonId) {
        startPreGameActivity(currentActivity, nextLessonId, 0, false);
    }
}
