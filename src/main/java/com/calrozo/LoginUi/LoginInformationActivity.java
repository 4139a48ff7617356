/*
 * Shows a screen whose layout comes from a static resource id set beforehand, so setLayoutResId
 * must be called before this activity starts because onCreate reads the field once. The toolbar is
 * found by its tag inside the content view, and its navigation button closes the screen.
 */
package com.calrozo.LoginUi;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class LoginInformationActivity extends AppCompatActivity {
    private static final String TOOLBAR_VIEW_TAG = "firebase_login_info_toolbar_tag";

    private static int layoutResId = 0;
    private Toolbar mToolbar;

    public static void setLayoutResId(int layoutResId) {
        LoginInformationActivity.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        View view = findViewById(android.R.id.content);
        mToolbar = (Toolbar)view.findViewWithTag(TOOLBAR_VIEW_TAG);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginInformationActivity.this.finish();
            }
        });
    }
}
