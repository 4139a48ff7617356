// Stand-in for the Facebook SDK (sign-in service): no Facebook provider is here and no token is
// ever current. A login opens nothing; on the main looper it reports an error to the callback the
// code registered (registering just after the login call, as the app does, is in time).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void logOut() {
        Log.i("LoginManager", "Stand-in: Facebook log-out, no token was current");
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCallback != null) {
                mCallback.onError(new FacebookException("Facebook login is not available in this build (stand-in)"));
            }
        });
    }
}
