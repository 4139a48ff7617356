/*
 * Robolectric tests of the user API manager, run against stub servers started once for the class.
 * setUp registers a listener that records each finished task as "<task id> ok" or "<task id>
 * <error text>" in mResults. Tests therefore wait on the list's size and compare its entries in
 * order. They log in through getUserData and then check UserManager and the Realm statistics. The
 * cases are local best scores at login, removal of uploaded attempts, refusal of an answer whose
 * hash a local relay altered, a new push token, and a listener that unregisters itself during
 * dispatch.
 */
package com.calrozo.rhythmsUserApi.UserApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrozo.RhythmsStatistics.LessonBestStatistics.LessonBestStatisticsManager;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatistic;
import com.calrozo.RhythmsStatistics.LessonDetailedStatistics.LessonDetailedStatisticsManager;
import com.calrozo.rhythms.Application.MainApplication;
import com.calrozo.rhythms.FirebaseCloudMessaging.MyFirebaseInstanceIDService;
import com.calrozo.rhythmsUserApi.R;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.stubservers.StubServers;
import com.calrozo.stubservers.TestServers;
import com.sun.net.httpserver.HttpServer;
import com.tordevio.rhythmsuser.UserFcmTokenManager;
import com.tordevio.rhythmsuser.UserManager;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserApiManagerTest {

    /**
     * The lesson and game mode used by every attempt and score lookup in these tests.
     */
    private static final int LESSON_ID = 9125;
    private static final int LIVE_MODE = 1;

    private static StubServers sServers;
    private MainApplication mApp;
    private UserApiManager mApi;
    /**
     * The listener registered in setUp appends to this list from the manager's callbacks, in the
     * order the tasks finish.
     */
    private final List<String> mResults = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for all tests in the class; stopServers releases them after the last test.
        sServers = TestServers.start();
    }

    @AfterClass
    public static void stopServers() {
        TestServers.stop(sServers);
    }

    @Before
    public void setUp() {
        mApp = (MainApplication) RuntimeEnvironment.getApplication();
        mApi = mApp.getUserApiManager();
        // The manager is taken from this test's application instance, and a listener is added to
        // it before any request is made.
        mApi.addOnUserApiTaskCompletedListener(new UserApiManager.OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskId, JSONObject response) {
                mResults.add(taskId + " ok");
            }

            @Override
            public void onTaskFailed(int taskId, String errorText) {
                mResults.add(taskId + " " + errorText);
            }
        });
    }

    @Test
    public void logInStoresUserAndServerBestScoresRaiseLocalOnes() throws Exception {
        // A guest played the lesson twice: the best row holds 40, the attempt not yet uploaded 90.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LessonBestStatisticsManager.saveLessonResultsIfBetter(realm, attempt("", 40));
        // The attempt is saved only as a detailed row; the best row still holds 40.
        LessonDetailedStatisticsManager.saveLessonDetailedStatistic(realm, attempt("", 90));
        realm.commitTransaction();
        realm.close();

        logIn("login-user");

        // Task id 1 is the login request made by getUserData, and it is the first result recorded.
        assertEquals("1 ok", mResults.get(0));
        assertTrue(UserManager.isLoggedIn());
        assertEquals("Ann", UserManager.getCurrentUser().getName());
        // The best score is 90 rather than 40, so after login the new user's best also reflects
        // the attempt that had not been uploaded, not only the guest's best row.
        assertEquals(90, LessonBestStatisticsManager.getLessonPoints("login-user", LESSON_ID, LIVE_MODE));
    }

    @Test
    public void statisticsUploadRemovesUploadedAttempts() throws Exception {
        logIn("upload-user");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LessonDetailedStatisticsManager.saveLessonDetailedStatistic(realm, attempt("upload-user", 70));
        realm.commitTransaction();
        realm.close();

        // The upload runs asynchronously. The wait for two results allows for the login result
        // already in the list.
        mApi.saveLessonDetailedStatistics();
        TestServers.await(() -> mResults.size() == 2);

        assertEquals("3 ok", mResults.get(1));
        // An empty list means the attempt of 70 was deleted locally once the upload succeeded.
        assertTrue(LessonDetailedStatisticsManager.getLessonResultsForUserId("upload-user").isEmpty());
    }

    @Test
    public void responseWithWrongHashIsRefused() throws Exception {
        HttpServer relay = startHashSpoilingRelay();
        // Requests now go to the relay, which forwards them with the same path and query to the
        // stub server.
        Settings.USER_API_SERVER_URL = "http://127.0.0.1:" + relay.getAddress().getPort()
                + "/api/rhythmsUserAccount?action=";
        try {
            logIn("relayed-user");
        } finally {
            // The relay is stopped even when the login wait fails.
            relay.stop(0);
        }

        // The altered hash makes task 1 fail with the app's invalid-hash message. The user stays
        // logged out, so nothing from the answer was applied.
        assertEquals("1 " + mApp.getString(R.string.server_task_error_invalid_hash), mResults.get(0));
        assertFalse(UserManager.isLoggedIn());
    }

    @Test
    public void newPushTokenOfLoggedInUserIsSentAndHeldAsSynced() throws Exception {
        logIn("push-user");

        // Robolectric creates the service, and the new token is handed straight to its onNewToken.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onNewToken("token-2");
        TestServers.await(() -> mResults.size() == 2);

        // Task 11 is the token upload started by onNewToken; the synced flag shows the token was
        // recorded as sent for this user.
        assertEquals("11 ok", mResults.get(1));
        assertTrue(UserFcmTokenManager.isFcmTokenSynced("push-user"));
    }

    @Test
    public void listenerRemovingItselfInTheCallbackLetsTheNextOnesRun() throws Exception {
        // Registered after setUp's listener. It removes itself during dispatch, which must neither
        // skip nor break the listeners registered after it.
        mApi.addOnUserApiTaskCompletedListener(new UserApiManager.OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskId, JSONObject response) {
                mApi.removeOnUserApiTaskCompletedListener(this);
            }

            @Override
            public void onTaskFailed(int taskId, String errorText) {
                mApi.removeOnUserApiTaskCompletedListener(this);
            }
        });
        List<Integer> later = new ArrayList<>();
        mApi.addOnUserApiTaskCompletedListener(new UserApiManager.OnUserApiTaskCompletedListener() {
            @Override
            public void onTaskSuccess(int taskId, JSONObject response) {
                later.add(taskId);
            }

            @Override
            public void onTaskFailed(int taskId, String errorText) {
                later.add(taskId);
            }
        });

        logIn("self-removing-user");

        // The later listener saw exactly one result, the login task, even though an earlier
        // listener was removed during the same dispatch.
        assertEquals(List.of(1), later);
    }

    private void logIn(String userId) throws InterruptedException {
        mApi.getUserData(userId, "Ann", "ann@mail.example", "", "password");
        // Blocks until any result is recorded. When the list was empty before, the login outcome
        // is at mResults.get(0).
        TestServers.await(() -> !mResults.isEmpty());
    }

    private static LessonDetailedStatistic attempt(String userId, int points) {
        LessonDetailedStatistic attempt = new LessonDetailedStatistic();
        attempt.setLessonId(LESSON_ID);
        attempt.setUserId(userId);
        attempt.setGameMode(LIVE_MODE);
        attempt.setPoints(points);
        // Each attempt is stamped with the current time.
        attempt.setGameDate(new Date());
        return attempt;
    }

    /** Passes each request on to the stand-in and spoils the hash in its answer. */
    private static HttpServer startHashSpoilingRelay() throws Exception {
        // Port 0 makes the JDK server bind to a free port, which the test reads back through
        // getAddress(); a backlog of 0 uses the system default.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            // The request's path and query are appended to the stub server's address, so the relay
            // forwards to the same endpoint.
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(sServers.getAddress() + exchange.getRequestURI()).openConnection();
            connection.setDoOutput(true);
            // Only Content-Type is copied from the request headers. setDoOutput makes
            // HttpURLConnection send the body as a POST.
            connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(exchange.getRequestBody().readAllBytes());
            }
            // Only the first "hash" field whose value is made of word characters is replaced with
            // "0". The rest of the answer is passed on unchanged, so only the hash check can fail.
            byte[] answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceFirst("\"hash\":\"\\w+\"", "\"hash\":\"0\"").getBytes(StandardCharsets.UTF_8);
            // The relay answers 200 with the length of the altered body, which is shorter or
            // longer than the stub's own answer.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        relay.start();
        return relay;
    }
}
