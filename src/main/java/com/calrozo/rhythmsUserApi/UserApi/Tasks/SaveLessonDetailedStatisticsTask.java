/*
 * Uploads the logged-in user's detailed lesson statistics to saveLessonDetailedStatistic and
 * applies the server's reply to Realm. The request is signed with an MD5 of the user id, the
 * method name and the server token. The reply is checked against an MD5 of the same user id,
 * clientRequestId and the token. It sends no profile data and touches neither user statistics nor
 * subscriptions.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import android.app.Application;

import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsUserApi.UserApi.UserApiUtils;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;
import com.calrozo.utils.Network.NetworkUtils;
import com.calrozo.utils.Network.ServerRequest;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveLessonDetailedStatisticsTask extends UserApiStatisticsTask {

    private String mUserId;

    public SaveLessonDetailedStatisticsTask(Application application,
                                            UserApiManager.OnUserApiTaskCompletedListener listener,
                                            QueueBackedThreadPoolExecutor<UserApiTask> serialExecutor) {
        super(application, listener, serialExecutor);

        // The id is fixed at construction, so the request and the reply check both use it even if
        // the current user changes before the task runs.
        mUserId = mUser.getId();
    }

    @Override
    protected String request(ServerRequest request) {
        HashMap<String, String> param_data = new HashMap<>();

        param_data.put("userId", mUserId);
        param_data.put("lessonsDetailedStatistics", UserApiUtils.getLessonDetailedStatisticsServerParam(mUserId));

        if (Settings.DEBUG) {
            param_data.put("isTestMode", "Y");
        }

        param_data.put("scriptVersion", "1");

        String hash = NetworkUtils.getMd5EncryptedString(mUserId + "saveLessonDetailedStatistic" +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);
        param_data.put("hash", hash);

        return request.post(Settings.USER_API_SERVER_URL + "saveLessonDetailedStatistic", param_data);
    }

    @Override
    protected boolean checkResponseHash() throws JSONException {
        String userId = mUserId;
        JSONObject dataObject = getDataObject();
        String responseHash = dataObject.getString("hash");

        String hashStringToBeEncoded = userId + getDataObject().getInt("clientRequestId") +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT;
        String localVersionHash = NetworkUtils.getMd5EncryptedString(hashStringToBeEncoded);

        return responseHash.equals(localVersionHash);
    }

    @Override
    protected boolean process() {

        Realm realm = beginTransaction();
        if (realm == null) {
            return false;
        }

        try {
            parseSavedLessonDetailedStatisticIds();
            parseLessonBestDetailedStatistics();
            // Passes false where GetUserDataTask passes true.
            updateDataInRealm(realm, false);

            if (!completeTransaction(realm)) {
                return false;
            }
        } catch (JSONException e) {
            MyLog.e("An error has occurred while trying to update user statistics with server data: " + e.toString());
            mReceivedData.setErrorMessage(MyTextUtils.getErrorMessageFromException(e));
            // Calls Realm's cancelTransaction directly, which discards every change made since
            // beginTransaction, so no partial statistics remain.
            realm.cancelTransaction();
            return false;
        }

        return true;
    }

    @Override
    public int getTaskCode() {
        return UserApiConstants.TASK_SAVE_LESSON_DETAILED_STATISTICS;
    }
}
