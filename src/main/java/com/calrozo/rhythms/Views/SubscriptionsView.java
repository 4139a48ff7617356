/*
 * A screen for buying subscription plans: it shows week, month and year buttons, or a single
 * onboarding button, with prices and terms taken from the billing manager. After the owner calls
 * init(activity, manager, onboarding), it must forward onResume and onPause. Those two calls
 * attach and detach callbacks from the billing manager and from the user API manager. Every state
 * change goes through handleStateChanged, which picks the error, loading or loaded layout. When
 * the view is loaded it relabels the buttons after a delay and asks for one server sync per view
 * instance. A user API task that succeeds while a synced subscription exists tells the subscribed
 * listener.
 */
package com.calrozo.rhythms.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsActivity;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.utils.Animations.MyAnimations;
import com.calrozo.utils.System.AndroidUtils;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;

import org.json.JSONObject;

public class SubscriptionsView extends FrameLayout{

    /**
     * How long setupLoadedView waits before relabelling the buttons. The loading indicator is
     * hidden only at the end of setupButtonsLabels, so it stays visible for at least this long.
     */
    private static final int PROGRESS_BAR_DISAPPEAR_DELAY_MS = 1000;
    RhythmsActivity mActivity;
    LocalSubscriptionsManager mLocalSubscriptionsManager;

    SubscriptionButton mSubscriptionWeekButton;
    SubscriptionButton mSubscriptionMonthButton;
    SubscriptionButton mSubscriptionYearButton;
    Button mRetryButton;
    View mRetryErrorBlock;
    View mButtonsBlock;
    View mSubscriptionsBottomBlock;
    View mBackgroundImage;
    View mRootView;
    View mLoadingView;
    TextView mSubscriptionTerms;
    View mSubscriptionsOnboardingButton;
    View mSubscriptionsOnboardingContainer;
    TextView mOnboardingTrialCondition;
    TextView mOnboardingTrialTerms;
    ScrollView mScrollingContainer;
    ViewStub mHeaderViewStub;

    UserApiManager mUserApiManager;
    /**
     * Set by the first sync request so that later loaded states on the same view instance don't
     * ask the server again.
     */
    boolean mIsSubscriptionSyncedWithServer = false;

    boolean mIsOnboarding;

    public interface OnUserSubscribedListener {
        public void onUserSubscribed();
    }

    /**
     * Created on the thread that builds the view, so the delayed relabel in setupLoadedView runs
     * on that thread's looper.
     */
    Handler mHandler = new Handler();

    public SubscriptionsView(Context context) {
        super(context);
        init(context);
    }

    public SubscriptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SubscriptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SubscriptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    OnUserSubscribedListener mOnUserSubscribedListener;

    /**
     * Inflates the layout and caches its children. The onboarding views start hidden and all three
     * plan buttons start unchecked until init(activity, ...) and setupOnboardingView decide what
     * to show.
     */
    private void init(Context context) {
        inflate(context, R.layout.subscriptions_body, this);
        mSubscriptionWeekButton = findViewById(R.id.subscriptions_button_1);
        mSubscriptionMonthButton = findViewById(R.id.subscriptions_button_2);
        mSubscriptionYearButton = findViewById(R.id.subscriptions_button_3);
        mRetryButton = findViewById(R.id.subscriptions_error_retry_button);
        mRetryErrorBlock = findViewById(R.id.subscriptions_error_block);
        mButtonsBlock = findViewById(R.id.subscriptions_buttons_block);
        mSubscriptionsBottomBlock = findViewById(R.id.subscriptions_bottom_block);
        mBackgroundImage = findViewById(R.id.subscriptions_background_image);
        mRootView = findViewById(R.id.subscriptions_root_view);
        mLoadingView = findViewById(R.id.subscriptions_loading_please_wait);
        mSubscriptionsOnboardingButton = findViewById(R.id.subscriptions_onboarding_button);
        mSubscriptionsOnboardingContainer = findViewById(R.id.subsciptions_onboarding_container);
        mSubscriptionsOnboardingButton.setVisibility(View.GONE);
        mSubscriptionsOnboardingContainer.setVisibility(View.GONE);
        mOnboardingTrialCondition = findViewById(R.id.subscriptions_onboarding_text_price);
        mOnboardingTrialTerms = findViewById(R.id.subscriptions_onboarding_text_terms);
        mSubscriptionTerms = findViewById(R.id.subscriptions_text_terms);
        mSubscriptionWeekButton.setChecked(false);
        mSubscriptionMonthButton.setChecked(false);
        mSubscriptionYearButton.setChecked(false);
        mScrollingContainer = findViewById(R.id.subscriptions_scroll_view);
        mHeaderViewStub = findViewById(R.id.subscriptions_header_view_stub);

        // Adds underline to the retry button's existing paint flags instead of replacing them.
        mRetryButton.setPaintFlags(mRetryButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * A ViewStub can be inflated only once, so this method is meant to be called a single time per
     * view.
     */
    public void inflateHeader(int layoutResId) {
        mHeaderViewStub.setLayoutResource(layoutResId);
        mHeaderViewStub.inflate();
    }

    /**
     * Asks the billing manager to retry with true. The error block's retry button passes false.
     */
    public void restorePurchases() {
        mLocalSubscriptionsManager.retry(true);
    }

    /**
     * Must run before onResume, restorePurchases or any click, because those use the billing
     * manager and user API manager stored here. Click listeners are set before labels, so
     * setupSubscriptionButton can replace the listener of the synced plan's button.
     */
    public void init(RhythmsActivity activity, LocalSubscriptionsManager localSubscriptionsManager, boolean isOnboarding) {
        mActivity = activity;
        mLocalSubscriptionsManager = localSubscriptionsManager;
        mIsOnboarding = isOnboarding;
        mUserApiManager = activity.getUserApiManager();
        setButtonClickListeners();
        setupButtonsLabels();
        if (mIsOnboarding) {
            setupOnboardingView();
        }
    }

    public void setOnUserSubscribedListener(OnUserSubscribedListener onUserSubscribedListener) {
        mOnUserSubscribedListener = onUserSubscribedListener;
    }

    /**
     * Registers for billing state changes first, then shows the current state. User API tasks 1
     * and 2 still queued force the loading layout instead of the manager's state.
     */
    public void onResume() {
        mLocalSubscriptionsManager.onSubscriptionsViewResumed((state) -> {
            handleStateChanged(state);
        });
        if (mUserApiManager.isTaskInQueue(1)
                || mUserApiManager.isTaskInQueue(2)) {
            setupLoadingView();
        } else {
            handleStateChanged(mLocalSubscriptionsManager.getState());
        }
        // The listener added here is removed in onPause. Keeping the two calls paired stops a
        // paused view from reacting to task results.
        mUserApiManager.addOnUserApiTaskCompletedListener(mOnUserApiTaskCompletedListener);
    }

    public void onPause() {
        mLocalSubscriptionsManager.onSubscriptionsViewPaused();
        mUserApiManager.removeOnUserApiTaskCompletedListener(mOnUserApiTaskCompletedListener);

    }

    /**
     * Any task result, success or failure, redraws the view from the billing manager's current
     * state. On success, the subscribed listener fires only if a synced subscription now exists,
     * whatever the task type.
     */
    private UserApiManager.OnUserApiTaskCompletedListener mOnUserApiTaskCompletedListener = new UserApiManager.OnUserApiTaskCompletedListener() {
        @Override
        public void onTaskSuccess(int taskType, JSONObject response) {

            handleStateChanged(mLocalSubscriptionsManager.getState());
            if (SyncedSubscriptionsManager.getSyncedSubscription() != null) {
                if (mOnUserSubscribedListener != null) {
                    mOnUserSubscribedListener.onUserSubscribed();
                }
            }
        }

        @Override
        public void onTaskFailed(int taskType, String errorMessage) {
            handleStateChanged(mLocalSubscriptionsManager.getState());
        }
    };

    public ScrollView getScrollingContainer() {
        return mScrollingContainer;
    }

    private void openManageSubscriptionsPage() {
        AndroidUtils.launchViewIntent(getContext(),
                Uri.parse("https://play.google.com/store/account/subscriptions"));
    }

    /**
     * Switches to the single-button onboarding layout. The zero margin cast assumes the bottom
     * block sits in a LinearLayout. setupButtonsLabels keeps the plan buttons hidden while
     * mIsOnboarding is true, so later relabels don't bring them back.
     */
    private void setupOnboardingView() {
        mSubscriptionMonthButton.setVisibility(View.GONE);
        mSubscriptionYearButton.setVisibility(View.GONE);
        mSubscriptionWeekButton.setVisibility(View.GONE);
        mSubscriptionTerms.setVisibility(View.GONE);
        mSubscriptionsBottomBlock.setVisibility(View.VISIBLE);
        ((LinearLayout.LayoutParams)mSubscriptionsBottomBlock.getLayoutParams()).setMargins(0,0,0,0);
        mSubscriptionsBottomBlock.requestLayout();
        mBackgroundImage.setVisibility(View.GONE);
        this.setBackgroundColor(Color.TRANSPARENT);
        mRootView.setBackgroundColor(Color.TRANSPARENT);
        mSubscriptionsOnboardingButton.setVisibility(View.VISIBLE);
        mSubscriptionsOnboardingContainer.setVisibility(View.VISIBLE);
        MyAnimations.animateInfiniteBounce(mSubscriptionsOnboardingButton, MyAnimations.INFINITE_BOUNCE_LOW_AMPLITUDE_FACTOR, MyAnimations.INFINITE_BOUNCE_LOW_SPEED_FACTOR);
    }

    /**
     * State 1 selects the loading layout, 0 the loaded layout plus a one-time server sync, and 3
     * the error layout. Any other value leaves the view as it is.
     */
    private void handleStateChanged(int newState) {
        switch (newState) {
            case 1:
                setupLoadingView();
                break;
            case 0:
                setupLoadedView();
                syncSubscriptionsWithServer();
                break;
            case 3:
                setupErrorView();
                break;
        }
    }

    /**
     * Hides the buttons block but does not touch the loading view.
     */
    private void setupErrorView() {
        mRetryErrorBlock.setVisibility(View.VISIBLE);
        mButtonsBlock.setVisibility(View.GONE);
    }

    /**
     * Shows the buttons block with the loading view over it. The loading view is hidden again only
     * by setupButtonsLabels.
     */
    private void setupLoadingView() {
        mRetryErrorBlock.setVisibility(View.GONE);
        mButtonsBlock.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void setupLoadedView() {
        mRetryErrorBlock.setVisibility(View.GONE);
        mButtonsBlock.setVisibility(View.VISIBLE);
        // Drops any relabel still pending from an earlier loaded state, so repeated loaded states
        // within the delay lead to just one relabel.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            // Listeners are reset before labels so that the synced plan's button ends up opening
            // the manage page rather than a purchase.
            setButtonClickListeners();
            setupButtonsLabels();
        }, PROGRESS_BAR_DISAPPEAR_DELAY_MS);
    }

    /**
     * Works out whether the trial applies, then sets the terms text, the onboarding condition and
     * each plan button. A plan with no SkuDetails keeps its button hidden.
     */
    private void setupButtonsLabels() {
        SkuDetails skuDetailsWeek =
                mLocalSubscriptionsManager.getSubscriptionDetailsBySku(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK);
        SkuDetails skuDetailsMonth =
                mLocalSubscriptionsManager.getSubscriptionDetailsBySku(LocalSubscriptionsManager.SKU_SUBSCRIPTION_MONTH);
        SkuDetails skuDetailsYear =
                mLocalSubscriptionsManager.getSubscriptionDetailsBySku(LocalSubscriptionsManager.SKU_SUBSCRIPTION_YEAR);

        boolean isRegularPricing = false;
        SyncedSubscription mSyncedSubscription = SyncedSubscriptionsManager.getSyncedSubscription();

        // No trial once the week plan was used before or another plan is synced, unless the week plan itself is synced
        if ((mLocalSubscriptionsManager.hasSubscriptionInHistory(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK)
                || mSyncedSubscription != null
                && !mSyncedSubscription.getProductId().equals(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK))
                && !(mSyncedSubscription != null
                && mSyncedSubscription.getProductId().equals(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK))) {
            // For example, with the week plan in history and no synced plan, the first clause is
            // true and the second is true, so regular pricing applies. If the synced plan is the
            // week plan, the last clause is false and the trial terms stay.
            isRegularPricing = true;
        }

        String termsString;
        if (isRegularPricing) {
            termsString = getResources().getString(R.string.subscriptions_terms_regular);
        } else {
            termsString = getResources().getString(R.string.subscriptions_terms_trial);
        }

        mOnboardingTrialTerms.setText(termsString);
        mSubscriptionTerms.setText(termsString);

        // The month price feeds the regular-pricing condition and the week price the trial
        // condition. A missing detail shows the literal text "error".
        String priceWeek = skuDetailsWeek == null ? "error" : skuDetailsWeek.getPrice();
        String priceMonth = skuDetailsMonth != null ? skuDetailsMonth.getPrice() : "error";
        String trialConditionText;
        if (isRegularPricing) {
            trialConditionText = getResources().getString(R.string.subscriptions_onboarding_condition_month, priceMonth);
        } else {
            trialConditionText = getResources().getString(R.string.subscriptions_onboarding_condition_week, priceWeek);
        }

        if (skuDetailsWeek == null || mIsOnboarding ) {
            mSubscriptionWeekButton.setVisibility(View.GONE);
            // In onboarding the condition text is set only when week details exist, even when
            // regular pricing quotes the month price.
            if (mIsOnboarding && skuDetailsWeek != null) {
                mOnboardingTrialCondition.setText(trialConditionText);
            }
        } else {
            mSubscriptionWeekButton.setVisibility(View.VISIBLE);
            String buttonLabel;
            // The trial label is used when no week plan is synced. The plain week label is shown
            // only when the synced plan is the week plan, because under regular pricing the button
            // is hidden just below.
            if (!isRegularPricing &&
                    (mSyncedSubscription == null || !mSyncedSubscription.getProductId().equals(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK))) {
                buttonLabel = getResources().getString(R.string.subscriptions_start_free_trial);
            } else {
                buttonLabel = getResources().getString(R.string.subscriptions_1_week);
            }
            String conditionsLabel = getResources().getString(R.string.subscriptions_week_condition,
                    skuDetailsWeek.getPrice());
            setupSubscriptionButton(mSubscriptionWeekButton, buttonLabel,
                    conditionsLabel, LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK, mSyncedSubscription);
            // Hides the week button after it is configured when regular pricing applies or another
            // plan is synced. For example, a synced month plan with no week history gives regular
            // pricing, so only month and year remain.
            if (isRegularPricing ||
                    (mSyncedSubscription != null && !mSyncedSubscription.getProductId().equals(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK))) {
                mSubscriptionWeekButton.setVisibility(View.GONE);
            }
        }

        if (skuDetailsMonth == null || mIsOnboarding) {
            mSubscriptionMonthButton.setVisibility(View.GONE);
        } else {
            mSubscriptionMonthButton.setVisibility(View.VISIBLE);
            String buttonLabel = getResources().getString(R.string.subscriptions_1_month);
            String conditionsLabel = getResources().getString(R.string.subscriptions_month_condition,
                    skuDetailsMonth.getPrice());
            setupSubscriptionButton(mSubscriptionMonthButton, buttonLabel,
                    conditionsLabel, LocalSubscriptionsManager.SKU_SUBSCRIPTION_MONTH, mSyncedSubscription);
        }

        if (skuDetailsYear == null || mIsOnboarding) {
            mSubscriptionYearButton.setVisibility(View.GONE);
        } else {
            mSubscriptionYearButton.setVisibility(View.VISIBLE);
            String buttonLabel = getResources().getString(R.string.subscriptions_1_year);
            String conditionsLabel = getResources().getString(R.string.subscriptions_year_condition,
                    skuDetailsYear.getPrice());
            setupSubscriptionButton(mSubscriptionYearButton, buttonLabel,
                    conditionsLabel, LocalSubscriptionsManager.SKU_SUBSCRIPTION_YEAR, mSyncedSubscription);
        }

        // The onboarding button buys the month plan under regular pricing and the week plan
        // otherwise, matching the condition text chosen above.
        setOnboardingButtonClickListener(isRegularPricing);

        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Marks the button as owned only when the synced product id equals this SKU. Its click then
     * opens the store's subscription management page instead of a purchase.
     */
    private void setupSubscriptionButton(SubscriptionButton button, String buttonLabel,
                                         String conditionsLabel, String SKU,
                                         SyncedSubscription syncedSubscription) {
        button.setLabels(buttonLabel, conditionsLabel);
        if (syncedSubscription != null && syncedSubscription.getProductId().equals(SKU)) {
            button.setChecked(true);
            button.getClickableArea().setOnClickListener(arg0 -> { openManageSubscriptionsPage(); });

            // An expiration date of 0 shows the plain active label. Any other value shows the
            // renew date using the subscription's localized date string.
            if (syncedSubscription.getExpirationDate() == 0) {
                button.setExpirationLabel(getResources().getString(R.string.subscriptions_is_active_label));
            } else {

                button.setExpirationLabel(getResources().getString(R.string.subscriptions_active_renew_date ,
                        syncedSubscription.getLocalizedExpirationDateString()));
            }
        } else {
            button.setChecked(false);
        }
    }

    private void setButtonClickListeners() {
        mSubscriptionWeekButton.getClickableArea().setOnClickListener(getPurchaseClickListener(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK));
        mSubscriptionMonthButton.getClickableArea().setOnClickListener(getPurchaseClickListener(LocalSubscriptionsManager.SKU_SUBSCRIPTION_MONTH));
        mSubscriptionYearButton.getClickableArea().setOnClickListener(getPurchaseClickListener(LocalSubscriptionsManager.SKU_SUBSCRIPTION_YEAR));
        // The retry button passes false, unlike restorePurchases.
        mRetryButton.setOnClickListener( arg0 -> {mLocalSubscriptionsManager.retry(false);});
    }

    private void setOnboardingButtonClickListener(boolean isRegularPricing) {
        if (isRegularPricing) {
            mSubscriptionsOnboardingButton.setOnClickListener(getPurchaseClickListener(LocalSubscriptionsManager.SKU_SUBSCRIPTION_MONTH));
        } else {
            mSubscriptionsOnboardingButton.setOnClickListener(getPurchaseClickListener(LocalSubscriptionsManager.SKU_SUBSCRIPTION_WEEK));
        }
    }

    /**
     * Each click reads the current local subscription, so the old SKU passed to the purchase flow
     * reflects the time of the click. It is null when nothing is owned locally. The click is
     * tracked after the purchase flow is started.
     */
    private OnClickListener getPurchaseClickListener(String SKU_ITEM) {
        return view -> {
            LocalSubscription localSubscription = LocalSubscriptionsManager.getLocalSubscription();
            String oldSku = null;
            if (localSubscription != null) {
                oldSku = localSubscription.getProductId();
            }
            mLocalSubscriptionsManager.initiatePurchaseFlow(mActivity, SKU_ITEM, oldSku, BillingClient.SkuType.SUBS);
            Analytics.trackSubscriptionPurchaseClicked(SKU_ITEM);
        };
    }

    /**
     * The flag is set right after the request, whether or not the sync succeeds, so a failed sync
     * is not retried by this view instance.
     */
    private void syncSubscriptionsWithServer() {
        if (mIsSubscriptionSyncedWithServer) {
            return;
        }
        mLocalSubscriptionsManager.syncSubscription();
        mIsSubscriptionSyncedWithServer = true;
    }
}
