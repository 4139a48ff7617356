/*
 * Loads font files from the app assets as Typeface objects and keeps them in a static map keyed by
 * the full name "<name>_<style>", so later requests reuse the stored object. For example, name
 * "roboto" with style "regular" gives the key "roboto_regular" and the asset
 * "fonts/roboto_regular.ttf". Nothing removes entries from the map.
 */
package com.calrozo.utils.Views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class FontsCache {

    public static final String DEFAULT_TYPEFACE_NAME = "roboto";
    public static final String DEFAULT_STYLE = "regular";
    public static final String DEFAULT_STYLE_BUTTON = "bold";

    private static final String FONTS_ASSETS_SUBDIR = "fonts/";

    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface getCachedTypeface(Context context, String typefaceName, String typefaceStyle){
        return getCachedTypeface(context, formatTypefaceName(typefaceName, typefaceStyle));
    }

    public static Typeface getCachedTypeface(Context context, String fullTypefaceName){

        // On a miss, the typeface is created from the asset and stored before it is returned. On a
        // hit, the stored object is returned.
        if(!typefaceCache.containsKey(fullTypefaceName)){

            final String path = FONTS_ASSETS_SUBDIR + fullTypefaceName + ".ttf";
            final Typeface typeface = Typeface.createFromAsset(context.getAssets(), path);

            typefaceCache.put(fullTypefaceName, typeface);
           return typeface;
        } else {
            return typefaceCache.get(fullTypefaceName);
        }
    }

    public static String formatTypefaceName(String typefaceName, String typefaceStyle){
        return typefaceName + "_" + typefaceStyle;
    }

    public static Typeface getDefaultTypeface(Context context){

        final String fullTypefaceName = formatTypefaceName(DEFAULT_TYPEFACE_NAME, DEFAULT_STYLE);
        return getCachedTypeface(context, fullTypefaceName);
    }
}
