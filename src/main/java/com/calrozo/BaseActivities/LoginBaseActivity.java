/*
 * Shared base for the login screens that keeps each screen in step with the FirebaseLoginManager
 * state. On every resume, replaceActivityForUserLoginStatus does one of two things. If a blocking
 * task belongs to this screen class, it shows the fullscreen progress overlay. Otherwise it moves
 * to the screen that matches the state and finishes this one. The overlay built in onCreate is
 * attached to mRootView only while shown, and hideProgressBar keeps it while the manager is busy.
 * Static helpers pick the entry screen for other activities and build the terms text, and an
 * optional global-layout listener reports keyboard-sized changes of the visible frame.
 */
package com.calrozo.BaseActivities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.LoginUi.LoginFullscreenProgressBar;
import com.calrozo.LoginUi.LoginRestorePasswordActivity;
import com.calrozo.LoginUi.LoginSignInWithEmailActivity;
import com.calrozo.LoginUi.LoginSignUpWithEmailActivity;
import com.calrozo.LoginUi.LoginToServerWithFirebaseActivity;
import com.calrozo.LoginUi.LoginWithProvidersActivity;
import com.calrozo.LoginUi.R;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.firebaseLoginApi.LoginState;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmsuser.UserManager;

public class LoginBaseActivity extends FirebaseBaseActivity {

    private LoginFullscreenProgressBar mFullScreenProgressBar;
    private FrameLayout mProgressBarLayout;
    private Toolbar mProgressBarToolbar;
    private TextView mProgressBarMessage;

    /**
     * Height bookkeeping for the keyboard handler: the last visible frame and the tallest one
     * seen; both start empty, with height 0.
     */
    protected Rect mLastVisibleRect = new Rect(0, 0, 0, 0);
    protected Rect mMaxVisibleRect = new Rect(0, 0, 0, 0);
    /**
     * True between a reported shrink and the next reported restore; subclasses may read it,
     * nothing in this class does.
     */
    protected boolean mIsDisplayFrameShrinked = false;

    /**
     * The threshold is compared with the visible frame height, not with a keyboard height. A
     * shrink is reported only when the frame gets smaller and ends below the threshold. A restore
     * is reported when the frame grows back to at least the tallest height seen. Example with
     * threshold 1400: frames 1800, then 1000, then 1800 give restored (first layout, since 1800 >
     * 0), then shrank(1000), then restored.
     */
    protected void initSoftKeyboardHandler(int keyboardHeightThreshold, OnSizeThresholdListener listener) {

        // Nothing here removes this listener, so it stays on mRootView's tree observer, and
        // mRootView must already be set when this is called.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect currentVisibleRect = new Rect();
                mRootView.getWindowVisibleDisplayFrame(currentVisibleRect);
                // Repeated layouts at the same height fire neither callback, because both tests
                // need a strict change from the last height.
                if (currentVisibleRect.height() < mLastVisibleRect.height()) {
                    if (currentVisibleRect.height() < keyboardHeightThreshold) {
                        mIsDisplayFrameShrinked = true;
                        listener.onDisplayFrameShrank(currentVisibleRect.height());
                    }
                }
                if (currentVisibleRect.height() > mLastVisibleRect.height()) {
                    if (currentVisibleRect.height() >= mMaxVisibleRect.height()) {
                        mIsDisplayFrameShrinked = false;
                        listener.onDisplayFrameRestored();
                    }
                }
                // A new Rect is made on each pass, so keeping this reference does not alias the
                // one filled next time.
                if (currentVisibleRect.height() > mMaxVisibleRect.height()) {
                    mMaxVisibleRect = currentVisibleRect;
                }
                mLastVisibleRect = currentVisibleRect;
            }
        });
    }

    public interface OnSizeThresholdListener {
        void onDisplayFrameShrank(int displayFrameHeight);
        void onDisplayFrameRestored();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay is built once here but is attached to mRootView only by showProgressBar.
        mFullScreenProgressBar = new LoginFullscreenProgressBar(this);

        mProgressBarLayout = (FrameLayout) mFullScreenProgressBar.findViewById(R.id.account_container_progressbar_layout);
        mProgressBarToolbar = (Toolbar) mFullScreenProgressBar.findViewById(R.id.account_container_progressbar_toolbar);
        // The overlay's back arrow leaves the screen through finishBaseActivity, so listeners are
        // dropped and input is blocked while closing.
        mProgressBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishBaseActivity();
            }
        });

        mProgressBarMessage = (TextView) mFullScreenProgressBar.findViewById(R.id.account_container_progressbar_message);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This may start another screen and finish this one, which sets mIsFinishing; the return
        // below then skips the rest.
        replaceActivityForUserLoginStatus();

        if (mIsFinishing) {
            return;
        }

        // When a blocking task owned by this very screen is running, for example an email sign-in
        // while on the email sign-in screen, its email and password are passed to the subclass
        // hook.
        if (mFirebaseLoginManager.isBusyWithBlockingTask()) {
            Class activityClass = getActivityClassForState(mFirebaseLoginManager.getState());
            if (activityClass != null && activityClass.equals(LoginBaseActivity.this.getClass())) {
                updateLoginManagerTaskParams(mFirebaseLoginManager.getCurrentTaskEmail(),
                        mFirebaseLoginManager.getCurrentTaskPassword());
            }
        }
    }

    /**
     * Hook for subclasses; the base ignores the values.
     */
    protected void updateLoginManagerTaskParams(String email, String password) {
        return;
    }

    public void showProgressBar() {
        // Making the overlay's layout clickable and focusable stops touches and focus from
        // reaching the form behind it.
        mProgressBarLayout.setClickable(true);
        mProgressBarLayout.setFocusable(true);

        int state = mFirebaseLoginManager.getState();
        String message;
        switch (state) {
            case LoginState.STATE_SIGN_IN_WITH_EMAIL_IN_PROGRESS:
                message = this.getResources().getString(R.string.firebase_login_task_login_with_email);
                break;
            case LoginState.STATE_FIREBASE_SIGN_UP_NEW_USER_IN_PROGRESS:
                message = this.getResources().getString(R.string.firebase_login_task_register_new_user);
                break;
            case LoginState.STATE_SEND_RESTORE_PASSWORD_EMAIL_IN_PROGRESS:
                message = this.getResources().getString(R.string.firebase_login_task_reset_password_email);
                break;
            case LoginState.STATE_FIREBASE_LOGOUT_IN_PROGRESS:
                message = this.getResources().getString(R.string.firebase_login_logging_out);
                break;
            case LoginState.STATE_SIGN_IN_WITH_GOOGLE_IN_PROGRESS:
                message = this.getResources().getString(R.string.firebase_login_task_login_with_google);
                break;
            case LoginState.STATE_SIGN_IN_WITH_FACEBOOK_IN_PROGRESS:
                message = this.getResources().getString(R.string.firebase_login_task_login_with_facebook);
                break;
            // Busy states not listed, and an idle manager, get an empty message.
            default:
                message = "";
        }
        mProgressBarMessage.setText(message);
        // Attaching only when there is no parent lets this be called repeatedly; adding a view
        // that already has a parent would throw IllegalStateException.
        if (mFullScreenProgressBar.getParent() == null) {
            mRootView.addView(mFullScreenProgressBar,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void hideProgressBar() {
        // While a blocking task is still running the overlay stays, so a hide call cannot uncover
        // the form mid-task.
        if (!mFirebaseLoginManager.isBusyWithBlockingTask()) {
            mRootView.removeView(mFullScreenProgressBar);
        }
    }

    /**
     * Changes only the inner layout's height, while the overlay itself stays full-size;
     * restoreProgressBarLayoutHeight sets it back to MATCH_PARENT.
     */
    public void setProgressBarLayoutHeight(int height) {
        ViewGroup.LayoutParams params = mProgressBarLayout.getLayoutParams();
        params.height = height;
        mProgressBarLayout.requestLayout();
        mProgressBarLayout.invalidate();
    }


    public void restoreProgressBarLayoutHeight() {
        ViewGroup.LayoutParams params = mProgressBarLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mProgressBarLayout.requestLayout();
        mProgressBarLayout.invalidate();
    }

    /**
     * Concatenates the four parts in order, wraps parts 2 and 4 in anchors, and parses the result
     * as HTML. The resource texts are not escaped, so markup characters in them are parsed too.
     */
    public static Spanned generateTermsText(Resources resources) {
        String stringPart1 = resources.getString(R.string.firebase_login_terms_part1);
        String stringPart2 = resources.getString(R.string.firebase_login_terms_part2);
        String stringPart3 = resources.getString(R.string.firebase_login_terms_part3);
        String stringPart4 = resources.getString(R.string.firebase_login_terms_part4);

        String link1 = "https://www.app.example/legal/terms-of-service";
        String part2Formatted = "<a href=\"" + link1 + "\">" + stringPart2 + "</a>";

        String link2 = "https://www.app.example/legal/privacy-policy";
        String part4Formatted = "<a href=\"" + link2 + "\">" + stringPart4 + "</a>";

        return MyTextUtils.fromHtml(stringPart1 + part2Formatted + stringPart3 + part4Formatted);
    }

    public static void showLoginMenu(Activity srcActivity, FirebaseLoginManager loginManager) {
        Intent intent = new Intent(srcActivity, getDisplayActivityClass(srcActivity.getApplication(), loginManager));
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target screen is already in the task, the
        // activities above it are cleared instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        srcActivity.startActivity(intent);
    }

    /**
     * A busy state that getActivityClassForState does not list (a name or password change) is
     * routed as if nothing were going on. It also returns whatever mAccountActivityClass holds,
     * which may still be unset.
     */
    private static Class<?> getDisplayActivityClass(Application application, FirebaseLoginManager loginManager) {
        // Checked in order: a mapped blocking task wins, then a verified sign-in, then pending
        // email verification, then a sent sign-up or reset email, and otherwise the providers
        // screen.
        if (loginManager.isBusyWithBlockingTask()
                && getActivityClassForState(loginManager.getState()) != null) {
            return getActivityClassForState(loginManager.getState());
        } else {
            // For a verified Firebase user, the app login decides between the account screen and
            // the server-login screen.
            if (loginManager.isUserSignedInAndEmailVerified()) {
                if (UserManager.isLoggedIn()) {
                    MyLog.d("user is logged in into firebase and app. Moving to user view screen");
                    return mAccountActivityClass;
                } else {
                    MyLog.d("user is logged in into firebase. Move to signedIntoFirebase screen");
                    return LoginToServerWithFirebaseActivity.class;
                }
            } else if (loginManager.shouldVerifyEmail()) {
                MyLog.d("user is logged in but should verify email. Moving to verify email screen");
                return LoginSignInWithEmailActivity.class;
            } else if (loginManager.getSignUpEmailSentFlag() ||
                    loginManager.getRestorePasswordEmailSentFlag()) {
                return LoginSignInWithEmailActivity.class;
            } else {
                MyLog.d("nothing is going on. Showing initial screen.");
                return LoginWithProvidersActivity.class;
            }
        }
    }


    /**
     * Maps a busy state to the screen that owns its task; logout shares the providers screen, and
     * any other state gives null.
     */
    private static Class<?> getActivityClassForState(int firebaseUserState) {
        switch (firebaseUserState) {
            case LoginState.STATE_SIGN_IN_WITH_GOOGLE_IN_PROGRESS:
            case LoginState.STATE_SIGN_IN_WITH_FACEBOOK_IN_PROGRESS:
                return LoginWithProvidersActivity.class;
            case LoginState.STATE_SIGN_IN_WITH_EMAIL_IN_PROGRESS:
                return LoginSignInWithEmailActivity.class;
            case LoginState.STATE_FIREBASE_SIGN_UP_NEW_USER_IN_PROGRESS:
                return LoginSignUpWithEmailActivity.class;
            case LoginState.STATE_SEND_RESTORE_PASSWORD_EMAIL_IN_PROGRESS:
                return LoginRestorePasswordActivity.class;
            case LoginState.STATE_FIREBASE_LOGOUT_IN_PROGRESS:
                return LoginWithProvidersActivity.class;
            default:
                return null;
        }
    }

    public void replaceActivityForUserLoginStatus() {
        // Same order as getDisplayActivityClass, but it redirects only when the target differs
        // from the current class, and a busy state with no mapped screen leaves everything as it
        // is.
        if (mFirebaseLoginManager.isBusyWithBlockingTask()) {
            Class activityClass = getActivityClassForState(mFirebaseLoginManager.getState());
            if (activityClass != null && activityClass.equals(LoginBaseActivity.this.getClass())) {
                // The task belongs to this screen, so the screen stays and shows the overlay
                // instead of restarting itself.
                showProgressBar();
            } else if (activityClass != null) {
                blockingStartActivity(activityClass);
            }
        } else {
            if (mFirebaseLoginManager.isUserSignedInAndEmailVerified()) {
                if (UserManager.isLoggedIn()) {
                    MyLog.d("user is logged in into firebase and app. Moving to user view screen");
                    // Verified and logged into the app, so the login flow hands over to the
                    // account screen.
                    blockingStartActivity(mAccountActivityClass);
                } else {
                    MyLog.d("user is logged in into firebase. Move to signedIntoFirebase screen");
                    if (!this.getClass().equals(LoginToServerWithFirebaseActivity.class)) {
                        blockingStartActivity(LoginToServerWithFirebaseActivity.class);
                    }
                }
            } else {
                // As above, the sign-in screen does not restart itself for a flag left set.
                if (!this.getClass().equals(LoginSignInWithEmailActivity.class) &&
                        (mFirebaseLoginManager.getSignUpEmailSentFlag() ||
                        mFirebaseLoginManager.getRestorePasswordEmailSentFlag())) {
                    // Reached from any other screen after a sign-up or reset email was sent;
                    // unlike getDisplayActivityClass, this method does not consult
                    // shouldVerifyEmail.
                    blockingStartActivity(LoginSignInWithEmailActivity.class);
                } else {
                    MyLog.d("nothing is going on.");
                }
            }
        }
    }

    /**
     * Matches overlay visibility to the manager's busy flag; hideProgressBar checks the same flag
     * again.
     */
    protected void updateProgressBarState() {
        MyLog.d("updating progress bar state");
        if (mFirebaseLoginManager.isBusyWithBlockingTask()) {
            showProgressBar();
            MyLog.d("manager is busy, displaying progress bar");
        } else {
            hideProgressBar();
            MyLog.d("manager is not busy, hiding progress bar");
        }
    }
    /**
     * While busy, it closes only this activity with a plain finish(), so mIsFinishing stays false
     * and no input overlay is added, though onPause still removes the listeners. Otherwise it
     * opens the given screen and finishes through finishBaseActivity.
     */
    protected void navigateBack(Class<?> activityClassForNavigateBack) {
        if (mFirebaseLoginManager.isBusyWithBlockingTask()) {
            this.finish();
        }
        else {
            this.blockingStartActivity(activityClassForNavigateBack);
        }
    }
}
