// Stand-in for Firebase Auth: makes password credentials for the in-memory account store.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
