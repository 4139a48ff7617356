/*
 * Downloads one lesson's MIDI file into that lesson's directory and reports the outcome to a
 * single listener. startDownload prepares the directory and then starts a BinaryFileDownloader. On
 * success, its callback writes the version marker before reporting success, so a lesson only
 * counts as downloaded once that write has worked. Every failure, including a failed marker write,
 * goes through onDownloadFailed. The current downloader and lesson live in fields, and the
 * downloader field is cleared on success, failure and cancel.
 */
package com.calrozo.lessons.LessonFiles;

import android.app.Application;

import com.calrozo.analytics.Analytics;
import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.lessons.LessonsConstants;
import com.calrozo.utils.Downloaders.BinaryFileDownloader;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import drumpads24.calrozo.com.ref2_lessonsmanager.R;

import java.io.File;

public class LessonsDownloadManager {
    /**
     * Gets null on success or an error message on failure; when unset, outcomes are only logged.
     */
    private MyOnTaskCompletedListener<Void, String> mListener;
    private BinaryFileDownloader mDownloader;
    private Application mApp;
    private Lesson mLesson;

    public LessonsDownloadManager(Application app) {
        mApp = app;
    }

    public void setOnDownloadedListener(MyOnTaskCompletedListener<Void, String> listener) {
        mListener = listener;
    }

    /**
     * Clearing the field after cancelling makes a repeated call do nothing.
     */
    public void cancelDownload() {
        if (mDownloader != null) {
            mDownloader.cancel();
            mDownloader = null;
        }
    }

    public void startDownload(Lesson lesson) {
        mLesson = lesson;
        MyLog.d("Starting download of lesson file with id: " + mLesson.getId() +
                    ", url: " + mLesson.getMidiPath() + ", version: " + mLesson.getVersion()
        );

        File lessonDir = LessonFileUtils.createLessonDir(mApp, mLesson);
        if (lessonDir == null) {
            onDownloadFailed(mApp.getString(R.string.error_creating_lesson_dir));
            return;
        }
        final File lessonMidiFile = new File(lessonDir, LessonsConstants.LESSON_FILE_NAME);
        MyLog.d("downloading to file: " + lessonMidiFile.getAbsolutePath());
        // The callback reads the mLesson field, so it acts on the lesson from the most recent
        // startDownload call.
        mDownloader = new BinaryFileDownloader(new MyOnTaskCompletedListener<String, String>() {
            @Override
            public void onTaskSuccess(String s) {
                onLessonDownloaded(mLesson);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                onDownloadFailed(errorMessage);
            }
        }, mLesson.getMidiPath(), lessonMidiFile.getAbsolutePath(), MyThreadPool.TASK_TYPE_PRIMARY);
        mDownloader.run();

        Analytics.trackDownloadMidiStarted(lesson.getId());
    }

    private void onLessonDownloaded(Lesson lesson) {
        MyLog.d("Lesson file download successfully");
        // isLessonDownloaded checks the marker, so an error writing it is reported as a failed
        // download.
        String writeError = LessonFileUtils.writeVersionFile(mApp, lesson);
        if (writeError != null) {
            onDownloadFailed(writeError);
            Analytics.trackDownloadMidiFailed(lesson.getId(), writeError);
        } else {
            onDownloadSuccess();
            Analytics.trackDownloadMidiSuccessful(lesson.getId());
        }
    }

    private void onDownloadSuccess() {
        if (mListener != null) {
            mListener.onTaskSuccess(null);
        }
        mDownloader = null;
    }

    /**
     * Also sends a non-fatal crash report. The analytics failure event is sent by the caller, and
     * only on the marker-write path.
     */
    private void onDownloadFailed(String errorMessage) {
        if (mListener != null) {
            mListener.onTaskFailed(errorMessage);
        }
        MyLog.logCrashlyticsNonFatal("Failed to download lesson. Message: " + errorMessage);
        mDownloader = null;
    }
}
