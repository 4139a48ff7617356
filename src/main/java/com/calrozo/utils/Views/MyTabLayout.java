/*
 * Material tab layout that gives the text of every added tab one font from the assets. The
 * typeface is resolved once at construction from the myTypeface and myStyle attributes, defaulting
 * to "roboto" and "regular", and addTab then applies it to each new tab's text views. The
 * one-argument constructor resolves no font, so the field stays null.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import drumpads24.calrozo.com.ref2_utils.R;

public class MyTabLayout extends TabLayout {

    /**
     * Null unless init ran, and passed on as is to setTypeface.
     */
    private Typeface mTypeface = null;

    public MyTabLayout(Context context) { super(context); }

    public MyTabLayout(Context context, AttributeSet attrs){
        super(context, attrs);

        init( context, attrs);
    }

    public MyTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){

        Typeface customTypeface;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyTabLayout);

        String typefaceStyle = a.getString(R.styleable.MyTabLayout_myStyle);
        String typefaceAssetPath = a.getString(R.styleable.MyTabLayout_myTypeface);

        if (typefaceAssetPath == null)
            typefaceAssetPath = FontsCache.DEFAULT_TYPEFACE_NAME;

        if (typefaceStyle != null) {
            String fullTypefaceName = FontsCache.formatTypefaceName(typefaceAssetPath, typefaceStyle);
            customTypeface = FontsCache.getCachedTypeface(getContext(), fullTypefaceName);
        } else {
            String fullTypefaceName = FontsCache.formatTypefaceName(typefaceAssetPath, FontsCache.DEFAULT_STYLE);
            customTypeface = FontsCache.getCachedTypeface(getContext(), fullTypefaceName);
        }

        mTypeface = customTypeface;
        a.recycle();
    }

    /** The other addTab overloads, used by layout tab items and a linked view pager, end here. */
    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);

        // This relies on the tab layout's view structure: its first child holds the tab views in
        // tab order, so after super.addTab the new tab's view is at tab.getPosition().
        ViewGroup mainView = (ViewGroup) getChildAt(0);
        ViewGroup tabView = (ViewGroup) mainView.getChildAt(tab.getPosition());
        int tabChildCounts = tabView.getChildCount();

        // Only direct TextView children get the font, so text nested deeper, such as inside a
        // custom tab view, keeps its own font.
        for (int i = 0; i < tabChildCounts; i++) {
            View tabViewChild = tabView.getChildAt(i);
            if (tabViewChild instanceof TextView) {
                ((TextView) tabViewChild).setTypeface(mTypeface);
            }
        }
    }
}
