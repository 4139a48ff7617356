// Stand-in for Firebase Auth: a credential for the in-memory account store. Password credentials
// carry the e-mail and password; Google and Facebook credentials carry the provider's token,
// which keys the account they sign in.
package com.google.firebase.auth;

public class AuthCredential {
    final String mProvider;
    final String mKey;
    final String mPassword;

    AuthCredential(String provider, String key, String password) {
        mProvider = provider;
        mKey = key;
        mPassword = password;
    }

    public String getProvider() {
        return mProvider;
    }
}
