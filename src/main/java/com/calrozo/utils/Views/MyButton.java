/*
 * Button that applies a font from the assets and an optional background tint, taken from the XML
 * attributes myTypeface, myStyle and myBgTint. The font name defaults to "roboto" and the style to
 * "bold", so a button with no such attributes uses "roboto_bold" through FontsCache. The
 * one-argument constructor skips both steps and keeps the platform font and background.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.calrozo.utils.Other.MiscUtils;

import drumpads24.calrozo.com.ref2_utils.R;

public class MyButton extends AppCompatButton {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(context, attrs);
        setBackgroundTintCompat(context, attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(context, attrs);
        setBackgroundTintCompat(context, attrs);
    }

    /**
     * Each of the two setters obtains and recycles its own TypedArray, so they can run in either
     * order or on their own.
     */
    public void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyButton);

        String typefaceAssetPath = a.getString(R.styleable.MyButton_myTypeface);
        String typefaceStyle = a.getString(R.styleable.MyButton_myStyle);

        if(typefaceAssetPath == null)
            typefaceAssetPath = FontsCache.DEFAULT_TYPEFACE_NAME;

        Typeface customFont;

        if(typefaceStyle != null) {
            String fullTypefaceName = FontsCache.formatTypefaceName(typefaceAssetPath, typefaceStyle);
            customFont = FontsCache.getCachedTypeface(getContext(), fullTypefaceName);
        }
        else {
            String fullTypefaceName = FontsCache.formatTypefaceName(typefaceAssetPath, FontsCache.DEFAULT_STYLE_BUTTON);
            customFont = FontsCache.getCachedTypeface(getContext(), fullTypefaceName);
        }

        setTypeface(customFont);
        a.recycle();
    }

    public void setBackgroundTintCompat(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyButton);
        final int bgTintColor = a.getColor(R.styleable.MyButton_myBgTint, 0);
        // A color of 0 counts as unset, so a fully transparent black tint cannot be applied this
        // way.
        if(bgTintColor != 0) {
            MiscUtils.setViewBackgroundTint(this, bgTintColor);
        }
        a.recycle();
    }
}
