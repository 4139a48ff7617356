/*
 * Runs the full application's catalogue config manager against local servers started by
 * TestServers, once for the class. The first test loads the bundled catalogue and then applies an
 * update. It checks that a lesson was added, one removed and one changed, and that a preset path
 * changed. The second test shows that a text download cancelled before it runs calls neither
 * callback. Work happens off the test thread, so each step polls with TestServers.await until its
 * condition holds.
 */
package com.calrozo.drumpads24.PresetsAndLessonsConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.calrozo.drumpads24.presetsConfig.PresetsConfigManager;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.presets.Presets.PresetsManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.stubservers.StubServers;
import com.calrozo.stubservers.TestServers;
import com.calrozo.utils.Downloaders.TextFileAsStringDownloader;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresetsAndLessonsConfigManagerTest {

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
    public void configUpdateBringsInNewChangedAndRemovedItems() throws Exception {
        PresetsAndLessonsConfigManager manager =
                ((MainApplication) RuntimeEnvironment.getApplication()).getPresetsAndLessonsConfigManager();
        // The one-element array lets the anonymous listener store an outcome that the test thread
        // then reads.
        String[] result = new String[1];
        manager.addOnUpdateListener(new MyOnTaskCompletedListener<Void, Void>() {
            @Override
            public void onTaskSuccess(Void v) {
                result[0] = "updated";
            }

            @Override
            public void onTaskFailed(Void v) {
                result[0] = "failed";
            }
        });
        // Start from the bundled catalogue.
        TestServers.await(() -> manager.getState() == PresetsConfigManager.STATE_IDLE);
        manager.startDefaultConfigTransfer();
        // The manager is waited on until idle both before the default transfer starts and after
        // it, before the catalogue is read.
        TestServers.await(() -> manager.getState() == PresetsConfigManager.STATE_IDLE);
        // Lesson 130 comes from the bundled catalogue, which makes its removal by the update
        // observable.
        assertNotNull(LessonsManager.getLessonById(130));
        // Cleared so that only a callback from the update below can end the next wait.
        result[0] = null;

        manager.startConfigUpdate();
        TestServers.await(() -> result[0] != null);

        assertEquals("updated", result[0]);
        assertNotNull("new lesson", LessonsManager.getLessonById(131));
        assertNull("removed lesson", LessonsManager.getLessonById(130));
        // The update changes lesson 126's tempo to 96.
        assertEquals("changed lesson", 96, LessonsManager.getLessonById(126).getBpm());
        // The changed preset path points at the local server, so the expected value is built from
        // its address.
        assertEquals("changed preset", sServers.getAddress() + "/rhythms/presets/103/preset.zip",
                PresetsManager.getPresetById(103).getPath());
    }

    @Test
    public void aCancelledConfigDownloadReportsNoResult() throws Exception {
        String[] result = new String[1];
        TextFileAsStringDownloader downloader = new TextFileAsStringDownloader(new MyOnTaskCompletedListener<String, String>() {
            @Override
            public void onTaskSuccess(String text) {
                result[0] = "success: " + text;
            }

            @Override
            public void onTaskFailed(String error) {
                result[0] = "failed: " + error;
            }
        }, Settings.LESSONS_CONFIG_FILE_URL, 1);
        // Cancelled before the first line is read, so the loop sees it after that line.
        downloader.cancel();
        downloader.run();
        // The download counts as finished even though it was cancelled.
        TestServers.await(() -> downloader.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals(AsyncTask.Status.FINISHED, downloader.getStatus());
        // A cancelled download calls neither onTaskSuccess nor onTaskFailed, so the slot stays
        // null.
        assertNull(result[0]);
    }
}
