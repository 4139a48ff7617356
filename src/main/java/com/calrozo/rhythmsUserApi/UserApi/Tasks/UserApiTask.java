/*
 * Base for the user API calls, run off the main thread by a queue-backed executor. doInBackground
 * calls the subclass request(), parses the reply as JSON, rejects server errors and bad hashes,
 * and then calls process(). Outcomes are recorded in mReceivedData, which onPostExecute reads to
 * call either the success or the failure hook and listener. The Realm helpers let process() write
 * inside a transaction that is rolled back if the task is cancelled.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import android.app.Application;
import android.content.res.Resources;

import com.calrozo.rhythmsUserApi.R;
import com.calrozo.rhythmsUserApi.UserApi.ErrorParser.UserApiErrorData;
import com.calrozo.rhythmsUserApi.UserApi.ErrorParser.UserApiErrorParser;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedAsyncTask;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;
import com.calrozo.utils.Network.ServerRequest;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserApiTask extends QueueBackedAsyncTask<Void, Void, Void> {


    /**
     * The current user, read once when the task is built.
     */
    protected User mUser;
    protected Application mApp;
    protected Resources mResources;
    protected ServerRequest mRequest;
    protected UserApiTaskReceivedData mReceivedData;
    protected UserApiManager.OnUserApiTaskCompletedListener mListener;
    protected UserApiErrorParser mErrorParser;

    /**
     * Starts true; abort() and onPostExecute clear it.
     */
    protected boolean mIsExecuting = true;

    public UserApiTask(Application app,
                       UserApiManager.OnUserApiTaskCompletedListener listener,
                       QueueBackedThreadPoolExecutor<UserApiTask> executor){
        super(executor);
        this.mApp = app;
        this.mResources = app.getResources();
        this.mErrorParser = new UserApiErrorParser();
        this.mRequest = new ServerRequest();
        this.mReceivedData = new UserApiTaskReceivedData();
        this.mListener = listener;
        this.mUser = UserManager.getCurrentUser();
    }

    /**
     * Only the first call acts: it aborts through the executor base, cancels the in-flight request
     * and marks the task stopped.
     */
    public void abort() {
        if(! mIsExecuting)
            return;

        super.abort();

        mRequest.cancel();

        mIsExecuting = false;
    }

    public boolean isExecuting(){
        return mIsExecuting;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        if(isCancelled())
            return null;

        String responseString;
        try{
            responseString = request(mRequest);
            if(Settings.DEBUG)
                MyLog.d("Server returned response: " + responseString);
        } catch(Error e){
            if(e.getMessage() != null){
                mReceivedData.setErrorMessage(mResources.getString(
                        R.string.server_error_response_code, e.getMessage()));
            } else {
                mReceivedData.setErrorMessage(
                        MyTextUtils.getErrorMessageFromException(e.getCause()));
            }

            return null;
        }

        try {
            JSONObject serverJSONResponse = new JSONObject(responseString);
            mReceivedData.setServerResponse(serverJSONResponse);
            // A parsed server error sets the message and stops before the hash check.
            if(getErrorFromServerResponse()){
                return null;
            }

            if(! checkResponseHash()){
                mReceivedData.setErrorMessage(
                        mResources.getString(R.string.server_task_error_invalid_hash));
                return null;
            }


            if(isCancelled())
                return null;

            // process() runs on the background thread, so its Realm writes happen off the main
            // thread.
            process();
        } catch (JSONException e) {
            MyLog.e("Error parsing server response: " + e.toString());
            mReceivedData.setErrorMessage(
                    MyTextUtils.getErrorMessageFromException(e));
            return null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        //If the executor is recycled, the result is not
        //published to the listener
        if(mExecutor.isRecycled())
            return;

        // Success needs a response and no error message. complete() runs before the listener is
        // told of success, and handleTaskFailed runs before a failure is reported.
        if(mReceivedData.isSuccess()){
            complete();
            mListener.onTaskSuccess(getTaskCode(), mReceivedData.getServerResponse());

        } else {
            handleTaskFailed(mReceivedData.getErrorMessage());
            mListener.onTaskFailed(getTaskCode(), mReceivedData.getErrorMessage());
        }

        mIsExecuting = false;
    }

    /**
     * Opens the default Realm and starts a write. If the task was cancelled meanwhile, it rolls
     * back and returns null, so callers must check for null.
     */
    protected Realm beginTransaction(){
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        if(isCancelled()){
            cancelTransaction(realm);
            realm.close();
            return null;
        } else {
            return realm;
        }
    }

    /**
     *
     * @param realm
     * @return boolean If true, Realm transaction was committed.
     * If false, Realm transaction was cancelled.
     */
    protected boolean completeTransaction(Realm realm){
        if(isCancelled()){
            realm.cancelTransaction();
        } else {
            realm.commitTransaction();
        }
        realm.close();

        return !isCancelled();
    }

    /**
     * Rolls back the write and closes the instance, ending the task's use of it.
     */
    protected void cancelTransaction(Realm realm){
        realm.cancelTransaction();
        realm.close();
    }

    protected abstract boolean checkResponseHash() throws JSONException;
    protected abstract String request(ServerRequest request);
    protected abstract boolean process();
    protected void complete(){}
    protected void handleTaskFailed(String errorMessage){}

    /**
     * Returns true when the parser reports a non-zero errorCode. The message includes errorDetails
     * only when present; for example, code 3 with details uses the three-argument template.
     */
    private boolean getErrorFromServerResponse() throws JSONException {
        UserApiErrorData errorData = mErrorParser.
                getErrorFromServerResponse(mReceivedData.getServerResponse());
        if(errorData.errorCode != 0){
            if(errorData.errorDetails != null){
                mReceivedData.setErrorMessage(mResources.getString(
                        R.string.server_parsed_error_template_with_details,
                        errorData.errorCode, errorData.errorMessage, errorData.errorDetails));
            } else {
                mReceivedData.setErrorMessage(mResources.getString(
                        R.string.server_parsed_error_template,
                        errorData.errorCode, errorData.errorMessage));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws JSONException if the response has no "data" object; getUserObject reads the "user"
     * object one level below it.
     */
    protected JSONObject getDataObject() throws JSONException {
        return mReceivedData.getServerResponse().getJSONObject("data");
    }

    protected JSONObject getUserObject() throws JSONException {
        return getDataObject().getJSONObject("user");
    }

    /**
     * Finds the stored user by the id from data.user, or creates one with that id. It copies only
     * the keys present in the reply, so absent fields keep their stored values, and saves the user
     * back. It must run inside a write transaction.
     */
    protected String updateUserWithServerResponse(Realm realm) throws JSONException {
        JSONObject userObject = getUserObject();
        String userId = userObject.getString("userId");

        User user = realm.where(User.class)
                .equalTo("id", userId)
                .findFirst();

        if(user == null){
            user = new User();
            user.setId(userId);
        }

        if(userObject.has("email")){
            user.setEmail(userObject.getString("email"));
        }
        if(userObject.has("description")){
            user.setDescription(userObject.getString("description"));
        }
        if(userObject.has("link")){
            user.setLink(userObject.getString("link"));
        }
        if(userObject.has("name")){
            user.setName(userObject.getString("name"));
        }
        if(userObject.has("imageUrl")){
            user.setAvatarUrl(userObject.getString("imageUrl"));
        }
        if(userObject.has("internalUserId")){
            user.setInternalUserId(userObject.getLong("internalUserId"));
        }

        // Notifications sit beside user under data and are stored as the array's JSON text.
        if(getDataObject().has("notifications")){
            user.setNotifications(getDataObject().getJSONArray("notifications").toString());
        }

        realm.copyToRealmOrUpdate(user);

        return userId;
    }
}
