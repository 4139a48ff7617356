/*
 * Returns Toast.makeText for the given context, text and duration, passing each argument through
 * unchanged.
 */
package com.calrozo.utils.Other;

import android.content.Context;
import android.widget.Toast;

public class ToastFactory {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
