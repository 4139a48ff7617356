// Stand-in for the Firebase SDK: the base class of the failures the sign-in stand-in reports.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
