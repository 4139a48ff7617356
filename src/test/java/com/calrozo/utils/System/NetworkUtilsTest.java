/*
 * Checks that NetworkUtils.downloadFile saves a response into the given folder under the filename
 * taken from the server's Content-Disposition header. A one-off HttpServer on a free local port
 * serves three bytes with that header. The test then expects no recorded error and reads the saved
 * file back.
 */
package com.calrozo.utils.System;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NetworkUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadIsSavedUnderTheNameTheServerGives() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download", exchange -> {
            byte[] body = "kit".getBytes(StandardCharsets.UTF_8);
            // A size parameter follows the filename, so the name must be cut off at the semicolon
            // for the file to be saved as kit.zip.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=kit.zip; size=3");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        NetworkUtils networkUtils = new NetworkUtils();
        try {
            networkUtils.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/download",
                    tmp.getRoot().getAbsolutePath());
        } finally {
            // Stopped in finally so the server is shut down even when downloadFile throws.
            server.stop(0);
        }

        // downloadFile records failures in getLastErrorString instead of throwing, so null here
        // means the download succeeded.
        assertNull(networkUtils.getLastErrorString());
        assertEquals("kit", new String(Files.readAllBytes(new File(tmp.getRoot(), "kit.zip").toPath()),
                StandardCharsets.UTF_8));
    }
}
