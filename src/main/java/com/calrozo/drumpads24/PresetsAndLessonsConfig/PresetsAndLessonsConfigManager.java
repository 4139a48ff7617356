/*
 * Extends the presets config manager so that every update also loads a lessons config. A network
 * update downloads the lessons JSON first and stores it in mLessonsConfig, then hands off to the
 * inherited presets download. A default transfer reads the lessons asset before the inherited
 * presets asset. Both paths end in runConfigUpdateTask, which is overridden here to run one task
 * that writes presets and lessons together, using the inherited mState and listener notifications.
 */
package com.calrozo.drumpads24.PresetsAndLessonsConfig;

import android.app.Application;

import com.calrozo.analytics.Analytics;
import com.calrozo.drumpads24.presetsConfig.PresetsConfigManager;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Downloaders.TextFileAsStringDownloader;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

public class PresetsAndLessonsConfigManager extends PresetsConfigManager {


    /**
     * Raw lessons JSON, set by either start method before runConfigUpdateTask passes it to the
     * task.
     */
    protected String mLessonsConfig;

    public PresetsAndLessonsConfigManager(Application app) {
        super(app);
    }

    /**
     * Reports the transfer as done only when the presets and lessons tables both have at least one
     * record; an empty presets table returns false before lessons are counted.
     */
    @Override
    public boolean isDefaultConfigTransferred() {
        if (!super.isDefaultConfigTransferred()) {
            return false;
        }
        long lessonsCount = LessonsManager.getLessonsCount();
        if (lessonsCount != 0) {
            MyLog.d("existing lessons record count: " + lessonsCount);
            return true;
        }
        return false;
    }

    @Override
    public void startDefaultConfigTransfer() {
        mState = STATE_TRANSFERRING_DEFAULT_CONFIG;

        String lessonsConfig = FileUtils.readFileFromAssets(mApp, "default_lesson_config.json");
        // A missing lessons asset returns to idle before the presets asset is read, so nothing at
        // all is transferred.
        if (lessonsConfig == null) {
            MyLog.e("Error while reading default lessons config");
            mState = STATE_IDLE;
            return;
        }
        mLessonsConfig = lessonsConfig;
        super.startDefaultConfigTransfer();
    }

    @Override
    public void startConfigUpdate() {
        if (mState != STATE_IDLE) {
            MyLog.d("Presets config update is already in progress, returning");
            return;
        }
        TextFileAsStringDownloader lessonsConfigDownloader = new TextFileAsStringDownloader(new MyOnTaskCompletedListener<String, String>() {
            @Override
            public void onTaskSuccess(String result) {
                mLessonsConfig = result;
                // The state is reset to idle first; otherwise the inherited startConfigUpdate
                // would see STATE_UPDATING and return without fetching presets.
                mState = STATE_IDLE;
                PresetsAndLessonsConfigManager.super.startConfigUpdate();
            }

            @Override
            public void onTaskFailed(String error) {
                Analytics.trackInternalEvent("Lessons config: failed to download", error);
                onConfigUpdateError();
            }
        }, Settings.LESSONS_CONFIG_FILE_URL, MyThreadPool.TASK_TYPE_PRIMARY);
        lessonsConfigDownloader.run();
        mState = STATE_UPDATING;
        MyLog.d("Update preset list started at " + System.currentTimeMillis());
    }

    @Override
    protected void runConfigUpdateTask() {
        PresetsAndLessonsConfigUpdateTask task = new PresetsAndLessonsConfigUpdateTask(mOnCompleteListener, mPresetsConfig, mLessonsConfig);
        task.run();
    }
}
