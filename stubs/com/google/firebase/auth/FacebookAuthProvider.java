// Stand-in for Firebase Auth: makes Facebook credentials; the in-memory account store keys the
// account it signs in by the access token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
