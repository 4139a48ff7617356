// Stand-in for Firebase Auth: the profile fields FirebaseUser.updateProfile writes into the
// in-memory account store. Only the fields set on the builder change.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    String mDisplayName;
    boolean mIsDisplayNameSet;
    Uri mPhotoUri;
    boolean mIsPhotoUriSet;

    public static class Builder {
        private final UserProfileChangeRequest mRequest = new UserProfileChangeRequest();

        public Builder setDisplayName(String displayName) {
            mRequest.mDisplayName = displayName;
            mRequest.mIsDisplayNameSet = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            mRequest.mPhotoUri = photoUri;
            mRequest.mIsPhotoUriSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return mRequest;
        }
    }
}
