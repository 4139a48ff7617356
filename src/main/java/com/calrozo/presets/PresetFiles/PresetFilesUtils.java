/*
 * Manages one folder per preset inside the app's external "Presets" subdirectory, with each folder
 * named by the preset's id, plus a separate "temp" subdirectory for downloads. A preset counts as
 * downloaded only when its folder exists and holds an insurance marker file, and a version file in
 * the same folder records the preset's version number. Every marker and version method first
 * resolves the folder through getPresetDir, which returns null when storage is unmounted or the
 * folder is absent, so createPresetDir has to run before the writes. Both files are looked up
 * under two names, with and without the ".dp" extension.
 */
package com.calrozo.presets.PresetFiles;

import android.content.Context;

import com.calrozo.presets.Presets.Preset;
import com.calrozo.utils.Files.ExternalStorageUtils;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.System.MyLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PresetFilesUtils {

    private static final String LDP_INSURANCE_FILE_NAME = "preset_downloaded";
    /**
     * Only the ".dp" name is ever written; the bare name is still checked and deleted.
     */
    private static final String LDP_INSURANCE_FILE_NAME_EXT = LDP_INSURANCE_FILE_NAME + ".dp";

    private static final String LDP_VERSION_FILE_NAME = "version";
    private static final String LDP_VERSION_FILE_NAME_EXT = LDP_VERSION_FILE_NAME + ".dp";

    //returns true if the preset directory exists and contains an insurance file
    public static boolean isPresetDownloaded(Context context, Preset preset) {
        File dir = getPresetDir(context, preset);
        if (dir == null || !dir.exists()) {
            return false;
        }

        // An existing folder alone is not enough: a folder without the marker counts as not
        // downloaded.
        if(!checkInsuranceFileExists(context, preset)) {
            return false;
        }

        return true;
    }


    //===================== Insurance file
    //marker file that flags a preset as completely downloaded

    public static boolean writeInsuranceFile(Context context, Preset preset) throws IOException {
        File dir = getPresetDir(context, preset);
        File insurance = new File(dir, LDP_INSURANCE_FILE_NAME_EXT);
        // createNewFile returns false without throwing when the marker already exists, so a
        // repeated call reports false.
        return insurance.createNewFile();
    }

    public static boolean deleteInsuranceFile(Context context, Preset preset) {
        boolean ret1 = true;
        boolean ret2 = true;
        File dir = getPresetDir(context, preset);

        File f1 = new File(dir, LDP_INSURANCE_FILE_NAME);
        if(f1.exists()) {
            ret1 = f1.delete();
        }

        File f2 = new File(dir, LDP_INSURANCE_FILE_NAME_EXT);
        if(f2.exists()) {
            ret2 = f2.delete();
        }

        // Returns true when neither name exists, and false if any existing file fails to delete.
        return ret1 && ret2;
    }

    public static boolean checkInsuranceFileExists(Context context, Preset preset) {

        File dir = getPresetDir(context, preset);

        // The bare-name marker is accepted as well, matching the two names that
        // deleteInsuranceFile removes.
        File f1 = new File(dir, LDP_INSURANCE_FILE_NAME);
        if(f1.exists()) {
            return true;
        }

        File f2 = new File(dir, LDP_INSURANCE_FILE_NAME_EXT);
        if(f2.exists()) {
            return true;
        }

        return false;
    }
    //===================== /Insurance file


    //===================== Version file
    public static String writeVersionFile(Context context, Preset preset) throws IOException {

        BufferedWriter writer = null;
        File dir = getPresetDir(context, preset);

        try {

            File versionFile = new File(dir, LDP_VERSION_FILE_NAME_EXT);
            // Passing append as false truncates any earlier version file, and opening the writer
            // creates the file that the checks below verify.
            writer = new BufferedWriter(new FileWriter(versionFile, false));
            writer.flush();

            if(!versionFile.exists()) {
                // Failures are reported as a message string rather than an exception, including
                // the free space of the file's partition.
                return "Error while writing version file: file was not created. Free space: " + versionFile.getFreeSpace();
            } else {
                if(versionFile.isDirectory()) {
                    return "Error while writing version file: directory was created instead of file!";
                }
            }

            // The version is stored as decimal text, for example version 7 becomes "7", which
            // readVersionFile parses back.
            writer.write("" + preset.getVersion());

            //closing flushes the written version; its result is reported to the caller
            String closeResult = FileUtils.tryCloseStreams(writer);
            // Nulling the writer stops the finally block from closing it a second time; on the
            // early returns the finally block closes it.
            writer = null;
            return closeResult;

        } finally {
            FileUtils.tryCloseStreams(writer);
        }
    }

    public static int readVersionFile(Context context, Preset preset) {
        BufferedReader reader = null;
        File dir = getPresetDir(context, preset);

        try {

            //two version file names are supported; the .dp one takes precedence
            File res1 = new File(dir, LDP_VERSION_FILE_NAME);
            File res2 = new File(dir, LDP_VERSION_FILE_NAME_EXT); //we try to read it first

            if(res1.exists()) {
            } else {
                // res1 ends up null when the bare-name file is absent.
                res1 = null;
            }

            if(res2.exists()) {
            } else {
                // Falls back to the bare name when the ".dp" file is missing; if only "version"
                // exists it is read, and if neither exists res2 is null and -1 is returned.
                res2 = res1;
            }

            if(res2 == null) {
                return -1;
            }

            reader = new BufferedReader(new FileReader(res2));
            String version = reader.readLine();
            // Only the first line is parsed; an empty file makes readLine return null, parseInt
            // throws NumberFormatException, and the result is -1.
            return Integer.parseInt(version);

        } catch (NumberFormatException | IOException e) {
            MyLog.e("failed to read version file in dir: " + dir.getAbsolutePath());
            return -1;
        } finally {
            FileUtils.tryCloseStreams(reader);
        }
    }

    public static boolean deleteVersionFile(Context context, Preset preset) {
        boolean ret1 = true;
        boolean ret2 = true;
        File dir = getPresetDir(context, preset);

        File f1 = new File(dir, LDP_VERSION_FILE_NAME);
        if(f1.exists()) {
            ret1 = f1.delete();
        }

        File f2 = new File(dir, LDP_VERSION_FILE_NAME_EXT);
        if(f2.exists()) {
            ret2 = f2.delete();
        }

        // Same rules as deleteInsuranceFile, applied to the two version file names.
        return ret1 && ret2;
    }

    public static boolean clearTempDownloadsDirectory(Context context) {
        File dirPath = ExternalStorageUtils.getAppSubdir(context, "/temp/");
        if(dirPath == null) {
            return false;
        } else {
            // Only direct entries are deleted, and the loop stops at the first failure, leaving
            // any later entries in place.
            for (String s : dirPath.list()) {
                File f = new File(dirPath, s);
                if(!f.delete()){
                    MyLog.e("Error removing file " + s);
                    return false;
                }
            }
            return true;
        }
    }

    public static File getPresetDir(Context context, Preset preset) {
        if(!ExternalStorageUtils.isExternalStorageMounted()) {
            return null;
        }

        File parentDir = ExternalStorageUtils.getAppSubdir(context, "/Presets/");
        if(parentDir == null) {
            MyLog.e("Error accessing presets downloads directory");
            return null;
        }

        File dir = new File(parentDir, preset.getId() + "/");
        if (!dir.exists()) {
            // Unlike createPresetDir, this never creates the folder, so null also means the preset
            // folder does not exist yet.
            return null;
        }
        return dir;
    }

    public static File createPresetDir(Context context, Preset preset) {
        if(!ExternalStorageUtils.isExternalStorageMounted()) {
            return null;
        }

        File parentDir = ExternalStorageUtils.getAppSubdir(context, "/Presets/");

        if(parentDir == null) {
            MyLog.e("Error accessing presets downloads directory");
            return null;
        }

        File dir = new File(parentDir, preset.getId() + "/");
        if (!dir.exists()) {
            // mkdirs also creates missing parent folders; a folder that already exists is returned
            // unchanged.
            boolean res = dir.mkdirs();
            if(!res) {
                MyLog.e("Error creating preset subdirectory: " + dir);
                return null;
            }
        }
        return dir;
    }
}
