/*
 * Builds a POST body fully in memory, either as url-encoded fields or as a multipart form with
 * files, and passes it to one shared send step over HttpURLConnection. send stores its open
 * connection in a volatile field so that cancel, called from another thread, can disconnect it
 * while send blocks. send clears the field when it finishes.
 */
package com.calrozo.utils.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A blocking HTTP POST that returns the response body. Failures are thrown as java.lang.Error:
 * with the status as message when the server answers with an error status, else with a null
 * message and the exception as cause.
 */
public class ServerRequest {

    /**
     * The same limit applies to both connecting and reading, so each phase may wait up to 30
     * seconds.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final String LINE_END = "\r\n";

    /**
     * Set only while send runs, and read by cancel from another thread.
     */
    private volatile HttpURLConnection mConnection;
    /**
     * Never reset, so after a cancel every later send on this instance fails at once.
     */
    private volatile boolean mIsCancelled = false;

    /**
     * Sends the params as an url-encoded form.
     */
    public String post(String url, HashMap<String, String> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // An ampersand goes before every pair but the first, in the map's iteration order;
                // for example {a=1, b=x y} gives a=1&b=x+y.
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new Error(null, e);
        }
        return send(url, "application/x-www-form-urlencoded; charset=UTF-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the params and the files (field name to local path) as multipart/form-data.
     */
    public String post(String url, HashMap<String, String> params, HashMap<String, String> files) {
        // Dropping the dashes from a random UUID makes the boundary unlikely to appear inside a
        // field value or a file's bytes.
        String boundary = "----ServerRequest" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                writeUtf8(body, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END
                        + param.getValue() + LINE_END);
            }
            for (Map.Entry<String, String> fileParam : files.entrySet()) {
                File file = new File(fileParam.getValue());
                // The type is guessed from the file name's extension. Unknown extensions fall back
                // to application/octet-stream.
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                writeUtf8(body, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + fileParam.getKey()
                        + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                        + "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType)
                        + LINE_END + LINE_END);
                // The whole file is copied into memory, so a large upload needs that much heap.
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, body);
                }
                // Each part's content must end with CRLF before the next boundary line.
                writeUtf8(body, LINE_END);
            }
            // The trailing -- after the boundary marks the end of the multipart body.
            writeUtf8(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            throw new Error(null, e);
        }
        return send(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /**
     * Aborts a running request from another thread; it then fails with an Error.
     */
    public void cancel() {
        mIsCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null)
            connection.disconnect();
    }

    private String send(String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            mConnection = connection;
            // The check runs after the connection is published. A cancel made earlier is caught
            // here, and a later one finds mConnection and disconnects it.
            if (mIsCancelled)
                throw new IOException("Request cancelled");

            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int responseCode = connection.getResponseCode();
            // A status outside 2xx, such as 404, becomes an Error with the message "404 Not
            // Found", or just "404" when there is no reason phrase.
            if (responseCode < 200 || responseCode >= 300) {
                String reason = connection.getResponseMessage();
                throw new Error(reason == null ? "" + responseCode : responseCode + " " + reason);
            }

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, response);
            }
            return response.toString("UTF-8");
        } catch (IOException e) {
            // The Error has a null message, and the IOException is its cause, whether it came from
            // a cancel or a timeout.
            throw new Error(null, e);
        } finally {
            // Runs on success and on failure, so the connection is released and cancel stops
            // seeing it.
            if (connection != null)
                connection.disconnect();
            mConnection = null;
        }
    }

    private static void writeUtf8(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
