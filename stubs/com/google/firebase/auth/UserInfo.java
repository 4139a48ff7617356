// Stand-in for Firebase Auth: one provider linked to an account of the in-memory account store.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
