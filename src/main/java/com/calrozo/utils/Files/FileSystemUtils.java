package com.calrozo.utils.Files;

import com.calrozo.utils.System.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystemUtils {

    /**
     * The file's exact content as UTF-8 text, with nothing added, or null if it is missing or
     * unreadable.
     */
    public static String readFileAsString(String path) {
        File file = new File(path);
        if (!file.isFile())
            return null;

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return FileUtils.readAsString(in);
        } catch (IOException e) {
            MyLog.e("Failed to read file " + path + ": " + e.toString());
            return null;
        } finally {
            FileUtils.tryCloseStreams(in);
        }
    }

    /**
     * Replaces the file's content with the text. Returns false if it can't be written.
     */
    public static boolean writeStringAsFile(String path, String text) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path, false);
            out.write(text.getBytes("UTF-8"));
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            MyLog.e("Failed to write file " + path + ": " + e.toString());
            return false;
        } finally {
            FileUtils.tryCloseStreams(out);
        }
    }

    /**
     * Deletes the folder with everything in it. Returns false if anything is left.
     */
    public static boolean deleteDirRecursive(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirRecursive(child);
            }
        }
        return dir.delete() || !dir.exists();
    }
}
