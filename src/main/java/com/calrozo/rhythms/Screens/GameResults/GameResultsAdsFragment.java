/*
 * Shows a native ad between the lesson results and the next screen, with skip and install buttons
 * tinted by game mode. Skip, a missing ad and an active subscription each call
 * navigateToNextActivity on the hosting GameResultsActivity. The ad's close action opens the
 * subscriptions screen. The fragment casts its activity to GameResultsActivity and reads the game
 * mode from its arguments, so it needs both.
 */
package com.calrozo.rhythms.Screens.GameResults;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythms.Screens.SubscriptionsActivity;
import com.calrozo.rhythms.Views.RhythmsNativeAdsView;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Other.MiscUtils;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;

public class GameResultsAdsFragment extends Fragment {

    Button mSkipButton;
    Button mInstallButton;
    private boolean mIsLiveMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_level_completed_ads, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSkipButton = (Button) getView().findViewById(R.id.menu_completed_skip_button);
        mInstallButton = (Button) getView().findViewById(R.id.menu_completed_install_button);
        // Live mode tints the buttons with ldp_live; every other mode uses ldp_step.
        mIsLiveMode = getArguments().getInt("RhythmsConstants_INTENT_EXTRAS_LESSON_GAME_MODE", 0) == RhythmsConstants.GAME_MODE_LIVE;

        mSkipButton.setOnClickListener(
                view -> {
                    ((GameResultsActivity)getActivity()).navigateToNextActivity();
                    Analytics.trackAdSkipClicked("after lesson results");
                });

        setupAd();

        ColorStateList list;
        if (mIsLiveMode) {
            list = ColorStateList.valueOf(getResources().getColor(R.color.ldp_live));
        } else {
            list = ColorStateList.valueOf(getResources().getColor(R.color.ldp_step));
        }

        MiscUtils.setViewBackgroundTint(mSkipButton, list);
        MiscUtils.setViewBackgroundTint(mInstallButton, list);
        Analytics.trackOpenScreen(getActivity(), "kLDPLessonNativeAdScreenName");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a user who subscribes from the ad's close action moves past
        // the ad when they come back.
        boolean hasActiveSubscription = SyncedSubscriptionsManager.getSyncedSubscription() != null;
        if (hasActiveSubscription) {
            ((GameResultsActivity)getActivity()).navigateToNextActivity();
        }
    }

    private void setupAd() {
        UnifiedNativeAd adData = ((RhythmsActivity)getActivity()).getAdmobAdsLoader().getNativeAd(0);
        RhythmsNativeAdsView adView = (RhythmsNativeAdsView) getView().findViewById(R.id.menu_completed_ad);

        // If no native ad is available now, the screen moves on at once and the ad view is left
        // empty.
        if (adData == null) {
            ((GameResultsActivity)getActivity()).navigateToNextActivity();
            return;
        }

        // The install button is registered as the ad's call-to-action view, so taps on it are
        // handled by the ad view.
        adView.setCallToActionView((Button) getView().findViewById(R.id.menu_completed_install_button));

        adView.populateUnifiedNativeAdView(adData, false,
                view -> {
                    // The close action on the ad opens the subscriptions screen and logs the close
                    // click with the same placement name as the other ad events.
                    SubscriptionsActivity.startSubscriptionsActivity(getActivity());
                    Analytics.trackCloseAdClicked("after lesson results");
                });

        adView.getAdView().setBackgroundColor(getResources().getColor(R.color.ldp_big_ads_background));
        Analytics.trackAdGetImpression("after lesson results");
    }
}
