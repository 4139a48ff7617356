// Stand-in for Firebase Auth: the result of a sign-in with the in-memory account store.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
