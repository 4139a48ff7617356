/*
 * Text view that sets its font from the assets and an optional background tint, taken from the XML
 * attributes myTypeface, myStyle and myBgTint. The name defaults to "roboto" and the style to
 * "regular", so a view without these attributes uses "roboto_regular" through FontsCache. Only the
 * constructors that receive attributes run init, so the one-argument one keeps the platform font.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.calrozo.utils.Other.MiscUtils;

import drumpads24.calrozo.com.ref2_utils.R;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Takes a full font name such as "roboto_regular", not a path, and FontsCache adds the
     * "fonts/" folder and the ".ttf" ending.
     */
    public void setTypeface(String typefacePath) {
        Typeface customFont = FontsCache.getCachedTypeface(getContext(), typefacePath);
        this.setTypeface(customFont);
    }

    public void setBackgroundTint(int tintColor){
        MiscUtils.setViewBackgroundTint(this, tintColor);
    }

    private void init(AttributeSet attrs){
        setCustomFont(attrs);
        setBackgroundTintCompat(attrs);
    }

    private void setCustomFont(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextView);

        String typefaceAssetPath = a.getString(R.styleable.MyTextView_myTypeface);
        String typefaceStyle = a.getString(R.styleable.MyTextView_myStyle);

        if(typefaceAssetPath == null)
            typefaceAssetPath = FontsCache.DEFAULT_TYPEFACE_NAME;

        if(typefaceStyle != null) {
            final String fullTypefaceName = FontsCache.formatTypefaceName(typefaceAssetPath, typefaceStyle);
            this.setTypeface(fullTypefaceName);
        } else {
            String fullTypefaceName = FontsCache.formatTypefaceName(typefaceAssetPath, FontsCache.DEFAULT_STYLE);
            this.setTypeface(fullTypefaceName);
        }

        a.recycle();
    }

    private void setBackgroundTintCompat(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextView);
        final int bgTint = a.getColor(R.styleable.MyTextView_myBgTint, 0);
        // A tint of 0 is treated as unset and leaves the background unchanged.
        if(bgTint != 0) {
            this.setBackgroundTint(bgTint);
        }
        a.recycle();
    }
}
