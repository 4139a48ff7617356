// Stand-in for the user-API server (.../api/rhythmsUserAccount?action=...): a small working
// replacement that keeps users, their uploaded lesson statistics, push tokens, subscriptions and
// profile images in memory for as long as it runs. It checks each request's hash and signs each
// answer with the secret it is given as a setting: the same value the app signs with.
package com.calrozo.stubservers;

import com.calrozo.utils.Network.NetworkUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UserApiServer implements HttpHandler {

    static final String PATH_PREFIX = "/api/";
    private static final String API_PATH = "/api/rhythmsUserAccount";
    private static final String IMAGES_PATH = "/api/userImages/";

    // Error codes, one bit each, as the app's error parser knows them.
    private static final int ERROR_NO_USER_ID = 2;
    private static final int ERROR_INVALID_HASH = 4;
    private static final int ERROR_NO_USER_DATA = 8;
    private static final int ERROR_NOT_ALLOWED_ACTION = 32;
    private static final int ERROR_REQUIRED_PARAMETERS_MISSED = 2048;
    private static final int ERROR_WRONG_PARAMETER_VALUE = 16384;

    private static final int GAME_MODE_STEP = 0;
    private static final int GAME_MODE_LIVE = 1;
    private static final int VERIFICATION_STATUS_NOT_VERIFIED = 2;
    private static final String[] PROFILE_FIELDS = {"name", "email", "description", "link", "imageUrl"};

    private final String mSecret;
    private final String mAddress;
    private final Map<String, StoredUser> mUsers = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private int mNextClientRequestId = 1;
    private long mNextInternalUserId = 1;
    private int mNextStatisticId = 1;

    private static class StoredUser {
        final JSONObject profile = new JSONObject();
        JSONArray notifications = new JSONArray();
        final List<JSONObject> statistics = new ArrayList<>();
        final Set<String> fcmTokens = new LinkedHashSet<>();
        JSONObject subscription = new JSONObject();
    }

    UserApiServer(String secret, String address) {
        mSecret = secret;
        mAddress = address;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith(IMAGES_PATH) && method.equals("GET")) {
            byte[] image;
            synchronized (this) {
                image = mImages.get(path.substring(IMAGES_PATH.length()));
            }
            send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
        } else if (path.equals(API_PATH) && method.equals("POST")) {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readForm(exchange, params, files);
            String query = exchange.getRequestURI().getQuery();
            String action = query != null && query.startsWith("action=") ? query.substring(7) : "";
            JSONObject answer;
            synchronized (this) {
                try {
                    answer = answer(action, params, files);
                } catch (JSONException e) {
                    answer = error(ERROR_WRONG_PARAMETER_VALUE, "Wrong parameter value", e.getMessage());
                }
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JSONObject answer(String action, Map<String, String> params, Map<String, byte[]> files)
            throws JSONException {
        String userId = params.containsKey("userId") ? params.get("userId") : "";
        if (!NetworkUtils.getMd5EncryptedString(userId + action + mSecret).equals(params.get("hash"))) {
            return error(ERROR_INVALID_HASH, "Invalid hash", null);
        }
        if (action.equals("syncSubscription")) {
            return syncSubscription(userId, params);
        }
        if (userId.isEmpty()) {
            return error(ERROR_NO_USER_ID, "No user id", null);
        }
        if (action.equals("getUserData")) {
            return getUserData(userId, params);
        }
        StoredUser user = mUsers.get(userId);
        if (user == null) {
            return error(ERROR_NO_USER_DATA, "No user data", userId);
        }
        switch (action) {
            case "saveLessonDetailedStatistic": {
                JSONObject data = statisticsData(user, saveStatistics(userId, user, params));
                return signed(userId, data);
            }
            case "updateUserFcmToken": {
                String newToken = params.get("newFcmToken");
                if (newToken == null || newToken.isEmpty()) {
                    return error(ERROR_REQUIRED_PARAMETERS_MISSED, "No FCM token", null);
                }
                if (params.containsKey("oldFcmToken")) {
                    user.fcmTokens.remove(params.get("oldFcmToken"));
                }
                user.fcmTokens.add(newToken);
                return signed("1", new JSONObject().put("isFcmTokenUpdated", 1));
            }
            case "updateUserNotificationsStatus": {
                if (!params.containsKey("notifications")) {
                    return error(ERROR_REQUIRED_PARAMETERS_MISSED, "No notifications", null);
                }
                user.notifications = new JSONArray(params.get("notifications"));
                return signed(action, new JSONObject().put("notifications", user.notifications));
            }
            case "updateUserProfileData": {
                updateProfile(user, params);
                byte[] image = files.get("userProfileImage");
                if (image != null) {
                    String name = user.profile.getLong("internalUserId") + "-" + mNextClientRequestId + ".jpg";
                    mImages.put(name, image);
                    user.profile.put("imageUrl", mAddress + IMAGES_PATH + name);
                }
                return signed(userId, new JSONObject().put("user", user.profile)
                        .put("notifications", user.notifications));
            }
            default:
                return error(ERROR_NOT_ALLOWED_ACTION, "Not allowed action", action);
        }
    }

    /** Creates or updates the user, stores the uploaded attempts and answers everything stored. */
    private JSONObject getUserData(String userId, Map<String, String> params) throws JSONException {
        StoredUser user = mUsers.get(userId);
        if (user == null) {
            user = new StoredUser();
            user.profile.put("userId", userId).put("internalUserId", mNextInternalUserId++);
        }
        updateProfile(user, params);
        if (params.containsKey("notifications")) {
            user.notifications = new JSONArray(params.get("notifications"));
        }
        if (params.containsKey("subscription")) {
            user.subscription = unverifiedSubscription(params);
        }
        JSONArray savedIds = saveStatistics(userId, user, params);
        mUsers.put(userId, user);
        JSONObject data = statisticsData(user, savedIds)
                .put("user", user.profile)
                .put("notifications", user.notifications)
                .put("userStatistics", userStatistics(user).toString())
                .put("subscription", user.subscription);
        return signed(userId, data);
    }

    /** Stores the subscription as unverified, with the user when it names a known one. */
    private JSONObject syncSubscription(String userId, Map<String, String> params) throws JSONException {
        if (!params.containsKey("subscription")) {
            return error(ERROR_REQUIRED_PARAMETERS_MISSED, "No subscription", null);
        }
        JSONObject subscription = unverifiedSubscription(params);
        StoredUser user = mUsers.get(userId);
        if (user != null) {
            user.subscription = subscription;
        }
        return signed("syncSubscription", new JSONObject().put("subscription", subscription));
    }

    /** The app's purchase as a server subscription that no store has verified. */
    private static JSONObject unverifiedSubscription(Map<String, String> params) throws JSONException {
        JSONObject purchase = new JSONObject(params.get("subscription"));
        return new JSONObject()
                .put("productId", purchase.getString("productId"))
                .put("transactionId", purchase.getString("orderId"))
                .put("originalTransactionId", purchase.getString("orderId"))
                .put("purchaseDate", purchase.getLong("purchaseTime"))
                .put("expirationDate", 0L)
                .put("cancellationReason", 0)
                .put("expirationIntent", 0)
                .put("cancellationDate", 0)
                .put("autoRenewStatus", purchase.optBoolean("autoRenewing") ? 1 : 0)
                .put("verificationStatus", VERIFICATION_STATUS_NOT_VERIFIED)
                .put("purchasePlatform", params.containsKey("platform") ? params.get("platform") : "android");
    }

    private static void updateProfile(StoredUser user, Map<String, String> params) throws JSONException {
        for (String field : PROFILE_FIELDS) {
            if (params.containsKey(field)) {
                user.profile.put(field, params.get(field));
            }
        }
    }

    /**
     * Stores the uploaded attempts under server ids and returns the app's ids of them. All are
     * read before any is stored, so a malformed upload stores nothing.
     */
    private JSONArray saveStatistics(String userId, StoredUser user, Map<String, String> params)
            throws JSONException {
        String uploaded = params.get("lessonsDetailedStatistics");
        JSONArray attempts = new JSONArray(uploaded == null ? "[]" : uploaded);
        JSONArray savedIds = new JSONArray();
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < attempts.length(); i++) {
            JSONObject row = new JSONObject(attempts.getJSONObject(i).toString());
            savedIds.put(row.getInt("id"));
            row.getInt("lessonId");
            row.getInt("gameMode");
            row.getInt("points");
            row.getLong("gameDate");
            row.getLong("actualDuration");
            rows.add(row.put("userId", userId));
        }
        for (JSONObject row : rows) {
            user.statistics.add(row.put("id", mNextStatisticId++));
        }
        return savedIds;
    }

    /** savedIds and, per lesson and game mode, the stored attempt with the most points. */
    private static JSONObject statisticsData(StoredUser user, JSONArray savedIds) throws JSONException {
        Map<String, JSONObject> best = new LinkedHashMap<>();
        for (JSONObject row : user.statistics) {
            String key = row.getInt("lessonId") + "/" + row.getInt("gameMode");
            if (!best.containsKey(key) || row.getInt("points") > best.get(key).getInt("points")) {
                best.put(key, row);
            }
        }
        return new JSONObject()
                .put("lessonsDetailedStatistics", new JSONObject().put("savedIds", savedIds))
                .put("lessonsBestStatistics", new JSONArray(best.values()));
    }

    /**
     * Points per day (the day's start in seconds), time played today, in the last 7 days and in
     * all (ms), totals, and lessons ordered by best points and by games played.
     */
    private static JSONObject userStatistics(StoredUser user) throws JSONException {
        long todayStart = dayStart(System.currentTimeMillis());
        long weekStart = todayStart - 6 * 24 * 3600 * 1000L;
        TreeMap<Long, Integer> pointsByDay = new TreeMap<>();
        Map<Integer, Integer> bestPointsByLesson = new HashMap<>();
        Map<Integer, Integer> gamesByLesson = new HashMap<>();
        long dayTime = 0, weekTime = 0, totalTime = 0;
        int totalPoints = 0, stepGames = 0, liveGames = 0;
        for (JSONObject row : user.statistics) {
            long date = row.getLong("gameDate") * 1000;
            long duration = row.getLong("actualDuration");
            int points = row.getInt("points");
            int lessonId = row.getInt("lessonId");
            pointsByDay.merge(dayStart(date) / 1000, points, Integer::sum);
            totalTime += duration;
            weekTime += date >= weekStart ? duration : 0;
            dayTime += date >= todayStart ? duration : 0;
            totalPoints += points;
            stepGames += row.getInt("gameMode") == GAME_MODE_STEP ? 1 : 0;
            liveGames += row.getInt("gameMode") == GAME_MODE_LIVE ? 1 : 0;
            bestPointsByLesson.merge(lessonId, points, Math::max);
            gamesByLesson.merge(lessonId, 1, Integer::sum);
        }
        JSONArray daily = new JSONArray();
        for (Map.Entry<Long, Integer> day : pointsByDay.entrySet()) {
            daily.put(new JSONObject().put("date", day.getKey()).put("points", day.getValue()));
        }
        return new JSONObject()
                .put("dailyStatistics", daily)
                .put("timeStatistics", new JSONObject().put("dayTime", dayTime).put("weekTime", weekTime)
                        .put("totalTime", totalTime))
                .put("totalStatistics", new JSONObject().put("totalPoints", totalPoints)
                        .put("totalStepGamesCount", stepGames).put("totalLiveGamesCount", liveGames))
                .put("topLessonsByPoints", ranked(bestPointsByLesson, "points"))
                .put("topLessonsByGamesCount", ranked(gamesByLesson, "gamesCount"));
    }

    private static long dayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static JSONArray ranked(Map<Integer, Integer> valueByLesson, String valueKey) throws JSONException {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(valueByLesson.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray ranked = new JSONArray();
        for (Map.Entry<Integer, Integer> entry : entries) {
            ranked.put(new JSONObject().put("lessonId", entry.getKey()).put(valueKey, entry.getValue()));
        }
        return ranked;
    }

    /** Adds clientRequestId and the hash of hashPrefix + clientRequestId + secret to the data. */
    private JSONObject signed(String hashPrefix, JSONObject data) throws JSONException {
        int clientRequestId = mNextClientRequestId++;
        data.put("clientRequestId", clientRequestId)
                .put("hash", NetworkUtils.getMd5EncryptedString(hashPrefix + clientRequestId + mSecret));
        return new JSONObject().put("data", data);
    }

    private static JSONObject error(int code, String message, String details) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message);
            if (details != null) {
                error.put("details", details);
            }
            return new JSONObject().put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an url-encoded or a multipart form: text fields into params, file fields into files. */
    private static void readForm(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        // One char per byte, so file contents survive the round trip.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote(boundary))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                // Each part's content ends with the CRLF that comes before the next boundary.
                String content = part.substring(headersEnd + 4, part.length() - 2);
                String name = headerValue(headers, "name");
                if (headerValue(headers, "filename") != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
