/*
 * Shows the entry login screen with email sign-up, email sign-in, Google and Facebook. Each
 * provider button first signs out of the shared Firebase login manager and then starts that
 * provider's flow. The provider's result comes back through onActivityResult and is passed on to
 * Firebase as a sign-in call. Firebase reports the outcome as an event to onFirebaseLoginEvent,
 * which either opens the server-login screen or shows a toast. Listeners for Firebase and user-API
 * events are installed in onResume, and each one refreshes the progress bar. A two-pass layout
 * listener gives the Google and Facebook containers a common width before showing them.
 */
package com.calrozo.LoginUi;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.calrozo.AccountUiSettings;
import com.calrozo.BaseActivities.LoginBaseActivity;
import com.calrozo.analytics.Analytics;
import com.calrozo.firebaseLoginApi.FirebaseLoginConstants;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.firebaseLoginApi.FirebaseLoginManagerContainer;
import com.calrozo.firebaseLoginApi.GoogleApiManager;
import com.calrozo.firebaseLoginApi.GoogleApiManagerContainer;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginWithProvidersActivity extends LoginBaseActivity {

    private ImageView mAppLogo;
    private Button mSignUpButton;
    private Button mSignInButton;
    private View mGoogleButton;
    private View mFacebookButton;
    private FrameLayout mGoogleContainer;
    private FrameLayout mFacebookContainer;
    private TextView    mTermsTextView;
    /**
     * Counts width-equalizing passes of the layout listener: 0 means the widths still have to be
     * set, and any other value means the next pass reveals the containers.
     */
    private int mLayoutCalls = 0;

    private Toolbar mToolbar;

    /**
     * Receives Facebook SDK activity results; onActivityResult forwards every non-Google request
     * code to it, and connectToFacebook registers its login callback on it.
     */
    private CallbackManager mFacebookCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_with_providers);

        mRootView = (FrameLayout) findViewById(R.id.firebase_login_main_screen_root);

        mToolbar = (Toolbar) findViewById(R.id.firebase_login_main_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_account_info_button) {
                    Intent intent = new Intent(LoginWithProvidersActivity.this, LoginInformationActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });
        MenuItem item = mToolbar.getMenu().findItem(R.id.toolbar_account_info_button);
        // The info item is hidden right after inflation, so the info entry does not show on this
        // screen.
        item.setVisible(false);

        mAppLogo = (ImageView) findViewById(R.id.firebase_login_logo_image);
        mAppLogo.setImageResource(AccountUiSettings.logoResId);
        mSignInButton = (Button) findViewById(R.id.firebase_main_login_sign_in_button);
        mGoogleButton = findViewById(R.id.firebase_main_login_google_button);
        mFacebookButton = findViewById(R.id.firebase_main_login_facebook_button);

        mSignUpButton = (Button) findViewById(R.id.firebase_main_login_sign_up_button);
        mGoogleContainer = (FrameLayout) findViewById(R.id.firebase_main_login_google_button_container);
        mFacebookContainer = (FrameLayout) findViewById(R.id.firebase_main_login_facebook_button_container);

        mTermsTextView = (TextView) findViewById(R.id.firebase_main_login_terms);
        mTermsTextView.setText(generateTermsText(getResources()));
        // LinkMovementMethod makes the links in the generated terms text respond to taps; without
        // it the spans are drawn but cannot be clicked.
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Created once per activity instance; it has to exist before a Facebook login starts so
        // that the SDK result can be routed to it.
        mFacebookCallbackManager = CallbackManager.Factory.create();

        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing out of Firebase first drops any previous session before the new Facebook
                // login. mFirebaseLoginManager is assigned further down in onCreate, which
                // finishes before any click is delivered.
                mFirebaseLoginManager.signOut();

                Analytics.trackUserLoginStarted("Facebook");
                connectToFacebook();
            }
        });

        mGoogleButton.setBackgroundColor(getResources().getColor(R.color.ldp_color_google_button));
        mFacebookButton.setBackgroundColor(getResources().getColor(R.color.ldp_color_facebook_button));

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockingStartActivity(LoginSignUpWithEmailActivity.class);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockingStartActivity(LoginSignInWithEmailActivity.class);
            }
        });

        // Taken from the Application, which must implement FirebaseLoginManagerContainer, or this
        // cast throws ClassCastException.
        mFirebaseLoginManager = ((FirebaseLoginManagerContainer)getApplication()).getFirebaseLoginManager();
        mFirebaseLoginManager.printCurrentUserInfoToLog();

        mGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseLoginManager.signOut();
                startLoginWithGoogle();
            }
        });

        // Runs on every layout pass until it is removed. The first pass reads both container
        // widths, takes the larger one, caps it at the max button width and writes it to both. For
        // example, Facebook 300px, Google 260px and max 280px give 300, capped to 280 for both.
        // requestLayout triggers another pass, and on that pass the containers are made visible
        // and the listener removes itself.
        mGoogleButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        //needed to ensure that two buttons (google and facebook) have the same width
                        //for better look (limited by the max button width dimension)
                        if(mLayoutCalls == 0) {
                            int w1 = mFacebookContainer.getWidth();
                            int w2 = mGoogleContainer.getWidth();

                            int max = getResources().getDimensionPixelSize(R.dimen.ldp_firebase_login_screen_max_button_width);

                            // After these two lines w2 equals min(max(w1, w2), max).
                            if(w1 > w2) w2 = w1;
                            if(w2 > max) w2 = max;


                            mFacebookContainer.getLayoutParams().width = w2;
                            mGoogleContainer.getLayoutParams().width = w2;

                            mFacebookContainer.requestLayout();
                            mGoogleContainer.requestLayout();
                            mFacebookContainer.invalidate();
                            mGoogleContainer.invalidate();

                            mLayoutCalls++;
                        } else {
                            //and be visible only when layout is done
                            mFacebookContainer.setVisibility(View.VISIBLE);
                            mGoogleContainer.setVisibility(View.VISIBLE);
                            // removeGlobalOnLayoutListener is the deprecated name, hence the
                            // SuppressWarnings; removing the listener stops later layout passes
                            // from running this code again.
                            mGoogleButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });

        Analytics.trackOpenScreen(this, "kLDPAccountSignInScreenName");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Installed on every resume. The progress bar is refreshed before the event is dispatched.
        setFirebaseLoginEventListener(new FirebaseLoginManager.FirebaseEventListener() {
            @Override
            public void onFirebaseEvent(int eventType, Object... params) {
                updateProgressBarState();
                onFirebaseLoginEvent(eventType, params);
            }
        });

        // Both user-API outcomes only refresh the progress bar; task codes, responses and messages
        // are not inspected here.
        setUserApiManagerEventListener(new UserApiManager.OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskCode, JSONObject response) {
                updateProgressBarState();
            }

            @Override
            public void onTaskFailed(int taskCode, String message) {
                updateProgressBarState();
            }
        });

        // Syncs the progress bar right away instead of waiting for the next event.
        updateProgressBarState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google results are recognised by GoogleApiManager.RC_SIGN_IN. On success the account
        // goes to Firebase; on failure the status text is logged, shown and tracked.
        if(requestCode == GoogleApiManager.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                startSignInWithGoogle(acct);
            } else {
                MyLog.e("Google sign in failed: " + result.getStatus().toString());
                ToastFactory.makeText(this, "Google sign in failed: " + result.getStatus().toString(), Toast.LENGTH_LONG).show();
                Analytics.trackUserLoginFailed("Google", "Error: "  + result.getStatus().toString());
            }
            MyLog.d("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by google api");

        } else {
            // Any other request code goes to the Facebook CallbackManager, which returns true only
            // when the code belongs to the Facebook SDK; otherwise the result is ignored.
            if(mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)) {
                MyLog.d("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by facebook callbackManager");
            }
        }
    }

    private void startLoginWithGoogle() {
        Analytics.trackUserLoginStarted("Google");
        // The application must implement GoogleApiManagerContainer for this cast to succeed. A
        // true return means the Google flow was launched and its result comes back to
        // onActivityResult under RC_SIGN_IN.
        boolean result = ((GoogleApiManagerContainer)getApplication()).getGoogleApiManager().signIn(this, GoogleApiManager.RC_SIGN_IN);
        if(!result) {
            //another login is already in progress
            ToastFactory.makeText(this, getResources().getString(R.string.firebase_login_already_in_progress), Toast.LENGTH_LONG).show();
            Analytics.trackUserLoginFailed("Google", "login already in progress");
        }
    }

    protected void connectToFacebook() {
        //log out first so that a fresh facebook token is requested on every login attempt
        LoginManager.getInstance().logOut();
        // Requests email, photos and public profile read permissions; the SDK's result returns
        // through onActivityResult to mFacebookCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("email", "user_photos", "public_profile"));

        // A callback is registered on mFacebookCallbackManager each time this method runs.
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {

                        // On success a Graph "me" request fetches the profile with the new access
                        // token, and only its completion hands the login to Firebase.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                        // A Graph error ends the flow with a toast and a log
                                        // entry. No analytics failure is tracked on this path, and
                                        // Firebase is not called.
                                        if(graphResponse.getError() != null) {
                                            MyLog.e("Failed to login into facebook: " + graphResponse.getError().getErrorMessage());
                                            ToastFactory.makeText(LoginWithProvidersActivity.this, graphResponse.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            MyLog.d("Login to facebook JSON result: " + jsonObject);

                                            // optString returns a default instead of throwing when
                                            // a field such as email is missing from the profile
                                            // JSON.
                                            String id = jsonObject.optString("id");
                                            String name = jsonObject.optString("name");
                                            String email = jsonObject.optString("email");
                                            // The avatar address is built from the profile id and
                                            // requests the large picture size.
                                            String avatarURL = "http://graph.facebook.com/" + id + "/picture?type=large";

                                            MyLog.d("facebook:onSuccess:" + loginResult);
                                            mFirebaseLoginManager.startSignInWithFacebook(email, name, avatarURL, loginResult.getAccessToken());
                                            updateProgressBarState();
                                        }
                                    }
                                });

                        // The fields parameter limits the response to id, name and email, the
                        // three values read in onCompleted.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only records analytics; no toast is shown.
                        Analytics.trackUserLoginFailed("Facebook", "cancelled");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        ToastFactory.makeText(LoginWithProvidersActivity.this, MyTextUtils.getErrorMessageFromException(error), Toast.LENGTH_LONG).show();
                        MyLog.e("Failed to log into facebook: " + error.toString());
                        Analytics.trackUserLoginFailed("Facebook", "error: " + error.getMessage());
                    }
                });
    }

    /**
     * Hands the account to Firebase and refreshes the progress bar at once; the outcome arrives
     * later as a Firebase event.
     */
    private void startSignInWithGoogle(GoogleSignInAccount googleAcct) {
        mFirebaseLoginManager.startSignInWithGoogle(googleAcct);
        updateProgressBarState();
    }

    /**
     * Every branch returns true. A successful Facebook or Google sign-in opens
     * LoginToServerWithFirebaseActivity, and error events carry their message in params.
     */
    public boolean onFirebaseLoginEvent(int eventType, Object... params) {
        switch (eventType) {
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_FACEBOOK:
                blockingStartActivity(LoginToServerWithFirebaseActivity.class);
                return true;
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_SIGNED_IN_WITH_GOOGLE:
                blockingStartActivity(LoginToServerWithFirebaseActivity.class);
                return true;
            case FirebaseLoginConstants.EVENT_FIREBASE_ON_USER_FAILED_TO_SIGN_IN_WITH_CREDENTIALS:
                // params[0] must be a String message, or the cast throws ClassCastException.
                ToastFactory.makeText(this, (String)params[0], Toast.LENGTH_LONG).show();
                return true;
            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_FAILED: {
                String errStr = (String)params[0];
                if(errStr == null) {
                    // Falls back to params[2] when params[0] is null, so in that case the event
                    // must carry at least three parameters.
                    errStr = (String)params[2];
                }

                ToastFactory.makeText(this, errStr, Toast.LENGTH_LONG).show();
                return true;
            }

            case FirebaseLoginConstants.EVENT_FIREBASE_FETCH_PROVIDERS_FOR_EMAIL_CONFLICT: {
                ToastFactory.makeText(LoginWithProvidersActivity.this,
                        getResources().getString(R.string.firebase_login_conflicting_provider, (String)params[0]), Toast.LENGTH_LONG).show();
                return true;
            }

            case FirebaseLoginConstants.EVENT_FIREBASE_USER_LOGGED_OUT: {
                updateProgressBarState();
                return true;
            }

            default:
                // Any event not listed above, including unknown types, calls
                // replaceActivityForUserLoginStatus.
                replaceActivityForUserLoginStatus();
                return true;
        }
    }
}
