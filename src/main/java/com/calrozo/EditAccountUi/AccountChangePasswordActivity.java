/*
 * Lets a signed-in user change their password by entering the old password and the new one twice,
 * then passing them to the shared login manager. The toolbar done item checks the three fields
 * locally and calls changePassword only when they pass and the manager is not busy with a blocking
 * task. The result comes back later as a login event through the listener registered in onResume.
 * Text watchers on the two new-password fields clear all field errors and reveal the done item;
 * they are added in onResume and removed in onPause. A success event returns to the account edit
 * screen, and a failure event shows the returned error strings on the fields.
 */
package com.calrozo.EditAccountUi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.BaseActivities.FirebaseBaseActivity;
import com.calrozo.LoginUi.R;
import com.calrozo.firebaseLoginApi.FirebaseLoginConstants;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.utils.Other.ToastFactory;

public class AccountChangePasswordActivity extends FirebaseBaseActivity {

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;

    private TextInputLayout mNewPassword;
    private TextInputLayout mNewPasswordAgain;
    private TextInputLayout mOldPassword;

    private TextInputEditText mNewPasswordText;
    private TextInputEditText mNewPasswordAgainText;
    private TextInputEditText mOldPasswordText;

    /**
     * Becomes true once either new-password field is edited, and is never reset here; after that,
     * hideApplyButton leaves the done item visible on later resumes.
     */
    private boolean mIsUserInputChanged = false;

    /**
     * Clears the errors on all three layouts, not just its own, so an old-password error from a
     * failed attempt also disappears once the user types a new password.
     */
    private TextWatcher mNewPasswordTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do here
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do here
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mNewPassword.setError(null);
            mNewPassword.setErrorEnabled(false);
            mNewPasswordAgain.setError(null);
            mNewPasswordAgain.setErrorEnabled(false);
            mOldPassword.setError(null);
            mOldPassword.setErrorEnabled(false);

            showApplyButton();
        }
    };

    /**
     * Mirrors the watcher above for the repeat field. The old-password field has no watcher, so
     * editing only that field neither clears errors nor shows the done item.
     */
    private TextWatcher mNewPasswordAgainTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do here
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do here
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mNewPasswordAgain.setError(null);
            mNewPasswordAgain.setErrorEnabled(false);
            mNewPassword.setError(null);
            mNewPassword.setErrorEnabled(false);
            mOldPassword.setError(null);
            mOldPassword.setErrorEnabled(false);

            showApplyButton();
        }
    };

    ////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firebase_login_signed_in_user_change_password);

        mRootView = findViewById(R.id.firebase_change_password_root);

        mToolbar = findViewById(R.id.firebase_change_password_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // The done item is hidden again in onResume until a new-password field is edited.
        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_done_button) {
                    // While a blocking task runs, the press is refused with a toast so a second
                    // change request cannot be queued; returning true consumes the click.
                    if (mFirebaseLoginManager.isBusyWithBlockingTask()) {
                        ToastFactory.makeText(
                                AccountChangePasswordActivity.this,
                                getResources().getString(R.string.firebase_login_generic_busy_message),
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    if (checkInputFields()) {
                        // The passwords are sent untrimmed, although checkInputFields tests
                        // trimmed copies for emptiness.
                        mFirebaseLoginManager.changePassword(
                                mOldPasswordText.getText().toString(),
                                mNewPasswordText.getText().toString());
                        // Refreshes the bar right after the request so it shows while the manager
                        // reports busy; every later login event refreshes it again.
                        updateProgressBarState();
                    }
                }
                return true;
            }
        });

        mProgressBar = findViewById(R.id.firebase_change_password_progress_bar);

        mNewPassword = findViewById(R.id.firebase_change_password_new_password_layout);
        mNewPasswordAgain = findViewById(R.id.firebase_change_password_new_password_again_layout);
        mNewPasswordText = findViewById(R.id.firebase_change_password_new_password_text);
        mNewPasswordAgainText = findViewById(R.id.firebase_change_password_new_password_again_text);
        mOldPassword = findViewById(R.id.firebase_change_password_old_password_layout);
        mOldPasswordText = findViewById(R.id.firebase_change_password_old_password_text);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the base activity is already finishing, no event listener or text watchers are
        // registered.
        if (mIsFinishing) {
            return;
        }

        // Refreshes the progress bar before dispatching, so the bar is already hidden when the
        // success or failure handling runs.
        setFirebaseLoginEventListener(new FirebaseLoginManager.FirebaseEventListener() {
            @Override
            public void onFirebaseEvent(int firebaseEvent, Object... params) {
                updateProgressBarState();
                onFirebaseLoginEvent(firebaseEvent, params);
            }
        });

        hideApplyButton();
        updateProgressBarState();

        // Adding in onResume and removing in onPause keeps a single copy of each watcher; without
        // the removal, each resume would add another copy and each edit would run it repeatedly.
        mNewPasswordText.addTextChangedListener(mNewPasswordTextWatcher);
        mNewPasswordAgainText.addTextChangedListener(mNewPasswordAgainTextWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mNewPasswordText.removeTextChangedListener(mNewPasswordTextWatcher);
        mNewPasswordAgainText.removeTextChangedListener(mNewPasswordAgainTextWatcher);
    }

    /**
     * Handles only the two password-change results; any other event code is ignored.
     */
    public void onFirebaseLoginEvent(int firebaseEvent, Object... params) {
        switch (firebaseEvent) {
            // password changed
            case FirebaseLoginConstants.EVENT_FIREBASE_PASSWORD_CHANGED: {
                goBack();
                ToastFactory.makeText(
                        this,
                        getResources().getString(R.string.firebase_login_change_password_changed),
                        Toast.LENGTH_LONG).show();
            }
            break;
            // password change failed
            case FirebaseLoginConstants.EVENT_FIREBASE_CHANGE_PASSWORD_FAILED: {
                // The failure event is expected to carry at least three strings in this order:
                // old-password error, new-password error, toast text. Each is applied only when it
                // is non-null.
                String oldPasswordError = (String) params[0];
                String newPasswordError = (String) params[1];
                String toastMessage = (String) params[2];

                if (oldPasswordError != null) {
                    mOldPassword.setErrorEnabled(true);
                    mOldPassword.setError(oldPasswordError);
                }
                if (newPasswordError != null) {
                    mNewPassword.setErrorEnabled(true);
                    mNewPassword.setError(newPasswordError);
                }
                if (toastMessage != null) {
                    ToastFactory.makeText(
                            AccountChangePasswordActivity.this,
                            toastMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
            default:
                break;
        }
    }

    /**
     * Checks all three fields before returning so that every empty one shows its own error at
     * once. The match check runs only when none are empty.
     */
    private boolean checkInputFields() {
        boolean okToAttemptLogin = true;

        String newPasswordErrorString = null;
        String newPasswordAgainErrorString = null;
        String oldPasswordErrorString = null;

        mNewPassword.setErrorEnabled(false);
        String newPassword = mNewPasswordText.getText().toString().trim();
        if (newPassword.length() == 0) {
            newPasswordErrorString = getResources().getString(R.string.firebase_login_error_empty_string);
            okToAttemptLogin = false;
            mNewPassword.setErrorEnabled(true);
            mNewPassword.setError(newPasswordErrorString);
        }

        mOldPassword.setErrorEnabled(false);
        String oldPassword = mOldPasswordText.getText().toString().trim();
        if (oldPassword.length() == 0) {
            oldPasswordErrorString = getResources().getString(R.string.firebase_login_error_empty_string);
            okToAttemptLogin = false;
            mOldPassword.setErrorEnabled(true);
            mOldPassword.setError(oldPasswordErrorString);
        }

        mNewPasswordAgain.setErrorEnabled(false);
        String newPasswordAgain = mNewPasswordAgainText.getText().toString().trim();
        if (newPasswordAgain.length() == 0) {
            newPasswordAgainErrorString = getResources().getString(R.string.firebase_login_error_empty_string);
            okToAttemptLogin = false;
            mNewPasswordAgain.setErrorEnabled(true);
            mNewPasswordAgain.setError(newPasswordAgainErrorString);
        }

        if(!okToAttemptLogin) {
            return okToAttemptLogin;
        }

        // Compares the untrimmed texts. For example, "abc" and "abc " both pass the trimmed
        // emptiness checks but fail here as a mismatch.
        mNewPasswordAgain.setErrorEnabled(false);
        newPasswordAgain = mNewPasswordAgainText.getText().toString();
        if (!newPasswordAgain.equals(mNewPasswordText.getText().toString())) {
            newPasswordAgainErrorString = getResources().getString(R.string.firebase_login_change_password_doesnt_match);
            okToAttemptLogin = false;
            mNewPasswordAgain.setErrorEnabled(true);
            mNewPasswordAgain.setError(newPasswordAgainErrorString);
        }

        return okToAttemptLogin;
    }

    private void showApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
        mIsUserInputChanged = true;
    }

    /**
     * Hides the done item only while nothing has been edited, so edits made before a pause keep it
     * visible.
     */
    private void hideApplyButton() {
        if (mIsUserInputChanged) {
            return;
        }
        mIsUserInputChanged = false;
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
    }

    protected void updateProgressBarState() {
        if (mFirebaseLoginManager.isBusyWithBlockingTask()) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Leaves by starting the account edit screen through the base class rather than finishing. The
     * toolbar navigation, the back key and the success event all use this path.
     */
    private void goBack() {
        blockingStartActivity(AccountEditActivity.class);
    }
}
