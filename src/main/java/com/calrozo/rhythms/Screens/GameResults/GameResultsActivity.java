/*
 * Results screen shown after a lesson. It reads the lesson id, name, game mode, unlocked flag and
 * onboarding state from the intent extras, and sets up a toolbar with close and favorite actions.
 * It shows a chain of inner fragments in menu_completed_fragment, starting with
 * GameResultsFragment. navigateFromGameResultsFragment then picks the next step from the unlocked
 * flag, the coordinator's screen type and the user's login and notification settings: sign-in,
 * push or email prompt, an ad, or leaving through GameResultsCoordinator. Favorite toggles go
 * through RhythmsFavoritesManager, which is applied in onPause.
 */
package com.calrozo.rhythms.Screens.GameResults;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.RhythmsFavoritesManager;
import com.calrozo.rhythms.Screens.RhythmsActivitiesUtils;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythms.Screens.RhythmsFragmentsUtils;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.NotificationUtils;
import com.calrozo.utils.Views.FontsCache;
import com.tordevio.rhythmsuser.UserManager;

public class GameResultsActivity extends RhythmsActivity {

    private int mGameMode;
    private int mLessonId;
    private boolean mIsLevelUnlocked;
    private int mOnboardingState;
    private String mLessonName;
    private Toolbar mMenuCompletedToolbar;
    private GameResultsCoordinator mGameResultsCoordinator;
    private Fragment mInnerFragment;
    private RhythmsFavoritesManager mFavoritesWorker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_results);
        mGameResultsCoordinator = new GameResultsCoordinator(this);
        mFavoritesWorker = new RhythmsFavoritesManager(this);

        mMenuCompletedToolbar = (Toolbar) findViewById(R.id.menu_completed_toolbar);

        mMenuCompletedToolbar.inflateMenu(R.menu.toolbar_menu_with_add_to_favorites);
        mMenuCompletedToolbar.setNavigationIcon(R.drawable.ic_close);
        mMenuCompletedToolbar.setNavigationOnClickListener(v -> GameResultsActivity.this.onBackPressed());
        mMenuCompletedToolbar.setTitleTextAppearance(this, R.style.ToolbarCustomTextAppearance);

        // A nonzero onboarding state means the screen follows an onboarding lesson; the analytics
        // below treat 1 as step mode and 2 as live mode.
        mOnboardingState = getIntent().getIntExtra("PlayActivity_PARAM_ONBOARDING_STATE", 0);
        mLessonName = getIntent().getStringExtra("INTENT_EXTRAS_LESSON_STAT_LESSON_NAME");
        mIsLevelUnlocked = getIntent().getBooleanExtra("INTENT_EXTRAS_IS_LEVEL_UNLOCKED", false);
        mLessonId = getIntent().getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", 0);
        mGameMode = getIntent().getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0);

        // During onboarding the close icon is removed, leaving the fragments' own navigation.
        if (mOnboardingState != 0) {
            mMenuCompletedToolbar.setNavigationIcon(null);
        }

        mMenuCompletedToolbar.setOnMenuItemClickListener(item -> {
            switch(item.getItemId()) {
                case R.id.toolbar_add_to_favorites_button:
                    // The lesson's favorite state is toggled first, so the icon set just after
                    // shows the new state.
                    mFavoritesWorker.toggleLessonFavorites(mLessonId);
                    setFavouriteIcon(mLessonId);
                    break;
            }
            return false;
        });

        mMenuCompletedToolbar.setTitle(mLessonName);
        MiscUtils.setAppCompatToolbarTitleTypeface(mMenuCompletedToolbar, FontsCache.getCachedTypeface(this, "roboto", getResources().getString(R.string.font_style_medium)));

        setFavouriteIcon(mLessonId);

        // Runs only on first creation; after a recreation the fragment manager restores the
        // fragment that was shown, and mInnerFragment stays null.
        if (savedInstanceState == null) {
            mInnerFragment = new GameResultsFragment();
            RhythmsFragmentsUtils.replaceFragment(this, mInnerFragment, R.id.menu_completed_fragment);
        }

        int onboardingState = getIntent().getIntExtra("PlayActivity_PARAM_ONBOARDING_STATE", 0);
        if (onboardingState == 1) {
            Analytics.trackOpenScreen(this, "kLDPOnboardingViewLessonStepModeResults");
        } else if (onboardingState == 2) {
            Analytics.trackOpenScreen(this, "kLDPOnboardingViewLessonLiveModeResults");
        } else {
            Analytics.trackOpenScreen(this, "kLDPLessonResultsScreenName");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped and favorite changes are applied on pause, so they are stored even
        // if the activity is never resumed.
        getOboeAudioPlayer().completePlayback();
        mFavoritesWorker.applyFavorites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFavoritesWorker.onResume();
    }

    @Override
    protected void onDestroy()  {
        super.onDestroy();
        mFavoritesWorker.onDestroy();
        MyLog.d("[GameResultsActivity] is finished");
    }

    @Override
    public void onBackPressed() {

        // Outside onboarding, back opens the menu and, when a level was unlocked, also the
        // unlocked-level screen, returning before the close event is tracked; during onboarding it
        // just finishes.
        if (getIntent().getIntExtra("PlayActivity_PARAM_ONBOARDING_STATE", 0) == 0) {
            RhythmsActivitiesUtils.startMenuActivity(this);

            if (mIsLevelUnlocked) {
                mGameResultsCoordinator.startUnlockedLevelActivity(this, mLessonId, mGameMode);
                return;
            }

        } else {
            finish();
        }
        Analytics.trackLessonResultsClosed(getIntent().getIntExtra("RhythmsConstants_INTENT_EXTRAS_LESSON_ID", 0));
    }

    public void navigateToNextActivity() {
        mGameResultsCoordinator.navigateToNextActivity(this,
                UserManager.getCurrentUser(),
                mLessonId,
                mGameMode,
                mIsLevelUnlocked);
    }

    /**
     * Example: a logged-in user whose screen type is SUBSCRIBE, with push off in their settings
     * and notifications enabled on the device, gets the push prompt; with push on and email off
     * they get the email prompt.
     */
    public void navigateFromGameResultsFragment() {
        if (mIsLevelUnlocked) {
            navigateToNextActivity();
        } else {
            int nextFragment = mGameResultsCoordinator.getNextScreenType();
            switch (nextFragment) {
                case GameResultsCoordinator.SCREEN_TYPE_SING_IN: {
                    // The sign-in prompt is only for logged-out users; a logged-in user goes
                    // straight on.
                    if (!UserManager.isLoggedIn())
                        navigateToSignInFragment();
                    else
                        navigateToNextActivity();

                    break;
                }
                case GameResultsCoordinator.SCREEN_TYPE_SUBSCRIBE: {
                    // Notification settings are read from the current user, so logged-out users
                    // skip both subscription prompts.
                    if (!UserManager.isLoggedIn()) {
                        navigateToNextActivity();
                        break;
                    }

                    boolean userAllowEmail = UserManager.getCurrentUser().getNotificationByName("E1");
                    boolean userAllowPush = UserManager.getCurrentUser().getNotificationByName("P1");

                    // The push prompt is shown only when the device would allow notifications;
                    // otherwise a missing email consent gets the email prompt.
                    if (!userAllowPush && NotificationUtils.areNotificationsEnabledInDeviceSettings(getContext())) {
                        navigateToSubscribeToPushFragment();
                    } else if (!userAllowEmail) {
                        navigateToSubscribeToEmailFragment();
                    } else {
                        navigateToNextActivity();
                    }
                    break;
                }
                case GameResultsCoordinator.SCREEN_TYPE_DEFAULT: {
                    navigateToNextActivity();
                    break;
                }
                case GameResultsCoordinator.SCREEN_TYPE_NATIVE_AD: {
                    navigateToAdsFragment();
                }
            }

        }
    }

    private void navigateToSignInFragment() {
        mInnerFragment = new GameResultsSingInFragment();
        RhythmsFragmentsUtils.replaceFragmentTransitionSlideRightToLeft(this, mInnerFragment, R.id.menu_completed_fragment);
    }

    private void navigateToSubscribeToPushFragment() {
        mInnerFragment = new GameResultsSubscribeToPushFragment();
        RhythmsFragmentsUtils.replaceFragmentTransitionSlideRightToLeft(this, mInnerFragment, R.id.menu_completed_fragment);
    }

    private void navigateToSubscribeToEmailFragment() {
        mInnerFragment = new GameResultsSubscribeToEmailFragment();
        RhythmsFragmentsUtils.replaceFragmentTransitionSlideRightToLeft(this, mInnerFragment, R.id.menu_completed_fragment);
    }

    private void navigateToAdsFragment() {

        // The loader is given a callback that calls navigateToNextActivity; when it runs is up to
        // the loader.
        InterstitialAd ad = getAdmobAdsLoader().getInterstitialAd(() -> navigateToNextActivity());

        if (ad != null && ad.isLoaded()) {
            ad.show();
        } else {
            // GameResultsAdsFragment reads this same native ad at index 0, so when there is none
            // the fragment is skipped and the flow moves on.
            UnifiedNativeAd nativeAd = getAdmobAdsLoader().getNativeAd(0);
            if (nativeAd == null) {
                navigateToNextActivity();
            } else {

                mInnerFragment = new GameResultsAdsFragment();
                RhythmsFragmentsUtils.replaceFragmentTransitionSlideRightToLeft(this, mInnerFragment, R.id.menu_completed_fragment);
            }
        }
    }

    private void setFavouriteIcon(int lessonId) {
        // Filled heart for a favorite lesson, outlined heart otherwise.
        int drawableResource = mFavoritesWorker.isLessonFavorite(lessonId) ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_favorite_border_black_24dp;
        mMenuCompletedToolbar.getMenu().findItem(R.id.toolbar_add_to_favorites_button).setIcon(getResources().getDrawable(drawableResource));
    }
}
