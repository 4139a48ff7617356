package com.calrozo.stubservers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrozo.rhythmsUserApi.UserApi.UserApiConstants;
import com.calrozo.rhythmsshared.Settings;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in servers on 127.0.0.1 and points the app at them through the run-time
 * setting. Call start from @BeforeClass, which runs before the application is created.
 */
public final class TestServers {

    private static String sPreviousSetting;

    public static StubServers start() throws IOException {
        StubServers servers = new StubServers(0, new File(StubServers.CONTENT_FOLDER),
                String.valueOf(UserApiConstants.SECRET_SERVER_TOKEN_RHYTHMS_USER_ACCOUNT));
        sPreviousSetting = System.getProperty(Settings.SERVERS_PROPERTY);
        System.setProperty(Settings.SERVERS_PROPERTY, servers.getAddress());
        return servers;
    }

    public static void stop(StubServers servers) {
        servers.stop();
        if (sPreviousSetting == null) {
            System.clearProperty(Settings.SERVERS_PROPERTY);
        } else {
            System.setProperty(Settings.SERVERS_PROPERTY, sPreviousSetting);
        }
    }

    /** Runs the main looper, where the app's tasks report, until done holds or 10 s pass. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
