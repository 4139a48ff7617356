/*
 * Shows the signed-in user's account screen: avatar, name, a statistics panel and a subscription
 * button, with a toolbar that goes back or opens account editing. onCreate binds the views once.
 * Each onResume installs login and user-API listeners and then runs updateAll, which redraws the
 * user data, asks the server for user data at most once per activity instance, toggles the spinner
 * and refreshes the subscription label. Both listeners lead back into the same refresh, so every
 * finished server task or login event redraws the screen.
 */
package com.calrozo.rhythms.Screens.UserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.BaseActivities.FirebaseBaseActivity;
import com.calrozo.EditAccountUi.AccountEditActivity;
import com.calrozo.LoginUi.UserAvatarView;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.SubscriptionsActivity;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.utils.Other.MiscUtils;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;
import com.tordevio.rhythmsuser.UserManager;

import org.json.JSONObject;

public class RhythmsAccountActivity extends FirebaseBaseActivity {

    /**
     * Shared by every instance in the process; the first instance that sends the user-data request
     * clears it, so later screens skip the server fetch until something sets it again.
     */
    public static boolean haveToUpdateUserDataFromServer = true;
    /**
     * Per-instance guard. It is set before the first request, when a restored instance starts, or
     * when the request is already queued, so updateUserInfoFromServer does its work at most once
     * per instance even though onResume calls it every time.
     */
    private boolean mGetUserDataRequestWasSent = false;

    private Toolbar  mToolbar;
    protected LinearLayout mUserDataContainer;
    private UserAvatarView mAvatar;
    private TextView mUserName;
    private View mSubscriptionButton;
    private TextView mSubscriptionText;
    /**
     * Created by attachUserDataView; because that method is protected and overridable, a subclass
     * can supply the view stored here.
     */
    protected UserAccountStatsView mStatsView;
    private ProgressBar mAccountTaskProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a restored activity doesn't request the user data again
        if(savedInstanceState != null) {
            mGetUserDataRequestWasSent = true;
        }

        setContentView(R.layout.firebase_login_signed_in_user_view);

        mRootView = (FrameLayout) findViewById(R.id.firebase_signed_in_user_root);

        mToolbar = (Toolbar) findViewById(R.id.firebase_signed_in_user_toolbar);
        mToolbar.setNavigationOnClickListener(v -> goBack());
        mToolbar.inflateMenu(R.menu.toolbar_account_signed_in);
        // Returns true for every item, so all menu clicks count as handled; only the edit button
        // starts another screen.
        mToolbar.setOnMenuItemClickListener(menuItem -> {
            if(menuItem.getItemId() == R.id.toolbar_edit_button) {
                blockingStartActivity(AccountEditActivity.class);
            }
            return true;
        } );


        mUserDataContainer = (LinearLayout) findViewById(R.id.firebase_signed_in_user_data_container);
        mAvatar = (UserAvatarView) findViewById(R.id.firebase_signed_in_user_avatar_view);
        mUserName = (TextView) findViewById(R.id.firebase_signed_in_user_name);

        mAccountTaskProgressBar = (ProgressBar) findViewById(R.id.firebase_signed_in_user_progress_bar);

        MiscUtils.tintProgressBarPreLollipop(mAccountTaskProgressBar, getResources().getColor(R.color.ldp_white));

        // Has to run before updateAll, because updateUserDataUi calls mStatsView.updateData and
        // would fail on a null field.
        attachUserDataView(mUserDataContainer);

        mSubscriptionButton = findViewById(R.id.user_account_stats_subscription);
        mSubscriptionButton.setOnClickListener(v -> {
            Intent i = new Intent(this, SubscriptionsActivity.class);
            startActivity(i);
        });

        mSubscriptionText = (TextView) findViewById(R.id.user_account_stats_subscription_text);

        // 36 dp converted for the screen density, e.g. 72 px with a density factor of 2.0.
        int avatarSizePixels = (int)MiscUtils.convertDpToPixel(36, this);
        mAvatar.init(getResources().getColor(R.color.ldp_main_lighter),
                getResources().getColor(R.color.ldp_user_avatar_progress_bar_background),
                getResources().getDimensionPixelSize(R.dimen.ldp_font_title),
                null,
                avatarSizePixels);

        Analytics.trackOpenScreen(this, "kLDPAccountInfoScreenName");
    }



    @Override
    protected void onResume() {
        super.onResume();

        if(mIsFinishing) {
            return;
        }

        // Listeners are set again on every resume. The login listener updates the spinner, then
        // onFirebaseLoginEvent redraws the user data and updates the spinner a second time.
        setFirebaseLoginEventListener((eventType, args) -> {
            updateProgressBarState();
            onFirebaseLoginEvent(eventType, args);
        });

        // Success and failure are handled the same way: either outcome triggers a full refresh, so
        // the spinner and the shown user data match the finished task.
        setUserApiManagerEventListener(new UserApiManager.OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskCode, JSONObject response) {
                updateAll();

            }

            @Override
            public void onTaskFailed(int taskCode, String errorDescription) {
                updateAll();
            }
        });

        updateAll();
    }

    /**
     * Order matters: the server request is queued before updateProgressBarState checks the queue,
     * so the spinner appears on the same pass that starts the fetch.
     */
    private void updateAll() {
        updateUserDataUi();
        updateUserInfoFromServer();
        updateProgressBarState();
        updateSubscription();
    }

    private void updateSubscription() {
        SyncedSubscription activeSubscription = SyncedSubscriptionsManager.getSyncedSubscription();

        if(activeSubscription == null ) {
            mSubscriptionText.setText(getString(R.string.user_account_menu_button_upgrade_subscription));
        } else {
            // An expiration date of 0 shows the plain active label with no renewal date.
            if(activeSubscription.getExpirationDate() == 0) {
                mSubscriptionText.setText(getString(R.string.subscriptions_is_active_label));
            } else {
               String dateStr = activeSubscription.getLocalizedExpirationDateString();
               String labelText = getString(R.string.subscriptions_active_renew_date, dateStr);

                Spannable sb = new SpannableString(labelText);
                // The colour starts where the label formatted with an empty date ends. When the
                // placeholder sits at the end of the string, only the inserted date is tinted. For
                // example, a 20-character prefix followed by a 10-character date tints characters
                // 20 to 30.
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ldp_main)),
                        getString(R.string.subscriptions_active_renew_date, "").length(),
                        sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mSubscriptionText.setText(sb);
            }
        }
    }

    private void updateUserInfoFromServer() {


        // A request that is already queued counts as sent, so no duplicate is added.
        if(mUserApiManager.isTaskInQueue(UserApiConstants.TASK_GET_USER_DATA)) {
            mGetUserDataRequestWasSent = true;
            return;
        }

        if(mGetUserDataRequestWasSent) {
            return;
        }

        mGetUserDataRequestWasSent = true;

        MainApplication app = (MainApplication)getApplication();
        // The server fetch happens only while the static flag is still set, but the FCM token
        // update runs once per instance regardless of it.
        if(haveToUpdateUserDataFromServer) {
            mUserApiManager.getUserData(null, null,null, null, null );
            haveToUpdateUserDataFromServer = false;
        }
        app.updateUserFcmToken();
    }

    protected void updateUserDataUi(){
        // Rereads the current user on every call instead of keeping an earlier copy, so changes to
        // the stored user show on the next refresh.
        mUser = UserManager.getCurrentUser();
        mAvatar.setImageUrl(mUser.getAvatarUrl());
        mUserName.setText(mUser.getName());
        mStatsView.updateData();
    }

    /**
     * The event code and arguments are ignored; every login event triggers the same redraw.
     */
    private void onFirebaseLoginEvent(int code, Object... args) {

        updateUserDataUi();
        updateProgressBarState();
    }






    /**
     * The spinner stays visible while a blocking login task runs or the user-data request is
     * queued; both must be clear before it is hidden.
     */
    protected void updateProgressBarState() {
        if(mFirebaseLoginManager.isBusyWithBlockingTask() ||
                mUserApiManager.isTaskInQueue(UserApiConstants.TASK_GET_USER_DATA)) {
            mAccountTaskProgressBar.setVisibility(View.VISIBLE);
        } else {
            mAccountTaskProgressBar.setVisibility(View.GONE);
        }
    }



    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
       finish();
    }

    /**
     * Overridable hook. By default it adds a full-width, content-height stats view and stores it
     * in mStatsView, which the refresh methods need to be non-null.
     */
    protected void attachUserDataView(LinearLayout container) {
        mStatsView = new UserAccountStatsView(this);
        container.addView(mStatsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

}
