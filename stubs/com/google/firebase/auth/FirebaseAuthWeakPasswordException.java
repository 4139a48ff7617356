// Stand-in for Firebase Auth: raised by the in-memory account store for a password shorter than
// six characters.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
