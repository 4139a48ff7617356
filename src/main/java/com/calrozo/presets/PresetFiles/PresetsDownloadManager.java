package com.calrozo.presets.PresetFiles;

import android.app.Application;

import com.calrozo.presets.Presets.Preset;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs one PresetArchiveDownloadTask per preset and reports each finished download to the
 * registered listeners on the main thread. A preset's state reads DOWNLOADING from the moment
 * download() returns until the task ends.
 */
public class PresetsDownloadManager {

    public interface OnPresetDownloadEventListener {
        void onPresetDownloadCompleted(int presetId);
        void onPresetDownloadFailed(int presetId, String errorMessage);
    }

    private Application mApp;
    private HashMap<Integer, PresetArchiveDownloadTask> mTasks = new HashMap<>();
    private ArrayList<OnPresetDownloadEventListener> mListeners = new ArrayList<>();
    /**
     * The task whose progress getDownloadProgress reports: the one started last.
     */
    private PresetArchiveDownloadTask mLastTask;

    public PresetsDownloadManager(Application app) {
        mApp = app;
    }

    public void addOnPresetDownloadListener(OnPresetDownloadEventListener listener) {
        mListeners.add(listener);
    }

    public void removeOnPresetDownloadListener(OnPresetDownloadEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A preset that is already downloading keeps its running task.
     */
    public void download(final Preset preset) {
        final int presetId = preset.getId();
        if (mTasks.containsKey(presetId)) {
            return;
        }

        final PresetArchiveDownloadTask task = new PresetArchiveDownloadTask();
        mTasks.put(presetId, task);
        mLastTask = task;
        task.runDownloadTask(mApp, () -> {
            mTasks.remove(presetId);
            // Listeners may remove themselves from their callback, so a copy is iterated.
            for (OnPresetDownloadEventListener listener : new ArrayList<>(mListeners)) {
                if (task.getTaskState() == PresetDownloadState.ERROR) {
                    listener.onPresetDownloadFailed(presetId, task.getErrorMessage());
                } else {
                    listener.onPresetDownloadCompleted(presetId);
                }
            }
        }, preset);
    }

    /**
     * A cancelled task reports nothing to the listeners.
     */
    public void cancelDownload(int presetId) {
        PresetArchiveDownloadTask task = mTasks.remove(presetId);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * One of the PresetDownloadState codes; UNDEFINED when no download of the preset is running.
     */
    public int getDownloadState(int presetId) {
        PresetArchiveDownloadTask task = mTasks.get(presetId);
        if (task == null) {
            return PresetDownloadState.UNDEFINED;
        }
        return task.getTaskState();
    }

    /**
     * Progress of the download started last, 0..100.
     */
    public int getDownloadProgress() {
        if (mLastTask == null) {
            return 0;
        }
        return mLastTask.getTaskProgress();
    }
}
