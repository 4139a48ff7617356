/*
 * Edits the current user's notification subscriptions and email address. One switch mirrors the
 * user's "E1" notification flag and is labelled for email; the other mirrors "P1" for push.
 * updateFields loads the stored values and keeps them as baselines. The switch listeners and the
 * email watcher compare the live controls against those baselines, showing the done item only when
 * something differs. Applying sends a notifications update, a profile update or both through the
 * user API manager. Completion callbacks reload the fields only after no watched task is still
 * queued.
 */
package com.calrozo.EditAccountUi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.BaseActivities.FirebaseBaseActivity;
import com.calrozo.LoginUi.R;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserManager;

import org.json.JSONObject;

public class AccountNotificationsActivity extends FirebaseBaseActivity {

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private Switch mSubscribeToPushSwitch;
    private Switch mSubscribeToEmailSwitch;
    private TextInputEditText mEnterEmail;
    private TextInputLayout mEnterEmailLayout;

    /**
     * Values as loaded by the last updateFields call; checkForChanges treats them as the baseline.
     */
    private boolean mIsSubscribedE1User;
    private boolean mIsSubscribedP1User;
    private String mUserEmail;

    // these states are used only to track the switches
    private boolean mIsSubscribedE1SwitchChecked;
    private boolean mIsSubscribedP1SwitchChecked;
    // this means that something is changed in notifications subscriptions, yet to be submitted to server
    private boolean mAreNotificationsChanged = false;
    // this means that user entered another email to submit to server
    private boolean mIsEmailChanged = false;

    // this indicates that a user API request was sent (at least one)
    private boolean mWasRequestSent = false;

    /**
     * Both callbacks reload the fields only when idle. For example, with a notifications update
     * and an email update both queued, the first completion leaves the fields untouched and the
     * second reloads them. Failure toasts are limited to the two update task types, so a failed
     * TASK_GET_USER_DATA only triggers a refresh.
     */
    private UserApiManager.OnUserApiTaskCompletedListener mOnUserApiTaskCompletedListener = new UserApiManager.OnUserApiTaskCompletedListener() {
        @Override
        public void onTaskSuccess(int taskType, JSONObject result) {
            updateFieldsIfIdle();
            updateProgressBarState();
        }

        @Override
        public void onTaskFailed(int taskType, String errorMessage) {
            if (isTaskTypeHandled(taskType)) {
                ToastFactory.makeText(
                        getApplication(),
                        getResources().getString(R.string.failed_to_update_user_profile, errorMessage),
                        Toast.LENGTH_LONG).show();
            }
            updateFieldsIfIdle();
            updateProgressBarState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        mToolbar = findViewById(R.id.firebase_notifications_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishBaseActivity();
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_done_button) {
                    applyChanges();
                }
                return true;
            }
        });
        mRootView = findViewById(R.id.firebase_notifications_root_view);
        mProgressBar = findViewById(R.id.firebase_notifications_progress_bar);
        mSubscribeToPushSwitch = findViewById(R.id.subscribe_to_push_switchs);
        mSubscribeToEmailSwitch = findViewById(R.id.subscribe_to_email_switch);
        mEnterEmail = findViewById(R.id.notifications_enter_email);
        mEnterEmailLayout = findViewById(R.id.notifications_enter_email_layout);

        // Clears the format error on every keystroke so it shows only until the user edits the
        // email again.
        mEnterEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mEnterEmailLayout.setError(null);
                checkForChanges();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // nothing to do here
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // nothing to do here
            }
        });
        mSubscribeToEmailSwitch.setOnCheckedChangeListener(getOnCheckedChangeListener(true));
        mSubscribeToPushSwitch.setOnCheckedChangeListener(getOnCheckedChangeListener(false));

        // A watched task already queued at creation counts as a pending request, so onResume
        // reloads the fields after it completes.
        if (!isUserApiManagerIdle()) {
            mWasRequestSent = true;
        }

        updateFields();

        Analytics.trackOpenScreen(this, "kLDPAccountNotificationsScreenName");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on every resume so completions are delivered to this screen.
        setUserApiManagerEventListener(mOnUserApiTaskCompletedListener);

        // The reload happens only when a request is outstanding, so unsent edits survive a pause
        // and resume.
        if (mWasRequestSent) {
            updateFieldsIfIdle();
        }

        updateProgressBarState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * mWasRequestSent is cleared only when the reload actually happens, so a busy manager keeps
     * the pending reload for the next callback or resume.
     */
    private void updateFieldsIfIdle() {
        if (isUserApiManagerIdle()) {
            updateFields();
            mWasRequestSent = false;
        }
    }

    // idle when none of the task types this screen waits for is queued
    private boolean isUserApiManagerIdle() {
        return !mUserApiManager.isTaskInQueue(UserApiConstants.TASK_GET_USER_DATA) &&
                !mUserApiManager.isTaskInQueue(UserApiConstants.TASK_UPDATE_USER_PROFILE) &&
                !mUserApiManager.isTaskInQueue(UserApiConstants.TASK_UPDATE_USER_NOTIFICATIONS_STATUS);
    }

    /**
     * setText fires the email watcher and setChecked fires the switch listeners partway through
     * the reload, while the baselines are only partly updated. The final checkForChanges
     * recomputes the flags once everything is set.
     */
    private void updateFields() {
        User user = UserManager.getCurrentUser();
        mUserEmail = user.getEmail();

        mEnterEmail.setText(mUserEmail);

        mIsSubscribedE1User = user.getNotificationByName("E1");
        mIsSubscribedP1User = user.getNotificationByName("P1");

        // Resetting the tracked switch states to the stored ones discards any unsent switch edits.
        mIsSubscribedE1SwitchChecked = mIsSubscribedE1User;
        mIsSubscribedP1SwitchChecked = mIsSubscribedP1User;

        mSubscribeToEmailSwitch.setChecked(mIsSubscribedE1SwitchChecked);
        mSubscribeToPushSwitch.setChecked(mIsSubscribedP1SwitchChecked);

        setControlsState();
        checkForChanges();
    }

    private void setControlsState() {
        // The email switch is enabled only when the email field has text. This is evaluated on
        // reload, not while typing. Without an email it stays off.
        if (mEnterEmail.getText().toString().isEmpty()) {
            mSubscribeToEmailSwitch.setEnabled(false);
            // Unchecking fires the switch listener. If the stored E1 flag is true and the email is
            // empty, the tracked E1 state becomes false, checkForChanges reports a notifications
            // change, and the done item appears.
            mSubscribeToEmailSwitch.setChecked(false);
        } else {
            mSubscribeToEmailSwitch.setEnabled(true);
            mSubscribeToEmailSwitch.setChecked(mIsSubscribedE1User);
        }
        mSubscribeToPushSwitch.setChecked(mIsSubscribedP1User);
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(final boolean isE1) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                if (isE1) {
                    mIsSubscribedE1SwitchChecked = newState;
                } else {
                    mIsSubscribedP1SwitchChecked = newState;
                }

                checkForChanges();
            }
        };
    }

    /**
     * The two flags are kept separately so applyChanges sends only the request whose part actually
     * changed.
     */
    private void checkForChanges() {
        mAreNotificationsChanged = (mIsSubscribedE1SwitchChecked != mIsSubscribedE1User ||
                mIsSubscribedP1SwitchChecked != mIsSubscribedP1User);
        // The comparison is exact, so adding a trailing space counts as an email change.
        mIsEmailChanged = (!mEnterEmail.getText().toString().equals(mUserEmail));
        updateApplyButton();
    }

    private void updateApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(mAreNotificationsChanged || mIsEmailChanged);
    }

    private void applyChanges() {
        // Refuses while any watched task is queued, so a new request cannot race one whose result
        // is still to be reloaded.
        if (!isUserApiManagerIdle()) {
            ToastFactory.makeText(
                    AccountNotificationsActivity.this,
                    getResources().getString(R.string.firebase_login_generic_busy_message),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!checkInputFields()) {
            return;
        }

        // Both requests can go out in one apply; each marks mWasRequestSent so the completion
        // callbacks and onResume reload the fields.
        if (mAreNotificationsChanged) {
            mUserApiManager.updateUserNotificationsStatus(
                    UserManager.getUserNotificationsJSONParam(
                            mIsSubscribedE1SwitchChecked,
                            mIsSubscribedP1SwitchChecked));
            mWasRequestSent = true;
        }

        if (mIsEmailChanged) {
            mUserApiManager.updateUserProfile(
                    null,
                    null,
                    null,
                    null,
                    mEnterEmail.getText().toString());
            mWasRequestSent = true;
        }

        updateProgressBarState();
        MiscUtils.hideSoftKeyboard(mEnterEmail, AccountNotificationsActivity.this);
    }

    /**
     * The email format is checked only while the email switch is on. With the switch off, an email
     * change passes without a format check.
     */
    private boolean checkInputFields() {
        boolean checkResult = true;

        if (mSubscribeToEmailSwitch.isChecked()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(mEnterEmail.getText().toString()).matches()) {
                checkResult = false;
                mEnterEmailLayout.setError(getResources().getString(R.string.email_invalid_format));
            }
        }

        return checkResult;
    }

    private void updateProgressBarState() {
        if (isUserApiManagerIdle()) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Limits failure toasts to the update task types sent from applyChanges.
     */
    private boolean isTaskTypeHandled(int taskType) {
        boolean handled = false;
        if (taskType == UserApiConstants.TASK_UPDATE_USER_NOTIFICATIONS_STATUS ||
                taskType == UserApiConstants.TASK_UPDATE_USER_PROFILE) {
            handled = true;
        }

        return handled;
    }
}
