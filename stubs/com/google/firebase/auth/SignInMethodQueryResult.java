// Stand-in for Firebase Auth: the sign-in methods ("password", "google.com", "facebook.com") the
// in-memory account store holds for an e-mail.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
