package com.calrozo.utils.System;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AndroidUtils {

    /**
     * Opens the uri in whatever app views it. Logs and does nothing when no app can.
     */
    public static void launchViewIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MyLog.e("No activity to view " + uri + ": " + e.getMessage());
        }
    }
}
