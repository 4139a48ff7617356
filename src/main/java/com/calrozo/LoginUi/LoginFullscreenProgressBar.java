package com.calrozo.LoginUi;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Simple widget to display progress while connecting with server, signing up, signing in,
 * resetting password etc.
 */
public class LoginFullscreenProgressBar extends FrameLayout {

    public LoginFullscreenProgressBar(Context context) {
        super(context);
        // Inflates the layout directly into this FrameLayout, so its views become children of this
        // view.
        inflate(context, R.layout.firebase_progress_bar_layout, this);
    }
}
