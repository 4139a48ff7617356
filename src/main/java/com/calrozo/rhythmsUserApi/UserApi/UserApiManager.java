/*
 * Starts user API tasks and passes their results on to whichever listeners are registered when
 * each task reports back. Each request method builds one task from the application, a fresh
 * callback wrapper and an executor, calls executeTask, and returns the task. Lesson statistics
 * uploads go to their own executor. Every other request shares an executor with a single thread,
 * so profile, subscription, FCM token and notification updates run one after another. Queue checks
 * and cancellation act on these two executors by task code.
 */
package com.calrozo.rhythmsUserApi.UserApi;

import android.app.Application;

import com.calrozo.rhythmsUserApi.UserApi.Tasks.GetUserDataTask;
import com.calrozo.rhythmsUserApi.UserApi.Tasks.SaveLessonDetailedStatisticsTask;
import com.calrozo.rhythmsUserApi.UserApi.Tasks.SyncSubscriptionTask;
import com.calrozo.rhythmsUserApi.UserApi.Tasks.UpdateUserFcmTokenTask;
import com.calrozo.rhythmsUserApi.UserApi.Tasks.UpdateUserNotificationsStatusTask;
import com.calrozo.rhythmsUserApi.UserApi.Tasks.UpdateUserProfileTask;
import com.calrozo.rhythmsUserApi.UserApi.Tasks.UserApiTask;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UserApiManager {

    private Application mApp;
    /**
     * A plain ArrayList: adding the same listener twice makes it get every result twice, and one
     * remove call drops only one of those entries.
     */
    private ArrayList<OnUserApiTaskCompletedListener> mListeners = new ArrayList<>();
    private QueueBackedThreadPoolExecutor<UserApiTask> mSequentialExecutor;
    private QueueBackedThreadPoolExecutor<UserApiTask> mParallelExecutor;

    public UserApiManager(Application app) {
        super();
        mApp = app;
        // A core size of 0 with a 30-second keep-alive lets idle threads end. The unbounded
        // LinkedBlockingQueue makes new work wait in the queue instead of being rejected for lack
        // of room.
        mSequentialExecutor = new QueueBackedThreadPoolExecutor<>(
                0, UserApiConstants.SEQUENTIAL_EXECUTION_THREAD_COUNT,
                30000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Only saveLessonDetailedStatistics submits here, so statistics uploads never wait behind
        // the one-thread queue.
        mParallelExecutor = new QueueBackedThreadPoolExecutor<>(
                0, UserApiConstants.PRIMARY_TASKS_MAX_THREADS_COUNT,
                30000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public interface OnUserApiTaskCompletedListener {
        void onTaskSuccess(int taskId, JSONObject response);
        void onTaskFailed(int taskId, String errorText);
    }

    public void addOnUserApiTaskCompletedListener(OnUserApiTaskCompletedListener listener) {
        mListeners.add(listener);
    }

    public void removeOnUserApiTaskCompletedListener(OnUserApiTaskCompletedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The task has already been handed to executeTask when it is returned, so the caller's
     * reference points at work that is queued or running.
     */
    public GetUserDataTask getUserData(
            String userId,
            String userName,
            String userEmail,
            String userAvatarUrl,
            String userAuthProvider) {

        GetUserDataTask task = new GetUserDataTask(mApp, getListener(), mSequentialExecutor,
                userId, userName, userEmail, userAvatarUrl, userAuthProvider);
        task.executeTask();
        return task;
    }

    /**
     * Same as the five-argument form, but every user field is passed as null.
     */
    public GetUserDataTask getUserData() {

        GetUserDataTask task = new GetUserDataTask(mApp, getListener(), mSequentialExecutor,
                null, null, null, null, null);
        task.executeTask();
        return task;
    }

    public UpdateUserProfileTask updateUserProfile(String userName,
                                                   String userLink,
                                                   String userBio,
                                                   String localAvatarFilePath,
                                                   String userEmail) {
        UpdateUserProfileTask task = new UpdateUserProfileTask(mApp, getListener(), mSequentialExecutor,
                userName, userLink, userBio, localAvatarFilePath, userEmail);
        task.executeTask();
        return task;
    }

    public SyncSubscriptionTask syncSubscription(LocalSubscription localSubscription) {
        SyncSubscriptionTask task = new SyncSubscriptionTask(mApp, getListener(), mSequentialExecutor,
                localSubscription);
        task.executeTask();
        return task;
    }

    public SaveLessonDetailedStatisticsTask saveLessonDetailedStatistics() {
        SaveLessonDetailedStatisticsTask task = new SaveLessonDetailedStatisticsTask(mApp, getListener(),
                mParallelExecutor);
        task.executeTask();
        return task;
    }

    public UpdateUserFcmTokenTask updateUserFcmToken(
            String userId,
            String newFcmToken,
            String oldFcmToken) {

        UpdateUserFcmTokenTask task = new UpdateUserFcmTokenTask(mApp, getListener(), mSequentialExecutor,
                userId, newFcmToken, oldFcmToken);
        task.executeTask();
        return task;
    }

    public UpdateUserNotificationsStatusTask updateUserNotificationsStatus(String usersWithFollowedNotifications) {
        UpdateUserNotificationsStatusTask task = new UpdateUserNotificationsStatusTask(
                mApp, getListener(), mSequentialExecutor, usersWithFollowedNotifications);
        task.executeTask();
        return task;
    }

    /**
     * Both executors are checked because the lesson statistics code lives only on the parallel
     * one.
     */
    public boolean isTaskInQueue(int taskCode) {
        return mSequentialExecutor.isTaskInQueue(taskCode)
                || mParallelExecutor.isTaskInQueue(taskCode);
    }

    /**
     * Cancels only the one-thread executor, so queued lesson statistics uploads keep going.
     */
    public void cancelPrimaryTasks() {
        mSequentialExecutor.cancelAllTasks();
    }

    /**
     * Unlike cancelPrimaryTasks, this reaches both executors, so a code is removed wherever its
     * tasks were queued.
     */
    public void cancelTasksByCode(int code) {
        mParallelExecutor.cancelTasksByCode(code);
        mSequentialExecutor.cancelTasksByCode(code);
    }

    /**
     * Each task gets a new wrapper that reads mListeners only when the callback fires. Listeners
     * added after a task starts therefore still get its result. A copy is iterated, since screens
     * remove their listener from inside a callback.
     */
    private OnUserApiTaskCompletedListener getListener() {
        return new  OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskId, JSONObject response) {
                Iterator<OnUserApiTaskCompletedListener> iterator = new ArrayList<>(mListeners).iterator();
                while (iterator.hasNext()) {
                    OnUserApiTaskCompletedListener listener = iterator.next();
                        listener.onTaskSuccess(taskId, response);
                }
            }
            @Override
            public void onTaskFailed(int taskId, String errorText) {
                // Failures are logged before any listener runs, so they are recorded even when
                // none is registered. Successes are not logged here.
                MyLog.e("Task with code: " + taskId + " has failed with error: " + errorText);
                Iterator<OnUserApiTaskCompletedListener> iterator = new ArrayList<>(mListeners).iterator();
                while (iterator.hasNext()) {
                    OnUserApiTaskCompletedListener listener = iterator.next();
                    listener.onTaskFailed(taskId, errorText);
                }
            }
        };
    }
}
