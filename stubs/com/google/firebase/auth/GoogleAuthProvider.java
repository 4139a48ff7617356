// Stand-in for Firebase Auth: makes Google credentials; the in-memory account store keys the
// account it signs in by the id token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, null);
    }
}
