package com.calrozo.utils.Files;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Number of entries in the archive, folders included.
     */
    public static int getZipEntryCount(File zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.size();
        }
    }
}
