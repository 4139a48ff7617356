package com.tordevio.rhythmsuser;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides user FCM token caching and getting synced state functions.
 */

public class UserFcmTokenManager {

    /**
     * init must run before any other method here, or mApp is null and every call throws
     * NullPointerException.
     */
    private static Application mApp;

    private static final String SHARED_PREFERENCES_NAME = "FCMTokenManager_SHARED_PREFERENCES_NAME";

    // Stores last received FCM token.
    private static final String PARAM_CACHED_FCM_TOKEN = "FCMTokenManager_PARAM_CACHED_FCM_TOKEN";

    // Stores old FCM token.
    private static final String PARAM_OLD_FCM_TOKEN = "FCMTokenManager_PARAM_OLD_FCM_TOKEN";

    // Used with saved userId. Helps to determine, whether cached FCM token has been synced
    // with the server
    private static final String PARAM_SYNCED_WITH_SERVER_TOKEN = "FCMTokenManager_PARAM_SYNCED_WITH_SERVER_TOKEN";
    private static final String PARAM_SYNCED_WITH_SERVER_USER_ID = "FCMTokenManager_PARAM_SYNCED_WITH_SERVER_USER_ID";

    public static void init(final Application application){
        mApp = application;
    }

    public static void cacheFcmToken(final String token){
        setParam(PARAM_CACHED_FCM_TOKEN, token);
    }

    public static String getCachedFcmToken(){
        return getParam(PARAM_CACHED_FCM_TOKEN);
    }

    public static void saveOldFcmToken(final String token){
        setParam(PARAM_OLD_FCM_TOKEN, token);
    }

    public static String getOldFcmToken(){
        return getParam(PARAM_OLD_FCM_TOKEN);
    }

    /**
     * Records which token was sent for which user. The two values are written by separate apply
     * calls, not as one edit.
     */
    public static void saveSyncedWithServerToken(final String token, final String userId){

        setParam(PARAM_SYNCED_WITH_SERVER_TOKEN, token);

        setParam(PARAM_SYNCED_WITH_SERVER_USER_ID, userId);
    }

    /**
     * Tells whether cached FCM token has been synced with server.
     *
     * @param userId String, ID of user to check,
     *               Synced token is associated with user ID.
     * @return true, if cached FCM token was already synced with server
     */
    public static boolean isFcmTokenSynced(final String userId){

        // Both the synced token must equal the cached one and the synced user must match. Absent
        // keys read as "", so before anything is saved, a guest ("") with no cached token counts
        // as synced. A null userId always gives false.
        return getParam(PARAM_SYNCED_WITH_SERVER_TOKEN).equals(getCachedFcmToken()) &&
                getParam(PARAM_SYNCED_WITH_SERVER_USER_ID).equals(userId);
    }

    private static String getParam(final String paramName){

        SharedPreferences settings = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Absent keys read as an empty string.
        return settings.getString(paramName, "");
    }

    private static void setParam(final String paramName, final String paramValue){

        SharedPreferences.Editor editor = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(paramName, paramValue);
        // apply writes to disk asynchronously. Later reads in this process still see the new value
        // at once.
        editor.apply();
    }
}
