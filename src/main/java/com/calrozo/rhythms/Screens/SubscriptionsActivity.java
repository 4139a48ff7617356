/*
 * Screen that shows subscription options through SubscriptionsView and lets the user restore
 * purchases. A scroll listener makes the toolbar opaque, with a title, once the content scrolls
 * past a threshold, and transparent again below it. Resume and pause are forwarded to the view so
 * it can follow the activity lifecycle. startSubscriptionsActivity is the static entry point.
 */
package com.calrozo.rhythms.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Views.SubscriptionsView;

public class SubscriptionsActivity extends RhythmsActivity {
    SubscriptionsView mSubscriptionsView;
    Toolbar mToolbar;
    ScrollView mScrollView;

    private boolean mIsToolbarSolid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        mToolbar = findViewById(R.id.subscriptions_menu_toolbar);
        mToolbar.setNavigationOnClickListener(v -> finish());

        mSubscriptionsView = findViewById(R.id.subscriptions_menu_container);
        mSubscriptionsView.inflateHeader(R.layout.subscriptions_header);
        // The view receives this activity and the app-wide subscriptions manager held by
        // MainApplication.
        mSubscriptionsView.init(this, getSubscriptionsManager(), false);

        findViewById(R.id.subscriptions_menu_restore).setOnClickListener((view) -> mSubscriptionsView.restorePurchases());

        mScrollView = mSubscriptionsView.getScrollingContainer();

        // The threshold is read in pixels from a dimension resource, so it scales with screen
        // density.
        final int appearThreshold = getResources().getDimensionPixelSize(R.dimen.ldp_subscriptions_activity_toolbar_appear_scroll_threshold);

        // Runs on every scroll change; the check is strict, so with a 300 px threshold, scrollY
        // 301 makes the toolbar solid and 300 makes it transparent.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (mScrollView.getScrollY() > appearThreshold) {
                makeToolbarSolid();
            } else {
                makeToolbarTransparent();
            }
        });

        Analytics.trackOpenScreen(this, "kLDPSubscriptionsScreenName");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to the view; onPause does the same below.
        mSubscriptionsView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubscriptionsView.onPause();
    }

    private void makeToolbarSolid() {
        // The flag makes repeated scroll events past the threshold leave the toolbar untouched
        // after the first change; makeToolbarTransparent uses it the same way.
        if (mIsToolbarSolid)
            return;

        mIsToolbarSolid = true;
        mToolbar.setBackgroundColor(getResources().getColor(R.color.ldp_bonus_dark));
        mToolbar.setTitle(R.string.subscriptions_upgrade_account);
    }

    private void makeToolbarTransparent() {
        if (!mIsToolbarSolid)
            return;

        mIsToolbarSolid = false;
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setTitle("");
    }

    /**
     * Opens the screen from any activity without extras.
     */
    public static void startSubscriptionsActivity(Activity activity) {
        Intent intent = new Intent(activity, SubscriptionsActivity.class);

        activity.startActivity(intent);
    }
}
