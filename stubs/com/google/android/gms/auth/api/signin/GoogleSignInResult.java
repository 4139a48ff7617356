// Stand-in for Google sign-in: the result GoogleSignInApi gives, with the account only on success.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final Status mStatus;
    private final GoogleSignInAccount mAccount;

    public GoogleSignInResult(Status status, GoogleSignInAccount account) {
        mStatus = status;
        mAccount = account;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    public Status getStatus() {
        return mStatus;
    }
}
