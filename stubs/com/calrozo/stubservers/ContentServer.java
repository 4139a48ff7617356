// Stand-in for the content server: serves the catalogue (the lessons and presets configs), the
// preset zip archives and the lesson MIDI files from a folder of its own (stubs/content-server).
// In the .txt files "{server}" becomes the address the server was started on, so the URLs in the
// catalogue point back at it.
package com.calrozo.stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class ContentServer implements HttpHandler {

    private final File mFolder;
    private final String mAddress;

    ContentServer(File folder, String address) {
        mFolder = folder;
        mAddress = address;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String folderPath = mFolder.getCanonicalPath() + File.separator;
        File file = new File(mFolder, exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, new byte[0]);
        } else if (!file.isFile() || !file.getCanonicalPath().startsWith(folderPath)) {
            send(exchange, 404, new byte[0]);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".txt")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{server}", mAddress)
                        .getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, body);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
