// Stand-in for the Facebook SDK (sign-in service): an access token. No token is ever current,
// since the stand-in login never signs in.
package com.facebook;

public class AccessToken {
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
