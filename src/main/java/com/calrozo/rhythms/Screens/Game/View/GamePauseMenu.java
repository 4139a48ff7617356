/*
 * A pause overlay that inflates the pause layout into itself and, once init has run, wires the
 * resume button to the supplied close listener, shows the lesson name, sizes the header and fills
 * or hides a native ad slot. The restart and choose-beat buttons get their listeners separately
 * through the two setters, and close() reuses the same close listener that the resume button
 * triggers.
 */
package com.calrozo.rhythms.Screens.Game.View;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythms.Screens.SubscriptionsActivity;
import com.calrozo.rhythms.Views.RhythmsNativeAdsView;
import com.calrozo.utils.Other.MiscUtils;

public class GamePauseMenu extends FrameLayout {

    private RhythmsActivity mRhythmsActivity;
    private View.OnClickListener mCloseListener;

    public GamePauseMenu(Context context) {
        super(context);
        inflate(context, R.layout.game_pause, this);
    }

    /**
     * Must run before close(), because close() calls the stored listener, which stays null until
     * this method sets it. The activity is stored first so that setupAd, called last, can reach
     * its ad loader.
     */
    public void init(RhythmsActivity rhythmsActivity, String lessonName, int headerHeight,
                     View.OnClickListener closeListener) {
        mCloseListener = closeListener;
        mRhythmsActivity = rhythmsActivity;

        findViewById(R.id.menu_pause_resume_button).setOnClickListener(mCloseListener);
        ((TextView)findViewById(R.id.menu_pause_lesson_name)).setText(lessonName);
        // The header height is written straight into the existing layout params, so the header
        // matches the height passed in by the caller.
        findViewById(R.id.pause_menu_header).getLayoutParams().height = headerHeight;

        setupAd();
    }

    public void setOnChooseBeatListener(OnClickListener listener) {
        findViewById(R.id.menu_pause_go_to_main_menu).setOnClickListener(listener);
    }

    public void setOnRestartListener(OnClickListener listener) {
        findViewById(R.id.menu_pause_restart).setOnClickListener(listener);
    }

    public void setPauseButtonColor(int color) {
        MiscUtils.setViewBackgroundTint(findViewById(R.id.menu_pause_resume_button), color);

    }

    /**
     * Invokes the close listener with a null view, exactly as the resume button would but without
     * a source view, so the listener must not depend on its argument.
     */
    public void close() {
        mCloseListener.onClick(null);
    }

    /**
     * Asks the activity's ad loader for a native ad and collapses the ad view with GONE when none
     * is available, so the menu takes no space for an empty slot.
     */
    private void setupAd() {
        UnifiedNativeAd nativeAd = mRhythmsActivity.getAdmobAdsLoader().getNativeAd(2);

        RhythmsNativeAdsView adView = (RhythmsNativeAdsView)findViewById(R.id.menu_pause_ad);
        if(nativeAd == null) {
            adView.setVisibility(View.GONE);
        } else {
            // The close callback opens the subscriptions screen and records the close click, and
            // an ad impression is tracked only on this branch, where an ad was actually shown.
            adView.populateUnifiedNativeAdView(nativeAd,
                    true,
                    closedAdView -> {
                        SubscriptionsActivity.startSubscriptionsActivity(mRhythmsActivity);
                        Analytics.trackCloseAdClicked("in pause");
                    });

            adView.getAdView().setBackgroundColor(getResources().getColor(R.color.ldp_small_ads_background));
            Analytics.trackAdGetImpression("in pause");
        }
    }

}
