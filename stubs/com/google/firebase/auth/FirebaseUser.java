// Stand-in for Firebase Auth: an account of the in-memory account store in FirebaseAuth. Profile,
// password and re-authentication calls change or check the stored account; the verification
// e-mail is recorded, not sent. Task listeners are called on the main looper.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The e-mail verified flag is fixed at creation, so a password account never becomes verified,
 * whereas the real flag turns true after the link is followed and the user is reloaded.
 */
public class FirebaseUser {
    private final FirebaseAuth mAuth;
    private final String mUid = UUID.randomUUID().toString().replace("-", "");
    private final String mEmail;
    private final boolean mIsEmailVerified;
    private String mDisplayName;
    private Uri mPhotoUrl;
    String mPassword;
    final List<String> mProviders = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth, String email, boolean isEmailVerified, String provider) {
        mAuth = auth;
        mEmail = email;
        mIsEmailVerified = isEmailVerified;
        mProviders.add(provider);
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPhoneNumber() {
        return null;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }

    public boolean isEmailVerified() {
        return mIsEmailVerified;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> providerData = new ArrayList<>();
        for (final String provider : mProviders) {
            providerData.add(() -> provider);
        }
        return providerData;
    }

    public Task<Void> sendEmailVerification() {
        mAuth.recordEmail("verification", mEmail);
        return new Task<>(null, null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.mIsDisplayNameSet) {
            mDisplayName = request.mDisplayName;
        }
        if (request.mIsPhotoUriSet) {
            mPhotoUrl = request.mPhotoUri;
        }
        return new Task<>(null, null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            if (mAuth.findAccount(credential) != this) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                        "The supplied credentials do not correspond to the signed in user.");
            }
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
        return new Task<>(null, null);
    }

    /**
     * No recent sign-in is required, whereas the real call can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> updatePassword(String password) {
        try {
            FirebaseAuth.checkPassword(password);
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
        mPassword = password;
        return new Task<>(null, null);
    }
}
