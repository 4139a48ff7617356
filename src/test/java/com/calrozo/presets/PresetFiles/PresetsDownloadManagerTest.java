/*
 * Drives the application's preset download manager against a JDK HTTP server in the test process.
 * The server offers three generated archives: one that unpacks, one whose entry points outside the
 * target folder, and one where a file and a folder need the same name. A listener added in setUp
 * stores the last completed or failed event in mResult. awaitResult pumps the main looper until
 * that is set, so callbacks posted to the main thread can run. The server is created for each test
 * on a port the system picks, and stopped afterwards.
 */
package com.calrozo.presets.PresetFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.calrozo.presets.Presets.Preset;
import com.calrozo.rhythms.Application.MainApplication;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PresetsDownloadManagerTest {

    private HttpServer mServer;
    private Application mApp;
    private PresetsDownloadManager mManager;
    /**
     * Written by the listener and read by awaitResult. A test resets it to null before starting a
     * second download.
     */
    private final String[] mResult = new String[1];

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mApp = RuntimeEnvironment.getApplication();
        mManager = ((MainApplication) mApp).getPresetsDownloadManager();
        mManager.addOnPresetDownloadListener(new PresetsDownloadManager.OnPresetDownloadEventListener() {
            @Override
            public void onPresetDownloadCompleted(int presetId) {
                mResult[0] = "completed " + presetId;
            }

            @Override
            public void onPresetDownloadFailed(int presetId, String errorMessage) {
                mResult[0] = "failed " + presetId + ": " + errorMessage;
            }
        });
        // Port 0 lets the system choose a free port, which preset() reads back into each preset's
        // URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveZip("/good.zip", "sounds/kick.raw");
        serveZip("/bad.zip", "../outside.raw");
        // The file "sounds" stands where the folder for the second entry must be made.
        serveZip("/clash.zip", "sounds", "sounds/kick.raw");
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void downloadsAndUnpacksPresetZip() throws Exception {
        Preset preset = preset(9101, "/good.zip");
        mManager.download(preset);
        // GameLoadingActivity closes itself on any state but DOWNLOADING or UNZIPPING.
        assertEquals(PresetDownloadState.DOWNLOADING, mManager.getDownloadState(9101));

        awaitResult();
        assertEquals("completed 9101", mResult[0]);
        File dir = PresetFilesUtils.getPresetDir(mApp, preset);
        // Each entry's content is its own name, so the unpacked file must hold the text
        // sounds/kick.raw.
        assertEquals("sounds/kick.raw", new String(Files.readAllBytes(new File(dir, "sounds/kick.raw").toPath()),
                StandardCharsets.UTF_8));
        assertTrue(PresetFilesUtils.isPresetDownloaded(mApp, preset));
        // The version file takes the version 3 that preset() puts in the JSON.
        assertEquals(3, PresetFilesUtils.readVersionFile(mApp, preset));
        // After completion the state returns to UNDEFINED rather than staying at a finished state.
        assertEquals(PresetDownloadState.UNDEFINED, mManager.getDownloadState(9101));
    }

    @Test
    public void archivesThatCannotBeUnpackedReportFailed() throws Exception {
        mManager.download(preset(9102, "/bad.zip"));

        awaitResult();
        // The message is passed as the assertion text, so a different failure shows what actually
        // arrived.
        assertTrue(mResult[0], mResult[0].startsWith("failed 9102: Zip entry is outside"));

        mResult[0] = null;
        mManager.download(preset(9103, "/clash.zip"));
        awaitResult();
        assertTrue(mResult[0], mResult[0].startsWith("failed 9103: Failed to check directory"));
    }

    private Preset preset(int id, String path) throws Exception {
        Preset preset = new Preset();
        // The preset JSON has an empty padsInfo array and a path on this test's server.
        preset.parseFromJSONObject(new JSONObject().put("id", id).put("name", "Test").put("version", 3)
                .put("padsInfo", new org.json.JSONArray())
                .put("path", "http://127.0.0.1:" + mServer.getAddress().getPort() + path));
        return preset;
    }

    private void serveZip(String path, String... entryNames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip stream, which writes the archive's central directory
        // before the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entryName : entryNames) {
                zip.putNextEntry(new ZipEntry(entryName));
                // Entries are written in the order given, so in the clash archive the file sounds
                // comes before sounds/kick.raw.
                zip.write(entryName.getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] body = bytes.toByteArray();
        mServer.createContext(path, exchange -> {
            // The body is fully built beforehand, so its exact length is sent as the response
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private void awaitResult() throws InterruptedException {
        // The wait gives up after ten seconds and leaves mResult null, which the caller's checks
        // then reject.
        long deadline = System.currentTimeMillis() + 10000;
        while (mResult[0] == null && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs callbacks that were posted to it. The sleep leaves time
            // for the download threads to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
