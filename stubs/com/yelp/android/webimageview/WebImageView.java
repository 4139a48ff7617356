// Stand-in for the outside library class com.yelp.android.webimageview.WebImageView, which can't
// be had from a registry: an ImageView that loads its image from a file: or http(s): URL off the
// main thread, with only the members the app calls.
package com.yelp.android.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class WebImageView extends ImageView {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mImageUrl;
    private Drawable mLoadingDrawable;
    // Raised by every new request and by reset, so a load that finishes late is dropped.
    private int mRequestNumber;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Shown while an image loads and after reset.
     */
    public void setLoadingDrawable(Drawable drawable) {
        mLoadingDrawable = drawable;
        setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
    }

    public void reset() {
        mRequestNumber++;
        mImageUrl = null;
        setImageDrawable(mLoadingDrawable);
    }

    /**
     * Loads the image on a background thread, then shows it and calls the listener on the main
     * thread. An empty URL or a failed load leaves the view as it is and calls nothing.
     */
    public void setImageUrl(final String url, final OnImageSetListener listener) {
        final int requestNumber = ++mRequestNumber;
        mImageUrl = url;
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return;
                }
                if (bitmap == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (requestNumber != mRequestNumber) {
                            return;
                        }
                        setImageBitmap(bitmap);
                        listener.onImageSet(bitmap);
                    }
                });
            }
        }, "WebImageView").start();
    }
}
