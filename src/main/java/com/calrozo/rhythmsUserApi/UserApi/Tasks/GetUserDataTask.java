/*
 * Posts the current user's profile, lesson statistics and local subscription to the getUserData
 * endpoint and stores the server's reply locally. request builds the form parameters, signed with
 * an MD5 of the user id, the method name and the server token. checkResponseHash verifies the
 * reply the same way, using the returned user id and clientRequestId. process applies lesson
 * statistics, user statistics and the synced subscription inside one Realm transaction. complete
 * logs in a user who was anonymous and reports this to analytics, while a failure for such a user
 * is reported as a failed login.
 */
package com.calrozo.rhythmsUserApi.UserApi.Tasks;

import android.app.Application;

import com.calrozo.RhythmsStatistics.UserStatistic;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsUserApi.UserApi.UserApiUtils;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Execution.QueueBackedThreadPoolExecutor.QueueBackedThreadPoolExecutor;
import com.calrozo.utils.Network.NetworkUtils;
import com.calrozo.utils.Network.ServerRequest;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;
import com.tordevio.rhythmsuser.UserManager;

import io.branch.referral.Branch;
import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserDataTask extends UserApiStatisticsTask {

    private String mUserId;
    private LocalSubscription mSubscription;
    private String mName;
    private String mEmail;
    private String mAvatarUrl;
    private String mDescription = "";
    private String mLink = "";
    private String mUserAuthProvider;

    public GetUserDataTask(Application application, UserApiManager.OnUserApiTaskCompletedListener listener,
                           QueueBackedThreadPoolExecutor<UserApiTask> serialExecutor, String userId, String userName,
                           String userEmail, String userAvatarUrl, String userAuthProvider) {
        super(application, listener, serialExecutor);

        // Null arguments become empty strings so the isEmpty checks in fillUserDataParams can run.
        // mUserAuthProvider is stored as given and is only passed to analytics.
        mUserId = userId != null ? userId : "";
        mName = userName != null ? userName : "";
        mEmail = userEmail != null ? userEmail : "";
        mAvatarUrl = userAvatarUrl != null ? userAvatarUrl : "";
        // Read once here; request sends whatever this reference holds and omits the field when it
        // is null.
        mSubscription = LocalSubscriptionsManager.getLocalSubscription();
        mUserAuthProvider = userAuthProvider;

        // For a user who is already logged in, the stored user's fields replace every argument.
        // Description and link are only ever filled here, so an anonymous user sends neither.
        if (UserManager.isLoggedIn()) {
            mUserId = mUser.getId();
            mName = mUser.getName();
            mEmail = mUser.getEmail();
            mAvatarUrl = mUser.getAvatarUrl();
            mLink = mUser.getLink();
            mDescription = mUser.getDescription();
        }
    }

    @Override
    protected String request(ServerRequest request) {
        HashMap<String, String> param_data = new HashMap<>();
        fillUserDataParams(param_data);

        param_data.put("lessonsDetailedStatistics", UserApiUtils.getLessonDetailedStatisticsServerParam(mUserId));
        // Device time in whole seconds: 12345 ms becomes "12" after integer division.
        param_data.put("deviceDate", "" + System.currentTimeMillis() / 1000);

        if (Settings.DEBUG) {
            param_data.put("isTestMode", "Y");
        }

        if (mSubscription != null) {
            param_data.put("subscription", mSubscription.toJSONObject().toString());
        }

        param_data.put("scriptVersion", "1");
        param_data.put("platform", "android");

        return request.post(Settings.USER_API_SERVER_URL + "getUserData", param_data);
    }

    /**
     * Adds userId always and each profile field only when it is non-empty, so blank values are not
     * sent. Notifications are added only when UserManager returns a non-null value.
     */
    private void fillUserDataParams(HashMap<String, String> param_data) {
        param_data.put("userId", mUserId);

        if (!mName.isEmpty()) {
            param_data.put("name", mName);
        }

        if (!mEmail.isEmpty()) {
            param_data.put("email", mEmail);
        }

        if (!mDescription.isEmpty()) {
            param_data.put("description", mDescription);
        }

        if (!mLink.isEmpty()) {
            param_data.put("link", mLink);
        }

        if (!mAvatarUrl.isEmpty()) {
            param_data.put("imageUrl", mAvatarUrl);
        }

        String userNotificationsParamValue = UserManager.getUserNotificationsJSONParam();

        if (userNotificationsParamValue != null) {
            param_data.put("notifications", userNotificationsParamValue);
        }

        // The signature is the MD5 of userId + "getUserData" + the server token. With an empty
        // userId it covers only the method name and the token.
        String hash = NetworkUtils.getMd5EncryptedString(mUserId + "getUserData" + UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT);
        param_data.put("hash", hash);
    }

    @Override
    protected boolean checkResponseHash() throws JSONException {
        JSONObject userObject = getUserObject();
        String userIdReturnedFromServer = userObject.getString("userId");

        JSONObject dataObject = getDataObject();
        String responseHash = dataObject.getString("hash");

        String hashStringToBeEncoded = userIdReturnedFromServer + getDataObject().getInt("clientRequestId") +
                UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT;

        String localVersionHash = NetworkUtils.getMd5EncryptedString(hashStringToBeEncoded);

        return responseHash.equals(localVersionHash);
    }

    @Override
    protected boolean process() {

        // A null Realm means no transaction could be started, so nothing is parsed and the task
        // fails.
        Realm realm = beginTransaction();
        if (realm == null) {
            return false;
        }

        // The steps run in this order inside one transaction. Any JSONException records the error
        // message and cancels the transaction instead of committing it.
        try {
            parseSavedLessonDetailedStatisticIds();
            parseLessonBestDetailedStatistics();
            updateDataInRealm(realm, true);
            parseUserStatistic();
            parseSubscription(realm);

            // A false result from completeTransaction fails the task before the success log below
            // is reached.
            if (!completeTransaction(realm)) {
                return false;
            }
        } catch (JSONException e) {
            MyLog.e("An error has occurred while trying to update User with server data: " + e.toString());
            mReceivedData.setErrorMessage(MyTextUtils.getErrorMessageFromException(e));

            cancelTransaction(realm);
            return false;
        }

        if (Settings.DEBUG) {
            MyLog.d("Current user id was set to: " + mUser.getId() + ", email: " + mUser.getEmail() +
                    ", is user logged in? " + UserManager.isLoggedIn());
        }

        return true;
    }

    /**
     * An absent "subscription" key and an empty object both delete the synced subscription; only a
     * non-empty object is written. Example: {"subscription":{}} has length 0 and takes the delete
     * branch.
     */
    private void parseSubscription(Realm realm) throws JSONException {
        if (getDataObject().has("subscription")) {
            JSONObject subscriptionObject = getDataObject().getJSONObject("subscription");

            // если пришел пустой json-объект, то тоже удаляем данные о подписке
            if (subscriptionObject.length() > 0) {
                SyncedSubscription syncedSubscription = new SyncedSubscription(subscriptionObject);
                SyncedSubscriptionsManager.writeSyncedSubscriptionToRealm(realm, syncedSubscription);
            } else {
                MyLog.d("Server returned empty subscription");
                SyncedSubscriptionsManager.deleteSyncedSubscriptionFromRealm(realm);
            }
        } else {
            MyLog.d("Server didn't return subscription from realm");
            SyncedSubscriptionsManager.deleteSyncedSubscriptionFromRealm(realm);
        }
    }

    private void parseUserStatistic() throws JSONException {
        // The UserStatistic object isn't kept, so only its constructor's work with the app and the
        // userStatistics string matters. A missing key throws and fails process.
        new UserStatistic(mApp, getDataObject().getString("userStatistics"));
    }

    @Override
    protected void complete() {
        if (!UserManager.isLoggedIn()) {
            // пользователь был анонимным, а мы только что получили его id, поэтому авторизуем его
            UserManager.logIn(mUserId);

            Branch.getInstance(mApp).setIdentity(mUserId);

            Analytics.trackUserProperty("is_logged_in", "1");
            Analytics.trackUserId(mUserId);
            Analytics.trackUserProperty("is_subscription_active",
                    SyncedSubscriptionsManager.getSyncedSubscription() == null ? "0" : "1");
            Analytics.trackUserLoginSuccessful(mUserAuthProvider);
        }
    }

    @Override
    public int getTaskCode() {
        return UserApiConstants.TASK_GET_USER_DATA;
    }

    @Override
    protected void handleTaskFailed(String errorMessage) {
        if (!UserManager.isLoggedIn()) {
            Analytics.trackUserLoginFailed(mUserAuthProvider, errorMessage);
        }
    }
}
