/*
 * Builds the app's process-wide objects once, in onCreate. Logging and the thread pool come first,
 * then user, analytics, notification and account settings, then the catalogue URLs, then each
 * manager in dependency order. The managers are kept in fields and handed out by the getters, most
 * of which the container interfaces require, so callers get the same instances for the whole
 * process. runOnMainThread and updateUserFcmToken serve code that holds this Application.
 */
package com.calrozo.rhythms.Application;

import BelroTix.OboeAudioPlayer;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.calrozo.AccountUiSettings;
import com.calrozo.BaseActivities.FirebaseBaseActivity;
import com.calrozo.analytics.Analytics;
import com.calrozo.analytics.RhythmsFirebaseTracker;
import com.calrozo.drumpads24.PresetsAndLessonsConfig.PresetsAndLessonsConfigManager;
import com.calrozo.drumpads24.PresetsAndLessonsConfig.PresetsAndLessonsConfigManagerContainer;
import com.calrozo.firebaseLoginApi.FirebaseLoginManager;
import com.calrozo.firebaseLoginApi.FirebaseLoginManagerContainer;
import com.calrozo.firebaseLoginApi.GoogleApiManager;
import com.calrozo.firebaseLoginApi.GoogleApiManagerContainer;
import com.calrozo.lessons.LessonFiles.LessonsDownloadManager;
import com.calrozo.lessons.LessonsManagerContainer;
import com.calrozo.oboeaudioplayer.OboeAudioPlayerContainer;
import com.calrozo.presets.PresetFiles.PresetsDownloadManager;
import com.calrozo.presets.PresetsManagerContainer;
import com.calrozo.rhythms.AdmobAdsManager;
import com.calrozo.rhythms.AppAnalyticsManager;
import com.calrozo.rhythms.CustomMiscUtils;
import com.calrozo.rhythms.FirebaseCloudMessaging.RhythmsNotificationUtils;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.UserAccount.RhythmsAccountActivity;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManager;
import com.calrozo.rhythmsUserApi.UserApi.UserApiManagerContainer;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscription;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager;
import com.tordevio.rhythmsuser.User;
import com.tordevio.rhythmsuser.UserFcmTokenManager;
import com.tordevio.rhythmsuser.UserManager;

/**
 * Sets up the app-wide services at start and creates each manager once; screens reach them
 * through the getters.
 */
public class MainApplication extends Application implements
        PresetsAndLessonsConfigManagerContainer, PresetsManagerContainer, LessonsManagerContainer,
        OboeAudioPlayerContainer, FirebaseLoginManagerContainer, UserApiManagerContainer,
        GoogleApiManagerContainer {

    /**
     * Frames per burst used when the audio service reports no output buffer size.
     */
    private static final int DEFAULT_AUDIO_FRAMES_IN_BURST = 192;

    private Handler mMainThreadHandler;

    private PresetsAndLessonsConfigManager mPresetsAndLessonsConfigManager;
    private PresetsDownloadManager mPresetsDownloadManager;
    private LessonsDownloadManager mLessonsDownloadManager;
    private GoogleApiManager mGoogleApiManager;
    private FirebaseLoginManager mFirebaseLoginManager;
    private OboeAudioPlayer mOboeAudioPlayer;
    private UserApiManager mUserApiManager;
    private LocalSubscriptionsManager mLocalSubscriptionsManager;
    private AdmobAdsManager mAdmobAdsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first, so runOnMainThread can post from any thread once onCreate has run.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // CustomMiscUtils writes every line to logcat and to the Crashlytics log.
        MyLog.setCrashlyticsLogger(new CrashlyticsLogger());
        MyThreadPool.init();

        // UserManager and UserFcmTokenManager, which updateUserFcmToken reads, are initialised
        // here.
        UserManager.init(this);
        UserFcmTokenManager.init(this);

        Analytics.init(this, new RhythmsFirebaseTracker(this), Settings.GOOGLE_ANALYTICS_ID);
        AppAnalyticsManager.init(this);

        RhythmsNotificationUtils.createNotificationChannel(this);

        // Shared account screens get this app's account activity and logo through these static
        // settings.
        FirebaseBaseActivity.setAccountActivityClass(RhythmsAccountActivity.class);
        AccountUiSettings.logoResId = R.drawable.ic_rhythms_logo;

        // The debug or live catalogue URLs are picked here, before applyServersProperty runs and
        // before the config manager below is built.
        Settings.LESSONS_CONFIG_FILE_URL = Settings.DEBUG ? Settings.LESSONS_CONFIG_DEBUG : Settings.LESSONS_CONFIG_LIVE;
        Settings.PRESETS_CONFIG_FILE_URL = Settings.DEBUG ? Settings.PRESETS_CONFIG_DEBUG : Settings.PRESETS_CONFIG_LIVE;
        // -Drhythms.servers=http://127.0.0.1:<port> points the catalogue and the user API at the stand-ins.
        Settings.applyServersProperty();

        mPresetsAndLessonsConfigManager = new PresetsAndLessonsConfigManager(this);
        mPresetsDownloadManager = new PresetsDownloadManager(this);
        mLessonsDownloadManager = new LessonsDownloadManager(this);
        mGoogleApiManager = new GoogleApiManager(this);
        // Takes the GoogleApiManager, so it must be built after it.
        mFirebaseLoginManager = new FirebaseLoginManager(this, mGoogleApiManager);
        // The player is sized with the device's burst length from getAudioFramesInBurst.
        mOboeAudioPlayer = new OboeAudioPlayer(getAudioFramesInBurst());
        mUserApiManager = new UserApiManager(this);
        // The callback reads the mUserApiManager field when it runs, and that field is already
        // assigned above, so a call made during construction still finds it.
        mLocalSubscriptionsManager = new LocalSubscriptionsManager(this, () -> {
            // The sync task reads the subscription, so there is nothing to send without one.
            LocalSubscription localSubscription = LocalSubscriptionsManager.getLocalSubscription();
            if (localSubscription != null) {
                mUserApiManager.syncSubscription(localSubscription);
            }
        });
        mAdmobAdsManager = new AdmobAdsManager(this);

        // The splash only listens for the transfer, so a fresh install starts it here.
        if (!mPresetsAndLessonsConfigManager.isDefaultConfigTransferred()) {
            mPresetsAndLessonsConfigManager.startDefaultConfigTransfer();
        }
    }

    /**
     * MyLog's logger, routed through the CustomMiscUtils hook. Non-fatal lines go in at error level.
     */
    private static class CrashlyticsLogger extends CustomMiscUtils implements MyLog.CrashlyticsLogger {
        @Override
        public void log(String message) {
            crashlyticsLog(message, false);
        }

        @Override
        public void logNonFatal(String message) {
            crashlyticsLog(message, true);
        }
    }

    /**
     * The property is a decimal string parsed as is; parseInt throws on any other text, and a null
     * result falls back to DEFAULT_AUDIO_FRAMES_IN_BURST.
     */
    private int getAudioFramesInBurst() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        return framesPerBuffer != null ? Integer.parseInt(framesPerBuffer) : DEFAULT_AUDIO_FRAMES_IN_BURST;
    }

    /**
     * Always queues the runnable on the main looper, even when called on the main thread, so it
     * runs after the current work; it needs onCreate to have set the handler.
     */
    public void runOnMainThread(Runnable runnable) {
        mMainThreadHandler.post(runnable);
    }

    /**
     * Sends the cached FCM token for the logged-in user unless that token was already synced.
     */
    public void updateUserFcmToken() {
        // A guest has no user id to attach a token to, so nothing is sent.
        if (!UserManager.isLoggedIn()) {
            return;
        }
        User user = UserManager.getCurrentUser();
        // The synced check is per user id; when it fails, both the cached token and the previous
        // one go to the user API.
        if (!UserFcmTokenManager.isFcmTokenSynced(user.getId())) {
            mUserApiManager.updateUserFcmToken(user.getId(),
                    UserFcmTokenManager.getCachedFcmToken(),
                    UserFcmTokenManager.getOldFcmToken());
        }
    }

    /**
     * The getters return the instances built in onCreate, and null if called before it runs.
     */
    @Override
    public PresetsAndLessonsConfigManager getPresetsAndLessonsConfigManager() {
        return mPresetsAndLessonsConfigManager;
    }

    @Override
    public PresetsDownloadManager getPresetsDownloadManager() {
        return mPresetsDownloadManager;
    }

    @Override
    public LessonsDownloadManager getLessonsDownloadManager() {
        return mLessonsDownloadManager;
    }

    @Override
    public FirebaseLoginManager getFirebaseLoginManager() {
        return mFirebaseLoginManager;
    }

    @Override
    public GoogleApiManager getGoogleApiManager() {
        return mGoogleApiManager;
    }

    @Override
    public OboeAudioPlayer getOboeAudioPlayer() {
        return mOboeAudioPlayer;
    }

    /**
     * Not part of the container interfaces, so callers reach it through MainApplication itself.
     */
    public LocalSubscriptionsManager getLocalSubscriptionsManager() {
        return mLocalSubscriptionsManager;
    }

    @Override
    public UserApiManager getUserApiManager() {
        return mUserApiManager;
    }

    public AdmobAdsManager getAdmobAdsLoader() {
        return mAdmobAdsManager;
    }
}
