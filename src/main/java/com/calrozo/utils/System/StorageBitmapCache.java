package com.calrozo.utils.System;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calrozo.utils.UtilsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageBitmapCache {

    public static boolean isBitmapInCache(File cacheDir, String name){

        // A null name throws NullPointerException inside formatUrl, before the directory is
        // checked for null.
        name = formatUrl(name);

        if(cacheDir == null)
            return false;

        final File file = new File(cacheDir, name);

        return file.exists();
    }

    public static Bitmap getBitmapFromCache(File cacheDir, String name){

        name = formatUrl(name);

        if(cacheDir == null)
            return null;

        final File file = new File(cacheDir, name);

        // A missing file returns null here, and an existing file that cannot be decoded also
        // yields null from decodeFile.
        if(!file.exists()) {
            return null;
        }

        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes a downsampled copy that stays at least about width by height. The first pass reads
     * only the image size, and the second decodes with a power-of-two sample size. Example: a
     * 4000x3000 file with a 500x500 request halves to 2000x1500, and the loop doubles while both
     * halves divided by the size stay above 500, going 1 -> 2 -> 4 and stopping at 4 because 500
     * is not above 500, which gives a 1000x750 bitmap.
     */
    public static Bitmap getBitmapFromCache(File cacheDir, String name, int width, int height){

        name = formatUrl(name);

        if(cacheDir == null)
            return null;

        final File file = new File(cacheDir, name);

        if(!file.exists())
            return null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels, so its return value is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        final int reqWidth = width;
        final int reqHeight = height;
        final int srcHeight = options.outHeight;
        final int srcWidth = options.outWidth;
        // An image that already fits the request on both sides keeps a sample size of 1 and is
        // decoded at full size.
        if (srcHeight > reqHeight || srcWidth > reqWidth) {

            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
        // This must be cleared, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Returns true only if the file saved under name + "temp" exists and is successfully renamed
     * to name.
     */
    public static boolean renameTempBitmapInCache(File cacheDir, String name){

        name = formatUrl(name + "temp");

        if(cacheDir == null)
            return false;
        else {
            final File tempFile = new File(cacheDir, name);
            if (tempFile.exists()) {
                final String realName = name.substring(0, name.length() - 4);

                if (!tempFile.renameTo(new File(cacheDir, realName))) {
                    return false;
                } else
                    return true;
            } else
                return false;
        }
    }

    /**
     * Writes the bitmap as JPEG at the given quality when quality is below 100, and as lossless
     * PNG otherwise. Errors are only logged, so the caller gets no signal that the write failed.
     */
    public static void saveBitmapToCache(File cacheDir, String name, Bitmap bitmap, int quality){

        name = formatUrl(name);

        if(cacheDir == null)
            return;
        else {
            // Creates the cache directory and any missing parents, and if that fails nothing is
            // written.
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs())
                    return;
            }

            final File file = new File(cacheDir, name);

            // When the file is missing, mkdirs creates the whole path as directories, including
            // subdirectories from slashes in the name, and delete removes only the last one,
            // leaving the parent directories in place for the stream to write into.
            if (!file.exists()) {
                if (!file.mkdirs())
                    return;
                else {
                    if (!file.delete())
                        return;
                }
            }

            FileOutputStream fOut = null;
            try {
                // Opening the stream creates the file or truncates an existing one.
                fOut = new FileOutputStream(cacheDir.getAbsolutePath() + "/" + name);

                if (quality < 100) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
                } else
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            } catch (Exception e) {
                MyLog.e("Exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null)
                        fOut.close();
                } catch (IOException e) {
                    MyLog.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the whole stream into the file for name in buffer-sized chunks and returns true on
     * success. The input stream is read to its end but not closed here, so the caller still owns
     * it. A read, write or close error is logged and makes the method return false.
     */
    public static boolean saveStreamToCache(File cacheDir, String name, InputStream stream){

        name = formatUrl(name);

        if(cacheDir == null)
            return false;
        else {

            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs())
                    return false;
            }

            final File file = new File(cacheDir, name);

            if (!file.exists()) {
                if (!file.mkdirs())
                    return false;
                else {
                    if (!file.delete())
                        return false;
                }
            }

            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(cacheDir.getAbsolutePath() + "/" + name);

                int n;
                byte[] buffer = new byte[UtilsConstants.BUFFER_SIZE];
                // read returns -1 only at the end of the stream, and each write uses just the n
                // bytes actually read, because the rest of the buffer may hold bytes from an
                // earlier chunk.
                while (-1 != (n = stream.read(buffer)))
                    fOut.write(buffer, 0, n);

            } catch (Exception e) {
                MyLog.e("Exception: " + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (fOut != null)
                        fOut.close();
                } catch (IOException e) {
                    MyLog.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    private static String formatUrl(String url){
        if(!url.contains("://")) {
            return url;
        } else {
            final String strPrefix = "://";
            final int subStrPos = url.indexOf(strPrefix) + strPrefix.length();
            return url.substring(subStrPos);
        }
    }
}
