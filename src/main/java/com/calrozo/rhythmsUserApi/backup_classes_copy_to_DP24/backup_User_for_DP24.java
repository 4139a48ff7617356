/*
 * Keeps the signed-in user's profile in public static fields backed by a private SharedPreferences
 * file, so any code can read the current values without an instance. The static init method loads
 * every field from that file, falling back to empty strings, zero or false for missing keys.
 * Writing goes through an instance: beginTransaction opens an editor, each chained setter changes
 * its static field at once and stages the same value on that editor, and commitTransaction applies
 * the staged values to the file. updateUserWithServerResponse and clearData call the same setters,
 * so they also need an open transaction before them and a commit after.
 */
package com.calrozo.rhythmsUserApi.backup_classes_copy_to_DP24;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class backup_User_for_DP24 {

    /**
     * Shared by every instance and read through the class; it is false until init or setLoggedIn
     * changes it.
     */
    public static boolean isLoggedIn;

    /**
     * These statics hold only Java defaults (null strings, zero, false) until init runs or a
     * setter assigns them.
     */
    public static String id;
    public static String name;
    public static String description;
    public static String avatarUrl;
    public static String link;
    public static String email;
    public static int allPostsCount;
    public static int publicPostsCount;

    public static boolean isNoAdsPurchased;
    public static int coins;
    public static boolean isConnectedWithGoogle;
    public static int countOfFollowers;
    public static int countOfFollowings;
    public static String purchasedPresets;

    /**
     * Both init and the constructor open this one file, so values an instance commits are the ones
     * init loads later.
     */
    private static final String USER_DATA_SHARED_PREFERENCES_NAME = "local_user_data";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USER_NAME = "user_name";
    private static final String PREF_USER_DESCRIPTION = "user_description";
    private static final String PREF_USER_AVATAR_URL = "user_avatar_url";
    private static final String PREF_USER_LINK = "user_link";
    private static final String PREF_USER_EMAIL = "user_email";
    private static final String PREF_USER_ALL_POSTS_COUNT = "all_posts_count";
    private static final String PREF_USER_PUBLIC_POSTS_COUNT = "public_posts_count";
    private static final String PREF_USER_NO_ADS = "user_noads";
    private static final String PREF_USER_COINS = "user_coins";
    /**
     * The stored key text differs from the field name; changing this string would make init miss
     * values already saved under it and read false.
     */
    private static final String PREF_CONNECTED_WITH_GOOGLE = "old_account_data_transferred_to_server";
    private static final String PREF_COUNT_OF_FOLLOWERS = "countOfFollowers";
    private static final String PREF_COUNT_OF_FOLLOWINGS = "countOfFollowings";
    private static final String PREF_USER_PRESETS = "user_presets";

    private static final String PREF_USER_LOGGED_IN = "user_logged_in";

    /**
     * mEditor stays null until beginTransaction, so every setter and clearData need that call
     * first or they fail on the null editor.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    /**
     * Overwrites each static field from storage; it needs no instance and does not touch mPrefs or
     * mEditor.
     */
    public static void init(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(
                USER_DATA_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        id = prefs.getString(PREF_USER_ID, "");
        name = prefs.getString(PREF_USER_NAME, "");
        description = prefs.getString(PREF_USER_DESCRIPTION, "");
        avatarUrl = prefs.getString(PREF_USER_AVATAR_URL, "");
        link = prefs.getString(PREF_USER_LINK, "");
        email = prefs.getString(PREF_USER_EMAIL, "");
        allPostsCount = prefs.getInt(PREF_USER_ALL_POSTS_COUNT, 0);
        publicPostsCount = prefs.getInt(PREF_USER_PUBLIC_POSTS_COUNT, 0);
        isNoAdsPurchased = prefs.getBoolean(PREF_USER_NO_ADS, false);
        coins = prefs.getInt(PREF_USER_COINS, 0);
        purchasedPresets = prefs.getString(PREF_USER_PRESETS, "");
        countOfFollowers = prefs.getInt(PREF_COUNT_OF_FOLLOWERS, 0);
        countOfFollowings = prefs.getInt(PREF_COUNT_OF_FOLLOWINGS, 0);

        isLoggedIn = prefs.getBoolean(PREF_USER_LOGGED_IN, false);
        isConnectedWithGoogle = prefs.getBoolean(PREF_CONNECTED_WITH_GOOGLE, false);
    }

    /**
     * Only opens the preferences file; it does not load the static fields, which keep whatever
     * init or earlier setters left in them.
     */
    public backup_User_for_DP24(Context context) {

        mPrefs = context.getSharedPreferences(
                USER_DATA_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call takes a new editor from edit() and replaces mEditor, so values staged on the
     * previous editor and not yet committed are no longer reachable through this object.
     */
    public backup_User_for_DP24 beginTransaction() {

        mEditor = mPrefs.edit();
        return this;
    }

    /**
     * apply() updates the in-memory preferences at once and writes the file in the background
     * without reporting failure. The setters have already changed the static fields, so those
     * fields differ from storage until this runs.
     */
    public backup_User_for_DP24 commitTransaction() {

        mEditor.apply();
        return this;
    }

    /**
     * Like every setter here, it updates the static field immediately and only stages the value,
     * returning this for chaining. Nothing reaches storage before commitTransaction.
     */
    public backup_User_for_DP24 setId(String id) {

        backup_User_for_DP24.id = id;
        mEditor.putString(PREF_USER_ID, id);
        return this;
    }

    public backup_User_for_DP24 setName(String name) {

        backup_User_for_DP24.name = name;
        mEditor.putString(PREF_USER_NAME, name);
        return this;
    }

    public backup_User_for_DP24 setDescription(String description) {

        backup_User_for_DP24.description = description;
        mEditor.putString(PREF_USER_DESCRIPTION, description);
        return this;
    }

    public backup_User_for_DP24 setAvatarUrl(String avatarUrl) {

        backup_User_for_DP24.avatarUrl = avatarUrl;
        mEditor.putString(PREF_USER_AVATAR_URL, avatarUrl);
        return this;
    }

    public backup_User_for_DP24 setLink(String link) {

        backup_User_for_DP24.link = link;
        mEditor.putString(PREF_USER_LINK, link);
        return this;
    }

    public backup_User_for_DP24 setEmail(String email) {

        backup_User_for_DP24.email = email;
        mEditor.putString(PREF_USER_EMAIL, email);
        return this;
    }

    public backup_User_for_DP24 setAllPostsCount(int allPostsCount) {

        backup_User_for_DP24.allPostsCount = allPostsCount;
        mEditor.putInt(PREF_USER_ALL_POSTS_COUNT, allPostsCount);
        return this;
    }

    public backup_User_for_DP24 setPublicPostsCount(int publicPostsCount) {

        backup_User_for_DP24.publicPostsCount = publicPostsCount;
        mEditor.putInt(PREF_USER_PUBLIC_POSTS_COUNT, publicPostsCount);
        return this;
    }

    public backup_User_for_DP24 setNoAdsPurchased(boolean isNoAdsPurchased) {

        backup_User_for_DP24.isNoAdsPurchased = isNoAdsPurchased;
        mEditor.putBoolean(PREF_USER_NO_ADS, isNoAdsPurchased);
        return this;
    }

    public backup_User_for_DP24 setCoins(int coins) {

        backup_User_for_DP24.coins = coins;
        mEditor.putInt(PREF_USER_COINS, coins);
        return this;
    }

    public backup_User_for_DP24 setPurchasedPresets(String purchasedPresets) {

        backup_User_for_DP24.purchasedPresets = purchasedPresets;
        mEditor.putString(PREF_USER_PRESETS, purchasedPresets);
        return this;
    }

    public backup_User_for_DP24 setCountOfFollowers(int countOfFollowers) {

        backup_User_for_DP24.countOfFollowers = countOfFollowers;
        mEditor.putInt(PREF_COUNT_OF_FOLLOWERS, countOfFollowers);
        return this;
    }

    public backup_User_for_DP24 setCountOfFollowings(int countOfFollowings) {

        backup_User_for_DP24.countOfFollowings = countOfFollowings;
        mEditor.putInt(PREF_COUNT_OF_FOLLOWINGS, countOfFollowings);
        return this;
    }

    public backup_User_for_DP24 setLoggedIn(boolean loggedIn) {

        isLoggedIn = loggedIn;
        mEditor.putBoolean(PREF_USER_LOGGED_IN, loggedIn);
        return this;
    }

    public backup_User_for_DP24 setConnectedWithGoogle(boolean isConnectedOrNoAnymore) {

        backup_User_for_DP24.isConnectedWithGoogle = isConnectedOrNoAnymore;
        mEditor.putBoolean(PREF_CONNECTED_WITH_GOOGLE, isConnectedOrNoAnymore);
        return this;
    }

    /**
     * Copies only the keys present in the server JSON; absent keys leave the current values
     * unchanged. Keys are handled in order and each is applied at once. If a later getInt meets a
     * non-numeric value, as in {"name":"A","currentCoins":"x"}, a JSONException stops the method
     * after name has already changed in its static field and been staged.
     */
    public backup_User_for_DP24 updateUserWithServerResponse(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("email")) {
            setEmail(jsonObject.getString("email"));
        }
        if (jsonObject.has("description")) {
            setDescription(jsonObject.getString("description"));
        }
        if (jsonObject.has("link")) {
            setLink(jsonObject.getString("link"));
        }
        if (jsonObject.has("countOfAllPosts")) {
            setAllPostsCount(jsonObject.getInt("countOfAllPosts"));
        }
        if (jsonObject.has("countOfPublicPosts")) {
            setPublicPostsCount(jsonObject.getInt("countOfPublicPosts"));
        }
        if (jsonObject.has("name")) {
            setName(jsonObject.getString("name"));
        }
        if (jsonObject.has("imageUrl")) {
            setAvatarUrl(jsonObject.getString("imageUrl"));
        }
        if (jsonObject.has("presetsIds")) {
            setPurchasedPresets(jsonObject.getString("presetsIds"));
        }
        if (jsonObject.has("currentCoins")) {
            setCoins(jsonObject.getInt("currentCoins"));
        }
        if (jsonObject.has("isAdsRemoved")) {
            // The server sends an integer flag: exactly 1 gives true, and any other integer, such
            // as 0 or 2, gives false.
            setNoAdsPurchased(jsonObject.getInt("isAdsRemoved") == 1);
        }
        if (jsonObject.has("isAndroidSynced")) {
            setConnectedWithGoogle(jsonObject.getInt("isAndroidSynced") == 1);
        }
        // When both key names are present, countOfUserFollowings wins and countOfFollowings is
        // ignored; the followers pair below follows the same rule.
        if (jsonObject.has("countOfUserFollowings")) {
            setCountOfFollowings(jsonObject.getInt("countOfUserFollowings"));
        }
        else if (jsonObject.has("countOfFollowings")) {
            setCountOfFollowings(jsonObject.getInt("countOfFollowings"));
        }
        if (jsonObject.has("countOfUserFollowers")) {
            setCountOfFollowers(jsonObject.getInt("countOfUserFollowers"));
        }
        else if (jsonObject.has("countOfFollowers")) {
            setCountOfFollowers(jsonObject.getInt("countOfFollowers"));
        }

        return this;
    }

    /**
     * Stages empty strings, zeros and false for every profile field and the logged-in flag,
     * leaving isConnectedWithGoogle as it is. It returns void, so callers must call
     * beginTransaction before it and commitTransaction on the same object afterwards.
     */
    public void clearData() {

        setAvatarUrl("")
        .setEmail("")
        .setName("")
        .setId("")
        .setNoAdsPurchased(false)
        .setCoins(0)
        .setCountOfFollowers(0)
        .setCountOfFollowings(0)
        .setLoggedIn(false)
        .setLink("")
        .setPublicPostsCount(0)
        .setAllPostsCount(0)
        .setDescription("")
        .setPurchasedPresets("");
    }
}
