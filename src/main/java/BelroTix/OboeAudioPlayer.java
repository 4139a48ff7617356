/*
 * Loads a preset's pad sounds and extra audio files one at a time into a native player, then plays
 * them by slot index. loadPresetOrScene builds a queue of file names and resets the native player.
 * loadNextFile takes one queued name, starts a WavFileLoadTask on a single-thread executor, and
 * continues from that task's completion callback, so files load strictly one after another. When
 * the queue is empty, per-slot parameters go to native code and the load listener fires once. A
 * cancel request only sets a flag, which the chain checks before each next file and on failure.
 */
package BelroTix;

import android.content.Context;

import com.calrozo.presets.PresetFiles.PresetFilesUtils;
import com.calrozo.presets.Presets.Pad;
import com.calrozo.presets.Presets.Preset;
import com.calrozo.utils.System.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OboeAudioPlayer {
    private static final String AUDIO_FILE_DEFAULT_EXTENSION = ".wav";

    private ThreadPoolExecutor mThreadPoolExecutor;
    private WavFileLoadTask mWavFileLoadTask;
    private int mPlaybackStreamSampleRate;

    private boolean mIsLoadingPreset;
    private boolean mIsLoadingCancelled;
    private Preset mPreset;
    private File mPresetDir;
    private OnLoadPresetListener mOnLoadPresetListener;
    private int mCurrentLoadingIndex;
    private int mLoadFromIndex;
    private int mLoadToIndex;
    private int mAdditionalFilesStartIndex;
    private ArrayList<String> mAdditionalFiles;
    private ArrayList<String> mFileNamesToLoad;
    private int mLoadFileCount;
    private int mFilesLoaded;
    private OnPresetLoadCancelledListener mOnPresetLoadCancelledListener;

    static {
        System.loadLibrary("oboe_audio_player");
    }

    public OboeAudioPlayer(int audioFramesInBurst) {
        // One worker thread and a one-slot queue. Loads are chained so only one task is ever
        // submitted at a time, and loadWavFileAsync refuses a new task while the previous one is
        // not done.
        mThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1));
        mIsLoadingPreset = false;
        mIsLoadingCancelled = false;

        initAudioPlayer(audioFramesInBurst);
        // Read once after initAudioPlayer and cached. Each WavFileLoadTask resamples a file to
        // this rate when the file's own rate differs.
        mPlaybackStreamSampleRate = getPlaybackStreamSampleRate();
        MyLog.d("Device sample rate: " + mPlaybackStreamSampleRate);
    }

    public boolean isLoadingPreset() {
        return mIsLoadingPreset;
    }

    /**
     * Returns the fraction of queued files finished, from 0 to 1; empty names count as finished.
     * Before any load, or for a load with nothing queued, both counts are 0 and the double
     * division gives NaN.
     */
    public double getProgress() {
        double mFilesLoadedD, mLoadFileCountD;
        mFilesLoadedD = mFilesLoaded;
        mLoadFileCountD = mLoadFileCount;
        return mFilesLoadedD / mLoadFileCountD;
    }

    public void cancelLoadingPreset(OnPresetLoadCancelledListener onPresetLoadCancelledListener) {
        if (!mIsLoadingPreset) {
            return;
        }

        MyLog.d("Cancelled loading preset: " + mPreset.getName());

        mOnPresetLoadCancelledListener = onPresetLoadCancelledListener;
        mIsLoadingCancelled = true;

        // With no task ever created, the listener fires at once. Otherwise it fires later from
        // handlePresetLoadCancelled, when the running task completes and loadNextFile or the
        // failure callback sees mIsLoadingCancelled.
        if (mWavFileLoadTask == null) {
            MyLog.d("Nothing is loading to OboeAudioPlayer, fire the listener");

            if (mOnPresetLoadCancelledListener != null)
                mOnPresetLoadCancelledListener.onPresetLoadCancelled();
        } else {
            MyLog.d("Something is still loading to OboeAudioPlayer...");
        }
    }

    public void loadPresetOrScene(Context context,
                                  Preset preset,
                                  int loadFromIndex,
                                  int loadToIndex,
                                  ArrayList<String> additionalFiles,
                                  OnLoadPresetListener onLoadPresetListener) {

        // Drops any cancel listener left from an earlier call, so it cannot fire for this load.
        mOnPresetLoadCancelledListener = null;
        mOnLoadPresetListener = onLoadPresetListener;
        mPreset = preset;

        mPresetDir = PresetFilesUtils.getPresetDir(context, mPreset);
        // A missing preset directory fails the load before any index state changes or the native
        // reset runs.
        if (mPresetDir == null) {
            handlePresetLoadFailed("Soundpack directory is null");
            return;
        } else {
            mIsLoadingPreset = true;
            mIsLoadingCancelled = false;
        }

        mCurrentLoadingIndex = loadFromIndex;
        mLoadFromIndex = loadFromIndex;
        mLoadToIndex = loadToIndex;
        // Additional files take the slots right after the pads. With loadFromIndex 0, loadToIndex
        // 4 and two additional files, pads fill slots 0 to 3 and the extra files fill slots 4 and
        // 5, for a mLoadFileCount of 6.
        mAdditionalFilesStartIndex = loadToIndex;
        mAdditionalFiles = additionalFiles;
        mFileNamesToLoad = new ArrayList<>();
        mFilesLoaded = 0;
        mLoadFileCount = 0;

        //Browse files we have to load
        for (int i = loadFromIndex; i < loadToIndex; i++) {
            Pad pad = mPreset.getPadWithIndex(i);
            mFileNamesToLoad.add(pad.fileName);
            mLoadFileCount++;
        }
        // additionalFiles must not be null; an empty list simply adds nothing to the queue.
        for (int i = 0; i < mAdditionalFiles.size(); i++) {
            mFileNamesToLoad.add(additionalFiles.get(i));
            mLoadFileCount++;
        }

        // Runs once per load, before the first file's audio data is handed to native code.
        reset();

        loadNextFile();
    }

    public int getAdditionalFilesStartIndex() {
        return mAdditionalFilesStartIndex;
    }

    private void loadWavFileAsync(File wavFile, int index, OnLoadWavFileListener onLoadWavFileListener) {
        // Enforces the one-at-a-time rule. The check relies on WavFileLoadTask marking itself done
        // before it calls its listener.
        if (mWavFileLoadTask != null && !mWavFileLoadTask.isDone()) {
            onLoadWavFileListener.onWavFileLoadFailed("Developer error: Another file is already loading");
            return;
        }

        mWavFileLoadTask = new WavFileLoadTask(this, wavFile, index, mPlaybackStreamSampleRate, onLoadWavFileListener);
        mWavFileLoadTask.executeOnExecutor(mThreadPoolExecutor);
    }

    /**
     * Each call consumes one queue entry. A successful load calls back here from the task's
     * completion, so the chain runs to the end of the queue unless it is cancelled or a file
     * fails; empty names recurse directly.
     */
    private void loadNextFile() {
        // Checked before each file, so a cancel takes effect between files, never inside a running
        // task.
        if (mIsLoadingCancelled) {
            handlePresetLoadCancelled();
            return;
        }

        if (mFileNamesToLoad.size() == 0) {
            setPresetParamsForNativePlayer();
            MyLog.d("Preset " + mPreset.getName() + " loaded to OboeAudioPlayer");
            return;
        }

        String fileName = mFileNamesToLoad.get(0);
        mFileNamesToLoad.remove(0);

        if (fileName.isEmpty()) {
            // An empty name takes no slot data but still advances the index, so the following
            // slots stay aligned, and counts as loaded for the progress.
            mCurrentLoadingIndex++;
            mFilesLoaded++;
            //proceed to the next file
            loadNextFile();
        } else {
            File wavFile;
            // Slot indices at or past mLoadToIndex belong to additional files, which are full
            // paths used as given. Pad names are resolved inside the preset directory with .wav
            // appended.
            if (mCurrentLoadingIndex >= mLoadToIndex) {
                //extensions are included in additionalFiles
                wavFile = new File(fileName);
            } else {
                wavFile = new File(mPresetDir, fileName + AUDIO_FILE_DEFAULT_EXTENSION);
            }

            loadWavFileAsync(wavFile, mCurrentLoadingIndex, new OnLoadWavFileListener() {
                @Override
                public void onWavFileLoaded() {
                    mCurrentLoadingIndex++;
                    mFilesLoaded++;
                    loadNextFile();
                }

                @Override
                public void onWavFileLoadFailed(String errorMsg) {
                    // Loading stops here. The remaining queue is left unloaded and
                    // mIsLoadingPreset becomes false. A cancelled load ends as cancelled.
                    if (mIsLoadingCancelled) {
                        handlePresetLoadCancelled();
                        return;
                    }
                    handlePresetLoadFailed(errorMsg);
                }
            });
        }
    }

    /**
     * Runs only after every queued file is loaded. Pads with empty names get no parameters, and
     * each additional-file slot gets group 0, no looping and pitch 0; the load listener fires
     * afterwards.
     */
    private void setPresetParamsForNativePlayer() {
        //Browse files which we have loaded
        for (int i = mLoadFromIndex; i < mLoadToIndex; i++) {
            Pad pad = mPreset.getPadWithIndex(i);
            if (!pad.fileName.isEmpty()) {
                setAudioFileParams(i, pad.group, pad.loop, pad.pitch);
            }
        }
        for (int i = mLoadToIndex; i < mLoadToIndex + mAdditionalFiles.size(); i++) {
            //additional files are set in the default state
            setAudioFileParams(i, 0, false, 0);
        }
        handlePresetLoaded();
    }

    /**
     * Plays at full velocity, 1.0.
     */
    public void play(int index) {
        play(index, 1f);
    }
    /**
     * The integer velocity is treated as a percentage: 100 gives 1.0 and 64 gives 0.64.
     */
    public void play(int padIndex, int velocity) {
        play(padIndex, velocity/100f);
    }

    public void setOnLoadPresetListener(OnLoadPresetListener listener) {
        mOnLoadPresetListener = listener;
    }

    private void handlePresetLoadCancelled() {
        MyLog.d("Loading of preset " + mPreset.getName() + " was cancelled");

        mIsLoadingPreset = false;

        if (mOnPresetLoadCancelledListener != null) {
            mOnPresetLoadCancelledListener.onPresetLoadCancelled();
            mOnPresetLoadCancelledListener = null;
        }
    }

    /**
     * Listeners are one-shot. Each is cleared after it fires, so a later completion cannot report
     * twice.
     */
    private void handlePresetLoaded() {
        mIsLoadingPreset = false;

        if (mOnLoadPresetListener != null) {
            mOnLoadPresetListener.onPresetLoaded();
            mOnLoadPresetListener = null;
        }
    }

    private void handlePresetLoadFailed(String errorMessage) {
        mIsLoadingPreset = false;

        if (mOnLoadPresetListener != null) {
            mOnLoadPresetListener.onPresetLoadFailed(errorMessage);
            mOnLoadPresetListener = null;
        }
    }

    protected native void loadAudioData(int padIndex, float[] audioFrames);
    protected native void setAudioFileParams(int padIndex, int group, boolean isLoop, int pitch);
    public native boolean initAudioPlayer(int audioStreamInBurst);
    public native void play(int padIndex, float velocity);
    public native void stop(int padIndex);
    public native void preparePlayback();
    public native void completePlayback();
    public native void forceStop(int padIndex);
    private native void reset();
    public native int getPlaybackStreamSampleRate();

    public interface OnLoadPresetListener {
        void onPresetLoaded();
        void onPresetLoadFailed(String errorMessage);
    }

    public interface OnPresetLoadCancelledListener {
        void onPresetLoadCancelled();
    }

    public interface OnLoadWavFileListener {
        void onWavFileLoaded();
        void onWavFileLoadFailed(String message);
    }
}
