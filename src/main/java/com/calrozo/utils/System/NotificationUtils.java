/*
 * Reports whether this app's notifications are enabled in system settings, through the AndroidX
 * compatibility helper.
 */
package com.calrozo.utils.System;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    public static boolean areNotificationsEnabledInDeviceSettings(Context context) {

        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
