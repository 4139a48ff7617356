// Stand-in for Firebase Auth: raised by the in-memory account store for a malformed e-mail, a
// wrong password or an unusable provider token.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
