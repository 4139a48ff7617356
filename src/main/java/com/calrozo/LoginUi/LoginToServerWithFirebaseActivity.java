/*
 * Runs after Firebase sign-in: it asks the user API manager for the user's server data using the
 * current Firebase identity. On success it opens the account activity, delaying if needed so that
 * this screen stays visible for at least 2 seconds. onResume installs the task listener and sends
 * the request unless one is already queued. A failure switches the view to an error message with
 * retry and logout buttons. Back signs out of Firebase, Google and Facebook and cancels the queued
 * request before finishing.
 */
package com.calrozo.LoginUi;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.login.LoginManager;
import com.calrozo.BaseActivities.LoginBaseActivity;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.utils.System.MyLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoginToServerWithFirebaseActivity extends LoginBaseActivity
{
    private Toolbar mToolbar;
    private TextView mTitleText;
    private TextView mCurrentTaskText;
    private TextView mErrorText;
    private Button mRetryButton;
    private Button mLogoutButton;
    private ProgressBar mProgressBar;

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Set when the instance is constructed, so the 2-second minimum is measured from creation.
     * SystemClock.elapsedRealtime is monotonic, counts deep sleep and is unaffected by wall-clock
     * changes.
     */
    private long mAppearTimeMs = SystemClock.elapsedRealtime();
    private final static int MIN_APPEAR_DELAY_MS = 2000;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firebase_login_signed_into_firebase);

        mRootView = findViewById(R.id.firebase_signed_into_firebase_root_view);

        mToolbar = findViewById(R.id.firebase_signed_into_firebase_toolbar);

        // the toolbar back button goes back as the system one does
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        mTitleText = findViewById(R.id.firebase_signed_into_firebase_title_text);
        // The title shows the user name taken from the manager right after super.onCreate,
        // formatted into the string resource.
        mTitleText.setText(getResources().getString(R.string.firebase_login_signed_in_firebase,mFirebaseLoginManager.getAvailableUserName()));

        mCurrentTaskText = findViewById(R.id.firebase_signed_into_firebase_current_task_text);
        mErrorText = findViewById(R.id.firebase_signed_into_firebase_error_details);
        mRetryButton = findViewById(R.id.firebase_signed_into_firebase_retry);
        mLogoutButton = findViewById(R.id.firebase_signed_into_firebase_logout);
        mProgressBar = findViewById(R.id.firebase_signed_into_firebase_progress_bar);

        mRetryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Retry sends the same request as onResume, and hides the retry button while it
                // runs.
                showSynchronizingView();
                mUserApiManager.getUserData(mFirebaseLoginManager.getCurrentUserId(), mFirebaseLoginManager.getAvailableUserName(),
                        mFirebaseLoginManager.getCurrentUserEmail(),
                        mFirebaseLoginManager.getCurrentUserAvatar(),mFirebaseLoginManager.getUserLoginProvider());
            }
        });

        mLogoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Logout only signs out of Firebase and finishes. goBack, by contrast, also logs
                // out of Google and Facebook and cancels the queued request.
                mFirebaseLoginManager.signOut();

                finish();
            }
        });

    }

    private void showSynchronizingView()
    {
        // The loading state: a spinner and the sync message, with the error text and both buttons
        // hidden. showErrorView sets the reverse.
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_task_sync_with_server));
        mRetryButton.setVisibility(View.GONE);
        mLogoutButton.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showErrorView(String errorString)
    {
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_signed_in_firebase_error_synchronizing));
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(errorString);
        mRetryButton.setVisibility(View.VISIBLE);
        mLogoutButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mTimerTask is non-null only while a delayed navigation is pending. Clearing it also
        // makes an already posted UI runnable skip blockingStartActivity.
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
            // Ends the timer's thread as well.
            mTimer.cancel();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // mIsFinishing comes from the base class; when it is set, the activity skips the listener
        // setup and the request.
        if (mIsFinishing)
            return;

        // Only TASK_GET_USER_DATA results are acted on; other task codes reported to this listener
        // are ignored.
        setUserApiManagerEventListener(new UserApiManager.OnUserApiTaskCompletedListener()
        {
            @Override
            public void onTaskSuccess(int taskCode, JSONObject data)
            {
                if (taskCode == UserApiConstants.TASK_GET_USER_DATA)
                    onUserLoginSuccess();
            }

            @Override
            public void onTaskFailed(final int taskCode,final String errorDetails)
            {
                if (taskCode == UserApiConstants.TASK_GET_USER_DATA)
                    showErrorView(errorDetails);
            }
        });

        updateProgressBarState();

        MyLog.d("entering AccountFirebaseSignedIntoFirebaseSubmenu onResume section");

        showSynchronizingView();
        // isTaskInQueue prevents a second request when the screen resumes while the first one is
        // still pending. In both branches the synchronizing view is shown.
        if (!mUserApiManager.isTaskInQueue(UserApiConstants.TASK_GET_USER_DATA))
        {
            MyLog.d("nothing is going on in background - starting to send request to server");
            mUserApiManager.getUserData(mFirebaseLoginManager.getCurrentUserId(), mFirebaseLoginManager.getAvailableUserName(),
                    mFirebaseLoginManager.getCurrentUserEmail(),
                    mFirebaseLoginManager.getCurrentUserAvatar(), mFirebaseLoginManager.getUserLoginProvider());
        }

        else
            showSynchronizingView();

    }


    /**
     * Example: if success arrives 500 ms after creation, navigation is scheduled 1500 ms later; at
     * 2000 ms or more it happens at once. The TimerTask runs on the Timer's own thread, so
     * navigation is posted back to the UI thread.
     */
    protected void onUserLoginSuccess()
    {
        long currentTimeMs = SystemClock.elapsedRealtime();
        long msSinceStart = currentTimeMs - mAppearTimeMs;
        if (msSinceStart < MIN_APPEAR_DELAY_MS)
        {
            mTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checked on the UI thread so that navigation is skipped if onDestroy
                            // has already cleared the task.
                            if (mTimerTask != null)
                                blockingStartActivity(mAccountActivityClass);
                        }
                    });
                }
            };

            mTimer = new Timer();
            mTimer.schedule(mTimerTask,MIN_APPEAR_DELAY_MS - msSinceStart);
            return;
        }

        blockingStartActivity(mAccountActivityClass);
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    private void goBack()
    {
        // Signs out of every provider before finishing, then cancels the queued get-user-data task
        // so the user API manager no longer holds it.
        mFirebaseLoginManager.signOut();
        mFirebaseLoginManager.logOutFromGoogle();
        LoginManager.getInstance().logOut();

        mUserApiManager.cancelTasksByCode(UserApiConstants.TASK_GET_USER_DATA);
        finish();
    }

}
