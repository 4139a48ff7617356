/*
 * Holds one user's profile as a Realm record, with the string id as its primary key. The
 * constructor fills every field with a guest default: an empty id, empty strings, zero internal id
 * and an empty notification list. Notification settings are stored as JSON array text of
 * single-key objects, each mapping a notification name to 1 or 0. getNotificationByName parses
 * that text on every call and reads one flag from it.
 */
package com.tordevio.rhythmsuser;

import com.calrozo.utils.System.MyLog;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject {

    /**
     * GUEST_USER_ID is the empty string, so a default-constructed User carries that key value.
     */
    @PrimaryKey
    private String id;

    private String name;

    private String description;

    private String avatarUrl;

    private String link;

    private String email;

    private long internalUserId;

    /**
     * JSON array text such as [{"E1":1},{"P1":0}], written with setNotifications and read only
     * through getNotificationByName.
     */
    private String notifications;

    public static final String GUEST_USER_ID = "";

    public static final String NOTIFICATION_E1 = "E1";
    public static final String NOTIFICATION_P1 = "P1";

    public User(){

        setId(GUEST_USER_ID);
        setName("");
        setDescription("");
        setAvatarUrl("");
        setLink("");
        setEmail("");
        setInternalUserId(0);
        // An empty array parses without error, so every name reads as disabled.
        setNotifications("[]");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getInternalUserId() {
        return internalUserId;
    }

    public void setInternalUserId(long internalUserId) {
        this.internalUserId = internalUserId;
    }

    public boolean getNotificationByName(final String notificationName){
        try {
            boolean isNotificationEnabled = false;
            // Text that does not parse throws JSONException, as does an element that is not an
            // object; both are caught below and yield false.
            JSONArray notificationsJSONArray = new JSONArray(getNotifications());
            // Go through JSONArray with JSONObjects
            for (int i = 0; i < notificationsJSONArray.length(); i++) {
                JSONObject notificationObject = notificationsJSONArray.getJSONObject(i);
                // Only the first object holding the name counts. A value of 1 means enabled; any
                // other number, such as 2, means disabled, and a non-numeric value throws and
                // yields false.
                if (notificationObject.has(notificationName)){
                    // We have found the notification, we need to retrieve if it's enabled.
                    isNotificationEnabled = notificationObject.getInt(notificationName) == 1;
                    break;
                }
            }
            return isNotificationEnabled;
        } catch (JSONException je){
            MyLog.e("Failed to parse user notifications: " + je.toString());
        }
        return false;
    }
    private String getNotifications() {
        return notifications;
    }

    public void setNotifications(String notifications) {
        this.notifications = notifications;
    }
}
