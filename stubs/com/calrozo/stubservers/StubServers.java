// Stand-in launcher for the two servers the app talks to and these machines don't have: it runs
// the content server (ContentServer) and the user API (UserApiServer) on one JDK HttpServer at
// 127.0.0.1. The app goes to them when started with -Drhythms.servers=<the address printed here>.
package com.calrozo.stubservers;

import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public class StubServers {

    /** The content server's folder, relative to the project folder. */
    public static final String CONTENT_FOLDER = "stubs/content-server";

    private final HttpServer mServer;
    private final String mAddress;

    /**
     * Starts both stand-ins on 127.0.0.1 at the port (0 takes a free one). The content server
     * serves contentFolder; the user API checks and signs with the secret.
     */
    public StubServers(int port, File contentFolder, String secret) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mAddress = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", new ContentServer(contentFolder, mAddress));
        mServer.createContext(UserApiServer.PATH_PREFIX, new UserApiServer(secret, mAddress));
        mServer.start();
    }

    /** The servers' address, such as http://127.0.0.1:8080. */
    public String getAddress() {
        return mAddress;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Runs until the process ends. Settings: -Dstubservers.port (default 0, a free port) and
     * -Dstubservers.secret (default: UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT as
     * the app puts it into its hashes).
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("stubservers.port", 0);
        String secret = System.getProperty("stubservers.secret",
                String.valueOf(UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT));
        StubServers servers = new StubServers(port, new File(CONTENT_FOLDER), secret);
        System.out.println("Stand-in servers running on " + servers.getAddress()
                + "; start the app with -Drhythms.servers=" + servers.getAddress());
    }
}
