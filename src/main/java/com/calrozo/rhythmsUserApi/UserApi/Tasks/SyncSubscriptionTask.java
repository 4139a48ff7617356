/*
 * Sends a local subscription to the syncSubscription endpoint and replaces the locally synced
 * subscription with the server's answer. request posts the subscription JSON and includes the user
 * id only for a logged-in user. process writes the returned subscription inside a Realm
 * transaction, or deletes the stored one when the server returns an empty object. complete reports
 * to analytics whether a synced subscription now exists.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import android.app.Application;

import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;
import com.calrozo.utils.Network.NetworkUtils;
import com.calrozo.utils.Network.ServerRequest;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncSubscriptionTask extends UserApiTask {

    private LocalSubscription mSubscription;

    public SyncSubscriptionTask(Application application, UserApiManager.OnUserApiTaskCompletedListener listener,
                                QueueBackedThreadPoolExecutor<UserApiTask> serialExecutor, LocalSubscription localSubscription) {
        super(application, listener, serialExecutor);
        mSubscription = localSubscription;
    }

    @Override
    protected String request(ServerRequest request) {
        HashMap<String, String> paramData = new HashMap<>();

        // The id goes out only when it is non-empty and the user is logged in, yet the hash below
        // always uses mUser.getId(). For an empty id the signed string is just "syncSubscription"
        // plus the token.
        if (!mUser.getId().isEmpty() && UserManager.isLoggedIn()) {
            paramData.put("userId", mUser.getId());
        }

        if (Settings.DEBUG) {
            paramData.put("isTestMode", "Y");
        }

        // mSubscription must be non-null here, because it is serialized unconditionally.
        paramData.put("subscription", mSubscription.toJSONObject().toString());
        paramData.put("scriptVersion", "1");
        paramData.put("platform", "android");

        String hash = NetworkUtils.getMd5EncryptedString(mUser.getId() + "syncSubscription" +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);
        paramData.put("hash", hash);

        return request.post(Settings.USER_API_SERVER_URL + "syncSubscription", paramData);
    }

    @Override
    protected boolean checkResponseHash() throws JSONException {
        String responseHash =  getDataObject().getString("hash");

        String hashStringToBeEncoded = "syncSubscription" +
                getDataObject().getInt("clientRequestId") + UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT;
        String localVersionHash = NetworkUtils.getMd5EncryptedString(hashStringToBeEncoded);

        return responseHash.equals(localVersionHash);
    }

    @Override
    protected boolean process() {
        // Debug builds log the raw server response before any parsing.
        if (Settings.DEBUG) {
            MyLog.d("SyncSubscription done. Server response: " + mReceivedData.getServerResponse());
        }

        Realm realm = beginTransaction();
        if (realm == null) {
            return false;
        }

        try {
            // Unlike GetUserDataTask, a missing "subscription" key throws JSONException here. The
            // task then fails and the transaction is cancelled instead of the stored subscription
            // being deleted.
            JSONObject subscriptionObject = getDataObject().getJSONObject("subscription");

            // если пришел пустой json-объект, то тоже удаляем данные о подписке
            if (subscriptionObject.length() > 0) {
                SyncedSubscription syncedSubscription = new SyncedSubscription(subscriptionObject);
                SyncedSubscriptionsManager.writeSyncedSubscriptionToRealm(realm, syncedSubscription);
            } else {
                MyLog.d("Server returned empty subscription");
                SyncedSubscriptionsManager.deleteSyncedSubscriptionFromRealm(realm);
            }

            completeTransaction(realm);

        } catch (JSONException e) {
            MyLog.e("An error has occurred while trying to parse subscription data: " + e.toString());
            mReceivedData.setErrorMessage(MyTextUtils.getErrorMessageFromException(e));

            cancelTransaction(realm);
            return false;
        }


        return true;
    }

    @Override
    protected void complete() {
        // Reads the synced subscription after processing and reports "1" when one is stored, "0"
        // otherwise.
        Analytics.trackUserProperty("is_subscription_active",
                SyncedSubscriptionsManager.getSyncedSubscription() != null ? "1" : "0");
    }

    @Override
    public int getTaskCode() {
        return 2;
    }
}
