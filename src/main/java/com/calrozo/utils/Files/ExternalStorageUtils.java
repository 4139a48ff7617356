package com.calrozo.utils.Files;

import android.content.Context;
import android.os.Environment;

import com.calrozo.utils.System.MyLog;

import java.io.File;

/**
 * The app's files live in its external files folder, which needs no storage permission.
 */
public class ExternalStorageUtils {

    /**
     * True when the shared storage that holds the app's external files folder is mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The sub folder of the app's external files folder, created when missing. Null when storage
     * is unavailable or the folder can't be made.
     */
    public static File getAppSubdir(Context context, String subPath) {
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            MyLog.e("External files dir is unavailable");
            return null;
        }

        File dir = new File(baseDir, subPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MyLog.e("Error creating app subdir: " + dir);
            return null;
        }
        return dir;
    }
}
