/*
 * Wraps Firebase email/password, Google and Facebook sign-in behind one object that reports
 * outcomes to registered listeners as integer event codes, with optional data. Each start entry
 * point first asks Firebase which sign-in methods the email already has. If another method owns
 * the account, it fires a conflicting-provider event; otherwise it chains into the real sign-in,
 * sign-up or password-reset call. One busy code in mLoginState is set before each asynchronous
 * call and reset to NOT_BUSY in its callback, and the sign-in methods and the provider lookup
 * return early while a blocking task is reported. Last-login details, sent-email flags and the
 * last provider are kept in one private SharedPreferences file.
 */
package com.calrozo.firebaseLoginApi;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;

import java.util.ArrayList;
import java.util.List;

public class FirebaseLoginManager
{
    /**
     * Sign-in method identifiers as Firebase returns them; fetchProvidersForEmail and
     * shouldVerifyEmail compare fetched strings against these with equals, so they must match
     * exactly.
     */
    public static final String FIREBASE_LOGIN_PROVIDER_PASSWORD = "password";
    public static final String FIREBASE_LOGIN_PROVIDER_GOOGLE = "google.com";
    public static final String FIREBASE_LOGIN_PROVIDER_FACEBOOK = "facebook.com";

    /**
     * Event codes passed as eventType to every listener; listeners switch on these values, so each
     * code must stay distinct from the others.
     */
    private static final int FIREBASE_EVENT_SIGN_UP_WITH_EMAIL_SUCCESS = 0;
    private static final int FIREBASE_EVENT_SIGN_UP_WITH_EMAIL_FAILED = 1;

    private static final int FIREBASE_EVENT_LOG_IN_WITH_EMAIL_EMAIL_NOT_VERIFIED = 2;
    private static final int FIREBASE_EVENT_LOG_IN_WITH_EMAIL_SUCCESS = 3;

    private static final int FIREBASE_EVENT_LOG_IN_WITH_EMAIL_FAILED = 4;

    private static final int FIREBASE_EVENT_LOG_IN_WITH_FACEBOOK_SUCCESS = 5;

    private static final int FIREBASE_EVENT_LOG_IN_WITH_GOOGLE_SUCCESS = 6;
    private static final int FIREBASE_EVENT_LOG_IN_WITH_CREDENTIALS_FAILED = 7;

    private static final int FIREBASE_EVENT_RESTORE_PASSWORD_EMAIL_SENT = 9;
    private static final int FIREBASE_EVENT_RESTORE_PASSWORD_EMAIL_NOT_SENT = 10;

    private static final int FIREBASE_EVENT_CHANGE_USER_NAME_SUCCESS = 15;
    private static final int FIREBASE_EVENT_CHANGE_USER_NAME_FAILED = 14;

    private static final int FIREBASE_EVENT_CHANGE_PASSWORD_SUCCESS = 17;
    private static final int FIREBASE_EVENT_CHANGE_PASSWORD_FAILED = 16;

    private static final int FIREBASE_EVENT_FETCH_PROVIDERS_FOR_EMAIL_FAILED = 18;
    private static final int FIREBASE_EVENT_FETCH_PROVIDERS_FOR_EMAIL_CONFLICTING_PROVIDER = 19;

    private static final int FIREBASE_EVENT_LOG_OUT_FROM_GOOGLE = 20;

    // Login state codes
    private static final int NOT_BUSY = 0;
    private static final int BUSY_WITH_SIGN_IN_EMAIL = 2;
    private static final int BUSY_WITH_SEND_RESTORE_PASSWORD_EMAIL = 5;
    private static final int BUSY_WITH_SIGN_IN_GOOGLE = 7;
    private static final int BUSY_WITH_SIGN_IN_FACEBOOK = 8;
    private static final int BUSY_WITH_CHANGE_USER_NAME = 14;
    private static final int BUSY_WITH_CHANGE_PASSWORD = 17;
    private static final int BUSY_WITH_LOG_OUT_FROM_GOOGLE = 19;
    private static final int BUSY_WITH_SIGN_UP = 21;

    /**
     * Keys in the manager's private preferences file: the two flags record that a verification or
     * reset email went out, and the last-task email records which address it went to.
     */
    private static final String PARAM_FLAG_SIGN_UP_EMAIL_SENT = "FirebaseLoginWorker_SP_FLAG_SIGN_UP_EMAIL_SENT";
    private static final String PARAM_FLAG_RESTORE_PASSWORD_EMAIL_SENT = "FirebaseLoginWorker_SP_FLAG_RESTORE_PASSWORD_EMAIL_SENT";
    private static final String PARAM_LAST_TASK_EMAIL = "FirebaseLoginWorker_SP_LAST_TASK_EMAIL";

    /**
     * Keys for the last-login fields loaded in the constructor and written together by
     * saveSharedPreferences.
     */
    private static final String PARAM_LAST_LOGIN_GOOGLE_ID = "SP_LAST_LOGIN_GOOGLE_ID";
    private static final String PARAM_USER_NAME_FROM_PROVIDER = "SP_USER_NAME_FROM_PROVIDER";
    private static final String PARAM_IS_LAST_LOGIN_WITH_GOOGLE = "SP_IS_LAST_LOGIN_WITH_GOOGLE";
    private static final String PARAM_USER_FACEBOOK_PHOTO_URL = "SP_USER_FACEBOOK_PHOTO_URL";

    /**
     * Key for the provider label ("Email", "Facebook" or "Google") written by
     * handleUserLoggedInToFirebase and read back by getUserLoginProvider.
     */
    private static final String PARAM_USER_NAME_LAST_LOGIN_PROVIDER = "SP_USER_NAME_LAST_LOGIN_PROVIDER";

    private GoogleApiManager mGoogleApiManager;

    /**
     * Callback for all outcomes; eventData is empty for plain successes, one string for a
     * conflicting provider name or a Google id, and three strings (email slot, password slot,
     * general slot) for field errors.
     */
    public interface FirebaseEventListener
    {
        void onFirebaseEvent(int eventType, Object... eventData);
    }

    private boolean mLastRequestCancelledServerWorkerBusy = false;

    private FirebaseAuth mAuth;

    /**
     * Listeners in registration order; duplicates are allowed, and a listener added twice is
     * called twice per event.
     */
    private ArrayList<FirebaseEventListener> mFirebaseEventListeners;

    private LoginState mLoginState;

    /**
     * In-memory copies of persisted values; any change must go through saveSharedPreferences to
     * survive a restart.
     */
    private boolean mIsLastLoginWithGoogle = false;
    private String mLastLoginGoogleId = "";
    private String mUserNameFromProvider = "";
    private Application mApp;

    /**
     * Builds the manager from the application context so preference and string lookups do not hold
     * a screen. It restores the Google login fields and the provider user name from preferences,
     * then leaves the state at NOT_BUSY, ready for the first request.
     */
    public FirebaseLoginManager(Application app, GoogleApiManager googleApiManager)
    {
        mFirebaseEventListeners = new ArrayList<>();
        mAuth = FirebaseAuth.getInstance();

        mApp = app;
        mGoogleApiManager = googleApiManager;

        mLoginState = new LoginState();

        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mIsLastLoginWithGoogle = settings.getBoolean(PARAM_IS_LAST_LOGIN_WITH_GOOGLE, false);
        mLastLoginGoogleId = settings.getString(PARAM_LAST_LOGIN_GOOGLE_ID, "");
        mUserNameFromProvider = settings.getString(PARAM_USER_NAME_FROM_PROVIDER, "");

        saveUserDataToSharedPreferences();
        mLoginState.setState(NOT_BUSY);
    }

    /**
     * The varargs params array reaches each listener unchanged. Callers that pass a String[] cast
     * it to Object[] so the three slots arrive as three eventData entries.
     */
    private void fireLoginEvent(int event, Object...params)
    {
        // Listeners are called in the order they were added, on the thread that fires the event.
        // A copy is iterated, since screens remove their listener from inside onFirebaseEvent.
        for (FirebaseEventListener listener : new ArrayList<>(mFirebaseEventListeners))
        {
            listener.onFirebaseEvent(event, params);
        }
    }

    /**
     * No duplicate check is made, so registering the same listener twice doubles its notifications
     * until it is removed twice.
     */
    public void addLoginEventListener(FirebaseEventListener listener)
    {
        mFirebaseEventListeners.add(listener);
    }

    public void removeLoginEventListener(FirebaseEventListener listener)
    {
        mFirebaseEventListeners.remove(listener);
    }

    /**
     * Captures the signed-in user when the dialog is built, so the resend button sends to that
     * account even if the current user later changes. OK only dismisses the dialog. Call this only
     * while a user is signed in, because the resend handler dereferences that captured user.
     */
    public void showEmailVerificationAlert(Context context)
    {
        final FirebaseUser user = mAuth.getCurrentUser();

        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(
                        R.string.firebase_login_account_verification_email_sent))
                .setPositiveButton(context.getResources().getString(android.R.string.ok), null)
                .setNegativeButton(context.getResources().getString(
                        R.string.firebase_login_resend_email), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        user.sendEmailVerification();
                    }
                })
                .show();
    }

    /**
     * Email of the most recent request that got past the busy guard in fetchProvidersForEmail; it
     * is stored by the alter flag methods when a flag is set to true.
     */
    public String getCurrentTaskEmail()
    {
        return mCurrentTaskEmail;
    }

    /**
     * Password captured for email sign-in and sign-up requests only; for Google, Facebook and
     * restore-password requests it is null.
     */
    public String getCurrentTaskPassword()
    {
        return mCurrentTaskPassword;
    }

    /**
     * Returns the raw busy code, NOT_BUSY when idle.
     */
    public int getState()
    {
        return mLoginState.getState();
    }

    /**
     * Writes the three last-login fields with commit, which blocks until the write is on disk, so
     * a restart right after sign-in or sign-out reads the new values.
     */
    private void saveSharedPreferences()
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(PARAM_IS_LAST_LOGIN_WITH_GOOGLE, mIsLastLoginWithGoogle);
        editor.putString(PARAM_LAST_LOGIN_GOOGLE_ID, mLastLoginGoogleId);
        editor.putString(PARAM_USER_NAME_FROM_PROVIDER, mUserNameFromProvider);
        editor.commit();

        saveUserDataToSharedPreferences();
    }

    /**
     * Name taken from the last start call: the email for email sign-in and sign-up, the Google
     * display name, or the Facebook user name; signOut does not clear it.
     */
    public String getUserNameFromProvider()
    {
        return mUserNameFromProvider;
    }

    /**
     * A linked Google or Facebook provider exempts the user from verification. Otherwise the
     * result is true only when a user is signed in and unverified. Example: providers ["password"]
     * with an unverified email gives true; ["password", "google.com"] gives false whatever the
     * verified flag; no signed-in user gives false.
     */
    public boolean shouldVerifyEmail()
    {
        FirebaseUser user = mAuth.getCurrentUser();

        if (user != null)
        {
            // The user is known to be non-null here, which getUserProviderNamesArray requires.
            String[] providers = getUserProviderNamesArray();

            // The provider list is joined only for the debug log; the string ends with a trailing
            // ", ".
            String providerString = "";
            for (String provider : providers)
            {
                providerString += provider + ", ";
            }
            MyLog.d( "Checking if user should verify email. Providers: " + providerString);

            for (String provider : providers)
            {
                if (provider != null && (
                        provider.equals(FirebaseLoginManager.FIREBASE_LOGIN_PROVIDER_GOOGLE) ||
                                provider.equals(FirebaseLoginManager.FIREBASE_LOGIN_PROVIDER_FACEBOOK)))
                {
                    return false;
                }
            }
        }

        // The current user is read again after the provider loop, so this line decides both the
        // no-user and the email-provider-only cases.
        user = mAuth.getCurrentUser();
        return (user != null && !user.isEmailVerified());
    }

    /**
     * True only when a user is signed in and shouldVerifyEmail is false, for example any Google or
     * Facebook user, or a verified email user.
     */
    public boolean isUserSignedInAndEmailVerified()
    {
        return (mAuth.getCurrentUser() != null && !shouldVerifyEmail());
    }

    /**
     * Returns null when nobody is signed in, while getCurrentUserId returns an empty string in the
     * same case, so callers must check each in its own way.
     */
    public String getCurrentUserEmail()
    {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null)
        {
            return user.getEmail();
        }
        return null;
    }

    public String getCurrentUserId()
    {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null)
        {
            return "";
        }
        return user.getUid();
    }
    /**
     * The two flag getters read the persisted value directly, so they survive a restart until the
     * matching alter method clears them.
     */
    public boolean getSignUpEmailSentFlag()
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PARAM_FLAG_SIGN_UP_EMAIL_SENT, false);
    }

    public boolean getRestorePasswordEmailSentFlag()
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PARAM_FLAG_RESTORE_PASSWORD_EMAIL_SENT, false);
    }

    /**
     * Returns the email stored when a flag was last set to true, or "" if none was ever stored;
     * clearing a flag does not erase it.
     */
    public String getSavedEmailForStateFlag()
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getString(PARAM_LAST_TASK_EMAIL, "");
    }

    /**
     * Returns the flag's previous value, so a caller can clear the flag and learn in one call
     * whether an email had been sent. Setting true also records the current task email; apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public boolean alterSignUpEmailSentFlag(boolean sent)
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        boolean prevValue = settings.getBoolean(PARAM_FLAG_SIGN_UP_EMAIL_SENT, false);
        editor.putBoolean(PARAM_FLAG_SIGN_UP_EMAIL_SENT, sent);
        if (sent)
        {
            editor.putString(PARAM_LAST_TASK_EMAIL, getCurrentTaskEmail());
        }

        editor.apply();
        return prevValue;
    }

    /**
     * Same contract as alterSignUpEmailSentFlag, for the password-reset email flag; both share the
     * single last-task email key, so the later write wins.
     */
    public boolean alterRestorePasswordEmailSentFlag(boolean sent)
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        boolean prevValue = settings.getBoolean(PARAM_FLAG_RESTORE_PASSWORD_EMAIL_SENT, false);
        editor.putBoolean(PARAM_FLAG_RESTORE_PASSWORD_EMAIL_SENT, sent);
        if (sent)
        {
            editor.putString(PARAM_LAST_TASK_EMAIL, getCurrentTaskEmail());
        }

        editor.apply();
        return prevValue;
    }

    /**
     * Stores the URL handed to startSignInWithFacebook with commit, replacing any earlier value,
     * including when the new URL is null.
     */
    private void saveUserFacebookLargePhotoUrlToPrefs(String userPhotoUrl)
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PARAM_USER_FACEBOOK_PHOTO_URL, userPhotoUrl);
        editor.commit();
    }

    private String getUserFacebookLargePhotoUrlFromPrefs()
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (Settings.DEBUG) MyLog.d("current user facebook large photo url called. Returning url: "
                + settings.getString(PARAM_USER_FACEBOOK_PHOTO_URL, ""));

        return settings.getString(PARAM_USER_FACEBOOK_PHOTO_URL, "");
    }

    /**
     * Uses only the Firebase user's photo URL. It returns null when nobody is signed in or the
     * profile has no photo, and the stored Facebook URL is not consulted here.
     */
    public String getCurrentUserAvatar()
    {
        String userAvatarUrl = null;

        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null && user.getPhotoUrl() != null)
        {
            userAvatarUrl = user.getPhotoUrl().toString();
            if (Settings.DEBUG) MyLog.d("getCurrentUserAvatar. Returning default avatar: " + user.getPhotoUrl());
            return userAvatarUrl;
        }

        MyLog.d("getCurrentUserAvatar. Returning null, avatar not found");
        return null;
    }

    /**
     * Clears the Google login fields and persists them, but keeps mUserNameFromProvider and the
     * stored last provider, so getUserLoginProvider still reports the previous provider after
     * sign-out.
     */
    public void signOut()
    {
        mAuth.signOut();

        mLastLoginGoogleId = "";
        mIsLastLoginWithGoogle = false;
        saveSharedPreferences();

        Analytics.trackUserLoggedOut();
        Analytics.trackUserProperty("is_logged_in", "0");
        Analytics.trackUserId(null);

    }

    /**
     * Reached only from fetchProvidersForEmail once no conflicting provider was found, so the
     * email is already known to have no Google or Facebook sign-in method.
     */
    private void registerNewUser(String email, String password)
    {
        mLoginState.setState(BUSY_WITH_SIGN_UP);

        // On success Firebase signs the new account in, which is why getCurrentUser is read in the
        // callback without a null check.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        // The state is reset before listeners run, so a listener that starts a new
                        // request is not blocked by this finished one.
                        mLoginState.setState(NOT_BUSY);

                        if (task.isSuccessful())
                        {
                            FirebaseUser user = mAuth.getCurrentUser();

                            String msg = "Sign up with email successful. User: " + user.getEmail()
                                    + ", name: " + user.getDisplayName();
                            // Sends a verification email right away; the sign-up flag then records
                            // that it went to mCurrentTaskEmail, the address set by
                            // fetchProvidersForEmail for this request.
                            user.sendEmailVerification();
                            if (Settings.DEBUG) MyLog.d( msg);

                            alterSignUpEmailSentFlag(true);
                            fireLoginEvent(FIREBASE_EVENT_SIGN_UP_WITH_EMAIL_SUCCESS);

                            Analytics.trackUserRegisterEmailSuccessful();
                        } else
                        {
                            String msg = "Sign up with email failed: " + task.getException();

                            // The error array follows the three-slot layout: email-related codes
                            // go to slot 0, a weak password to slot 1, and everything else,
                            // including unknown codes, goes to the general slot.
                            String[] errorMessages = handleRegisterNewUserError((FirebaseException) task.getException());
                            if (Settings.DEBUG) MyLog.e(msg);
                            // Listeners receive the three slots as separate eventData entries,
                            // with nulls in the unused ones.
                            fireLoginEvent(FIREBASE_EVENT_SIGN_UP_WITH_EMAIL_FAILED, (Object[])errorMessages);

                            Analytics.trackUserRegisterEmailFailed("" + task.getException());
                        }
                    }
                });
    }

    /**
     * Stores the email as the provider name, then routes through the provider check; a password is
     * allowed on an email that already has the password method, and the create call itself then
     * reports "email already in use" in slot 0.
     */
    public void startSignUpWithPassword(String email, String password)
    {
        mUserNameFromProvider = email;

        Analytics.trackUserRegisterEmailStarted();
        fetchProvidersForEmail(email, BUSY_WITH_SIGN_UP, password);
    }

    /**
     * The Google display name is stored before the provider check, so it stays stored even when
     * the check later rejects the account.
     */
    public void startSignInWithGoogle(GoogleSignInAccount account)
    {
        mUserNameFromProvider = account.getDisplayName();
        fetchProvidersForEmail(account.getEmail(), BUSY_WITH_SIGN_IN_GOOGLE, account);
    }

    /**
     * Saves the photo URL and name first. With a null or empty email there is nothing to look up,
     * so Facebook sign-in starts directly without a conflicting-provider check.
     */
    public void startSignInWithFacebook(String email, String userName, String userPhotoUrl, AccessToken token)
    {
        mUserNameFromProvider = userName;
        saveUserFacebookLargePhotoUrlToPrefs(userPhotoUrl);

        if (email != null && !email.equals(""))
        {
            fetchProvidersForEmail(email, BUSY_WITH_SIGN_IN_FACEBOOK, token);
        }
        else
        {
            signInWithFacebook(token);
        }

    }

    /**
     * Records the attempt in analytics before the provider check, so rejected attempts are also
     * counted as started.
     */
    public void startSignInWithEmail(String email, String password)
    {
        mUserNameFromProvider = email;

        Analytics.trackUserLoginStarted("Email");
        fetchProvidersForEmail(email, BUSY_WITH_SIGN_IN_EMAIL, password);
    }

    /**
     * Delegates to LoginState, which the sign-in methods and fetchProvidersForEmail consult before
     * starting work.
     */
    public boolean isBusyWithBlockingTask()
    {
        return mLoginState.isBlockingTaskInProgress();
    }

    /**
     * Public, and also the follow-up of the email provider check. It returns without any listener
     * event when a blocking task is reported or a user is already signed in, so the caller only
     * sees the analytics record.
     */
    public void signInWithEmail(String email, String password)
    {
        if (isBusyWithBlockingTask() || mAuth.getCurrentUser() != null)
        {
            MyLog.d("signInWithEmail (email): isBusyWithBlockingTask? " + isBusyWithBlockingTask()
            + ", is logged in: " + (mAuth.getCurrentUser() != null));

            Analytics.trackUserLoginFailed("Email", "other operation in progress");

            return;
        }

        mLoginState.setState(BUSY_WITH_SIGN_IN_EMAIL);
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        mLoginState.setState(NOT_BUSY);

                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (Settings.DEBUG)
                                MyLog.d("Logged in user: " + user.getEmail() + ", " + "name: " + user.getDisplayName()
                                        + ", email verified? " + user.isEmailVerified());

                            // An unverified user stays signed in to Firebase on this branch. The
                            // last-login fields and provider label are left unchanged, and only
                            // the not-verified event is fired.
                            if (!user.isEmailVerified()) 
                            {
                                fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_EMAIL_EMAIL_NOT_VERIFIED);
                            }
                            else
                            {
                                // A successful email login clears the Google marker, so the next
                                // start treats the last login as non-Google.
                                mIsLastLoginWithGoogle = false;
                                saveSharedPreferences();
                                handleUserLoggedInToFirebase("Email");
                                fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_EMAIL_SUCCESS);
                            }

                            Analytics.trackUserLoginStarted("Email");
                        } else
                        {
                            String msg = "Sign in with email failed: " + task.getException();

                            // The three-slot result puts invalid email, disabled user and unknown
                            // user in slot 0, a wrong password in slot 1, and everything else in
                            // slot 2.
                            String[] errorMessages = handleSignInWithEmailError((FirebaseException) task.getException());
                            MyLog.e(msg );
                            fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_EMAIL_FAILED, (Object[])errorMessages);

                            Analytics.trackUserLoginFailed("Email", "" + task.getException());
                        }
                    }
                });
    }

    /**
     * Refuses to run while busy or while a user is signed in, like signInWithEmail. On failure
     * listeners get a single general message instead of the three-slot array.
     */
    private void signInWithFacebook(AccessToken token)
    {
        if (isBusyWithBlockingTask() || mAuth.getCurrentUser() != null)
        {
            MyLog.d("signInWithFacebook: isBusyWithBlockingTask? " + isBusyWithBlockingTask()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null));

            Analytics.trackUserLoginFailed("Facebook", "other operation in progress");

            return;
        }

        // Turns the Facebook access token into a Firebase credential; the token must be non-null
        // here.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        mLoginState.setState(BUSY_WITH_SIGN_IN_FACEBOOK);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        mLoginState.setState(NOT_BUSY);

                        if (task.isSuccessful())
                        {
                            MyLog.d("Successfully signed in with facebook token");
                            printCurrentUserInfoToLog();

                            mIsLastLoginWithGoogle = false;
                            saveSharedPreferences();

                            handleUserLoggedInToFirebase("Facebook");
                            fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_FACEBOOK_SUCCESS);
                        }
                        else
                        {
                            MyLog.e("Failed to sign in with facebook token " + task.getException());

                            fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_CREDENTIALS_FAILED,
                                    MyTextUtils.getErrorMessageFromException(task.getException()));

                            Analytics.trackUserLoginFailed("Facebook", "" + task.getException());
                        }
                    }
                });
    }

    /**
     * Unlike the email and Facebook paths, only the busy state stops this call; an already
     * signed-in user does not.
     */
    private void signInWithGoogle(final GoogleSignInAccount account)
    {
        if (isBusyWithBlockingTask())
        {
            MyLog.d("signInWithGoogle: isBusyWithBlockingTask? " + isBusyWithBlockingTask()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null));

            Analytics.trackUserLoginFailed("Google", "other operation in progress");

            return;
        }

        MyLog.d("Starting to log in with google account id " + account.getId());

        // The account id is copied into a final local so the completion callback can save it and
        // pass it with the success event.
        final String id = account.getId();


        // Only the Google ID token is used to build the credential; the access-token argument is
        // passed as null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

        mLoginState.setState(BUSY_WITH_SIGN_IN_GOOGLE);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        mLoginState.setState(NOT_BUSY);

                        if (task.isSuccessful())
                        {
                            MyLog.d("Successfully signed in with google account");
                            printCurrentUserInfoToLog();

                            // Persisting the Google marker and id together lets the constructor
                            // restore both after a restart.
                            mIsLastLoginWithGoogle = true;
                            mLastLoginGoogleId = id;
                            saveSharedPreferences();

                            handleUserLoggedInToFirebase("Google");
                            fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_GOOGLE_SUCCESS, id);
                        }
                        else
                        {
                            MyLog.e("Failed to sign in with google account " + task.getException());

                            fireLoginEvent(FIREBASE_EVENT_LOG_IN_WITH_CREDENTIALS_FAILED,
                                    MyTextUtils.getErrorMessageFromException(task.getException()));

                            Analytics.trackUserLoginFailed("Google", "" + task.getException());
                        }
                    }
                });
    }

    /**
     * Per-request inputs shared between fetchProvidersForEmail and the flag and getter methods;
     * each request that gets past the busy guard overwrites both, and a rejected request leaves
     * the previous values.
     */
    private String mCurrentTaskEmail;
    private String mCurrentTaskPassword;
    /**
     * First stage of every start entry point. It sets the busy code, records the email and
     * password, and asks Firebase for the email's sign-in methods. The callback either fires a
     * conflict event or calls the follow-up for busyTaskCode; loginData must match that code: a
     * String password, a GoogleSignInAccount, an AccessToken, or null for a password reset.
     */
    private void fetchProvidersForEmail(final String email, final int busyTaskCode, final Object loginData)
    {
        if (isBusyWithBlockingTask())
        {
            MyLog.d("fetchProvidersForEmail: isBusyWithBlockingTask? " + isBusyWithBlockingTask()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null));

            return;
        }

        mLoginState.setState(busyTaskCode);
        if (Settings.DEBUG) MyLog.d("Starting to fetch providers for email: " + email + " for task code: " + busyTaskCode);
        mCurrentTaskEmail = email;
        // The password is cleared first, so a Google, Facebook or restore request never leaves a
        // password from an earlier request behind.
        mCurrentTaskPassword = null;

        switch (busyTaskCode)
        {
            case BUSY_WITH_SIGN_IN_EMAIL:
                mCurrentTaskPassword = (String) loginData;
                break;
            case BUSY_WITH_SIGN_UP:
                mCurrentTaskPassword = (String) loginData;
                break;
        }

        mLoginState.setState(busyTaskCode);

        mAuth.fetchSignInMethodsForEmail(email).addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>()
        {
            @Override
            public void onComplete(@NonNull Task<SignInMethodQueryResult> task)
            {
                // The state must be NOT_BUSY before the follow-up call, because those methods
                // check isBusyWithBlockingTask and would otherwise return without doing anything.
                mLoginState.setState(NOT_BUSY);

                if (task.isSuccessful())
                {
                    List<String> providers = task.getResult().getSignInMethods();

                    String conflictingProvider = null;
                    if (providers != null)
                    {
                        // Every fetched method is checked and the last match wins. Example: a
                        // Google sign-in for an email whose methods are ["password"] finds
                        // "password" outside the sign-up, email and restore set, so it conflicts.
                        // The same email with an email sign-in passes. A null or empty list never
                        // conflicts.
                        for (String provider : providers)
                        {
                            MyLog.d("fetched provider: " + provider);
                            if (provider.equals(FIREBASE_LOGIN_PROVIDER_FACEBOOK) && busyTaskCode != BUSY_WITH_SIGN_IN_FACEBOOK)
                            {
                                conflictingProvider = provider;
                            }
                            if (provider.equals(FIREBASE_LOGIN_PROVIDER_GOOGLE) && busyTaskCode != BUSY_WITH_SIGN_IN_GOOGLE)
                            {
                                conflictingProvider = provider;
                            }
                            if (provider.equals(FIREBASE_LOGIN_PROVIDER_PASSWORD) &&
                                    busyTaskCode != BUSY_WITH_SIGN_UP &&
                                    busyTaskCode != BUSY_WITH_SIGN_IN_EMAIL &&
                                        busyTaskCode != BUSY_WITH_SEND_RESTORE_PASSWORD_EMAIL)
                            {
                                conflictingProvider = provider;
                            }
                        }
                    }

                    if (conflictingProvider != null)
                    {
                        // The localized provider name is the only event data, so listeners can
                        // show which method owns the account.
                        String providerName = "";

                        if (conflictingProvider.equals(FIREBASE_LOGIN_PROVIDER_PASSWORD))
                        {
                            providerName = mApp.getString(R.string.firebase_login_provider_password);
                        }
                        if (conflictingProvider.equals(FIREBASE_LOGIN_PROVIDER_GOOGLE))
                        {
                            providerName = mApp.getString(R.string.firebase_login_provider_google);
                        }
                        if (conflictingProvider.equals(FIREBASE_LOGIN_PROVIDER_FACEBOOK))
                        {
                            providerName = mApp.getString(R.string.firebase_login_provider_facebook);
                        }
                        MyLog.d("Conflicting provider: " + providerName);

                        fireLoginEvent(FIREBASE_EVENT_FETCH_PROVIDERS_FOR_EMAIL_CONFLICTING_PROVIDER, providerName);

                        // A rejected Google attempt also revokes the Google session; this sets the
                        // state to BUSY_WITH_LOG_OUT_FROM_GOOGLE until the revoke finishes and
                        // later fires the log-out event.
                        if (busyTaskCode == BUSY_WITH_SIGN_IN_GOOGLE)
                        {
                            logOutFromGoogle();
                        }

                        if (busyTaskCode == BUSY_WITH_SIGN_UP)
                        {
                            Analytics.trackUserRegisterEmailFailed("Conflicting provider: " + providerName);
                        }
                        else
                        {
                            String loginType = busyTaskCode == BUSY_WITH_SIGN_IN_FACEBOOK ? "Facebook" :
                                    busyTaskCode == BUSY_WITH_SIGN_IN_GOOGLE ? "Google" :
                                    "Email";
                            Analytics.trackUserLoginFailed(loginType, "Conflicting provider " + providerName);
                        }
                    }
                    else
                    {
                        // The cast of loginData in each case relies on the pairing set up by the
                        // start method that passed busyTaskCode.
                        switch (busyTaskCode)
                        {
                            case BUSY_WITH_SIGN_IN_EMAIL:
                                signInWithEmail(email, (String)loginData);
                                break;
                            case BUSY_WITH_SIGN_UP:
                                registerNewUser(email, (String) loginData);
                                break;
                            case BUSY_WITH_SEND_RESTORE_PASSWORD_EMAIL:
                                sendRestorePasswordEmail(email);
                                break;
                            case BUSY_WITH_SIGN_IN_GOOGLE:
                                signInWithGoogle((GoogleSignInAccount) loginData);
                                break;
                            case BUSY_WITH_SIGN_IN_FACEBOOK:
                                signInWithFacebook((AccessToken) loginData);
                                break;
                        }

                    }
                }
                else
                {
                    if (Settings.DEBUG) MyLog.e("Failed to fetch providers for email: "
                            + task.getException());

                    String errorMessage = MyTextUtils.getErrorMessageFromException(task.getException());

                    // An invalid-credentials failure of the lookup is treated as a malformed email
                    // and shown in slot 0; any other failure becomes a general message in slot 2.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException)
                    {
                        String[] errors = new String[]{mApp.getResources().getString(R.string.firebase_login_error_invalid_email), null, null};
                        fireLoginEvent(FIREBASE_EVENT_FETCH_PROVIDERS_FOR_EMAIL_FAILED, (Object[]) errors);
                    }
                    else
                    {
                        String[] errors = new String[]{null, null, errorMessage};
                        fireLoginEvent(FIREBASE_EVENT_FETCH_PROVIDERS_FOR_EMAIL_FAILED, (Object[]) errors);
                    }
                }
            }
        });
    }

    /**
     * Routes through the provider check so that an account with only Google or Facebook sign-in is
     * reported as a conflict instead of being sent a reset email.
     */
    public void startSendRestorePasswordEmail(String email)
    {
        fetchProvidersForEmail(email, BUSY_WITH_SEND_RESTORE_PASSWORD_EMAIL, null);
    }

    /**
     * Reached only after a successful, conflict-free provider lookup; the busy state is set again
     * because the lookup callback reset it to NOT_BUSY.
     */
    private void sendRestorePasswordEmail(final String email)
    {
        mLoginState.setState(BUSY_WITH_SEND_RESTORE_PASSWORD_EMAIL);
        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                mLoginState.setState(NOT_BUSY);

                if (task.isSuccessful())
                {
                    if (Settings.DEBUG) MyLog.d( "restore password email sent to: " + email);
                    // Signs out before setting the flag and firing the event, so listeners see no
                    // current user once the reset email is reported sent.
                    signOut();
                    alterRestorePasswordEmailSentFlag(true);
                    fireLoginEvent(FIREBASE_EVENT_RESTORE_PASSWORD_EMAIL_SENT);
                }
                else
                {
                    // Maps the failure to the three-slot array, with account and token errors in
                    // slot 0 and the rest in slot 2.
                    String[] errorMessages = handleErrorSendEmailRestorePassword((FirebaseException) task.getException());
                    if (Settings.DEBUG) MyLog.e( "restore password failed to send email to: " + email
                            + task.getException());
                    fireLoginEvent(FIREBASE_EVENT_RESTORE_PASSWORD_EMAIL_NOT_SENT, (Object[]) errorMessages);
                }
            }
        });
    }

    /**
     * Does nothing unless Settings.DEBUG is on.
     */
    public void printCurrentUserInfoToLog()
    {
        if (!Settings.DEBUG) return;

        FirebaseUser firebaseUser;
        firebaseUser = mAuth.getCurrentUser();

        if (firebaseUser != null)
        {
            String userInfo = "user data:\n" + "Display Name: "
                    + firebaseUser.getDisplayName() + ", email:" + firebaseUser.getEmail() + ", is email verified? "
                    + firebaseUser.isEmailVerified();

            MyLog.d("Firebase user is logged in: " + userInfo);
        }
        else
        {
            MyLog.d("Firebase user is not logged in");
        }
    }

    /**
     * Revokes Google access through the shared GoogleApiClient, connecting it first when needed.
     * The busy state holds until the revoke result arrives or the connection fails; a connection
     * failure resets the state without firing any event.
     */
    public void logOutFromGoogle()
    {
        mLoginState.setState(BUSY_WITH_LOG_OUT_FROM_GOOGLE);

        final GoogleApiClient client = mGoogleApiManager.getGoogleApiClient();

        if (!client.isConnected())
        {
            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle bundle)
                {
                    // The callback unregisters itself after revoking, so a later reconnection of
                    // the same client does not trigger another revoke.
                    googleSignInApiRevokeAccess(client);
                    client.unregisterConnectionCallbacks(this);
                }

                @Override
                public void onConnectionSuspended(int i)
                {

                }
            });
            client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
            {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
                {
                    mLoginState.setState(NOT_BUSY);
                }
            });
            client.connect();
        }
        else
        {
            googleSignInApiRevokeAccess(client);
        }
    }

    private void googleSignInApiRevokeAccess(GoogleApiClient client)
    {
        // The result callback runs whatever the returned status is: it disconnects the client,
        // resets the state and fires the log-out event even when revoking failed.
        Auth.GoogleSignInApi.revokeAccess(client).setResultCallback( new  ResultCallback<Status>()
        {
            @Override
            public void onResult(Status status)
            {
                mGoogleApiManager.getGoogleApiClient().disconnect();

                mLoginState.setState(NOT_BUSY);
                fireLoginEvent(FIREBASE_EVENT_LOG_OUT_FROM_GOOGLE);
            }
        });
    }

    /**
     * Requires a signed-in user. The current photo URL is copied into the request alongside the
     * new display name, and the outcome is reported as a success event or a failure event with one
     * general message.
     */
    public void changeUserName(final String userName)
    {
        final FirebaseUser user = mAuth.getCurrentUser();

        UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();
        builder.setDisplayName(userName);
        builder.setPhotoUri(user.getPhotoUrl());

        final UserProfileChangeRequest changeRequest = builder.build();

        mLoginState.setState(BUSY_WITH_CHANGE_USER_NAME);
        user.updateProfile( changeRequest ).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                mLoginState.setState(NOT_BUSY);

                if (task.isSuccessful())
                {
                    if (Settings.DEBUG) MyLog.d("User display name was changed to: " + userName);
                    saveUserDataToSharedPreferences();

                    fireLoginEvent(FIREBASE_EVENT_CHANGE_USER_NAME_SUCCESS);
                }
                else
                {
                    if (Settings.DEBUG) MyLog.e("Error changing user display name to: "
                            + userName + ", error: " + task.getException());

                    fireLoginEvent(FIREBASE_EVENT_CHANGE_USER_NAME_FAILED,
                            MyTextUtils.getErrorMessageFromException(task.getException()));
                }
            }
        });

    }

    /**
     * Requires a signed-in email user, whose email and old password form the reauthentication
     * credential. The busy state spans both asynchronous steps and is reset only in whichever
     * callback ends the flow.
     */
    public void changePassword( final String oldPassword, final String newPassword)
    {
        MyLog.d("Starting to change user's password");
        final FirebaseUser user = mAuth.getCurrentUser();

        mLoginState.setState(BUSY_WITH_CHANGE_PASSWORD);

        AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), oldPassword);

        // Prompt the user to re-provide their sign-in credentials
        user.reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        if (task.isSuccessful())
                        {
                            // The password update runs only after reauthentication has succeeded,
                            // inside its success branch.
                            user.updatePassword(newPassword).addOnCompleteListener(new OnCompleteListener<Void>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<Void> task)
                                {
                                    mLoginState.setState(NOT_BUSY);

                                    if (task.isSuccessful())
                                    {
                                        MyLog.d("User password was changed");

                                        fireLoginEvent(FIREBASE_EVENT_CHANGE_PASSWORD_SUCCESS);
                                    }
                                    else
                                    {
                                        MyLog.e("Failed to change user password: " + task.getException());


                                        // Weak-password and invalid-user errors go to slot 1;
                                        // anything else goes to the general slot 2.
                                        String[] errorMessages = handleUpdatePasswordError(task.getException());
                                        fireLoginEvent(FIREBASE_EVENT_CHANGE_PASSWORD_FAILED, (Object[]) errorMessages);
                                    }
                                }
                            });
                        }
                        else
                        {
                            mLoginState.setState(NOT_BUSY);

                            if (Settings.DEBUG) MyLog.e("Failed to reauthenticate user " + user.getEmail() +
                                    ", error: " + task.getException());

                            // Reuses the email sign-in mapping, then moves slot 1 into slot 0 and
                            // clears slot 1. Example: a wrong old password comes back as [null,
                            // "wrong password", null] and leaves as ["wrong password", null,
                            // null]. That keeps old-password errors in slot 0 apart from
                            // new-password errors in slot 1.
                            String[] errorMessages = handleSignInWithEmailError((FirebaseException) task.getException());
                            errorMessages[0] = errorMessages[1];
                            errorMessages[1] = null;
                            fireLoginEvent(FIREBASE_EVENT_CHANGE_PASSWORD_FAILED, (Object[]) errorMessages);
                        }
                    }
                });
    }

    /**
     * Only FirebaseAuthException carries an error code; any other FirebaseException goes straight
     * to the general slot.
     */
    private String[] handleRegisterNewUserError(FirebaseException exception)
    {
        String[] result = new String[]{null, null, null};

        if (exception instanceof FirebaseAuthException)
        {
            String errorCode = ((FirebaseAuthException) exception).getErrorCode();

            if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_email_already_in_use);
            } else if (errorCode.equals("ERROR_INVALID_EMAIL"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_invalid_email);
            } else if (errorCode.equals("ERROR_OPERATION_NOT_ALLOWED"))
            {
                result[2] = MyTextUtils.getErrorMessageFromException(exception);
            } else if (errorCode.equals("ERROR_WEAK_PASSWORD"))
            {
                result[1] = mApp.getResources().getString(R.string.firebase_login_error_weak_password);
            } else
            {
                result[2] = MyTextUtils.getErrorMessageFromException(exception);
            }
        } else
        {
            result[2] = MyTextUtils.getErrorMessageFromException(exception);
        }

        return result;
    }

    /**
     * Also used by changePassword for reauthentication failures, which then shifts slot 1 into
     * slot 0.
     */
    private String[] handleSignInWithEmailError(FirebaseException exception)
    {
        String[] result = new String[]{null, null, null};

        if (exception instanceof FirebaseAuthException)
        {
            String errorCode = ((FirebaseAuthException) exception).getErrorCode();

            if (errorCode.equals("ERROR_INVALID_EMAIL"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_invalid_email);
            } else if (errorCode.equals("ERROR_USER_DISABLED"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_user_disabled);
            } else if (errorCode.equals("ERROR_USER_NOT_FOUND"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_user_not_found);
            } else if (errorCode.equals("ERROR_WRONG_PASSWORD"))
            {
                result[1] = mApp.getResources().getString(R.string.firebase_login_error_wrong_password);
            } else
            {
                result[2] = MyTextUtils.getErrorMessageFromException(exception);
            }
        } else
        {
            result[2] = MyTextUtils.getErrorMessageFromException(exception);
        }

        return result;
    }

    /**
     * Account and token errors go to slot 0, unknown auth codes to slot 2. A non-auth exception
     * whose message contains the case-sensitive text "MAIL" is treated as an email-field error;
     * any other message goes to slot 2.
     */
    private String[] handleErrorSendEmailRestorePassword(FirebaseException exception)
    {
        String[] result = new String[]{null, null, null};

        if (exception instanceof FirebaseAuthException)
        {
            String errorCode = ((FirebaseAuthException) exception).getErrorCode();

            if (errorCode.equals("ERROR_USER_DISABLED"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_user_disabled);
            } else if (errorCode.equals("ERROR_USER_NOT_FOUND"))
            {
                result[0] = mApp.getResources().getString(R.string.firebase_login_error_user_not_found);
            } else if (errorCode.equals("ERROR_USER_TOKEN_EXPIRED"))
            {
                result[0] = MyTextUtils.getErrorMessageFromException(exception);
            } else if (errorCode.equals("ERROR_INVALID_USER_TOKEN"))
            {
                result[0] = MyTextUtils.getErrorMessageFromException(exception);
            } else
            {
                result[2] = MyTextUtils.getErrorMessageFromException(exception);
            }
        } else
        {
            if (exception.getMessage().contains("MAIL"))
            {
                result[0] = MyTextUtils.getErrorMessageFromException(exception);
            }
            else
            {
                result[2] = MyTextUtils.getErrorMessageFromException(exception);
            }
        }

        return result;
    }

    /**
     * Classifies by exception type instead of error code, since the caller passes a plain
     * Exception.
     */
    private String[] handleUpdatePasswordError( Exception exception)
    {
        String[] result = new String[]{null, null, null};

        if (exception instanceof FirebaseAuthWeakPasswordException)
        {
            result[1] = mApp.getResources().getString(R.string.firebase_login_error_weak_password);
        } else if (exception instanceof FirebaseAuthInvalidUserException)
        {
            result[1] = mApp.getResources().getString(R.string.firebase_login_error_user_disabled);
        } else
        {
            result[2] = MyTextUtils.getErrorMessageFromException(exception);
        }

        return result;
    }

    /**
     * Requires a signed-in user; the array keeps the order of getProviderData and holds one
     * provider id per linked provider.
     */
    public String[] getUserProviderNamesArray()
    {
        FirebaseUser user = mAuth.getCurrentUser();

        String[] providerNames = new String[user.getProviderData().size()];

        for (int i = 0; i < user.getProviderData().size(); i++)
        {
            String providerId = user.getProviderData().get(i).getProviderId();
            providerNames[i] = providerId;
        }

        return providerNames;
    }

    /**
     * Fallback order: a non-empty display name, then the email, then the phone number, else "". An
     * empty email is still returned because only null is checked for it. Requires a signed-in
     * user.
     */
    public String getAvailableUserName()
    {
        FirebaseUser firebaseUser = mAuth.getCurrentUser();

        if (firebaseUser.getDisplayName() != null && !firebaseUser.getDisplayName().equals(""))
        {
            return firebaseUser.getDisplayName();
        }
        else if (firebaseUser.getEmail() != null)
        {
            return firebaseUser.getEmail();
        }
        else if (firebaseUser.getPhoneNumber() != null)
        {
            return firebaseUser.getPhoneNumber();
        }

        return "";
    }

    /**
     * Returns the capitalized label saved at the last successful login, or "" if none has been
     * saved yet.
     */
    public String getUserLoginProvider()
    {
        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getString(PARAM_USER_NAME_LAST_LOGIN_PROVIDER, "");
    }

    /**
     * Analytics receives the lower-case label (for example "google"), while preferences keep it as
     * passed, so getUserLoginProvider returns "Google".
     */
    private void handleUserLoggedInToFirebase(String loginProvider)
    {
        Analytics.trackUserProperty("auth_provider", loginProvider.toLowerCase());

        SharedPreferences settings = mApp.getSharedPreferences(FirebaseLoginConstants.FIREBASE_AUTH_MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PARAM_USER_NAME_LAST_LOGIN_PROVIDER, loginProvider);
        editor.apply();
    }

    private void saveUserDataToSharedPreferences()
    {
    }

}
