/*
 * Holds app-wide settings: debug switches, fixed links and identifiers, and the mutable addresses
 * for fetching the lesson and preset catalogues and posting user API calls. applyServersProperty
 * can move those three mutable addresses onto one server named by a Java system property. It reads
 * whatever the addresses hold when it is called, so the catalogue addresses must be assigned
 * before it runs.
 */
package com.calrozo.rhythmsshared;

@SuppressWarnings("unused")
public class Settings {

    /**
     * These non-final statics default to false until assigned.
     */
    public static boolean DEBUG;
    public static boolean DEBUG_FAST_LESSONS;
    public static String DEFAULT_WEB_CLIENT_ID_GOOGLE_SIGN_IN = "Stub";

    public static final String PRIVACY_POLICY = "https://www.studio.example/legal/privacy-policy";
    public static final String TERMS_OF_SERVICE = "https://www.studio.example/legal/terms-of-service";
    public static final String LESSONS_CONFIG_DEBUG = "https://storage.studio.example/config/rhythms/debug.rhythms.lessons_config_v1.txt";
    public static final String LESSONS_CONFIG_LIVE  = "https://storage.studio.example/config/rhythms/rhythms.lessons_config_v1.txt";
    /**
     * Starts as null and must be given a value, such as LESSONS_CONFIG_DEBUG or
     * LESSONS_CONFIG_LIVE, before applyServersProperty runs, because onServer calls substring on
     * it. PRESETS_CONFIG_FILE_URL below has the same rule.
     */
    public static String LESSONS_CONFIG_FILE_URL;
    public static final String PRESETS_CONFIG_DEBUG = "https://storage.studio.example/config/rhythms/debug.rhythms.presets_config_v1.txt";
    public static final String PRESETS_CONFIG_LIVE  = "https://storage.studio.example/config/rhythms/rhythms.presets_config_v1.txt";
    public static String PRESETS_CONFIG_FILE_URL;
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.example.rhythms";
    public static final String WEBSITE_URL = "https://www.studio.example/rhythms";

    public static final String SUPPORT_EMAIL = "support@studio.example";
    public static final String SUBSCRIPTIONS_TERMS = "https://www.studio.example/legal/subscriptions-terms";

    /**
     * Notification channel id (notification channels exist only on API >= 26).
     */
    public static final String NOTIFICATIONS_CHANNEL_ID = "10010";

    public static final String NOTIFICATIONS_TOPIC_GENERAL_V1_NAME = "general_v1";

    public static final String GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";

    public static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Debug and live hosts for the user API; USER_API_SERVER_URL below starts with neither of
     * them.
     */
    public static final String USER_API_SERVER_URL_DEBUG = "https://testzone.studio.example/api/rhythmsUserAccount?action=";
    public static final String USER_API_SERVER_URL_LIVE  =  "https://www.studio.example/api/rhythmsUserAccount?action=";
    /**
     * The address every user API task posts to, with the action name appended.
     */
    public static String USER_API_SERVER_URL = "https://www.rhythmsapi.example/api/rhythmsUserAccount?action=";

    /**
     * Run-time setting (a Java system property) naming one server, such as http://127.0.0.1:8080,
     * that takes the place of the hosts in the catalogue and user API addresses.
     */
    public static final String SERVERS_PROPERTY = "rhythms.servers";

    /**
     * When SERVERS_PROPERTY is set, moves the two catalogue addresses and the user API address onto
     * that server, keeping their paths: https://host/api/x?action= becomes <server>/api/x?action=.
     */
    public static void applyServersProperty() {
        String server = System.getProperty(SERVERS_PROPERTY);
        // An unset property gives null, and an empty one is treated the same way, leaving all
        // three addresses untouched.
        if (server == null || server.isEmpty()) {
            return;
        }
        // Running this twice gives the same result as long as the server string has no path of its
        // own, because the path found in an already moved address is the same one.
        LESSONS_CONFIG_FILE_URL = onServer(server, LESSONS_CONFIG_FILE_URL);
        PRESETS_CONFIG_FILE_URL = onServer(server, PRESETS_CONFIG_FILE_URL);
        USER_API_SERVER_URL = onServer(server, USER_API_SERVER_URL);
    }

    private static String onServer(String server, String url) {
        return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }


    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String ADMOB_NATIVE_DEBUG = "ca-app-pub-3940256099942544/2247696110";
    public static final String ADMOB_INTERSTITIAL_DEBUG = "ca-app-pub-3940256099942544/1033173712";
    public static final String ADMOB_NATIVE_AD_UNIT_ID_PAUSE = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_PAUSE";
    public static final String ADMOB_NATIVE_AD_UNIT_ID_LESSON_RESULTS = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_LESSON_RESULTS";
    public static final String ADMOB_INTERSTITIAL_AD_UNIT_ID_AFTER_LESSON_RESULTS = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_AFTER_LESSON_RESULTS";
    public static final String ADMOB_NATIVE_AD_UNIT_ID_AFTER_LESSON_RESULTS = "YOUR_ADMOB_NATIVE_AD_UNIT_ID_AFTER_LESSON_RESULTS";

}
