/*
 * Base activity that gets the login manager and the user API manager from the Application in
 * onCreate. Subclasses register listeners through the two setters. The base keeps the latest
 * listener of each kind and removes them on every pause and when finishing. finishBaseActivity
 * covers mRootView with an input-blocking overlay, then sets mIsFinishing so later registrations
 * are ignored, and only then calls finish(). Subclasses must assign mRootView before anything
 * finishes the activity.
 */
package com.calrozo.BaseActivities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.firebaseLoginApi.FirebaseLoginManagerContainer;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManagerContainer;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserManager;

public class FirebaseBaseActivity extends AppCompatActivity {

    /**
     * Captured once when the instance is constructed, before onCreate runs; nothing in this class
     * refreshes it.
     */
    protected User mUser = UserManager.getCurrentUser();
    protected FirebaseLoginManager mFirebaseLoginManager;
    protected UserApiManager mUserApiManager;
    /**
     * Set only by finishBaseActivity and never cleared, so once it is true the listener setters
     * below do nothing.
     */
    protected boolean mIsFinishing = false;
    /**
     * Not assigned here; subclasses must set it before finishBaseActivity or any overlay code uses
     * it.
     */
    protected FrameLayout mRootView;

    /**
     * These hold the last registered listener of each kind so unsubscribeFromEventListeners can
     * remove it; each is null until its setter runs.
     */
    private FirebaseLoginManager.FirebaseEventListener mFirebaseLoginWorkerFirebaseEventListener = null;
    private UserApiManager.OnUserApiTaskCompletedListener mOnUserApiTaskCompletedListener = null;

    /**
     * Static, so one account screen class is shared by all instances; it stays null until
     * setAccountActivityClass is called.
     */
    protected static Class mAccountActivityClass;

    public static void setAccountActivityClass(Class cls) {
        mAccountActivityClass = cls;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both casts throw ClassCastException unless the Application implements the two container
        // interfaces.
        mFirebaseLoginManager = ((FirebaseLoginManagerContainer) getApplication()).getFirebaseLoginManager();
        mUserApiManager = ((UserApiManagerContainer) getApplication()).getUserApiManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are dropped on every pause, so a subclass that needs callbacks again has to
        // register them anew after resuming.
        unsubscribeFromEventListeners();
    }


    protected void unsubscribeFromEventListeners() {
        mFirebaseLoginManager.removeLoginEventListener(mFirebaseLoginWorkerFirebaseEventListener);
        mUserApiManager.removeOnUserApiTaskCompletedListener(mOnUserApiTaskCompletedListener);
    }

    protected void setFirebaseLoginEventListener(FirebaseLoginManager.FirebaseEventListener listener) {
        // Ignored once finishing, so a callback arriving during teardown cannot re-subscribe after
        // the removal in finishBaseActivity.
        if (mIsFinishing) {
            return;
        }
        mFirebaseLoginWorkerFirebaseEventListener = listener;
        mFirebaseLoginManager.addLoginEventListener(listener);
    }

    protected void setUserApiManagerEventListener(UserApiManager.OnUserApiTaskCompletedListener listener) {
        if (mIsFinishing) {
            return;
        }
        mOnUserApiTaskCompletedListener = listener;
        mUserApiManager.addOnUserApiTaskCompletedListener(listener);
    }

    /**
     * Starts cls, then closes this activity through finishBaseActivity rather than a bare
     * finish().
     */
    protected void blockingStartActivity(Class cls) {
        startActivity(new Intent(FirebaseBaseActivity.this, cls));
        finishBaseActivity();
    }

    protected void finishBaseActivity() {
        FrameLayout notifyFinishingView = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // A full-size clickable, focusable child on top of mRootView absorbs touches and focus
        // while the activity closes, so no further actions can be started.
        mRootView.addView(notifyFinishingView, params);
        notifyFinishingView.setClickable(true);
        notifyFinishingView.setFocusable(true);

        mIsFinishing = true;
        unsubscribeFromEventListeners();
        finish();
    }
}
