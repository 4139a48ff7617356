package com.tordevio.rhythmsuser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.NotificationUtils;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides user data locally, manages (logs in / logs out) current user.
 */

public class UserManager {

    /**
     * Set by init, which must run before any other method.
     */
    static Application mApp;

    private static final String SHARED_PREFERENCES_NAME = "UserManager_SHARED_PREFERENCES_NAME";

    private static final String PARAM_LOGIN_STATE = "UserManager_PARAM_LOGIN_STATE";
    private static final String PARAM_LOGGED_IN_USER_ID = "UserManager_PARAM_LOGGED_IN_USER_ID";
    private static final String STATE_LOGGED_IN = "UserManager_STATE_LOGGED_IN";
    /**
     * logOut writes this as the user id as well. It equals GUEST_USER_ID, so both checks then
     * report a guest.
     */
    private static final String STATE_EMPTY = "";

    public static void init(final Application application){
        mApp = application;
    }

    /**
     * Get current user from the Realm database.
     *
     * @return User object of current logged in user, or
     *  guest user (if no user is logged in).
     */
    public static User getCurrentUser(){

        SharedPreferences settings = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        String currentUserId = settings.getString(PARAM_LOGGED_IN_USER_ID, User.GUEST_USER_ID);
        String state = settings.getString(PARAM_LOGIN_STATE, STATE_EMPTY);

        // Logged in needs both the state flag and a non-guest id. This is the same test as
        // isLoggedIn, and the two must stay in sync.
        if (!state.equals(STATE_LOGGED_IN) || currentUserId.equals(User.GUEST_USER_ID)){
            // Current state is guest.
            return new User();
        } else {
            // Current state is logged in.
            // Get current user info from the database.
            Realm realm = Realm.getDefaultInstance();
            User currentUser = realm.where(User.class).equalTo("id", currentUserId).findFirst();
            // The id is logged in but has no stored row. A guest User is returned while isLoggedIn
            // still reports true.
            if (currentUser == null){
                realm.close();
                return new User();
            }
            // Detached copy: setters work without a write transaction, and changes are not
            // persisted. It stays readable after the close below.
            currentUser = realm.copyFromRealm(currentUser);
            realm.close();
            return currentUser;
        }
    }

    /**
     * Retrieves user from the database.
     *
     * @param userId String, ID of user to retrieve.
     * @return User object of user or new User object, if does not exist
     */
    public static User getUserById(final String userId) {

        User user;

        Realm realm = Realm.getDefaultInstance();

        // A missing id yields a guest User whose id is GUEST_USER_ID, not the requested id.
        user = realm.where(User.class).equalTo("id", userId).findFirst();
        if (user == null){
            user = new User();
        } else {
            user = realm.copyFromRealm(user);
        }
        realm.close();
        return user;
    }

    /**
     * Sets current logged in userId
     * @param userId String, ID of logged in user.
     */
    public static void logIn(final String userId) {
        // Only the id is recorded. The User row must be saved to Realm separately, or
        // getCurrentUser returns a guest.
        SharedPreferences.Editor editor = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PARAM_LOGIN_STATE, STATE_LOGGED_IN);
        editor.putString(PARAM_LOGGED_IN_USER_ID, userId);
        editor.apply();
    }


    /**
     * Logs out user, removes user ID from user manager.
     * User data remains in the database.
     */
    public static void logOut() {
        SharedPreferences.Editor editor = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PARAM_LOGIN_STATE, STATE_EMPTY);
        editor.putString(PARAM_LOGGED_IN_USER_ID, STATE_EMPTY);
        editor.apply();
    }

    public static boolean isLoggedIn(){

        SharedPreferences settings = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        String currentUserId = settings.getString(PARAM_LOGGED_IN_USER_ID, User.GUEST_USER_ID);
        String state = settings.getString(PARAM_LOGIN_STATE, STATE_EMPTY);

        boolean isLoggedIn = state.equals(STATE_LOGGED_IN) && !currentUserId.equals(User.GUEST_USER_ID);
        return isLoggedIn;
    }

    /**
     * Returns user notifications settings, stored in a String.
     * JSON array holds objects, containing name and value of each notifications.
     *
     * @param e1Enabled boolean
     * @param p1Enabled boolean
     * @return String with the JSON array, or null if it could not be formed.
     */
    public static String getUserNotificationsJSONParam(final boolean e1Enabled, final boolean p1Enabled){

        JSONArray userNotificationsJSONArray = new JSONArray();

        try {
            JSONObject e1JSONObject = new JSONObject();
            // 1/0 match the "== 1" test in User.getNotificationByName. E1 comes first, then P1.
            int e1 = e1Enabled?1:0;
            e1JSONObject.put(User.NOTIFICATION_E1, e1);

            JSONObject p1JSONObject = new JSONObject();
            int p1 = p1Enabled?1:0;
            p1JSONObject.put(User.NOTIFICATION_P1, p1);

            userNotificationsJSONArray.put(e1JSONObject);
            userNotificationsJSONArray.put(p1JSONObject);
        } catch (JSONException e){
            MyLog.e("Failed to form JSONObject for getUserData notifications object");
            // Callers must handle a null result.
            return null;
        }

        return userNotificationsJSONArray.toString();
    }

    /**
     * Returns current user notifications settings, stored in a String.
     * JSON array holds objects, containing name and value of each notifications.
     *
     * @return String with the JSON array, or null if it could not be formed.
     */
    public static String getUserNotificationsJSONParam(){

        JSONArray userNotificationsJSONArray = new JSONArray();

        User currentUser = getCurrentUser();

        boolean e1Enabled;
        boolean p1Enabled;

        // Logged in: E1 = stored E1 and device setting, P1 = stored P1. Guest: E1 = false, P1 =
        // device setting. For example, stored E1=1 with device notifications off gives
        // [{"E1":0},{"P1":…}].
        if (isLoggedIn()) {

            e1Enabled = currentUser.getNotificationByName(User.NOTIFICATION_E1);
            p1Enabled = currentUser.getNotificationByName(User.NOTIFICATION_P1);

            // If notifications are disabled in device system settings, E1 is considered disabled.
            if (!NotificationUtils.areNotificationsEnabledInDeviceSettings(mApp)) {
                e1Enabled = false;
            }
        } else {
            // User is not logged in. P1 notification is set as current notification settings in device system,
            // E1 notification is set to false.
            e1Enabled = false;
            p1Enabled = NotificationUtils.areNotificationsEnabledInDeviceSettings(mApp);
        }
        // Same layout as the two-argument overload: [{"E1":e1},{"P1":p1}].
        try {
            JSONObject e1JSONObject = new JSONObject();
            int e1 = e1Enabled?1:0;
            e1JSONObject.put(User.NOTIFICATION_E1, e1);

            JSONObject p1JSONObject = new JSONObject();
            int p1 = p1Enabled?1:0;
            p1JSONObject.put(User.NOTIFICATION_P1, p1);

            userNotificationsJSONArray.put(e1JSONObject);
            userNotificationsJSONArray.put(p1JSONObject);
        } catch (JSONException e){
            MyLog.e("Failed to form JSONObject for getUserData notifications object");
            return null;
        }

        return userNotificationsJSONArray.toString();
    }
}
