/*
 * Tests ServerRequest.post against a real HttpServer on a free local port, started before each
 * test and stopped after it. The /echo handler sends back the method, the Content-Type header and
 * the body, so each test can assert exactly what post sent. The /fail handler answers 500 with no
 * body. The cases cover a url-encoded form, a multipart form with a file, and how an HTTP error
 * status or a refused connection comes out of post as an Error.
 */
package com.calrozo.utils.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/** Posts to an echo server on 127.0.0.1 that answers with the request's content type and body. */
public class ServerRequestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reads the chosen port back once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // The reply has three lines: the method, the Content-Type header and the body. The
            // assertions split on these lines. If the header is absent, getFirst gives null, which
            // is written as the text "null".
            byte[] reply = (exchange.getRequestMethod() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 tells HttpServer that no body follows, so post sees only the 500
            // status.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsUrlEncodedForm() {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", "a b&c");

        String response = new ServerRequest().post(baseUrl + "/echo?action=getUserData", params);

        // "a b&c" must arrive as a+b%26c: the space becomes + and & becomes %26, so the & cannot
        // start a new field. The query string in the URL is not part of the echoed body.
        assertEquals("POST\napplication/x-www-form-urlencoded; charset=UTF-8\nuserId=a+b%26c", response);
    }

    @Test
    public void postWithFilesSendsMultipart() throws Exception {
        File avatar = tmp.newFile("avatar.png");
        Files.write(avatar.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "Ann");
        HashMap<String, String> files = new HashMap<>();
        files.put("userProfileImage", avatar.getAbsolutePath());

        String response = new ServerRequest().post(baseUrl + "/echo", params, files);

        // post chooses the boundary itself, so the test reads it from the second echoed line, the
        // Content-Type header, after "boundary=".
        String boundary = response.split("\n")[1].split("boundary=")[1];
        assertTrue(response.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAnn\r\n"));
        // The file part must carry only the file's base name and image/png for avatar.png,
        // followed by the raw bytes and the closing boundary with its trailing "--".
        assertTrue(response.contains("Content-Disposition: form-data; name=\"userProfileImage\"; filename=\"avatar.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void failuresAreThrownAsError() {
        try {
            new ServerRequest().post(baseUrl + "/fail", new HashMap<>());
            fail();
        } catch (Error e) {
            // An HTTP error status surfaces as an Error whose message starts with the status code,
            // here 500.
            assertTrue(e.getMessage(), e.getMessage().startsWith("500"));
        }

        // With the server stopped, the connection itself fails. That failure must come out as an
        // Error with no message that keeps the underlying exception as its cause.
        server.stop(0);
        try {
            new ServerRequest().post(baseUrl + "/echo", new HashMap<>());
            fail();
        } catch (Error e) {
            assertNull(e.getMessage());
            assertNotNull(e.getCause());
        }
    }
}
