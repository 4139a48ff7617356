/*
 * Opens the system share chooser with a plain-text message.
 */
package com.calrozo.rhythms.Utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;

public class ShareUtils {
    /**
     * Wraps the text in a text/plain send intent and shows the chooser under the given title, with
     * the activity as the intent's source.
     */
    public static void sharePlainText(@NonNull  Activity activity,
                                       @NonNull  String text,
                                       @NonNull String title){
        //Creating share chooser
        ShareCompat.IntentBuilder
                .from(activity)
                .setText(text)
                .setType("text/plain")
                .setChooserTitle(title)
                .startChooser();
    }
}
