/*
 * Writes each message to logcat at error or debug level, chosen by bError, and also adds it to the
 * Firebase Crashlytics log.
 */
package com.calrozo.rhythms;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calrozo.utils.Other.MiscUtils;

public class CustomMiscUtils extends MiscUtils
{
    @Override
    protected void crashlyticsLog(String message, boolean bError) {
        if (bError) {
            Log.e("DP24", message);
        }
        else {
            Log.d("DP24", message);
        }


        FirebaseCrashlytics.getInstance().log(message);
    }
}
