/*
 * Email and password sign-in screen. Both fields are checked for input, and then the shared login
 * manager is asked to sign in; it signs out first when the entered email differs from the current
 * user or when that user still has to verify the email. Outcomes come back as events through the
 * listener set in onResume. A verified sign-in moves on to the server login screen, failures fill
 * field errors or a toast, and an unverified sign-in prefills the email and shows the verification
 * alert. On creation the email can be prefilled from flags kept after a reset or sign-up email was
 * sent, and the spacer views, terms text and logo size react to the base class's keyboard shrink
 * callbacks.
 */
package com.calrozo.LoginUi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.AccountUiSettings;
import com.calrozo.BaseActivities.LoginBaseActivity;
import com.calrozo.analytics.Analytics;
import com.calrozo.firebaseLoginApi.FirebaseLoginConstants;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;

public class LoginSignInWithEmailActivity extends LoginBaseActivity {
    private Toolbar mToolbar;

    private Button mSignInButton;
    private Button mRestorePassword;

    private TextView mEmailTextView;
    private TextView mPasswordTextView;

    private TextInputLayout mEmailInput;
    private TextInputLayout mPasswordInput;

    private ImageView mLogoImage;
    private TextView mTermsTextView;
    private View mTopMarginView;
    private View mTopBlockMargin;

    /**
     * Logo height from the first layout pass, used to undo the shrink; it is 0 until that pass
     * completes.
     */
    private int mInitialLogoSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_login_sign_in);

        mRootView = (FrameLayout)findViewById(R.id.firebase_sign_in_root);

        mToolbar = (Toolbar)findViewById(R.id.firebase_sign_in_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The menu brings an info action that opens LoginInformationActivity, but the item is
        // hidden right after this. The click listener returns true for any item.
        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.toolbar_account_info_button) {
                    Intent intent = new Intent(LoginSignInWithEmailActivity.this, LoginInformationActivity.class);
                    LoginSignInWithEmailActivity.this.startActivity(intent);
                }

                return true;
            }
        });

        MenuItem infoItem = mToolbar.getMenu().findItem(R.id.toolbar_account_info_button);
        infoItem.setVisible(false);

        mSignInButton = (Button)findViewById(R.id.firebase_sign_in_button);
        MiscUtils.setViewBackgroundTint(mSignInButton, getResources().getColor(R.color.sign_in_button_color));

        mEmailTextView = (TextView)findViewById(R.id.firebase_sign_in_enter_email);
        mPasswordTextView = (TextView)findViewById(R.id.firebase_sign_in_enter_password);

        mEmailInput = (TextInputLayout)findViewById(R.id.firebase_sign_in_enter_email_layout);
        mPasswordInput = (TextInputLayout)findViewById(R.id.firebase_sign_in_enter_password_layout);

        mLogoImage = (ImageView)findViewById(R.id.firebase_login_sign_in_logo_image);

        mTermsTextView = (TextView)findViewById(R.id.firebase_login_sign_in_terms);
        // The terms text comes from the base class, and LinkMovementMethod makes any links in it
        // respond to taps.
        mTermsTextView.setText(generateTermsText(getResources()));
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mLogoImage.setImageResource(AccountUiSettings.logoResId);

        // these views are hidden while the soft keyboard is shown
        mTopMarginView = findViewById(R.id.firebase_login_sign_in_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_login_sign_in_block_margin_top);

        mRestorePassword = (Button)findViewById(R.id.firebase_login_forgot_password_button);

        // remember the initial logo height after the first layout pass
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mInitialLogoSize = mLogoImage.getHeight();
                // Removed after the first call so that later layouts, including those caused by
                // shrinking the logo, cannot overwrite the remembered height.
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });


        mEmailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the email clears only the email error and leaves any password error in
                // place.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        mPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the password clears only the password error, the same way the email
                // watcher does.
                mPasswordInput.setError(null);
                mPasswordInput.setErrorEnabled(false);
            }
        });

        // Threshold in pixels that is handed to the base class's soft keyboard handler together
        // with the callbacks below.
        int thresholdPx = (int)MiscUtils.dpToPx(this, 400 /*dp*/);
        final LoginSignInWithEmailActivity context = LoginSignInWithEmailActivity.this;

        OnSizeThresholdListener listener = new OnSizeThresholdListener() {
            @Override
            public void onDisplayFrameShrank(int displayFrameHeight) {
                MyLog.d("sign in with email screen display frame shrank: " + displayFrameHeight);
                mTopMarginView.setVisibility(View.GONE);
                mTermsTextView.setVisibility(View.GONE);
                mTopMarginView.setVisibility(View.GONE);
                mTopBlockMargin.setVisibility(View.GONE);

                LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // Logo height becomes the toolbar height minus 16 dp. For example, a 56 dp toolbar
                // gives a 40 dp logo, with 8 dp margins above and below it.
                logoLayoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(context, 16));

                int logoMargin = (int)MiscUtils.dpToPx(context, 8);
                logoLayoutParams.setMargins(0, logoMargin, 0, logoMargin);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                // The progress bar layout is sized to the shrunken frame height passed in by the
                // base class.
                setProgressBarLayoutHeight(displayFrameHeight);
            }

            @Override
            public void onDisplayFrameRestored() {
                MyLog.d("sign in with email screen display frame restored");
                mTopMarginView.setVisibility(View.VISIBLE);
                mTermsTextView.setVisibility(View.VISIBLE);
                mTopMarginView.setVisibility(View.VISIBLE);
                mTopBlockMargin.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // Restores the logo height recorded by the one-shot layout listener and the normal
                // top margin.
                logoLayoutParams.height = mInitialLogoSize;
                logoLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.ldp_space_x8), 0, 0);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                restoreProgressBarLayoutHeight();
            }
        };

        initSoftKeyboardHandler(thresholdPx, listener);

        mRestorePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset screen, whose back navigation returns here.
                blockingStartActivity(LoginRestorePasswordActivity.class);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkInputFields()) return;

                // The trimmed email is used both for the comparison with the current user and for
                // the request, while the password is passed as typed.
                String email = mEmailTextView.getText().toString().trim();

                // sign out first if the entered email differs from the currently signed in account
                if(!email.equals(mFirebaseLoginManager.getCurrentUserEmail()))
                    mFirebaseLoginManager.signOut();

                // If the current user still has to verify the email, that session is ended before
                // signing in again. Both branches then send the same email and password.
                if(mFirebaseLoginManager.shouldVerifyEmail()) {
                    mFirebaseLoginManager.signOut();
                    mFirebaseLoginManager.startSignInWithEmail(
                            email,
                            mPasswordTextView.getText().toString());
                }
                else {
                    mFirebaseLoginManager.startSignInWithEmail(
                            email,
                            mPasswordTextView.getText().toString());
                }

                // Refreshes the base class's progress state right after sign-in has been started.
                updateProgressBarState();
            }
        });

        // Each call is passed false, and || short-circuits: if the restore-password call returns
        // true, the sign-up call is not made. Either one returning true prefills the email saved
        // by the manager.
        if (mFirebaseLoginManager.alterRestorePasswordEmailSentFlag(false) ||
                mFirebaseLoginManager.alterSignUpEmailSentFlag(false) )
            mEmailTextView.setText(mFirebaseLoginManager.getSavedEmailForStateFlag());

        // The alert is shown only on a fresh start and not when the activity is recreated from
        // saved state, so it doesn't come back after a configuration change.
        boolean shouldShowAlert = savedInstanceState == null;
        updateUserSignInStatus(shouldShowAlert);

        MyLog.d("LoginSingInWithEmailActivity new instance was created");

        Analytics.trackOpenScreen(this, "kLDPAccountEmailSignInScreenName");
    }

    /**
     * Does nothing unless the manager reports that the email still needs verifying. In that case
     * the current user's email fills the field, and the alert appears only when the caller asks
     * for it.
     */
    private void updateUserSignInStatus(boolean shouldShowVerificationAlert){
        // if the signed in user still has to verify the email - prefill it and optionally show the alert
        if(mFirebaseLoginManager.shouldVerifyEmail()) {
            mEmailTextView.setText(mFirebaseLoginManager.getCurrentUserEmail());

            if(shouldShowVerificationAlert)
                mFirebaseLoginManager.showEmailVerificationAlert(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume, so events reach this instance whenever it is in front.
        // Progress state is refreshed before each event is dispatched.
        setFirebaseLoginEventListener(new FirebaseLoginManager.FirebaseEventListener() {
            @Override
            public void onFirebaseEvent(int eventType, Object... objects) {
                updateProgressBarState();
                onFirebaseLoginEvent(eventType, objects);
            }
        });

        updateProgressBarState();
    }

    @Override
    protected void updateLoginManagerTaskParams(String email, String password) {
        // Fills both fields with the values the base class passes in.
        mEmailTextView.setText(email);
        mPasswordTextView.setText(password);
    }

    private void onUserSingedInAndVerified() {
        // When Settings.DEBUG is set, a long toast names the signed-in user. In every case the
        // server login screen is started next.
        if(Settings.DEBUG) {
            ToastFactory.makeText(this,
                    "[DEBUG] User " + mFirebaseLoginManager.getCurrentUserEmail() + " is logged in and email is verified. Starting to send data to the server",
                    Toast.LENGTH_LONG).show();
        }

        blockingStartActivity(LoginToServerWithFirebaseActivity.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Both fields are checked in one pass so each can show its own error. The email is trimmed but
     * the password is not, so a password made only of spaces passes.
     */
    private boolean checkInputFields() {
        boolean allFieldsOk = true;

        mEmailInput.setErrorEnabled(false);
        mPasswordInput.setErrorEnabled(false);

        // check input strings
        if(mEmailTextView.getText().toString().trim().length() == 0) {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            allFieldsOk = false;
        }

        if(mPasswordTextView.getText().toString().length() == 0) {
            mPasswordInput.setErrorEnabled(true);
            mPasswordInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            allFieldsOk = false;
        }

        return allFieldsOk;
    }

    /**
     * errors must hold at least three entries: email error, password error and common message.
     * Each field error is enabled and then disabled again when its entry is null, and a non-null
     * common message becomes a long toast.
     */
    private void handleErrors(String[] errors) {
        // 0 - email error
        // 1 - password error
        // 2 - common message
        String emailError = errors[0];
        String passwordError = errors[1];
        String commonMessage = errors[2];

        mEmailInput.setErrorEnabled(true);
        mPasswordInput.setErrorEnabled(true);

        mEmailInput.setError(emailError);
        mPasswordInput.setError(passwordError);

        if(emailError == null) {mEmailInput.setErrorEnabled(false);}
        if(passwordError == null) {mPasswordInput.setErrorEnabled(false);}

        if(commonMessage != null) {
            ToastFactory.makeText(this, commonMessage, Toast.LENGTH_LONG).show();}
    }

    /**
     * Returns true for the five event types handled below and false for any other type.
     */
    public boolean onFirebaseLoginEvent(int eventType, Object... objects) {
        boolean handled = false;
        switch (eventType) {
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_SIGNED_IN_EMAIL_VERIFIED: {
                onUserSingedInAndVerified();
                handled = true;
                break;
            }

            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_EMAIL:
            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_FAILED: {
                // The varargs array itself is cast, so the sender must have passed a String[] in
                // the three-slot layout that handleErrors reads.
                String[] errors = (String[])objects;
                handleErrors(errors);
                handled = true;
                break;
            }

            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_CONFLICT: {
                // The first argument is the conflicting provider's name, which is shown as the
                // email field's error.
                String provider = (String)objects[0];
                String errorMessage = getResources().getString(R.string.firebase_login_conflicting_provider, provider);
                handleErrors(new String[] {errorMessage, null, null});
                handled = true;
                break;
            }

            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_SIGNED_IN_EMAIL_NOT_VERIFIED: {
                // Always shows the verification alert, unlike onCreate, where the alert depends on
                // whether the activity was recreated.
                updateUserSignInStatus(true);
                handled = true;
                break;
            }

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Both toolbar navigation and the back key go to the providers screen rather than to whichever
     * screen opened this one.
     */
    private void goBack() {
        navigateBack(LoginWithProvidersActivity.class);
    }
}
