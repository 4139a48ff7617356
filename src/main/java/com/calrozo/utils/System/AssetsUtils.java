/*
 * Copies the files directly inside an asset directory to a folder on external storage, and loads
 * single asset images as bitmaps. copyAssetsDir walks the asset listing, streams each file through
 * copyFile and reports each finished file to the listener. cancel() may come from another thread:
 * the shared mutex makes the cancel flag and each chunk write exclusive, so once cancel returns no
 * further chunk is written. Errors accumulate in one message and clear mIsOk.
 */
package com.calrozo.utils.System;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calrozo.utils.Files.ExternalStorageUtils;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.UtilsConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils
{
    public interface OnFileCopiedListener
    {
        public void OnFileCopied(String path);
    }

    private static final Object mutex = new Object();
    private boolean mIsOk = true;
    private String mErrorMessage = null;
    private boolean mIsCancelled = false;
    private OnFileCopiedListener mOnFileCopiedListener;

    public void setOnFileCopiedListener(OnFileCopiedListener listener) {
        mOnFileCopiedListener = listener;
    }

    /**
     * Returns false at the first failure and keeps files already copied. Returns true once all
     * entries are handled, or after a cancelled file has been removed.
     */
    public boolean copyAssetsDir(Context context, String assetsPath, String destDirString) {
        if(!ExternalStorageUtils.isExternalStorageMounted()) {
            riseError("failed to copy assets dir: external storage to mounted");
            return false;
        }

        MyLog.d("copying assets dir " + assetsPath + " to " + destDirString);

        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(assetsPath);
            if(files == null) {

                riseError("Assets list is null");
                return false;
            }
        } catch (IOException e) {

            riseError("Failed to get asset file list: " + e.getMessage());
            return false;
        }
        for(String filename: files) {

            if(!filename.contains(".")) // currently we ignore directories
                continue;

            MyLog.d("Copying asset file: " + filename);

            // Existing files are skipped, so a rerun after a failure or cancel copies only what is
            // missing, provided incomplete files were deleted.
            File destFile = new File(destDirString + "/", filename);
            if(destFile.exists()) // asset file already saved to file system
                continue;

            String asset_file_path;
            // An empty assetsPath means the asset root, so no leading slash is added: "" with
            // "a.png" gives "a.png", "img" gives "img/a.png".
            if(!assetsPath.equals("")) {
                asset_file_path = assetsPath + "/" + filename;
            } else {
                asset_file_path = filename;
            }

            if(!destFile.getParentFile().exists()) {
                if (!destFile.getParentFile().mkdirs()) {

                    riseError("Can't create dirs for file: " + destFile.getParentFile().getAbsolutePath());
                    return false;
                } else {
                    MyLog.d("Made dirs for file: " + destFile.getParentFile().getAbsolutePath());
                }
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(asset_file_path);
                // Transfer bytes from in to out
                out = new FileOutputStream(destFile);
                copyFile(in, out);
                // Closing and the cancel check share the lock with copyFile's writes, so a cancel
                // during copyFile leaves a truncated file that is deleted here.
                synchronized(mutex) {
                    in.close();
                    out.flush();
                    out.close();
                    if (mIsCancelled) {
                        // copying was cancelled: remove the incomplete file
                        if(!destFile.delete()) {

                            riseError("failed to delete incomplete file");
                            return false;
                        }
                        return true;
                    }
                }
            } catch(IOException e) {
                riseError("Failed to copy asset file: " + filename + ", " + e.getMessage());
                // The file did not exist before this copy, so only a partial copy is deleted.
                destFile.delete();
                return false;
            } finally {
                // Runs after every outcome, including the early returns above; a non-null result
                // is taken as an error message, and its return false overrides whatever the try or
                // catch returned.
                String exceptionResult = FileUtils.tryCloseStreams(in, out);
                if (exceptionResult != null) {
                    riseError(exceptionResult);
                    return false;
                }
            }
            // Called only for files fully written, on the copying thread, after the streams are
            // closed.
            if(mOnFileCopiedListener != null) {
                mOnFileCopiedListener.OnFileCopied(destFile.getAbsolutePath());
            }

        }
        return true;
    }

    /**
     * Checks the cancel flag under the lock before each write and returns normally when it is set,
     * so the caller must read mIsCancelled to tell a full copy from a partial one.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[UtilsConstants.BUFFER_SIZE];
        int read;
        while((read = in.read(buffer)) != -1){
            synchronized(mutex) {
                if (mIsCancelled) {
                    return;
                }
                out.write(buffer, 0, read);
            }
        }
    }

    public void cancel() {
        synchronized (mutex) {
            mIsCancelled = true;
        }
    }

    /**
     * Appends rather than replaces, so "a" then "b" gives "a; b".
     */
    private void riseError(String msg) {

        mIsOk = false;
        if(mErrorMessage != null) {

            mErrorMessage += "; " + msg;
        } else {

            mErrorMessage = msg;
        }

        MyLog.e(msg);
    }

    public boolean isOk() {

        synchronized (mutex) {

            return mIsOk;
        }
    }

    /**
     * Returns null when the asset can't be opened or read, and decodeStream also yields null for
     * data it can't decode.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String assetPath) {


        InputStream ims = null;
        Bitmap bitmap = null;
        try
        {
            // get input stream
            ims = context.getAssets().open(assetPath);
            // decode image as Bitmap
            bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            return bitmap;
        }
        catch(IOException ex) {

            MyLog.e("Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            if(ims != null) {
                try {
                    ims.close();
                } catch (IOException ex) {

                    MyLog.e("Exception: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        return bitmap;
    }
}
