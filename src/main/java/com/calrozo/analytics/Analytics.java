/*
 * Static facade that reports app analytics to two back ends at once: a Google Analytics tracker
 * built in init and an optional Firebase tracker supplied by the caller. Most public track methods
 * map a user action to a fixed category, an action string and an optional label. They then go
 * through trackAnalyticsEvent, which sends the Google Analytics hit, flushes it at once, and
 * forwards the same event to Firebase unless Settings.DEBUG is set. Screen views, user ids and
 * user properties take the same dual path through their own helpers, while app lifecycle and
 * internal events go to Google Analytics only. All state is static, so init must run before any
 * other call.
 */
package com.calrozo.analytics;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calrozo.rhythmsshared.Settings;

public class Analytics {

    /**
     * Created once by init; every Google Analytics call in this class uses it without a null
     * check, so it must be set before tracking begins.
     */
    private static Tracker mGoogleAnalyticsTracker;
    /**
     * Optional Firebase back end; each Firebase helper checks it for null, so passing null to init
     * turns Firebase reporting off without errors.
     */
    private static FirebaseTrackerInterface mFirebaseTracker;
    /**
     * Application context kept only to look up the GoogleAnalytics singleton when flushing hits.
     */
    private static Application mApp;
    /**
     * A null label type. RhythmsFirebaseTracker attaches a label only when the type is non-null,
     * so events using this keep their label (error codes, error text) in Google Analytics while
     * Firebase still logs the bare event.
     */
    private static final String LABEL_TYPE_GA_ONLY = null;

    /**
     * Label types double as Firebase event parameter keys under which the label value is stored.
     */
    private static final String LABEL_TYPE_LEVEL = "level";
    private static final String LABEL_TYPE_SUBSCRIPTION_ID = "subscription_id";
    private static final String LABEL_TYPE_LESSON_ID = "lesson_id";
    private static final String LABEL_TYPE_PRESET_ID = "preset_id";

    /**
     * Provider names spliced into the user login action strings, e.g. "Login Google started".
     */
    public static final String LOGIN_WITH_EMAIL = "Email";
    public static final String LOGIN_WITH_FACEBOOK = "Facebook";
    public static final String LOGIN_WITH_GOOGLE = "Google";

    /**
     * Upper bound applied to the joined Google Analytics label; longer labels are cut, not
     * rejected.
     */
    private static final int GOOGLE_ANALYTICS_MAX_LABEL_LENGTH = 300;

    /**
     * Keys for trackUserProperty, used both as Google Analytics tracker parameters and as Firebase
     * user property names.
     */
    public static final String PROPERTY_AUTH_PROVIDER = "auth_provider";
    public static final String PROPERTY_CURRENT_LEVEL = "current_level";
    public static final String PROPERTY_TOTAL_GAMES_COUNT = "total_games_count";
    public static final String PROPERTY_IS_SUBSCRIPTION_ACTIVE = "is_subscription_active";
    public static final String PROPERTY_APP_INSTALL_DATE = "app_install_date";
    public static final String PROPERTY_IS_LOGGED_IN = "is_logged_in";
    /**
     * Used only by trackUserId, which writes the id under both keys as well as through the
     * Firebase user id call.
     */
    private static final String PROPERTY_FIREBASE_USER_ID = "app_user_id";
    private static final String PROPERTY_GOOGLE_ANALYTICS_USER_ID = "kGAIUserId";

    /**
     * Inserted into the lesson game actions, e.g. "Game in live mode started".
     */
    public static final String GAME_MODE_STEP = "step";
    public static final String GAME_MODE_LIVE = "live";
    public static final String GAME_MODE_PREVIEW = "preview";

    /**
     * Passed whole as the action of a Lessons list event.
     */
    public static final String TAB_LESSON_SELECTED = "Lessons tab selected";
    public static final String TAB_PRESETS_SELECTED = "Presets tab selected";
    public static final String TAB_FAVORITES_SELECTED = "Favorites tab selected";

    /**
     * Used as the action of a lesson selection event in the Lessons list or Level category.
     */
    public static final String LESSON_TYPE_REGULAR = "Regular lesson selected";
    public static final String LESSON_TYPE_BONUS = "Bonus lesson selected";

    /**
     * Ad placement phrases appended to ad actions, e.g. "Close in pause clicked".
     */
    public static final String AD_IN_LESSON_RESULTS = "in lesson results";
    public static final String AD_AFTER_LESSON_RESULTS = "after lesson results";
    public static final String AD_PAUSE = "in pause";

    /**
     * Event categories; in Firebase each becomes the lowercased prefix of the event name.
     */
    private static final String CATEGORY_LESSON = "Lesson";
    private static final String CATEGORY_USER = "User";
    private static final String CATEGORY_AD = "Ad";
    private static final String CATEGORY_LEVEL = "Level";
    private static final String CATEGORY_ONBOARDING = "Onboarding";
    private static final String CATEGORY_LESSONS_LIST = "Lessons list";
    private static final String CATEGORY_SUBSCRIPTION = "Subscription";
    private static final String CATEGORY_SUGGESTION = "Suggestion";
    private static final String CATEGORY_APP = "App";
    private static final String CATEGORY_INTERNAL = "Internal";
    private static final String CATEGORY_PUSH_NOTIFICATIONS = "Push notifications";

    // Screen names
    public static final String kLDPLessonsScreenName = "kLDPLessonsScreenName";
    public static final String kLDPAccountSignInScreenName = "kLDPAccountSignInScreenName";
    public static final String kLDPAccountInfoScreenName = "kLDPAccountInfoScreenName";
    public static final String kLDPAccountNotificationsScreenName = "kLDPAccountNotificationsScreenName";
    public static final String kLDPAccountEmailSignInScreenName = "kLDPAccountEmailSignInScreenName";
    public static final String kLDPAccountEmailSignUpScreenName = "kLDPAccountEmailSignUpScreenName";
    public static final String kLDPAccountRestorePasswordScreenName = "kLDPAccountRestorePasswordScreenName";
    public static final String kLDPAccountEditScreenName = "kLDPAccountEditScreenName";
    public static final String kLDPSubscriptionsScreenName = "kLDPSubscriptionsScreenName";
    public static final String kLDPLessonPregameScreenName = "kLDPLessonPregameScreenName";
    public static final String kLDPLessonDownloadingScreenName = "kLDPLessonDownloadingScreenName";
    public static final String kLDPLevelUnlockedScreenName = "kLDPLevelUnlockedScreenName";
    public static final String kLDPLevelLockedScreenName = "kLDPLevelLockedScreenName";
    public static final String kLDPLessonGameScreenName = "kLDPLessonGameScreenName";
    public static final String kLDPLessonPauseScreenName = "kLDPLessonPauseScreenName";
    public static final String kLDPLessonResultsScreenName = "kLDPLessonResultsScreenName";
    public static final String kLDPLessonNativeAdScreenName = "kLDPLessonNativeAdScreenName";
    public static final String kLDPSettingsScreenName = "kLDPSettingsScreenName";
    public static final String kLDPSuggestionSignInScreenName = "kLDPSuggestionSignInScreenName";

    public static final String kLDPSuggestionPushNotifications = "kLDPSuggestionPushNotifications";
    public static final String kLDPSuggestionEmailNotifications = "kLDPSuggestionEmailNotifications";

    public static final String kLDPOnboardingSelectLesson = "kLDPOnboardingSelectLesson";
    public static final String kLDPOnboardingTryLessonStepMode = "kLDPOnboardingTryLessonStepMode";
    public static final String kLDPOnboardingTryLessonLiveMode = "kLDPOnboardingTryLessonLiveMode";

    public static final String kLDPOnboardingUnderstandLessonStepMode = "kLDPOnboardingUnderstandLessonStepMode";
    public static final String kLDPOnboardingUnderstandLessonLiveMode = "kLDPOnboardingUnderstandLessonLiveMode";

    public static final String kLDPOnboardingPlayLessonStepMode = "kLDPOnboardingPlayLessonStepMode";
    public static final String kLDPOnboardingPlayLessonLiveMode = "kLDPOnboardingPlayLessonLiveMode";

    public static final String kLDPOnboardingViewLessonStepModeResults = "kLDPOnboardingViewLessonStepModeResults";
    public static final String kLDPOnboardingViewLessonLiveModeResults = "kLDPOnboardingViewLessonLiveModeResults";

    public static final String kLDPOnboardingReadyToRock = "kLDPOnboardingReadyToRock";

    public static final String kLDPOnboardingStartMakeBeats = "kLDPOnboardingStartMakeBeats";

    /**
     * Stores the Firebase tracker and application first, so they are set even when the Google
     * Analytics id is missing; in that case a toast is shown and no tracker is created. The
     * tracker is built only on the first call that finds it null, so later calls replace the
     * Firebase tracker and context but keep the original tracker and its id.
     */
    public static void init(Application app, FirebaseTrackerInterface firebaseTrackerInterface,
            String googleAnalyticsId){
        mFirebaseTracker = firebaseTrackerInterface;
        mApp = app;
        if (googleAnalyticsId == null) {
            Toast.makeText(app, "Developer error: GOOGLE_ANALYTICS_ID not set", Toast.LENGTH_LONG).show();
            return;
        }
        if (mGoogleAnalyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            // Dry run keeps the library from sending hits to Google Analytics in debug builds,
            // matching the Firebase helpers that return early when Settings.DEBUG is set.
            if (Settings.DEBUG) {
                analytics.setDryRun(true);
            }
            Tracker t = analytics.newTracker(googleAnalyticsId);
            t.enableAdvertisingIdCollection(true);
            // Automatic activity tracking is off, so screen views reach Google Analytics only
            // through trackOpenScreen.
            t.enableAutoActivityTracking(false);
            t.enableExceptionReporting(true);
            mGoogleAnalyticsTracker = t;
        }
    }

    /**
     * Unlabelled event: Google Analytics gets category and action; Firebase gets a null label and
     * type, so no parameter is attached.
     */
    public static void trackAnalyticsEvent(String category, String action) {
        trackGoogleAnalyticsEvent(category, action, null);
        if (Settings.DEBUG){
            return;
        }
        trackFirebaseEvent(category, action, null, null);
    }

    /**
     * The extra label parts go only to Google Analytics, joined into the label; Firebase receives
     * the bare label under labelType. For example label "7", type lesson_id and part "timeout"
     * yield the Google Analytics label "7 - timeout" and the Firebase parameter lesson_id=7.
     */
    public static void trackAnalyticsEvent(String category, String action, String label, String labelType,
                                           String... additionalLabelParts) {
        trackGoogleAnalyticsEvent(category, action, label, additionalLabelParts);
        if (Settings.DEBUG){
            return;
        }
        trackFirebaseEvent(category, action, label, labelType);
    }

    /**
     * Same split as the labelled event, with a numeric value attached on both sides; no extra
     * label parts are accepted here.
     */
    public static void trackAnalyticsValuedEvent(String category, String action, String label,String labelType, long value) {
        trackGoogleAnalyticsValuedEvent(category, action, value, label);
        if (Settings.DEBUG){
            return;
        }
        trackFirebaseValuedEvent(category, action, value, label, labelType);
    }

    /**
     * Has no Settings.DEBUG check of its own; its callers return before reaching it in debug
     * builds.
     */
    private static void trackFirebaseEvent(String category, String name, String label, String labelType) {
        if (mFirebaseTracker != null) {
            mFirebaseTracker.trackEvent(category, name, label, labelType);
        }
    }

    private static void trackFirebaseValuedEvent(String category, String name, long value, String label, String labelType) {
        if (Settings.DEBUG){
            return;
        }
        if (mFirebaseTracker != null) {
            mFirebaseTracker.trackValuedEvent(category, name, value, label, labelType);
        }
    }

    /**
     * Reports the screen twice in Firebase: as a screen view and as an event of category "screen".
     * RhythmsFirebaseTracker names that event "screen_" plus the lowercased screen name, cut to 40
     * characters, so kLDPAccountRestorePasswordScreenName becomes
     * screen_kldpaccountrestorepasswordscreenn.
     */
    private static void trackFirebaseScreen(final Activity activity, String name) {
        if (Settings.DEBUG){
            return;
        }
        if (mFirebaseTracker != null) {
            mFirebaseTracker.trackOpenScreen(activity, name);
            // also log the screen as a separate event
            mFirebaseTracker.trackEvent("screen", name, null, null);
        }
    }

    private static void trackFirebaseUserProperty(String key, String value) {
        if (Settings.DEBUG){
            return;
        }
        if (mFirebaseTracker != null) {
            mFirebaseTracker.setUserProperty(key, value);
        }
    }

    private static void trackFirebaseUserId(String id) {
        if (Settings.DEBUG){
            return;
        }
        if (mFirebaseTracker != null) {
            mFirebaseTracker.setUserId(id);
        }
    }

    /**
     * A null label sends no label at all; otherwise the label and any parts are joined and capped.
     * Each hit is followed by a dispatch so it leaves the local queue at once instead of waiting
     * for the next periodic dispatch.
     */
    private static void trackGoogleAnalyticsEvent(String category, String action, String label, String... labelParts) {
        if (label == null) {
            mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder(category, action).build());
        } else {
            // put additional parts of label, if any
            String labelString = prepareGoogleAnalyticsLabelString(label, labelParts);
            mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(labelString).build());
        }
        googleAnalyticsDispatchLocalHits();
    }

    private static void trackGoogleAnalyticsValuedEvent(String category, String action, long value, String label, String... labelParts) {
        if (label == null) {
            mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder(category, action).setValue(value).build());
        } else {
            // put additional parts of label, if any
            String labelString = prepareGoogleAnalyticsLabelString(label, labelParts);
            mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(labelString).setValue(value).build());
        }
        googleAnalyticsDispatchLocalHits();
    }

    /**
     * Joins the label and parts with " - " and truncates to 300 characters: label "12" with parts
     * "a" and "b" gives "12 - a - b". The null check covers a caller passing a null array; a null
     * element is appended as the text "null".
     */
    private static String prepareGoogleAnalyticsLabelString(String label, String... labelParts) {
        StringBuilder labelString = new StringBuilder(label);
        if (labelParts != null){
            for (String part : labelParts) {
                labelString.append(" - ").append(part);
            }
        }
        // cut label if needed
        if (labelString.length() > GOOGLE_ANALYTICS_MAX_LABEL_LENGTH){
            labelString = new StringBuilder(labelString.substring(0, GOOGLE_ANALYTICS_MAX_LABEL_LENGTH));
        }
        return labelString.toString();
    }

    /**
     * Pushes queued hits out now. Any exception from the lookup or the dispatch is caught and
     * dropped, so a failed flush does not reach the tracking caller.
     */
    private static void googleAnalyticsDispatchLocalHits() {
        try {
            GoogleAnalytics.getInstance(mApp).dispatchLocalHits();
        } catch (Exception e){

        }
    }

    //----- Public methods ---------------------------------------------------------------------


    public static void trackUserStartSyncWithPrevAccount() {
    }

    /**
     * The guard skips only the empty string: a null id is passed through to both back ends. A
     * non-empty id is set on the Google Analytics tracker under a custom key, set as the Firebase
     * user id, and stored as the app_user_id Firebase user property.
     */
    public static void trackUserId(String id) {
        if (id == null || !id.isEmpty()) {
            mGoogleAnalyticsTracker.set(PROPERTY_GOOGLE_ANALYTICS_USER_ID, id);
            googleAnalyticsDispatchLocalHits();
            trackFirebaseUserId(id);
            trackFirebaseUserProperty(PROPERTY_FIREBASE_USER_ID, id);
        }
    }

    /**
     * Tracker.set makes the key-value pair part of every later hit from this tracker, while
     * Firebase stores it as a user property; the hit queue is flushed between the two.
     */
    public static void trackUserProperty(String key, String value) {
        mGoogleAnalyticsTracker.set(key, value);
        googleAnalyticsDispatchLocalHits();
        trackFirebaseUserProperty(key, value);
    }

    /**
     * The screen name is set only around the single screen-view hit, so events sent afterwards
     * carry no screen name. Google Analytics is sent and flushed before the Firebase screen
     * report.
     */
    public static void trackOpenScreen(final Activity activity, String screenName) {
        // Set screen name.
        mGoogleAnalyticsTracker.setScreenName(screenName);
        // Send a screen view.
        mGoogleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Set screen name to null to avoid duplicate screen views.
        mGoogleAnalyticsTracker.setScreenName(null);
        googleAnalyticsDispatchLocalHits();
        trackFirebaseScreen(activity, screenName);
    }

    // OnBoarding
    public static void trackCloseOnboardingClicked() {
        trackAnalyticsEvent(CATEGORY_ONBOARDING, "Close onboarding clicked");
    }

    // Lessons List
    public static void trackLessonsListTabSelected(String selectedTab) {
        trackAnalyticsEvent(CATEGORY_LESSONS_LIST, selectedTab);
    }

    public static void trackLessonsListLessonSelected(String lessonType, int lessonId) {
        // The int id becomes the label text, e.g. 42 gives "42", sent under lesson_id.
        trackAnalyticsEvent(CATEGORY_LESSONS_LIST, lessonType, ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    // Subscriptions
    public static void trackSubscriptionPurchaseClicked(String skuId) {
        trackAnalyticsEvent(CATEGORY_SUBSCRIPTION, "Purchase clicked", skuId, LABEL_TYPE_SUBSCRIPTION_ID);
    }

    public static void trackSubscriptionPurchaseFailed(int errorCode) {
        // With the GA-only type the error code reaches only the Google Analytics label; Firebase
        // logs subscription_purchase_failed without parameters.
        trackAnalyticsEvent(CATEGORY_SUBSCRIPTION, "Purchase failed", ""+errorCode, LABEL_TYPE_GA_ONLY);
    }

    public static void trackSubscriptionPurchaseSuccessful(String skuId) {
        trackAnalyticsEvent(CATEGORY_SUBSCRIPTION, "Purchase successful", skuId, LABEL_TYPE_SUBSCRIPTION_ID);
    }

    // Lessons
    public static void trackLessonPregameCloseClicked(int lessonId) {
        // Lesson events use CATEGORY_LESSON, so their Firebase names start with "lesson_", e.g.
        // lesson_pregame_close_clicked.
        trackAnalyticsEvent(CATEGORY_LESSON, "Pregame close clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonAddToFavoriteClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Add to favorite clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonRemoveFromFavoriteClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Remove from favorite clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonStepModeClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Step mode clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonLiveModeClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Live mode clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonPreviewModeClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Preview mode clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonSkipClicked(int previousLessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Skip clicked", ""+previousLessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackDownloadPresetStarted(int lessonId) {
        // The lesson id is the label here, stored in Firebase under the preset_id key.
        trackAnalyticsEvent(CATEGORY_LESSON, "Download preset started", ""+lessonId, LABEL_TYPE_PRESET_ID);
    }

    public static void trackDownloadMidiStarted(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Download midi started", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackDownloadPresetSuccessful(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Download preset successful", ""+lessonId, LABEL_TYPE_PRESET_ID);
    }

    public static void trackDownloadMidiSuccessful(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Download midi successful", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackDownloadPresetFailed(int lessonId, String error) {
        // The error text is an extra label part, so Google Analytics gets "lessonId - error" while
        // Firebase gets only the id.
        trackAnalyticsEvent(CATEGORY_LESSON, "Download preset failed", ""+lessonId, LABEL_TYPE_PRESET_ID, error);
    }

    public static void trackDownloadMidiFailed(int lessonId, String error) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Download midi failed",  ""+lessonId, LABEL_TYPE_LESSON_ID, error);
    }

    public static void trackExtractPresetStarted(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Extract preset started", ""+lessonId, LABEL_TYPE_PRESET_ID);
    }

    public static void trackExtractPresetFailed(int lessonId, String error) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Extract preset failed", ""+lessonId, LABEL_TYPE_LESSON_ID, error);
    }

    public static void trackExtractPresetSuccessful(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Extract preset successful", ""+lessonId, LABEL_TYPE_PRESET_ID);
    }

    public static void trackLessonGameStarted(int lessonId, String gameMode) {
        // The mode is spliced into the action: step mode gives "Game in step mode started", which
        // Firebase turns into lesson_game_in_step_mode_started, 32 characters and so under the
        // 40-character cap.
        trackAnalyticsEvent(CATEGORY_LESSON, "Game in "+gameMode+" mode started", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonGamePaused(int lessonId, String gameMode) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Game in "+gameMode+" mode paused", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonGameRestarted(int lessonId, String gameMode) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Game in "+gameMode+" mode restarted", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonGameResumed(int lessonId, String gameMode) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Game in "+gameMode+" mode resumed", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonGameCancelled(int lessonId, String gameMode) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Game in "+gameMode+" mode cancelled", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonGameFinished(int lessonId, String gameMode) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Game in "+gameMode+" mode finished", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonPlayAgainClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Play again clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonNextClicked(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Next clicked", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLessonResultsClosed(int lessonId) {
        trackAnalyticsEvent(CATEGORY_LESSON, "Results closed", ""+lessonId, LABEL_TYPE_LESSON_ID);
    }

    // Ads

    public static void trackAdGetImpression(String adType) {
        // Ad events carry no label; the ad type or placement is part of the action, so each
        // placement becomes a distinct Firebase event name.
        trackAnalyticsEvent(CATEGORY_AD, "Get impression "+adType);
    }

    public static void trackAdSkipClicked(String adType) {
        trackAnalyticsEvent(CATEGORY_AD, "Skip clicked "+adType);
    }

    public static void trackAdClicked(String adPlacement) {
        trackAnalyticsEvent(CATEGORY_AD, "Clicked "+adPlacement);
    }

    public static void trackCloseAdClicked(String adPlacement) {
        trackAnalyticsEvent(CATEGORY_AD, "Close "+adPlacement+" clicked");
    }

    // Levels

    public static void trackLevelUnlocked(int level) {
        // The level number becomes the label under the level key.
        trackAnalyticsEvent(CATEGORY_LEVEL, "Unlocked", ""+level, LABEL_TYPE_LEVEL);
    }

    public static void trackLevelLessonSelected(String lessonType, int selectedItemPosition) {
        // The list position is sent as the label under the lesson_id type.
        trackAnalyticsEvent(CATEGORY_LEVEL, lessonType, ""+selectedItemPosition, LABEL_TYPE_LESSON_ID);
    }

    public static void trackLevelNextLessonClicked(int targetLevel) {
        trackAnalyticsEvent(CATEGORY_LEVEL, "Next lesson clicked", ""+targetLevel, LABEL_TYPE_LEVEL);
    }

    public static void trackLevelShareResultsClicked(int level) {
        trackAnalyticsEvent(CATEGORY_LEVEL, "Share results clicked", ""+level, LABEL_TYPE_LEVEL);
    }

    // User
    public static void trackUserRegisterEmailStarted() {
        trackAnalyticsEvent(CATEGORY_USER, "Register email started");
    }

    public static void trackUserRegisterEmailSuccessful() {
        trackAnalyticsEvent(CATEGORY_USER, "Register email successful");
    }

    public static void trackUserRegisterEmailFailed(String error) {
        // The error text stays in Google Analytics only, through the GA-only label type.
        trackAnalyticsEvent(CATEGORY_USER, "Register email failed", error, LABEL_TYPE_GA_ONLY);
    }

    public static void trackUserLoginStarted(String provider) {
        // The provider is part of the action, e.g. "Login Email started" becomes
        // user_login_email_started in Firebase.
        trackAnalyticsEvent(CATEGORY_USER, "Login "+provider+" started");
    }

    public static void trackUserLoginSuccessful(String provider) {
        trackAnalyticsEvent(CATEGORY_USER, "Login "+provider+" successful");
    }

    public static void trackUserLoginFailed(String provider, String error) {
        trackAnalyticsEvent(CATEGORY_USER, "Login "+provider+" failed", error, LABEL_TYPE_GA_ONLY);
    }

    public static void trackUserLoggedOut() {
        trackAnalyticsEvent(CATEGORY_USER, "Logged out");
    }

    // Suggestions

    public static void trackSuggestionDeclined() {
        trackAnalyticsEvent(CATEGORY_SUGGESTION, "Declined");
    }

    public static void trackSuggestionAccepted() {
        trackAnalyticsEvent(CATEGORY_SUGGESTION, "Accepted");
    }


    // App lifecycle

    public static void trackAppFirstLaunch() {
        // App lifecycle and internal events call the Google Analytics helper directly, so they
        // never reach Firebase and are sent even in debug builds, where only dry run applies. The
        // null here is the label, leaving the parts array empty.
        trackGoogleAnalyticsEvent(CATEGORY_APP, "First launch", null);
    }

    public static void trackAppOpened() {
        trackGoogleAnalyticsEvent(CATEGORY_APP, "Opened",null);
    }

    public static void trackAppUpdated() {
        trackGoogleAnalyticsEvent(CATEGORY_APP, "Updated",null);
    }

    public static void trackInternalEvent(String eventName, String eventLabel) {
        // A null eventLabel sends the event without a label.
        trackGoogleAnalyticsEvent(CATEGORY_INTERNAL, eventName, eventLabel);
    }

}
