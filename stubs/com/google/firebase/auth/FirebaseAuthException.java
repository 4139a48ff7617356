// Stand-in for Firebase Auth: a sign-in failure carrying an error code such as
// "ERROR_EMAIL_ALREADY_IN_USE", raised by the in-memory account store of FirebaseAuth.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String mErrorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
