/*
 * Shows the results screen after a lesson attempt. It reads the attempt statistics from the
 * fragment arguments, sets up the result bars, the lesson progress bar, the buttons, the user
 * avatar and an optional native ad, then waits for the first layout before running a chain of
 * animations. The chain plays the avatar level gain (only if there is one), then lesson progress,
 * then the accuracy bar, then the missed bar (live mode) or the speed bar (other modes), then the
 * wrong-clicks bar. Each step starts from the previous step's end callback and reads values that
 * initCompletedMenu stored in fields. The onboarding state from the arguments changes what the
 * Next button does.
 */
package com.calrozo.rhythms.Screens.GameResults;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.calrozo.LoginUi.UserAvatarView;
import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatistic;
import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.OnboardingActivities.OnboardingActivitySubscription;
import com.calrozo.rhythms.OnboardingActivities.OnboardingActivityTryLiveMode;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.Game.GameActivity;
import com.calrozo.rhythms.Screens.RhythmsActivitiesUtils;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythms.Screens.SubscriptionsActivity;
import com.calrozo.rhythms.Views.RhythmsNativeAdsView;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Animations.MyAnimations;
import com.calrozo.utils.Animations.SimpleAnimationListener;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;
import com.tordevio.rhythmsuser.UserManager;

import java.util.Random;

public class GameResultsFragment extends Fragment {

    /**
     * Pause between the first global layout and the start of the animation chain, so the screen is
     * visible before bars begin to fill.
     */
    private static final int ANIMATION_START_DELAY_MS = 500;
    /**
     * Duration of the avatar level-progress animation that runs before the lesson progress
     * animation when the user gained level progress.
     */
    private static final int ANIMATION_LESSON_PROGRESS_IMPROVEMENT_MS = 800;

    /**
     * Taken from the host activity's cached user and used to look up this user's best lesson
     * points per game mode.
     */
    private String mUserId;

    Button mNextButton;
    Button mPlayAgainButton;
    View mLessonProgressBackground;
    View mLessonProgressForeground;
    private TextView mLessonProgressLabel;
    private TextView mLessonProgressLabelPercent;
    private View mAccuracyBar;
    private TextView mTextViewAccuracy;
    private View mMissedBar;
    private TextView mTextViewMissed;
    private View mWrongBar;
    private TextView mTextViewWrong;
    private View mSpeedBar;
    private TextView mTextViewSpeed;
    private TextView mLessonResultsLabel;

    /**
     * Divisor for the missed bar's width factor: missed notes over total notes in the lesson.
     */
    private int mMaxNotes;
    /**
     * Divisor for the wrong bar's width factor: wrong clicks over all pad clicks.
     */
    private int mPadClicks;
    /**
     * Whole-number score of this attempt; it sets both the progress label's end value and the
     * progress bar's end width.
     */
    private int mCurrentAttemptPercent;
    /**
     * Best stored score for the current mode, clamped to 100; it sets only the duration of the
     * lesson progress animation, not its width.
     */
    private int mBestAttemptPercent;
    private int mAccuracyBarValue;
    private int mMissedBarValue;
    private int mWrongBarValue;
    private int mSpeedBarValue;
    private int mLessonId;
    private Lesson mLesson;
    private int mGameMode;

    /**
     * Built without an explicit looper, so it posts to the looper of the thread that creates the
     * fragment; it holds the delayed animation start that onDestroyView removes.
     */
    private Handler mHandler = new Handler();
    private UserAvatarView mUserAvatarView;
    /**
     * Level progress gained by this attempt, in percent; a positive value inserts the avatar
     * animation at the head of the chain.
     */
    private int mUserLevelImprovementPercent;
    private TextView mUserLevelImprovementPercentTextView;

    /**
     * Set in onActivityCreated and refreshed in onResume; completeTutorial reads it to pick the
     * next screen.
     */
    private boolean mIsUserSubscribed = false;
    /**
     * 0 means normal play. Any other value hides Play Again and bounces Next. 1 sends Next to the
     * live-mode onboarding screen, and 2 sends it to completeTutorial.
     */
    private int mOnboardingState;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_level_completed_results, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires the host to be a RhythmsActivity; the default Next handler separately casts the
        // host to GameResultsActivity.
        mUserId = ((RhythmsActivity)getActivity()).getCachedUser().getId();

        // Each statistic falls back to 0 when its argument is absent, so a missing value shows as
        // an empty bar.
        float accuracy = getArguments().getFloat("INTENT_EXTRAS_LESSON_STAT_ACCURACY", 0.0f);
        int missedNotes = getArguments().getInt("INTENT_EXTRAS_LESSON_STAT_MISSED_NOTES", 0);
        int wrongClicks = getArguments().getInt("INTENT_EXTRAS_LESSON_STAT_WRONG_CLICKS", 0);
        int noteCount = getArguments().getInt("INTENT_EXTRAS_LESSON_STAT_NOTE_COUNT", 0);
        int clicks = getArguments().getInt("INTENT_EXTRAS_LESSON_STAT_CLICKS", 0);
        float speed = getArguments().getFloat("INTENT_EXTRAS_LESSON_STAT_SPEED", 0.0f);

        mOnboardingState = getArguments().getInt("PlayActivity_PARAM_ONBOARDING_STATE", 0);

        mGameMode = getArguments().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0);

        // Dividing by 100 and multiplying by 100 leaves the value as is before the int cast; for
        // example, 73 points gives 73.
        mCurrentAttemptPercent = (int) (getArguments().getInt("INTENT_EXTRAS_LESSON_CURRENT_ATTEMPT_POINTS", 0) / 100.0f * 100.0f);

        mUserLevelImprovementPercent = getArguments().getInt("INTENT_EXTRAS_USER_LEVEL_IMPROVEMENT_PERCENT", 0);

        mLessonId = getArguments().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", 0);

        // A non-null synced subscription counts as subscribed; this decides whether
        // completeTutorial shows the subscription onboarding.
        mIsUserSubscribed = SyncedSubscriptionsManager.getSyncedSubscription() != null;

        // Accuracy is truncated to int here before it widens back to float; for example, 87.6
        // becomes 87.
        initCompletedMenu(
                (int)accuracy,
                missedNotes,
                speed,
                wrongClicks,
                noteCount,
                clicks
                );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending delayed call to animateLessonResults, so it cannot run against views
        // that no longer exist.
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on each resume so that a subscription bought on another screen hides the ad on
        // return; a lapsed subscription does not bring the ad back here.
        mIsUserSubscribed = SyncedSubscriptionsManager.getSyncedSubscription() != null;
        if (mIsUserSubscribed) {
            RhythmsNativeAdsView adView = (RhythmsNativeAdsView) getView().findViewById(R.id.menu_completed_ad);
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads views through getView, so it must run after onCreateView. It stores the bar values and
     * divisors in fields that the animation listeners read later.
     */
    public void initCompletedMenu( float accuracy, int missedNotes, float speed,
                                   int wrongClicks, int maxNoteCount, int clicks) {
        boolean liveMode = mGameMode == RhythmsConstants.GAME_MODE_LIVE;

        mAccuracyBarValue = (int)accuracy;
        mMissedBarValue = missedNotes;
        mSpeedBarValue = (int) speed;
        mMaxNotes = maxNoteCount;
        mWrongBarValue = wrongClicks;
        mPadClicks = clicks;

        mAccuracyBar = this.getView().findViewById(R.id.menu_completed_bar_accuracy);
        mMissedBar = this.getView().findViewById(R.id.menu_completed_bar_missed);
        mWrongBar = this.getView().findViewById(R.id.menu_completed_bar_wrong);
        mSpeedBar = this.getView().findViewById(R.id.menu_completed_bar_speed);

        mLessonResultsLabel = (TextView)this.getView().findViewById(R.id.menu_completed_lesson_results_label);

        mLessonProgressLabel = (TextView)this.getView().findViewById(R.id.menu_completed_lesson_progress_label);
        mLessonProgressLabelPercent = (TextView)this.getView().findViewById(R.id.menu_completed_lesson_progress_label_percent);

        if (!liveMode)
            mMissedBar.setVisibility(View.GONE);
        else
            mMissedBar.setVisibility(View.VISIBLE);

        TextView titleAccuracy = (TextView)mAccuracyBar.findViewById(R.id.menu_completed_result_bar_title);
        TextView titleMissed = (TextView)mMissedBar.findViewById(R.id.menu_completed_result_bar_title);
        TextView titleSpeed = (TextView)mSpeedBar.findViewById(R.id.menu_completed_result_bar_title);
        TextView titleWrong = (TextView)mWrongBar.findViewById(R.id.menu_completed_result_bar_title);

        titleAccuracy.setText(getString(R.string.game_results_accuracy));

        // Live mode shows the missed bar and other modes show the speed bar, matching which bar
        // accuracyBarAnimationListener animates next.
        if (!liveMode) {
            titleSpeed.setText(getString(R.string.game_results_speed));
            mSpeedBar.setVisibility(View.VISIBLE);
            mMissedBar.setVisibility(View.GONE);
        } else {
            titleMissed.setText(getString(R.string.game_results_missed));
            mSpeedBar.setVisibility(View.GONE);
            mMissedBar.setVisibility(View.VISIBLE);
        }

        titleWrong.setText(getString(R.string.game_results_wrong));

        mTextViewAccuracy = (TextView)mAccuracyBar.findViewById(R.id.menu_completed_result_bar_result_text);
        mTextViewMissed = (TextView)mMissedBar.findViewById(R.id.menu_completed_result_bar_result_text);
        mTextViewWrong = (TextView)mWrongBar.findViewById(R.id.menu_completed_result_bar_result_text);
        mTextViewSpeed = (TextView)mSpeedBar.findViewById(R.id.menu_completed_result_bar_result_text);

        // A thin space (U+2009) separates the number and the percent sign, the same format the
        // animations write while counting up.
        mTextViewAccuracy.setText( "0"+ "\u2009" + "%");
        mTextViewMissed.setText("0");
        mTextViewWrong.setText("0");
        mTextViewSpeed.setText("0"+ "\u2009" + "%");

        // Each bar line starts at zero width in its own color; the missed bar shares the speed
        // color.
        resetBar(mAccuracyBar, getResources().getColor(R.color.ldp_accuracy));
        resetBar(mMissedBar, getResources().getColor(R.color.ldp_speed));
        resetBar(mSpeedBar, getResources().getColor(R.color.ldp_speed));
        resetBar(mWrongBar, getResources().getColor(R.color.ldp_wrong_clicks));

        mNextButton = (Button)getView().findViewById(R.id.menu_completed_next_lesson_button);
        // Default Next action; onboarding states 1 and 2 replace this listener further down.
        mNextButton.setOnClickListener(v -> {
            ((GameResultsActivity) getActivity()).navigateFromGameResultsFragment();
            Analytics.trackLessonNextClicked(mLessonId);
        });


        // In step mode Next stays visible even for the last lesson; in other modes it is hidden
        // when no lesson follows this one.
        if (mGameMode != RhythmsConstants.GAME_MODE_STEP) {
            Lesson nextLesson = LessonsManager.getNextLessonById(mLessonId);

            if (nextLesson == null) {
                mNextButton.setVisibility(View.GONE);
            }
        }


        // Must be set before setupUserAvatar, which reads the lesson's level.
        mLesson = LessonsManager.getLessonById(mLessonId);

        mPlayAgainButton = (Button)getView().findViewById(R.id.menu_completed_play_again_button);
        // Replays the same lesson in the same mode, since liveMode is captured from this call.
        mPlayAgainButton.setOnClickListener(v -> {
            startGameActivity(liveMode);
            Analytics.trackLessonPlayAgainClicked(mLessonId);
        });

        mLessonProgressBackground = getView().findViewById(R.id.menu_completed_lesson_progress_background);
        mLessonProgressForeground = getView().findViewById(R.id.menu_completed_lesson_progress_foreground);

        MiscUtils.setViewBackgroundTint(
                mLessonProgressBackground,
                getResources().getColor(R.color.ldp_background)
        );

        // Best points are stored per mode, so both are read and the one for the current mode is
        // picked below.
        float standardLessonPoint = LessonBestStatisticsManager.getLessonPoints(mUserId, mLessonId, RhythmsConstants.GAME_MODE_STEP);
        int standardBestAttemptPercent = (int) (standardLessonPoint / 100.0f * 100.0f);

        float liveLessonPoints = LessonBestStatisticsManager.getLessonPoints(mUserId, mLessonId, RhythmsConstants.GAME_MODE_LIVE);
        int liveBestAttemptPercent = (int) (liveLessonPoints / 100.0f * 100.0f);

        // The values are ints, so the 99.01 test sends any best of 100 or more to 100; for
        // example, 100 stays 100 and 104 becomes 100.
        mBestAttemptPercent = (liveMode
                ? (liveBestAttemptPercent > 99.01f ? 100 : liveBestAttemptPercent)
                : (standardBestAttemptPercent > 99.01f ? 100 : standardBestAttemptPercent));

        // The mode color tints both buttons and the progress foreground.
        ColorStateList color = (liveMode
                ? ColorStateList.valueOf(getResources().getColor(R.color.ldp_live))
                : ColorStateList.valueOf(getResources().getColor(R.color.ldp_step)));

        int colorLight = (liveMode
                ? getResources().getColor(R.color.ldp_live_light)
                : getResources().getColor(R.color.ldp_step_light));

        MiscUtils.setViewBackgroundTint(
                mNextButton,
                color);

        MiscUtils.setViewBackgroundTint(
                mPlayAgainButton,
                color);

        MiscUtils.setViewBackgroundTint(
                mLessonProgressForeground,
                color);

        mLessonProgressLabelPercent.setText("0\u2009%");
        // Zero progress gives zero width whatever the background width is, which is 0 before
        // layout.
        setLessonProgressWidth(0.0f);

        // Views report width 0 until laid out, and both setLessonProgressWidth and
        // startLineAnimation scale measured widths. The chain therefore waits for the first global
        // layout, plus the delay. The listener removes itself, so the chain is scheduled only
        // once.
        getView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHandler.postDelayed(() -> animateLessonResults(), ANIMATION_START_DELAY_MS);
                getView().getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // During onboarding only Next is offered, and the infinite bounce draws attention to it.
        if (mOnboardingState != 0) {
            mPlayAgainButton.setVisibility(View.GONE);
            MyAnimations.animateInfiniteBounce(mNextButton);
        }

        if (mOnboardingState == 1) {
            mNextButton.setOnClickListener(v -> {
                continueOnboarding(OnboardingActivityTryLiveMode.class);
            });
        }

        if (mOnboardingState == 2) {
            mNextButton.setOnClickListener(v -> {
                completeTutorial();


            });
        }

        // Runs after mLesson is assigned, because setupUserAvatar reads the lesson's level.
        setupLessonResultsLabel();
        setupUserAvatar();
        setupAd();
    }

    /**
     * Picks a random praise string by score tier. Above 80 it uses the best strings, below 30 the
     * bad strings, and 30 to 80 the good strings. For example, 81 is best, 80 is good and 29 is
     * bad. Each nextInt bound equals its array length, so the index stays in range.
     */
    private void setupLessonResultsLabel() {
        int[] bestResultsStrings = new int[]{
                R.string.game_results_best_wonderful,
                R.string.game_results_best_awesome,
                R.string.game_results_best_perfect,
                R.string.game_results_best_great_job,
                R.string.game_results_best_fantastic_results
        };

        int[] goodResultsStrings = new int[]{
                R.string.game_results_good_good,
                R.string.game_results_good_well_played,
                R.string.game_results_good_nicely_played
        };

        int[] badResultsStrings = new int[]{
                R.string.game_results_bad_so_close,
                R.string.game_results_bad_you_could_do_better,
                R.string.game_results_bad_not_bad
        };

        Random random = new Random();

        // Reads mCurrentAttemptPercent, which onActivityCreated sets before calling
        // initCompletedMenu.
        if (mCurrentAttemptPercent > 80) {
            int rnd = random.nextInt(5);
            mLessonResultsLabel.setText(getString(bestResultsStrings[rnd]));
        } else if (mCurrentAttemptPercent < 30) {
            int rnd = random.nextInt(3);
            mLessonResultsLabel.setText(getString(badResultsStrings[rnd]));
        } else {
            int rnd = random.nextInt(3);
            mLessonResultsLabel.setText(getString(goodResultsStrings[rnd]));
        }
    }

    /**
     * The avatar shows the lesson's level rather than the user's level. When the two match, it
     * uses the lighter background. Otherwise it uses the completed-level color with a full
     * progress ring.
     */
    private void setupUserAvatar() {

        String currentUserId = UserManager.getCurrentUser().getId();
        UserLevelStatistic userLevelStatistic = UserLevelStatisticsManager.getUserLevelStatistic(currentUserId, false);
        boolean isCurrentLevel = (userLevelStatistic.getUserLevel() == mLesson.getLevel());

        int levelBackgroundColor = isCurrentLevel ? getResources().getColor(R.color.ldp_main_lighter) : getResources().getColor(R.color.ldp_completed_level);

        mUserAvatarView = (UserAvatarView) getView().findViewById(R.id.menu_completed_lesson_user_avatar_view);

        // 28 dp converted to pixels for the current screen density.
        int avatarSize = (int) MiscUtils.convertDpToPixel(28, getContext());

        mUserAvatarView.init(
                levelBackgroundColor,
                getResources().getColor(R.color.ldp_background),
                getResources().getDimensionPixelSize(R.dimen.ldp_font_title),
                UserManager.getCurrentUser().getAvatarUrl(),
                avatarSize);

        // Shows the lesson's level number instead of the level that UserAvatarView would otherwise
        // display.
        mUserAvatarView.overrideUserLevelText("" + mLesson.getLevel());

        if (!isCurrentLevel) {
            mUserAvatarView.overrideUserLevelProgress(1.0f);
        }


        mUserLevelImprovementPercentTextView = (TextView) getView().findViewById(R.id.menu_completed_lesson_user_level_improvement);

        // With a gain, the ring is rewound so the later animation can fill it back. For example,
        // progress 60 with a gain of 15 starts at 0.45. The label is left empty until the
        // animation writes it.
        if (mUserLevelImprovementPercent > 0) {
            mUserLevelImprovementPercentTextView.setText("");
            float startProgress = (userLevelStatistic.getUserLevelProgressPercent())/ 100.0f - mUserLevelImprovementPercent/ 100.0f;
            mUserAvatarView.overrideUserLevelProgress(startProgress);
        } else {
            mUserLevelImprovementPercentTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupAd() {
        // The ad comes from the host activity's loader; when none is available, the ad view is
        // hidden and nothing is tracked.
        UnifiedNativeAd ad = ((RhythmsActivity)getActivity()).getAdmobAdsLoader().getNativeAd(1);

        RhythmsNativeAdsView adView = (RhythmsNativeAdsView) getView().findViewById(R.id.menu_completed_ad);
        if (ad == null) {
            adView.setVisibility(View.GONE);
            return;
        }

        // The ad's close control opens the subscriptions screen instead of just dismissing the ad.
        adView.populateUnifiedNativeAdView(ad, true, v -> {
            SubscriptionsActivity.startSubscriptionsActivity(getActivity());
            Analytics.trackCloseAdClicked("in lesson results");
        });

        adView.getAdView().setBackgroundColor(getResources().getColor(R.color.ldp_small_ads_background));
        // The impression is tracked only after an ad is actually populated.
        Analytics.trackAdGetImpression("in lesson results");
    }

    /**
     * Marks onboarding as done; apply writes the flag to disk asynchronously. Non-subscribers go
     * to the subscription onboarding and this activity finishes. Subscribers go to the menu, and
     * this method does not finish the activity.
     */
    private void completeTutorial() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("PARAM_IS_ONBOARDING_COMPLETED", true);
        sharedPreferencesEditor.apply();

        if (!mIsUserSubscribed) {
            startActivity(new Intent(getActivity(), OnboardingActivitySubscription.class));
            getActivity().finish();
        } else {
            RhythmsActivitiesUtils.startMenuActivity(getActivity());
        }
    }

    /**
     * Passes the lesson id and mode as extras to GameActivity. CLEAR_TOP reuses an existing
     * GameActivity in the task, and finishing this activity keeps it off the back stack.
     */
    private void startGameActivity(boolean isLiveMode) {
        Bundle extras = new Bundle();
        extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", mLessonId);
        extras.putInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", isLiveMode ? RhythmsConstants.GAME_MODE_LIVE : RhythmsConstants.GAME_MODE_STEP);
        Intent intent = new Intent(getActivity(), GameActivity.class);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Opens the given onboarding screen and finishes this one, so Back does not return to the
     * results.
     */
    private void continueOnboarding(Class activityClass) {
        Intent intent = new Intent(getActivity(), activityClass);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Entry point of the animation chain, called once from the delayed post. A level gain animates
     * the avatar first, and that animation's end starts the lesson progress.
     */
    private void animateLessonResults() {
        if (mUserLevelImprovementPercent > 0) {
            animateUserAvatarLevelImprovement();
        } else {
            animateLessonProgress();
        }
    }

    /**
     * Scales the foreground to a fraction of the background's measured width; for example, 400 px
     * at 0.73 gives 292 px. requestLayout is needed because the layout params are edited in place.
     */
    private void setLessonProgressWidth(float progress) {
        float layoutWidth = mLessonProgressBackground.getWidth();
        mLessonProgressForeground.getLayoutParams().width = (int)(layoutWidth * progress);
        mLessonProgressForeground.requestLayout();
        mLessonProgressForeground.invalidate();
    }

    /**
     * Tints a result bar's line and clears any running animation on it, then sets its width to
     * zero so startLineAnimation grows it from nothing.
     */
    private void resetBar(View menuBar, int color) {
        ImageView line = (ImageView)menuBar.findViewById(R.id.menu_completed_result_bar_line);

        MiscUtils.setViewBackgroundTint(
                line,
                ColorStateList.valueOf(color));

        line.clearAnimation();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) line.getLayoutParams();
        params.width = 0;
        line.setLayoutParams(params);
        line.invalidate();
    }

    /**
     * Reads the level statistic again and computes the same start point as setupUserAvatar, so the
     * ring animates from the rewound value to the current one.
     */
    private void animateUserAvatarLevelImprovement() {
        String currentUserId = UserManager.getCurrentUser().getId();
        UserLevelStatistic userLevelStatistic = UserLevelStatisticsManager.getUserLevelStatistic(currentUserId, false);
        float endProgress = userLevelStatistic.getUserLevelProgressPercent()/ 100.0f;
        float startProgress = endProgress - mUserLevelImprovementPercent/ 100.0f;

        mUserAvatarView.overrideUserLevelProgress(startProgress);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                updateUserAvatarLevelImprovementAnimation(startProgress, endProgress, interpolatedTime);
            }
        };

        // The interpolator eases in and out over the 800 ms, so the ring speeds up and then slows
        // down.
        a.setDuration(ANIMATION_LESSON_PROGRESS_IMPROVEMENT_MS);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Forces the exact end state, since the last animation frame may fall short of
                // 1.0, and then hands off to the lesson progress animation.
                updateUserAvatarLevelImprovementAnimation(startProgress, endProgress, 1.0f);
                animateLessonProgress();
            }
        });

        mUserAvatarView.startAnimation(a);
    }

    /**
     * Interpolates linearly between the two progress values and counts the gain label up to match.
     * For example, start 0.45, end 0.60 and time 0.5 give 0.525 with the label "+7 %" (15 × 0.5 =
     * 7.5, truncated).
     */
    private void updateUserAvatarLevelImprovementAnimation(float startProgress, float endProgress, float interpolatedTime) {
        mUserAvatarView.overrideUserLevelProgress(startProgress + (endProgress - startProgress) * interpolatedTime);

        float currentImprovementPercent = mUserLevelImprovementPercent* interpolatedTime;

        mUserLevelImprovementPercentTextView.setText("+" + (int)currentImprovementPercent + "\u2009%");
    }

    /**
     * Grows the label and the progress bar to the current attempt's score. The running time comes
     * from the best score: a best of 100 takes 900 ms, 50 takes 450 ms and 0 takes 0 ms. The end
     * callback starts the accuracy bar.
     */
    private void animateLessonProgress() {

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, a score of 73 at time 0.5 gives 0.365, which shows "36 %" and a bar
                // at 36.5% of the background width.
                float currentPointsPercent = mCurrentAttemptPercent / 100.0f * interpolatedTime;

                mLessonProgressLabelPercent.setText((int)(currentPointsPercent*100) + "\u2009%");

                setLessonProgressWidth(currentPointsPercent);
            }
        };

        a.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Writes the exact score, since the last frame may stop short of it.
                mLessonProgressLabelPercent.setText(mCurrentAttemptPercent + "\u2009%");
                MyLog.d("Starting to animate accuracy: " + mAccuracyBarValue);
                // Accuracy is a percent, so dividing by 100 gives the bar's width fraction; for
                // example, 87 fills 0.87 of the grey line.
                startLineAnimation(mAccuracyBar, ((float)mAccuracyBarValue)/100.0f, mTextViewAccuracy, mAccuracyBarValue, true, accuracyBarAnimationListener);
            }
        });

        a.setDuration((long)(mBestAttemptPercent* 900.0f / 100.0f));
        mLessonProgressLabelPercent.startAnimation(a);
    }

    /**
     * Second step of the bar chain. Live mode shows missed notes as a raw count, scaled by the
     * lesson's note total. Other modes show speed as a percent, scaled by 100.
     */
    Animation.AnimationListener accuracyBarAnimationListener = new SimpleAnimationListener() {

        @Override
        public void onAnimationEnd(Animation arg0) {
            if (mGameMode == RhythmsConstants.GAME_MODE_LIVE) {
                startLineAnimation(mMissedBar, ((float)mMissedBarValue)/mMaxNotes, mTextViewMissed, mMissedBarValue, false, missedOrSpeedBarAnimationListener);
            } else {
                startLineAnimation(mSpeedBar, ((float) mSpeedBarValue) / 100.0f, mTextViewSpeed, mSpeedBarValue, true, missedOrSpeedBarAnimationListener);
            }
        }
    };

    /**
     * Last step of the bar chain. The wrong bar is scaled by the total pad clicks and shows a raw
     * count, and it passes no listener, so the chain ends here.
     */
    Animation.AnimationListener missedOrSpeedBarAnimationListener = new SimpleAnimationListener() {

        @Override
        public void onAnimationEnd(Animation arg0) {
            startLineAnimation(mWrongBar, ((float)mWrongBarValue)/mPadClicks, mTextViewWrong, mWrongBarValue, false, null);
        }
    };

    /**
     * Grows a bar's line toward widthFactor of its grey track while counting the label up to
     * endValue. The duration is proportional to the factor, so fuller bars take longer; for
     * example, 0.87 gives 783 ms.
     */
    private void startLineAnimation(View menuBar,
                                    final float widthFactor,
                                    final TextView txtPercent,
                                    final int endValue,
                                    final boolean percent,
                                    final Animation.AnimationListener listener) {

        final ImageView line = (ImageView)menuBar.findViewById(R.id.menu_completed_result_bar_line);
        final ImageView lineGrey = (ImageView)menuBar.findViewById(R.id.menu_completed_result_bar_line_grey);

        // Stops any animation still running on this line, so two animations never set its width at
        // once.
        line.clearAnimation();

        // Measured once, at start; it depends on the grey track already being laid out, which the
        // global layout wait provides.
        final float maxWidth = lineGrey.getWidth()* widthFactor;

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)line.getLayoutParams();
                params.width = (int)(maxWidth * interpolatedTime);

                line.setLayoutParams(params);
                line.invalidate();

                int num;

                //show a finishing percentage value if we are at the end of the bar
                if (interpolatedTime > 0.95f) {
                    num = endValue;
                } else {
                    // Truncation keeps the count at or below the end value. For example, an end
                    // value of 87 at time 0.5 shows 43, and from time 0.95 on it shows 87.
                    num = (int) (endValue * interpolatedTime);
                }

                txtPercent.setText("" + num + (percent ? "\u2009%" : ""));
            }
        };

        a.setDuration((long) (widthFactor * 900.0f));

        // Only the last bar passes null, which ends the chain.
        if (listener != null) {
            a.setAnimationListener(listener);
        }

        line.startAnimation(a);
    }
}
