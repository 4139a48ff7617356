package com.calrozo.utils.Files;

import android.content.Context;

import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Closes every stream given, skipping nulls. Returns null when all closed fine, else the
     * joined error texts.
     */
    public static String tryCloseStreams(Closeable... streams) {
        String errorString = null;
        for (Closeable stream : streams) {
            if (stream == null)
                continue;
            try {
                stream.close();
            } catch (IOException e) {
                errorString = MyTextUtils.appendStringSeparated(errorString, MyTextUtils.getErrorMessageFromException(e));
            }
        }
        return errorString;
    }

    /**
     * The whole stream as UTF-8 text, exactly as stored.
     */
    static String readAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Whole asset as UTF-8 text, or null if it can't be read.
     */
    public static String readFileFromAssets(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            return readAsString(in);
        } catch (IOException e) {
            MyLog.e("Failed to read asset " + assetName + ": " + e.toString());
            return null;
        } finally {
            tryCloseStreams(in);
        }
    }

    public static String generateTempFileName(String baseName) {
        return System.currentTimeMillis() + "_" + baseName;
    }

    /**
     * Usable bytes on the partition that holds the file. The file need not exist yet: the nearest
     * existing parent is measured. 0 when no part of the path exists.
     */
    public static long getPartitionFreeSpace(File file) {
        File existing = file;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing == null ? 0 : existing.getUsableSpace();
    }
}
