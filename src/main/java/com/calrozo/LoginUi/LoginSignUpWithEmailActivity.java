/*
 * Presents an email-and-password sign-up form and checks that both fields are filled before
 * handing them to the Firebase login manager taken from the Application. Results come back through
 * the listener installed in onResume, which refreshes the progress bar and passes each event to
 * onFirebaseLoginEvent. On success the user is sent to the email sign-in screen. On failure,
 * per-field errors and an optional toast are shown through handleErrors. The logo's height is
 * recorded once after the first layout so that the soft-keyboard handler can shrink the header and
 * restore it later.
 */
package com.calrozo.LoginUi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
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
import com.calrozo.firebaseLoginApi.FirebaseLoginManagerContainer;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;

public class LoginSignUpWithEmailActivity extends LoginBaseActivity
{
    private Toolbar mToolbar;
    private Button mSignUpButton;
    private View mTopMarginView;
    private View mTopBlockMargin;

    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private ImageView mLogoImage;
    private TextView mTermsTextView;
    private TextInputLayout mEmailInput;
    private TextInputLayout mPasswordInput;

    /**
     * Logo height in pixels after the first layout pass. It stays 0 until onGlobalLayout runs, and
     * onDisplayFrameRestored writes it back into the logo's layout params.
     */
    private int mInitialLogoSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firebase_login_sign_up);

        mToolbar = findViewById(R.id.firebase_sign_up_toolbar);

        // navigate back when click on back button
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {

                int itemId = menuItem.getItemId();

                if (itemId == R.id.toolbar_account_info_button)
                {
                    Intent intent = new Intent(LoginSignUpWithEmailActivity.this, LoginInformationActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });

        // The shared menu resource includes the account-info item, which is hidden on this screen
        // after inflation. That is why it has to be looked up through the toolbar's menu after
        // inflateMenu.
        Menu myMenu = mToolbar.getMenu();
        MenuItem menuItem = myMenu.findItem(R.id.toolbar_account_info_button);
        menuItem.setVisible(false);

        mSignUpButton = findViewById(R.id.firebase_sign_up_button);
        MiscUtils.setViewBackgroundTint(mSignUpButton, getResources().getColor(R.color.sign_in_button_color));

        mEmailTextView = findViewById(R.id.firebase_sign_up_enter_email);
        mPasswordTextView = findViewById(R.id.firebase_sign_up_enter_password);

        mEmailInput = findViewById(R.id.firebase_sign_up_enter_email_layout);
        mPasswordInput = findViewById(R.id.firebase_sign_up_enter_password_layout);

        mLogoImage = findViewById(R.id.firebase_login_sign_up_logo_image);
        mTermsTextView = findViewById(R.id.firebase_login_sign_up_terms);
        mTermsTextView.setText(generateTermsText(getResources()));
        // LinkMovementMethod is what makes the link spans in the generated terms text respond to
        // taps; without it they are drawn but do nothing.
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mLogoImage.setImageResource(AccountUiSettings.logoResId);

        mTopMarginView = findViewById(R.id.firebase_login_sign_up_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_login_sign_up_block_margin_top);

        mRootView = findViewById(R.id.firebase_login_sign_up_root);

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself after the first callback, so the height is captured
                // only once, before any keyboard-driven shrink. Later layouts would otherwise
                // overwrite it with the shrunken height.
                mInitialLogoSize = mLogoImage.getHeight();
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // checkInputFields sets its own field errors, so returning early leaves them
                // visible to the user.
                if (!checkInputFields())
                    return;

                // The email is trimmed, but the password is sent exactly as typed, the same way
                // checkInputFields tests them.
                mFirebaseLoginManager.startSignUpWithPassword(mEmailTextView.getText().toString().trim(),
                        mPasswordTextView.getText().toString());
                // The progress bar is refreshed right after starting the request so it reflects
                // the task that is now running.
                updateProgressBarState();
            }
        });

        mEmailTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit clears this field's error, whether it came from local validation or
                // from handleErrors.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        mPasswordTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mPasswordInput.setError(null);
                mPasswordInput.setErrorEnabled(false);
            }
        });

        // The Application must implement FirebaseLoginManagerContainer, or this cast throws
        // ClassCastException. The click handler above reads the field only at click time, so
        // assigning it here is early enough.
        mFirebaseLoginManager = ((FirebaseLoginManagerContainer)getApplication()).getFirebaseLoginManager();

        // 400dp converted to pixels for this device. For example, at a density of 2.625 this gives
        // 1050 px.
        final int softInputThreshold = (int) MiscUtils.dpToPx(this,400);

        initSoftKeyboardHandler(softInputThreshold, new OnSizeThresholdListener()
        {
            @Override
            public void onDisplayFrameShrank(int shrinkHeight)
            {
                mTopMarginView.setVisibility(View.GONE);
                mTermsTextView.setVisibility(View.GONE);
                mTopMarginView.setVisibility(View.GONE);
                mTopBlockMargin.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // The logo is sized to the toolbar height minus 16dp, and the 8dp margins set next
                // fill the gap above and below it. For example, a 56dp toolbar gives a 40dp logo.
                params.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(LoginSignUpWithEmailActivity.this,16));

                int logoMargin = (int)MiscUtils.dpToPx(LoginSignUpWithEmailActivity.this,8);
                params.setMargins(0, logoMargin,0,logoMargin);

                // requestLayout applies the changed params, and invalidate forces a redraw.
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                // shrinkHeight is passed to the base class's progress bar layout so it follows the
                // reduced frame.
                setProgressBarLayoutHeight(shrinkHeight);
            }

            @Override
            public void onDisplayFrameRestored()
            {
                mTopMarginView.setVisibility(View.VISIBLE);
                mTermsTextView.setVisibility(View.VISIBLE);
                mTopMarginView.setVisibility(View.VISIBLE);
                mTopBlockMargin.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // Restores the height captured on first layout and the original top-only margin,
                // undoing both changes made in onDisplayFrameShrank.
                params.height = mInitialLogoSize;
                params.setMargins(0,getResources().getDimensionPixelSize(R.dimen.ldp_space_x8),0,0);

                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                restoreProgressBarLayoutHeight();
            }
        });


        Analytics.trackOpenScreen(this,"kLDPAccountEmailSignUpScreenName");
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is reinstalled on every resume. Each event first refreshes the progress bar
        // and then reaches onFirebaseLoginEvent.
        setFirebaseLoginEventListener(new FirebaseLoginManager.FirebaseEventListener()
        {
            @Override
            public void onFirebaseEvent(final int eventCode, final Object... data)
            {
                updateProgressBarState();
                onFirebaseLoginEvent(eventCode, data);
            }
        });

        // Also refreshed here because a sign-up started earlier may have finished, or may still be
        // running, while the screen was paused.
        updateProgressBarState();
    }


    /**
     * email refills the email field and password the password field.
     */
    @Override
    protected void updateLoginManagerTaskParams(final String email, final String password)
    {
        mEmailTextView.setText(email);
        mPasswordTextView.setText(password);
    }

    /**
     * Clears both errors first, then checks each field on its own, so both can be flagged in one
     * pass; it returns false if either field is empty. Only the email is trimmed, so a password
     * made only of spaces counts as filled.
     */
    private boolean checkInputFields()
    {
        mEmailInput.setErrorEnabled(false);
        mPasswordInput.setErrorEnabled(false);

        boolean noErrors = true;

        if (mEmailTextView.getText().toString().trim().length() == 0)
        {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            noErrors = false;
        }

        if (mPasswordTextView.getText().toString().length() == 0)
        {
            mPasswordInput.setErrorEnabled(true);
            mPasswordInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            noErrors = false;
        }

        return noErrors;
    }

    /**
     * data must hold at least three entries: the email error, the password error and a general
     * message, and any of them may be null. Errors are enabled before setError and disabled again
     * when null, so an error left from validation does not linger. A null message shows no toast.
     */
    private void handleErrors(String[] data)
    {
        String emailError = data[0];
        String passwordError = data[1];
        String errorString = data[2];

        mEmailInput.setErrorEnabled(true);
        mPasswordInput.setErrorEnabled(true);

        mEmailInput.setError(emailError);
        mPasswordInput.setError(passwordError);

        if (emailError == null)
            mEmailInput.setErrorEnabled(false);

        if (passwordError == null)
            mPasswordInput.setErrorEnabled(false);

        if (errorString != null)
            ToastFactory.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }

    private void onUserSingUpSuccess()
    {
        // After registration the user goes to the email sign-in screen through the base class's
        // blockingStartActivity.
        blockingStartActivity(LoginSignInWithEmailActivity.class);
    }

    /**
     * Handle events from FirebaseLoginManager service
     */
    public void onFirebaseLoginEvent(final int event, final Object... data)
    {
        // Any event code not listed falls through the switch and is ignored.
        switch (event)
        {
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_NEW_USER_REGISTERED:
            {
                onUserSingUpSuccess();
                return;
            }

            // Both failure events rely on the manager passing a String[] as the whole varargs
            // array, so that the runtime type of data is String[]. Strings listed separately would
            // arrive as Object[], and the cast would throw.
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_NEW_USER_FAILED_TO_REGISTER:
            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_FAILED:
            {
                handleErrors((String[])data);
                return;
            }

            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_CONFLICT:
            {
                // Here data[0] is the provider already linked to the email. It is formatted into a
                // message shown as an email-field error, with no password error and no toast.
                String availableProvider = (String)data[0];
                String errorMessage = getResources().getString(R.string.firebase_login_conflicting_provider,availableProvider);

                handleErrors(new String[]{errorMessage,null,null});
                return;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    private void goBack()
    {
        // The system back button and the toolbar arrow both return to the provider selection
        // screen through navigateBack.
        navigateBack(LoginWithProvidersActivity.class);
    }
}
