/*
 * Wraps Google sign-in around one GoogleApiClient built in the constructor, whose options request
 * an ID token and the email address. silentSignIn tries to reuse an earlier sign-in without any
 * UI, and signIn launches the interactive sign-in activity. Both methods share that client, which
 * getGoogleApiClient also exposes.
 */
package com.calrozo.firebaseLoginApi;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.System.MyLog;

public class GoogleApiManager {
	private Application mApp;

	/**
	 * Request code that callers can pass to signIn, so they can match the result delivered back to
	 * the activity.
	 */
	public static final int RC_SIGN_IN = 9012;

	private GoogleApiClient mGoogleApiClient;

	public GoogleApiManager(Application app) {
		mApp = app;

		MyLog.d("Default web client id is: " + Settings.DEFAULT_WEB_CLIENT_ID_GOOGLE_SIGN_IN);

		// Asking for an ID token for the configured web client ID and for the email makes both
		// available on the returned GoogleSignInAccount.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(Settings.DEFAULT_WEB_CLIENT_ID_GOOGLE_SIGN_IN)
				.requestEmail()
				.build();

		mGoogleApiClient = new GoogleApiClient.Builder(mApp)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
	}

	public interface SilentSignInCallback {
		void silentSignInCompletedSuccessfully(GoogleSignInAccount account);
	}

	/**
	 * The callback is invoked only on success; when no account is found, the caller gets no report
	 * and must not wait for one.
	 */
	public void silentSignIn(final SilentSignInCallback callback) {

		OptionalPendingResult<GoogleSignInResult> pendingResult =  Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);

		// When a cached result is ready, the callback runs synchronously before silentSignIn
		// returns; otherwise it runs later from the result callback.
		if (pendingResult.isDone()) {
			GoogleSignInResult result = pendingResult.get();

			if (result.getSignInAccount() == null) {
				MyLog.d("User is not signed in into google");
			} else {
				MyLog.d("User is silently logged into google: " + result.getSignInAccount().getEmail());
				callback.silentSignInCompletedSuccessfully(result.getSignInAccount());
			}
		} else {
			pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
				@Override
				public void onResult(GoogleSignInResult result) {
					if (result.getSignInAccount() == null) {
						MyLog.d("User is not signed in into google (async)");
						Analytics.trackUserLoginFailed("Google", "autologin failed - no old account data or user prompt required");
						// Unlike the immediate failure path, the async failure path records a
						// failed login and disconnects the client.
						mGoogleApiClient.disconnect();
					} else {
						MyLog.d("User is silently logged into google async: " + result.getSignInAccount().getEmail());
						callback.silentSignInCompletedSuccessfully(result.getSignInAccount());
					}
				}
			});
		}
	}

	public boolean signIn(Activity activity, int requestCode) {
		// While the client is still connecting, no intent is launched, and false tells the caller
		// to try again later.
		if (mGoogleApiClient.isConnecting()) {
			MyLog.d("Please wait, logging in to google...");
			return false;
		}
		activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), requestCode);
		return true;
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

}
