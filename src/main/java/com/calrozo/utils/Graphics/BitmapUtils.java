/*
 * Renders a drawable resource into a new ARGB_8888 bitmap by drawing it onto a canvas that wraps
 * that bitmap.
 */
package com.calrozo.utils.Graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public class BitmapUtils {

    /**
     * Draws the drawable (a vector or any other kind) into a bitmap of its intrinsic size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Drawables without an intrinsic size report -1, so the size is clamped to at least 1,
        // which gives a 1x1 bitmap instead of an invalid size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty area.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
