/*
 * Tracks downloaded lesson files on the app's external storage. Each lesson gets its own
 * directory, named by its id, which holds the MIDI file and a version marker file.
 * isLessonDownloaded treats a lesson as present only when both files exist and the marker's number
 * is at least the lesson's version, so writing the marker after a finished download is what makes
 * a lesson count as downloaded. createLessonDir makes the directory when needed, while
 * getLessonDir only finds an existing one, and both version-file methods go through getLessonDir.
 */
package com.calrozo.lessons.LessonFiles;

import android.content.Context;

import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.LessonsConstants;
import com.calrozo.utils.Files.ExternalStorageUtils;
import com.calrozo.utils.Files.FileSystemUtils;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LessonFileUtils {
    /**
     * Marker file in each lesson directory; it holds the stored version as bare decimal digits.
     */
    private static final String VERSION_FILE_NAME_EXT = "version.dp";

    public static boolean isLessonDownloaded(Context context, Lesson lesson) {
        File lesssonsPath = ExternalStorageUtils.getAppSubdir(context, LessonsConstants.DIR_LESSONS_PATH);
        if (lesssonsPath == null) {
            MyLog.e("Lesson download dir couldn't be accessed");
            return false;
        }
        File lessonsFile = new File(lesssonsPath, lesson.getId() + "/" + LessonsConstants.LESSON_FILE_NAME);
        if (lessonsFile.exists()) {
            MyLog.d("Lesson file: " + lessonsFile.getAbsolutePath() + " is already downloaded");
            File versionFile = new File(lesssonsPath, lesson.getId() + "/" + VERSION_FILE_NAME_EXT);
            String storedVersionString = FileSystemUtils.readFileAsString(versionFile.getAbsolutePath());
            try {
                // Example: if the marker holds "3" and the lesson's version is 2 or 3, the result
                // is true; a lesson version of 4 means a newer file is due, so false. A null read
                // also falls through to false.
                if (storedVersionString != null && Integer.parseInt(storedVersionString) >= lesson.getVersion()) {
                    return true;
                }
                MyLog.d("no version file exist or version of existing file is older");
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            MyLog.d("Lesson file: " + lessonsFile.getAbsolutePath() + "is not downloaded yet");
        }
        return false;
    }

    /**
     * Returns the lesson directory, creating it and any missing parents. Returns null when storage
     * is unmounted, when the lessons directory can't be reached, or when creation fails.
     */
    public static File createLessonDir(Context context, Lesson lesson) {
        if (!ExternalStorageUtils.isExternalStorageMounted()) {
            return null;
        }

        File lessonsDownloadDir = ExternalStorageUtils.getAppSubdir(context, LessonsConstants.DIR_LESSONS_PATH);
        if (lessonsDownloadDir == null) {
            MyLog.e("Error accessing lessons downloads directory");
            return null;

        }
        File lessonDir = new File(lessonsDownloadDir, lesson.getId() + "/");
        if (!lessonDir.exists()) {
            if (!lessonDir.mkdirs()) {
                MyLog.e("Error creating lesson subdirectory: " + lessonDir);
                return null;
            }
        }
        return lessonDir;
    }

    /**
     * Unlike createLessonDir, this never creates anything and returns null while the directory
     * does not exist yet.
     */
    public static File getLessonDir(Context context, Lesson lesson) {
        if (!ExternalStorageUtils.isExternalStorageMounted()) {
            return null;
        }

        File lessonsDownloadDir = ExternalStorageUtils.getAppSubdir(context, LessonsConstants.DIR_LESSONS_PATH);
        if (lessonsDownloadDir == null) {
            MyLog.e("Error accessing lessons downloads directory");
            return null;

        }

        File lessonDir = new File(lessonsDownloadDir, lesson.getId() + "/");
        if (!lessonDir.exists()) {
            return null;
        }
        return lessonDir;
    }

    /**
     * Overwrites any earlier marker with the lesson's current version. Returns null on success or
     * an error message on failure.
     */
    public static String writeVersionFile(Context context, Lesson lesson) {
        File lessonDir = LessonFileUtils.getLessonDir(context, lesson);
        String errorString = null;

        File versionFile;
        BufferedWriter writer = null;
        try {
            versionFile = new File(lessonDir, VERSION_FILE_NAME_EXT);
            writer = new BufferedWriter(new FileWriter(versionFile, false));
            writer.write(lesson.getVersion() + "");

        } catch (IOException e) {
            MyLog.e("Failed to write version file: " + e.toString());
            errorString = MyTextUtils.getErrorMessageFromException(e);
        } finally {
            // Closing flushes the buffered digits to disk, so an error while closing is joined
            // into the returned message as well.
            errorString = MyTextUtils.appendStringSeparated(errorString, FileUtils.tryCloseStreams(writer));
        }

        return errorString;
    }

    /**
     * Removing the marker makes isLessonDownloaded report false even though the MIDI file stays;
     * the result is File.delete's return value.
     */
    public static boolean deleteVersionFile(Context context, Lesson lesson) {
        File lessonDir = LessonFileUtils.getLessonDir(context, lesson);
        File file =  new File(lessonDir, VERSION_FILE_NAME_EXT);
        return file.delete();
    }
}
