// Stand-in for the outside library class com.yelp.android.webimageview.OnImageSetListener, which
// can't be had from a registry: the callback WebImageView calls once an image is loaded.
package com.yelp.android.webimageview;

import android.graphics.Bitmap;

public interface OnImageSetListener {
    /**
     * Called on the main thread with the loaded bitmap, after the view shows it.
     */
    void onImageSet(Bitmap bitmap);
}
