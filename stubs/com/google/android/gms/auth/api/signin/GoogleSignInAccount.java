// Stand-in for Google sign-in: the account the provider hands back in the activity result.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;
    private final String mEmail;
    private final String mDisplayName;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        mId = id;
        mIdToken = idToken;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
