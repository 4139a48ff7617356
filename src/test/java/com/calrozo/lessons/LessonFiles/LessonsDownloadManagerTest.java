/*
 * Downloads one lesson's MIDI file from a local server through the application's download manager.
 * It then checks that the lesson counts as downloaded, which also needs the version file written.
 * The listener stores the outcome in a one-element array, and the test polls until the array is
 * set. The servers run once for the class.
 */
package com.calrozo.lessons.LessonFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.calrozo.lessons.Lessons.Lesson;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.stubservers.StubServers;
import com.calrozo.stubservers.TestServers;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonsDownloadManagerTest {

    private static StubServers sServers;

    @BeforeClass
    public static void startServers() throws Exception {
        sServers = TestServers.start();
    }

    @AfterClass
    public static void stopServers() {
        TestServers.stop(sServers);
    }

    @Test
    public void downloadsLessonMidiAndWritesItsVersion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Lesson lesson = new Lesson();
        lesson.realmSet$id(131);
        lesson.realmSet$version(1);
        // Lesson 131's file is served by the local server, so its path is built from the server's
        // address once the server has started.
        lesson.realmSet$midiPath(sServers.getAddress() + "/rhythms/lessons/131/lesson.mid");
        String[] result = new String[1];
        LessonsDownloadManager manager = app.getLessonsDownloadManager();
        manager.setOnDownloadedListener(new MyOnTaskCompletedListener<Void, String>() {
            @Override
            public void onTaskSuccess(Void v) {
                result[0] = "downloaded";
            }

            @Override
            public void onTaskFailed(String error) {
                result[0] = "failed: " + error;
            }
        });
        // Checked first, so that the true result afterwards comes from this download and not from
        // files left by an earlier test.
        assertFalse(LessonFileUtils.isLessonDownloaded(app, lesson));

        manager.startDownload(lesson);
        // The download runs off the test thread, so await polls until a callback fills the slot.
        TestServers.await(() -> result[0] != null);

        assertEquals("downloaded", result[0]);
        // This passing also shows that the version file was written for version 1.
        assertTrue(LessonFileUtils.isLessonDownloaded(app, lesson));
    }
}
