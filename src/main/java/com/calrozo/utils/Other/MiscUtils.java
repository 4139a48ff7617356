package com.calrozo.utils.Other;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.calrozo.utils.System.AndroidUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Static view, unit and navigation helpers. Subclasses may override crashlyticsLog to route
 * their log lines.
 */
public class MiscUtils {

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    protected void crashlyticsLog(String message, boolean isError) {
        if (isError) {
            Log.e("DP24", message);
        } else {
            Log.d("DP24", message);
        }
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dpToPx(context, dp);
    }

    public static int getScreenHeightInPixels(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static void setViewBackgroundTint(View view, int color) {
        setViewBackgroundTint(view, ColorStateList.valueOf(color));
    }

    public static void setViewBackgroundTint(View view, ColorStateList colorStateList) {
        ViewCompat.setBackgroundTintList(view, colorStateList);
    }

    /**
     * Sets the typeface of the toolbar's title view, which also keeps it for titles set later.
     */
    public static void setAppCompatToolbarTitleTypeface(Toolbar toolbar, Typeface typeface) {
        CharSequence title = toolbar.getTitle();
        // The toolbar only creates its title view for a non-empty title.
        if (TextUtils.isEmpty(title))
            toolbar.setTitle(" ");

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
                ((TextView) child).setTypeface(typeface);
                break;
            }
        }
        toolbar.setTitle(title);
    }

    public static void navigateToWebPage(Activity activity, String url) {
        AndroidUtils.launchViewIntent(activity, Uri.parse(url));
    }

    /**
     * A content URI for the file through the app's FileProvider (authority
     * "<package>.fileprovider").
     */
    public static Uri getFileProviderFileUriForSharingDefault(Context context, File file) {
        return FileProvider.getUriForFile(context,
                context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
    }

    /**
     * The text for the current language, else the English one, else "".
     */
    public static String getHashMapStringForCurrentLocale(HashMap<String, String> strings, Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (strings.containsKey(language))
            return strings.get(language);
        if (strings.containsKey(DEFAULT_LANGUAGE))
            return strings.get(DEFAULT_LANGUAGE);
        return "";
    }

    public static void hideSoftKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lollipop and later tint progress bars from the theme, so only older versions are coloured
     * here.
     */
    public static void tintProgressBarPreLollipop(ProgressBar progressBar, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
