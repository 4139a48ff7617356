/*
 * AppCompat toolbar with zero content insets, so its content reaches the edges. Its title typeface
 * is loaded from the font assets through FontsCache, using "roboto" joined with the style string
 * from the font_style_medium resource. Every constructor runs the same init.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.utils.Other.MiscUtils;

import drumpads24.calrozo.com.ref2_utils.R;

public class DrumPadsToolbar extends Toolbar {

    public DrumPadsToolbar(Context context) {
        super(context);
        init(context);
    }

    public DrumPadsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrumPadsToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Both the absolute and the relative insets are cleared, so the left/right and start/end
        // values are all 0.
        this.setContentInsetsAbsolute(0, 0);
        this.setContentInsetsRelative(0, 0);

        MiscUtils.setAppCompatToolbarTitleTypeface(this, FontsCache.getCachedTypeface(
                getContext(),
                FontsCache.formatTypefaceName(
                        FontsCache.DEFAULT_TYPEFACE_NAME,
                        getResources().getString(R.string.font_style_medium))));
    }
}
