/*
 * Keeps the stored presets in step with a JSON config, taken from a bundled asset or from a
 * download. Both start methods put the config text in mPresetsConfig and then call
 * runConfigUpdateTask, which runs a background task that reports back through mOnCompleteListener.
 * That listener routes to onConfigUpdateSuccess or onConfigUpdateError; both return mState to idle
 * and notify the registered listeners. mState guards startConfigUpdate, so a second update is
 * ignored until the first one ends.
 */
package com.calrozo.drumpads24.presetsConfig;

import android.app.Application;

import com.calrozo.analytics.Analytics;
import com.calrozo.presets.Presets.PresetsManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Downloaders.TextFileAsStringDownloader;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import java.util.ArrayList;

public class PresetsConfigManager {

    /**
     * STATE_TRANSFERRING_DEFAULT_CONFIG blocks startConfigUpdate just as STATE_UPDATING does,
     * because that method proceeds only from STATE_IDLE.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_UPDATING = 1;
    public static final int STATE_TRANSFERRING_DEFAULT_CONFIG = 2;

    private static final String DEFAULT_PRESETS_CONFIG_ASSET_NAME = "default_presets_config.json";

    protected int mState = STATE_IDLE;

    protected String mPresetsConfig;

    protected ArrayList<MyOnTaskCompletedListener<Void, Void>> mListeners = new ArrayList<>();

    protected Application mApp;

    public PresetsConfigManager(Application app) {
        mApp = app;
    }

    public void addOnUpdateListener(MyOnTaskCompletedListener<Void, Void> listener) {
        mListeners.add(listener);
    }

    public void removeOnUpdateListener(MyOnTaskCompletedListener<Void, Void> listener) {
        mListeners.remove(listener);
    }

    public int getState() {
        return mState;
    }

    public boolean isDefaultConfigTransferred() {
        // Any stored preset counts as a finished default transfer; zero presets means the transfer
        // still needs to run.
        long presetsCount = PresetsManager.getPresetsCount();
        if (presetsCount != 0) {
            MyLog.d("existing presets record count: " + presetsCount);
            return true;
        }
        return false;
    }

    public void startDefaultConfigTransfer() {
        // The state is set before the asset is read; a failed read restores idle and notifies no
        // listener.
        mState = STATE_TRANSFERRING_DEFAULT_CONFIG;

        String presetsConfig = FileUtils.readFileFromAssets(mApp, DEFAULT_PRESETS_CONFIG_ASSET_NAME);
        if (presetsConfig == null) {
            MyLog.e("Error while reading default presets config");
            mState = STATE_IDLE;
            return;
        }

        mPresetsConfig = presetsConfig;
        runConfigUpdateTask();
    }

    public void startConfigUpdate() {
        if (mState != STATE_IDLE) {
            MyLog.d("Presets config update is already in progress, returning");
            return;
        }

        // On success the downloaded text replaces mPresetsConfig and is processed; on failure the
        // listeners get onTaskFailed and the state returns to idle.
        TextFileAsStringDownloader presetsConfigDownloader = new TextFileAsStringDownloader(new MyOnTaskCompletedListener<String, String>() {
            @Override
            public void onTaskSuccess(String result) {
                mPresetsConfig = result;
                runConfigUpdateTask();
            }

            @Override
            public void onTaskFailed(String error) {
                Analytics.trackInternalEvent("Presets config: failed to download", error);
                onConfigUpdateError();
            }
        }, Settings.PRESETS_CONFIG_FILE_URL, MyThreadPool.TASK_TYPE_PRIMARY);
        presetsConfigDownloader.run();
        // The state is set after the download starts; until a callback resets it, further calls
        // return at the guard.
        mState = STATE_UPDATING;
        MyLog.d("Update preset list started at " + System.currentTimeMillis());
    }

    protected void runConfigUpdateTask() {
        // Subclasses override this to run a different task with the same mOnCompleteListener.
        PresetsConfigUpdateTask task = new PresetsConfigUpdateTask(mOnCompleteListener, mPresetsConfig);
        task.run();
    }

    protected void onConfigUpdateError() {
        MyLog.d("Update presets config has failed at " + System.currentTimeMillis());
        mState = STATE_IDLE;

        // A copy is iterated, so listeners may add or remove listeners inside a callback.
        for (MyOnTaskCompletedListener<Void, Void> listener : new ArrayList<>(mListeners)) {
            // Listeners receive null in both callbacks; only the choice of callback carries
            // information.
            listener.onTaskFailed(null);
        }

        mState = STATE_IDLE;
    }

    protected void onConfigUpdateSuccess() {
        MyLog.d("Update presets config has completed at " + System.currentTimeMillis());
        mState = STATE_IDLE;

        for (MyOnTaskCompletedListener<Void, Void> listener : new ArrayList<>(mListeners)) {
            listener.onTaskSuccess(null);
        }
    }

    /**
     * Called from the task's onPostExecute, which runs on the main thread.
     */
    protected MyOnTaskCompletedListener<Void, Void> mOnCompleteListener = new MyOnTaskCompletedListener<Void, Void>() {
        @Override
        public void onTaskSuccess(Void result) {
            onConfigUpdateSuccess();
        }

        @Override
        public void onTaskFailed(Void result) {
            onConfigUpdateError();
        }
    };
}
