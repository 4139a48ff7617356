/*
 * Sends the signed-in user's profile edits to the server and stores the returned user record in
 * Realm. The constructor turns null arguments into empty strings, and request() posts only the
 * non-empty fields plus an optional avatar file. The inherited pipeline then checks the reply's
 * hash, and process() writes the user inside a Realm transaction.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import android.app.Application;

import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;
import com.calrozo.utils.Network.NetworkUtils;
import com.calrozo.utils.Network.ServerRequest;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;

public class UpdateUserProfileTask extends UserApiTask {

    private String mUserName, mUserLink, mUserBio, mUserEmail, mAvatarLocalFilePath;

    public UpdateUserProfileTask(
            Application app,
            UserApiManager.OnUserApiTaskCompletedListener listener,
            QueueBackedThreadPoolExecutor<UserApiTask> executor,
            String userName, String userLink, String userBio, String localAvatarFilePath, String userEmail){

        super(app, listener, executor);
        // Null arguments become "" so request() can test them with isEmpty(); an empty value
        // therefore means that field is left out of the POST.
        mUserName = userName == null ? "" : userName;
        mUserLink = userLink == null ? "" : userLink;
        mUserBio = userBio == null ? "" : userBio;
        mUserEmail = userEmail == null ? "" : userEmail;
        mAvatarLocalFilePath = localAvatarFilePath == null ? "" : localAvatarFilePath;
    }


    @Override
    protected String request(ServerRequest request) {
        HashMap<String, String> params = new HashMap<>();

        // The request hash covers the user id, the fixed endpoint name and the shared token, in
        // that order; for example, id "u1" hashes "u1updateUserProfileData" followed by the token.
        String md5Hash = NetworkUtils.getMd5EncryptedString(mUser.getId() + "updateUserProfileData" +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);

        params.put("userId", mUser.getId());

        // Example: when only userName "Ann" is given, the POST carries userId, name, scriptVersion
        // and hash, with no link, description, email or file.
        if(! mUserLink.isEmpty())
            params.put("link", mUserLink);
        if(! mUserName.isEmpty())
            params.put("name", mUserName);
        if(! mUserBio.isEmpty())
            params.put("description", mUserBio);
        if(! mUserEmail.isEmpty())
            params.put("email", mUserEmail);

        // Files go in a separate map keyed by form field name, and the avatar path is sent as
        // "userProfileImage" only when it is not empty.
        HashMap<String, String> postFileNames = new HashMap<>();
        if(mAvatarLocalFilePath != null && mAvatarLocalFilePath.length() > 0){
            postFileNames.put("userProfileImage", mAvatarLocalFilePath);
        }

        params.put("scriptVersion", "1");
        params.put("hash",  md5Hash);

        String url = Settings.USER_API_SERVER_URL + "updateUserProfileData";

        return request.post(url, params, postFileNames);
    }

    @Override
    protected boolean checkResponseHash() throws JSONException {

        String userId = getUserObject().getString("userId");

        // The reply hash uses the user id from data.user followed by data.clientRequestId, so "u1"
        // and 42 give "u142" before the token. A missing key throws JSONException, which
        // doInBackground reports as a parse error.
        String md5Hash = NetworkUtils.getMd5EncryptedString(userId + getDataObject().getInt("clientRequestId") +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);

        String recievedServerHash = getDataObject().getString("hash");
        return recievedServerHash.equals(md5Hash);
    }

    @Override
    protected boolean process() {
        // beginTransaction returns null when the task was cancelled, and then nothing is written.
        Realm realm = beginTransaction();
        if(realm == null)
            return false;

        try {
            updateUserWithServerResponse(realm);
            return completeTransaction(realm);
        } catch (JSONException e) {
            MyLog.e("An error has occurred while trying to update User with server data: " + e.toString());
            mReceivedData.setErrorMessage(MyTextUtils.getErrorMessageFromException(e));
            cancelTransaction(realm);
            return false;
        }
    }

    @Override
    public int getTaskCode() {
        return UserApiConstants.TASK_UPDATE_USER_PROFILE;
    }
}
