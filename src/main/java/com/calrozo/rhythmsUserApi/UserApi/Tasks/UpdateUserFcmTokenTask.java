/*
 * Tells the server the user's new FCM token, plus the old one when it changed, through
 * updateUserFcmToken. On a verified reply, process records the new token as synced with the server
 * for that user, but only when the server reports isFcmTokenUpdated as 1.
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
import com.tordevio.rhythmsuser.UserFcmTokenManager;

import java.util.HashMap;

import org.json.JSONException;

public class UpdateUserFcmTokenTask extends UserApiTask {

    private String mOldFcmToken;
    private String mNewFcmToken;
    private String mUserId;

    public UpdateUserFcmTokenTask(Application application, UserApiManager.OnUserApiTaskCompletedListener listener,
                                  QueueBackedThreadPoolExecutor<UserApiTask> serialExecutor, String userId, String newToken, String oldToken) {
        super(application, listener, serialExecutor);
        // All three values are stored as given; request calls isEmpty on the old token, so it must
        // be non-null.
        mUserId = userId;
        mNewFcmToken = newToken;
        mOldFcmToken = oldToken;
    }

    @Override
    protected String request(ServerRequest request) {
        HashMap<String, String> paramData = new HashMap<>();
        paramData.put("userId", mUserId);
        paramData.put("newFcmToken", mNewFcmToken);

        // The old token is sent only if it exists and differs. Old "a" with new "a" omits it, old
        // "" omits it, and old "a" with new "b" sends it.
        if (!mOldFcmToken.isEmpty() && !mOldFcmToken.equals(mNewFcmToken)) {
            paramData.put("oldFcmToken", mOldFcmToken);
        }

        if (Settings.DEBUG) {
            paramData.put("isTestMode", "Y");
        }

        paramData.put("scriptVersion", "1");

        String hash = NetworkUtils.getMd5EncryptedString(mUserId + "updateUserFcmToken" +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);
        paramData.put("hash", hash);

        return request.post(Settings.USER_API_SERVER_URL + "updateUserFcmToken", paramData);
    }

    @Override
    protected boolean checkResponseHash() throws JSONException {
        String responseHash =  getDataObject().getString("hash");

        String hashStringToBeEncoded = "" + getDataObject().getInt("isFcmTokenUpdated") +
                getDataObject().getInt("clientRequestId") + UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT;

        String localVersionHash = NetworkUtils.getMd5EncryptedString(hashStringToBeEncoded);

        return responseHash.equals(localVersionHash);
    }

    @Override
    protected boolean process() {

        try {
            // Any other value, such as 0, leaves the synced token unchanged but still returns
            // true, so the task counts as successful. Only a missing or non-integer flag fails it.
            if (getDataObject().getInt("isFcmTokenUpdated") == 1) {
                // если все прошло успешно, то можно изменить синхронизированный с сервером токен
                UserFcmTokenManager.saveSyncedWithServerToken(mNewFcmToken, mUserId);
            }

        } catch (JSONException e) {
            MyLog.e("An error has occurred while trying to update synced FCM token: " + e.toString());
            mReceivedData.setErrorMessage(MyTextUtils.getErrorMessageFromException(e));
            return false;
        }


        return true;
    }

    @Override
    public int getTaskCode() {
        return UserApiConstants.TASK_UPDATE_USER_FCM_TOKEN;
    }
}
