/*
 * Password-reset screen: the user enters an email, it is checked for being non-empty, and the
 * reset request goes to the shared login manager from the base class. Results come back as events
 * through the listener registered in onResume, which first refreshes progress state and then
 * routes each event to onFirebaseLoginEvent. Errors end up on the email field or in a toast, and a
 * sent email leads back to the email sign-in screen. When the base class reports that the display
 * frame shrank past a 400 dp threshold, spacer views are hidden and the logo is shrunk; the logo's
 * first measured height is kept so it can be restored. The toolbar button, the sign-in button and
 * the back key all return to email sign-in.
 */
package com.calrozo.LoginUi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;

public class LoginRestorePasswordActivity extends LoginBaseActivity {
    private Toolbar mToolbar;

    private Button mResetPassword;
    private Button mSignIn;

    private TextView mEmailTextView;
    private TextInputLayout mEmailInput;

    private ImageView mLogoImage;
    private View mTopMarginView;
    private View mTopBlockMargin;
    private View mBottomBlockMargin;

    /**
     * Logo height measured after the first layout pass. It stays 0 until that pass runs, and
     * onDisplayFrameRestored puts this value back.
     */
    private int mInitialLogoSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_login_forgot_password);

        // mRootView is a base-class field, and it is assigned here before the layout listener and
        // keyboard handler below read it.
        mRootView = (FrameLayout)findViewById(R.id.firebase_forgot_password_screen_root);

        mToolbar = (Toolbar)findViewById(R.id.firebase_forgot_password_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        mResetPassword = (Button)findViewById(R.id.firebase_reset_password_button);
        mSignIn = (Button)findViewById(R.id.firebase_forgot_password_sign_up_button);

        MiscUtils.setViewBackgroundTint(mResetPassword, getResources().getColor(R.color.sign_in_button_color));

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        mEmailTextView = (TextView)findViewById(R.id.firebase_forgot_password_enter_email);
        mEmailInput = (TextInputLayout)findViewById(R.id.firebase_forgot_password_enter_email_layout);

        mEmailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the email error, so the message from the last failed attempt
                // disappears as soon as the user types.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        // small hack - this screen views should not be visible when soft keyboard is shown
        mLogoImage = (ImageView)findViewById(R.id.firebase_forgot_password_logo_image);
        mTopMarginView = findViewById(R.id.firebase_forgot_password_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_forgot_password_block_margin_top);
        mBottomBlockMargin = findViewById(R.id.firebase_forgot_password_block_margin_bottom);

        mLogoImage.setImageResource(AccountUiSettings.logoResId);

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

        // Threshold in pixels that is handed to the base class's soft keyboard handler together
        // with the shrink and restore callbacks.
        int thresholdPx = (int)MiscUtils.dpToPx(this, 400 /*dp*/);
        initSoftKeyboardHandler(thresholdPx, new LoginBaseActivity.OnSizeThresholdListener() {
            @Override
            public void onDisplayFrameShrank(int displayFrameHeight) {
                mTopMarginView.setVisibility(View.GONE);
                mTopBlockMargin.setVisibility(View.GONE);
                mBottomBlockMargin.setVisibility(View.GONE);

                LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // Logo height becomes the toolbar height minus 16 dp. For example, a 56 dp toolbar
                // gives a 40 dp logo, with the 8 dp margins set next above and below it.
                logoLayoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(LoginRestorePasswordActivity.this, 16));

                int logoMargin = (int)MiscUtils.dpToPx(LoginRestorePasswordActivity.this, 8);
                logoLayoutParams.setMargins(0, logoMargin, 0, logoMargin);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                // The progress bar layout is sized to the shrunken frame height that the base
                // class reports.
                setProgressBarLayoutHeight(displayFrameHeight);
            }

            @Override
            public void onDisplayFrameRestored() {
                mTopMarginView.setVisibility(View.VISIBLE);
                mTopBlockMargin.setVisibility(View.VISIBLE);
                mBottomBlockMargin.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // Restores the height saved by the one-shot layout listener, along with the normal
                // top margin and no bottom margin.
                logoLayoutParams.height = mInitialLogoSize;
                logoLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.ldp_space_x8), 0, 0);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                restoreProgressBarLayoutHeight();
            }
        });

        mResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops before any request when the email is blank, and the field then shows the
                // empty-string error.
                if(!checkInputFields()) return;

                // send the restore password email
                String email = mEmailTextView.getText().toString().trim();
                // The trimmed address is sent, so leading or trailing spaces typed by the user are
                // not part of the request.
                mFirebaseLoginManager.startSendRestorePasswordEmail(email);

                // Refreshes the base class's progress state right after the request has been
                // started.
                updateProgressBarState();
            }
        });

        Analytics.trackOpenScreen(this, "kLDPAccountRestorePasswordScreenName");
    }

    /**
     * Returns false and shows an error when the trimmed email is empty. The error is disabled
     * first, so an old message goes away once the input is valid.
     */
    private boolean checkInputFields() {
        boolean allFieldsOk = true;

        mEmailInput.setErrorEnabled(false);

        // check input strings
        if(mEmailTextView.getText().toString().trim().length() == 0) {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            allFieldsOk = false;
        }

        return allFieldsOk;
    }

    /**
     * errors must hold at least three entries, and index 1, the password slot, is not used on this
     * screen. A null email error disables the field error instead of leaving an empty one, and a
     * non-null common message is shown as a long toast.
     */
    private void handleErrors(String[] errors) {
        // 0 - email error
        // 1 - password error
        // 2 - common message
        String emailError = errors[0];

        String commonMessage = errors[2];

        mEmailInput.setErrorEnabled(true);

        mEmailInput.setError(emailError);

        if(emailError == null) {mEmailInput.setErrorEnabled(false);}

        if(commonMessage != null) {
            ToastFactory.makeText(this, commonMessage, Toast.LENGTH_LONG).show();}
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume, so events reach this instance each time it comes back to the
        // front. Progress state is refreshed before each event is handled.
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
        // Only the email is filled in, because this screen has no password field and the password
        // argument is dropped.
        mEmailTextView.setText(email);
    }

    /**
     * Returns true for the four event types handled below and false for any other type.
     */
    public boolean onFirebaseLoginEvent(int eventType, Object... objects) {
        boolean handled = false;
        switch (eventType) {
            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_CONFLICT: {
                // The first argument is the conflicting provider's name. It is formatted into the
                // message shown as the email field's error, with the other two slots left null.
                String provider = (String)objects[0];
                String errorMessage = getResources().getString(R.string.firebase_login_conflicting_provider, provider);
                handleErrors(new String[] {errorMessage, null, null});

                handled = true;}
                break;

            case FirebaseLoginConstants.EVENT_FIREBASE_RESTORE_PASSWORD_EMAIL_SEND_FAILED:
            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_FAILED: {
                // The varargs array itself is cast, so the sender must have passed a String[] laid
                // out as email error, password error and common message.
                String[] errors = (String[])objects;
                handleErrors(errors);

                handled = true;}
                break;

            case FirebaseLoginConstants.EVENT_FIREBASE_RESTORE_PASSWORD_EMAIL_SENT: {
                String message = getResources().getString(R.string.firebase_login_we_ve_sent_you_an_email_message) + "\n" +
                        getResources().getString(R.string.firebase_login_check_your_email_message);
                ToastFactory.makeText(this, message, Toast.LENGTH_LONG).show();

                // Once the reset email is sent, the user is taken to the email sign-in screen
                // after the toast.
                blockingStartActivity(LoginSignInWithEmailActivity.class);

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
     * The toolbar button, the sign-in button and the system back key all lead here, and always to
     * the email sign-in screen.
     */
    private void goBack() {
        navigateBack(LoginSignInWithEmailActivity.class);
    }
}
