/*
 * Sends the user's notification settings to updateUserNotificationsStatus and stores the server's
 * returned notifications array on the matching Realm User. The request and the reply are each
 * signed with an MD5 over the method name, the token, and either the user id or clientRequestId.
 * process runs inside a Realm transaction and aborts the task when no stored user has the current
 * id.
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
import com.tordevio.rhythmsuser.User;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserNotificationsStatusTask extends UserApiTask {
    private String mNotifications;

    public UpdateUserNotificationsStatusTask(Application application, UserApiManager.OnUserApiTaskCompletedListener listener,
                                             QueueBackedThreadPoolExecutor<UserApiTask> serialExecutor, String notifications) {
        super(application, listener, serialExecutor);

        // A null notifications value calls abort(); the field is still assigned afterwards, so it
        // stays null.
        if (notifications == null) {
            MyLog.e("Failed to form notifications param, UpdateUserNotificationsStatus task aborted");
            abort();
        }

        mNotifications = notifications;
    }

    @Override
    protected String request(ServerRequest request) {
        HashMap<String, String> paramData = new HashMap<>();

        paramData.put("userId", mUser.getId());
        paramData.put("notifications", mNotifications);

        if (Settings.DEBUG) {
            paramData.put("isTestMode", "Y");
        }

        paramData.put("scriptVersion", "1");

        String hash = NetworkUtils.getMd5EncryptedString(mUser.getId() + "updateUserNotificationsStatus" +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);
        paramData.put("hash", hash);

        return request.post(Settings.USER_API_SERVER_URL + "updateUserNotificationsStatus", paramData);
    }

    @Override
    protected boolean checkResponseHash() throws JSONException {
        String responseHash =  getDataObject().getString("hash");
        // No user id here: "updateUserNotificationsStatus", clientRequestId and the token are
        // hashed, so request id 3 gives "updateUserNotificationsStatus3" plus the token.
        String hashStringToBeEncoded = "updateUserNotificationsStatus" +
                getDataObject().getInt("clientRequestId") + UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT;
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
            JSONObject dataObject = getDataObject();
            // The user is looked up by id inside the open transaction, so the setter below can
            // change the stored object.
            User user = realm.where(User.class).equalTo("id", mUser.getId()).findFirst();

            // No stored user for this id means there is nothing to update, so the transaction is
            // cancelled and the task is aborted rather than merely failed.
            if (user == null) {
                cancelTransaction(realm);
                abort();
                return false;
            }

            // нам прислали данные о подписке
            String notificationsStatus = "";
            // The array is stored as its JSON text. Without the key, the user keeps its old value
            // and the debug log prints an empty status.
            if (dataObject.has("notifications")) {
                notificationsStatus = dataObject.getJSONArray("notifications").toString();
                user.setNotifications(notificationsStatus);
            }

            if (Settings.DEBUG) {
                MyLog.d("Notifications subscription status for user " + mUser.getId() + " was set to: " + notificationsStatus);
            }

            // Copies the object back by primary key, updating the existing row; the change is
            // saved only when completeTransaction commits.
            realm.copyToRealmOrUpdate(user);

            if (!completeTransaction(realm)) {
                return false;
            }
        } catch (JSONException e) {
            MyLog.e("An error has occurred while trying to update User notifications subscription status with server data: " + e.toString());
            mReceivedData.setErrorMessage(MyTextUtils.getErrorMessageFromException(e));

            cancelTransaction(realm);
            return false;
        }


        return true;
    }

    @Override
    public int getTaskCode() {
        return UserApiConstants.TASK_UPDATE_USER_NOTIFICATIONS_STATUS;
    }
}
