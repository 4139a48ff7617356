// Stand-in for Google sign-in (sign-in service): no provider is reached. A silent sign-in never
// finds an account. The sign-in intent names the Google sign-in action, which nothing here
// handles. getSignInResultFromIntent reports a cancelled sign-in unless the activity result's
// intent carries the account as extras "idToken" (required), "id", "email" and "displayName":
// that is the provider's part. revokeAccess always succeeds, calling back on the main looper.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(
                new Status(SIGN_IN_REQUIRED, "no Google account is signed in (stand-in)"), null));
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null) {
            return new GoogleSignInResult(
                    new Status(SIGN_IN_CANCELLED, "sign-in cancelled: no Google provider here (stand-in)"), null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), idToken,
                data.getStringExtra("email"), data.getStringExtra("displayName"));
        return new GoogleSignInResult(new Status(0, "signed in"), account);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0, "access revoked"));
    }
}
