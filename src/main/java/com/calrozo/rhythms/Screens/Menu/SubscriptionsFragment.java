/*
 * Hosts the subscription list view, passes resume and pause to it, and wires a restore-purchases
 * button to it. A scroll listener turns the toolbar solid with a title once the list is scrolled
 * past a threshold, and transparent again when it comes back above it.
 */
package com.calrozo.rhythms.Screens.Menu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsFragment;
import com.calrozo.rhythms.Views.SubscriptionsView;
import com.calrozo.utils.System.MyLog;

public class SubscriptionsFragment extends RhythmsFragment {

    Toolbar mToolbar;
    SubscriptionsView mSubscriptionsView;
    ScrollView mScrollView;

    /**
     * True once the solid look has been applied. The two toolbar methods check it so that repeated
     * scroll events do not set the same colour and title again.
     */
    private boolean mIsToolbarSolid = false;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d("onCreateView");
        return inflater.inflate(R.layout.fragment_menu_subscriptions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.d("onActivityCreated");
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription view receives the fragment's resume and pause calls, keeping its own
        // state in step with the fragment's.
        mSubscriptionsView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSubscriptionsView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener sits in the window's observer, which outlives this view. A new view starts
        // with a transparent toolbar.
        getRhythmsActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        mIsToolbarSolid = false;
    }

    private void initView() {
        mToolbar = getView().findViewById(R.id.subscriptions_menu_toolbar);
        mToolbar.setNavigationIcon(null);

        mSubscriptionsView = getView().findViewById(R.id.subscriptions_menu_container);
        mSubscriptionsView.inflateHeader(R.layout.subscriptions_header);
        mSubscriptionsView.init(getRhythmsActivity(), getRhythmsActivity().getSubscriptionsManager(), false);

        View restorePurchasesButton = getView().findViewById(R.id.subscriptions_menu_restore);

        restorePurchasesButton.setOnClickListener(view -> mSubscriptionsView.restorePurchases());

        mScrollView = mSubscriptionsView.getScrollingContainer();

        // The threshold is in pixels. The check is strict, so with a threshold of 200 a scroll
        // position of 200 keeps the toolbar transparent and 201 makes it solid.
        int scrollThreshold = getResources().getDimensionPixelSize(R.dimen.ldp_subscriptions_activity_toolbar_appear_scroll_threshold);

        // This runs on every scroll change and reads the current position each time, so the
        // toolbar follows the list in both directions with no gap between the two switch points.
        mOnScrollChangedListener = () -> {
            if (mScrollView.getScrollY() > scrollThreshold) {
                makeToolbarSolid();
            } else {
                makeToolbarTransparent();
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        Analytics.trackOpenScreen(getRhythmsActivity(), "kLDPSubscriptionsScreenName");
    }

    private void makeToolbarSolid() {
        if (mIsToolbarSolid) {
            return;
        }

        mIsToolbarSolid = true;
        mToolbar.setBackgroundColor(getResources().getColor(R.color.ldp_bonus_dark));
        mToolbar.setTitle(R.string.subscriptions_upgrade_account);
    }

    /**
     * Clearing the title along with the background leaves the header inside the list as the only
     * visible heading near the top.
     */
    private void makeToolbarTransparent() {
        if (!mIsToolbarSolid) {
            return;
        }

        mIsToolbarSolid = false;
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setTitle("");
    }
}
