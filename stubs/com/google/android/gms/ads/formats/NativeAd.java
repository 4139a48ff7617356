// Stand-in for AdMob (ad service): holds the image type of the placeholder native ads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public static class Image {
        private final Drawable mDrawable;

        public Image(Drawable drawable) {
            mDrawable = drawable;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }
}
