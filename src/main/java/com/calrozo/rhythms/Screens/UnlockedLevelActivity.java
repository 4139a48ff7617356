/*
 * Shows a level-up screen: it reads the lesson id and game mode from the launching intent, then
 * fills in the avatar, the current and previous level numbers and the lesson count for the current
 * level. After a short delay, the new level number slides in while the previous one slides out,
 * and the progress arc fills and fades. When the arc sequence ends, the arc is hidden and the
 * rate-us prompt is shown. Continue and back both move to the lesson after mLessonId, or to the
 * menu when there is none. mHandler holds the delayed start and is cleared in onDestroy.
 */
package com.calrozo.rhythms.Screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.calrozo.RhythmsStatistics.UserLevelStatistic.UserLevelStatisticsManager;
import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Utils.RateUsUtils;
import com.calrozo.rhythms.Utils.ShareUtils;
import com.calrozo.utils.Graphics.BitmapUtils;
import com.calrozo.utils.Graphics.ImageProcessingUtils;
import com.calrozo.utils.Internationaliztion.Russian;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Views.DoubleArcProgressBar;
import com.yelp.android.webimageview.WebImageView;

import java.util.Locale;

public class UnlockedLevelActivity extends RhythmsActivity {

    /**
     * The progress fade starts after the 700 ms fill, so the arc sequence lasts 1200 ms in total,
     * and all of it begins 300 ms after onCreate.
     */
    private static final int UI_UPDATE_INITIAL_DELAY_MS = 300;
    private static final int UI_PROGRESS_BAR_PROGRESS_ANIMATION_DURATION_MS = 700;
    private static final int UI_PROGRESS_BAR_FADE_ANIMATION_DURATION_MS = 500;
    private static final int UI_LEVEL_ANIMATION_DURATION_MS = 700;

    private int mLessonId;
    private int mGameMode;

    private String mUserId;

    private DoubleArcProgressBar mProgressBar;
    private TextView mLessonCountText;
    private TextView mUserLevelText;
    private TextView mUserPreviousLevelText;
    private WebImageView mAvatar;

    /**
     * Read once in onCreate and reused for the level texts, the share text and the analytics
     * calls.
     */
    private int mUserLevel;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_up);

        Intent intent = getIntent();
        // Both extras default to 0 when absent; mLessonId is later the key for finding the next
        // lesson.
        mLessonId = intent.getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", 0);
        mGameMode = intent.getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0);
        mUserId = mUser.getId();

        mProgressBar = (DoubleArcProgressBar) findViewById(R.id.level_up_progress_bar);
        mAvatar = (WebImageView) findViewById(R.id.level_up_user_avatar);

        Bitmap defaultAvatar = BitmapUtils.getBitmapFromVectorDrawable(this, R.drawable.ic_rhythms_logo);
        mAvatar.setLoadingDrawable(new BitmapDrawable(ImageProcessingUtils.makeCircleBitmap(defaultAvatar)));

        String avatarUrl = mUser.getAvatarUrl();
        // A load starts only for a non-empty URL; otherwise the circle-cropped logo set as the
        // loading drawable stays in place.
        if (!avatarUrl.isEmpty()) {
            mAvatar.setImageUrl(avatarUrl, (bitmap) -> {
                Bitmap bm = ImageProcessingUtils.makeCircleBitmap(bitmap);
                mAvatar.setImageBitmap(bm, true);
            });
        }

        // Converting 7 dp to pixels keeps the arc stroke the same physical thickness across screen
        // densities.
        int strokeWidth = (int)MiscUtils.convertDpToPixel(7, this);
        mProgressBar.setStyle(getResources().getColor(R.color.ldp_main_lighter), 0, strokeWidth, false, 0);
        // Starts the arc empty so the delayed animation can fill it from 0.
        mProgressBar.setProgress(false, 0,0);

        mLessonCountText = (TextView) findViewById(R.id.level_up_lesson_count_text_view);

        mUserLevelText = (TextView) findViewById(R.id.level_up_user_level);
        mUserPreviousLevelText = (TextView) findViewById(R.id.level_up_user_previous_level);
        // The new level stays hidden until startLevelAnimation shows it, while the previous level
        // is visible from the start; for level 5 the screen first shows 4.
        mUserLevelText.setVisibility(View.INVISIBLE);

        mUserLevel = UserLevelStatisticsManager.getUserLevelStatistic(mUserId, false).getUserLevel();
        mUserLevelText.setText(mUserLevel + "");
        mUserPreviousLevelText.setText((mUserLevel-1) + "");

        int stringResId = 0;

        // Fetches the statistic again, giving the same level as mUserLevel.
        int levelLessonsCount = (int)LessonsManager.getLessonsCountForLevel(UserLevelStatisticsManager.getUserLevelStatistic(mUserId, false).getUserLevel());

        // The chosen resource takes the count as its format argument, so the number appears in the
        // text.
        stringResId = getStringResIdForLessonsPluralNumber(levelLessonsCount);
        mLessonCountText.setText(getString(stringResId, levelLessonsCount));

        findViewById(R.id.level_up_continue_button).setOnClickListener((view) -> {
            navigateByNextButton();
        });

        findViewById(R.id.level_up_share_button).setOnClickListener((view) -> {
            String text = getResources().getString(R.string.level_up_share_text, mUserLevel, "https://app.example/share");
            String title = getResources().getString(R.string.app_name);

            ShareUtils.sharePlainText(UnlockedLevelActivity.this, text, title);

            Analytics.trackLevelShareResultsClicked(mUserLevel);
        });

        // Start animations after some small initial delay,
        // otherwise everything starts immediately
        mHandler.postDelayed( () -> {
            startProgressBarAnimation();
            startLevelAnimation();
        }, UI_UPDATE_INITIAL_DELAY_MS);

        Analytics.trackOpenScreen(this, "kLDPLevelUnlockedScreenName");
    }

    /**
     * For a Russian default locale, one of three plural resources is chosen by number through
     * Russian.getStringForPluralNumber; any other language always gets the single base string.
     */
    private int getStringResIdForLessonsPluralNumber(int number) {
        boolean isRusLocale = Locale.getDefault().getLanguage().equals("ru");

        if (isRusLocale) {
            return Russian.getStringForPluralNumber(number, R.string.level_up_lesson_count,
                    R.string.level_up_lesson_count_plural_1_rus, R.string.level_up_lesson_count_plural_2_rus);
        } else {
            return R.string.level_up_lesson_count;
        }
    }

    /**
     * Both sets run at the same time for 700 ms: the new level drops from 100 dp above into place
     * while fading in (decelerating), and the previous level drops 100 dp down while fading out
     * (accelerating).
     */
    private void startLevelAnimation() {

        int pixelsTranslateFactor = (int)MiscUtils.convertDpToPixel(100, this);
        TranslateAnimation anim1 = new TranslateAnimation(0, 0,
                -pixelsTranslateFactor, 0);

        TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0,
                pixelsTranslateFactor);

        AlphaAnimation anim1Alpha = new AlphaAnimation(0, 1);
        AlphaAnimation anim2Alpha = new AlphaAnimation(1, 0);

        anim1.setDuration(UI_LEVEL_ANIMATION_DURATION_MS);
        anim2.setDuration(UI_LEVEL_ANIMATION_DURATION_MS);
        anim1Alpha.setDuration(UI_LEVEL_ANIMATION_DURATION_MS);
        anim2Alpha.setDuration(UI_LEVEL_ANIMATION_DURATION_MS);


        anim1.setInterpolator(new DecelerateInterpolator());
        anim2.setInterpolator(new AccelerateInterpolator());
        anim1Alpha.setInterpolator(new DecelerateInterpolator());
        anim2Alpha.setInterpolator(new AccelerateInterpolator());

        AnimationSet animSet1 = new AnimationSet(false);
        animSet1.addAnimation(anim1);
        animSet1.addAnimation(anim1Alpha);
        mUserLevelText.startAnimation(animSet1);
        // Made visible only once its entry animation starts, so nothing appears during the initial
        // delay.
        mUserLevelText.setVisibility(View.VISIBLE);

        // start second animation
        AnimationSet animSet2 = new AnimationSet(false);
        animSet2.addAnimation(anim2);
        animSet2.addAnimation(anim2Alpha);
        animSet2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter, a view returns to its original position and full opacity when
                // its animation ends, so hiding it keeps the old number from reappearing.
                mUserPreviousLevelText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mUserPreviousLevelText.startAnimation(animSet2);
    }

    private void startProgressBarAnimation() {
        // Maps animation time straight to arc progress; with AccelerateDecelerate, halfway through
        // (t 0.5) the interpolated value is 0.5, so the arc shows 0.5 of value 1.
        Animation animation = new Animation() {
            float value = 1;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                float valueToShow = interpolatedTime * value;
                mProgressBar.setProgress(false, valueToShow, 0);
                // Forces a redraw every frame so each new progress value is drawn.
                mProgressBar.invalidate();
            }
        };

        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(UI_PROGRESS_BAR_PROGRESS_ANIMATION_DURATION_MS);

        Animation fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        // Offset by the fill duration, so the fade runs from 700 ms to 1200 ms and the set's end
        // callback fires only after both parts.
        fadeAnimation.setStartOffset(UI_PROGRESS_BAR_PROGRESS_ANIMATION_DURATION_MS);
        fadeAnimation.setDuration(UI_PROGRESS_BAR_FADE_ANIMATION_DURATION_MS);

        AnimationSet animSet= new AnimationSet(false);
        animSet.addAnimation(animation);
        animSet.addAnimation(fadeAnimation);

        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Hidden because the fade's zero alpha is dropped when the set ends, which would
                // otherwise show the bar again.
                mProgressBar.setVisibility(View.INVISIBLE);

                // The rate-us prompt is shown only after the whole arc sequence has finished.
                RateUsUtils.showRateUs(UnlockedLevelActivity.this, mUserId);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mProgressBar.startAnimation(animSet);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the pending animation start if the screen is destroyed within the 300 ms delay.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Continue rather than returning to the previous screen.
        navigateByNextButton();
    }

    private void navigateByNextButton() {
        Lesson l = LessonsManager.getNextLessonById(mLessonId);
        // With no following lesson, the app goes to the menu and skips the next-lesson start and
        // the analytics event.
        if (l == null) {
            RhythmsActivitiesUtils.startMenuActivity(this);
            return;
        }

        int newLessonId = l.getId();
        RhythmsActivitiesUtils.startNextLesson(UnlockedLevelActivity.this, mGameMode, mLessonId, newLessonId);

        // Finishing keeps this screen off the back stack, so back from the next lesson does not
        // return here.
        finish();

        // finish only schedules teardown, so this tracking call still runs afterwards.
        Analytics.trackLevelNextLessonClicked(mUserLevel);
    }
}
