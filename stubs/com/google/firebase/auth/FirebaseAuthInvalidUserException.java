// Stand-in for Firebase Auth: raised by the in-memory account store when no account has the
// given e-mail.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
