package com.calrozo.rhythms.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.calrozo.lessons.LessonFiles.LessonFileUtils;
import com.calrozo.lessons.Lessons.LessonsManager;
import com.calrozo.presets.PresetFiles.PresetFilesUtils;
import com.calrozo.presets.Presets.PresetsManager;
import com.calrozo.rhythmsshared.RhythmsConstants;
import com.calrozo.utils.Files.ExternalStorageUtils;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.UtilsConstants;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bundled preset, lesson and metronome assets into storage in that order. It stops at the
 * first step that fails and reports the result to the listener.
 */
public class AssetsTransferTask extends AsyncTask<Void, Void, Boolean> {
    MyOnTaskCompletedListener<Void, Void> mListener;
    //required fields from activity
    private Context mContext;
    /**
     * Guarded by mutex. cancel() sets it on the caller's thread and the worker reads it between
     * buffer writes.
     */
    private boolean mIsCancelled = false;

    private static final String DIR_DEFAULT_PRESET =
            "defaultPreset";

    private static final String DIR_DEFAULT_LESSON =
            "defaultLessons";

    private static final String DIR_METRONOME =
            "metronome";


    /**
     * Shared by cancel() and the copy loop, so a cancel is seen either between chunk writes or
     * right after a file is closed, never in the middle of a write.
     */
    private final Object mutex = new Object();

    public AssetsTransferTask(Context context,
                              MyOnTaskCompletedListener<Void, Void> listener){
        mContext = context;
        mListener = listener;
    }

    /**
     * The flag is what stops the copy loop. cancel(false) does not interrupt the worker thread, so
     * without the flag copying would run to the end.
     */
    public void cancel() {
        synchronized (mutex){
            mIsCancelled = true;
            cancel(false);
        }
    }

    public void run() {
        MyLog.d("started asyncTask to move default presets and lessons to external storage dir");
        // Runs on MyThreadPool's executor instead of the default AsyncTask executor.
        this.executeOnExecutor(MyThreadPool.getExecutor(MyThreadPool.TASK_TYPE_PRIMARY), new Void[0]);
    }

    @Override
    protected Boolean doInBackground(Void... dontneedparams) {

        //1. create destination dir
        File presetsDir = PresetFilesUtils.createPresetDir(mContext, PresetsManager.getPresetById(RhythmsConstants.DEFAULT_PRESET_ID));

        if (presetsDir == null){
            return false;
        }

        //2. copy preset files to that dir
        if (!copyAssetsDir(mContext, DIR_DEFAULT_PRESET, presetsDir.getAbsolutePath())){
            return false;
        }

        //3. create destination dir for lessons
        File lessonsDir = LessonFileUtils.createLessonDir(mContext, LessonsManager.getLessonById(RhythmsConstants.LESSON_ID_TUTORIAL));

        if (lessonsDir == null){
            return false;
        }

        //4. copy default lessons to that dir
        if (!copyAssetsDir(mContext, DIR_DEFAULT_LESSON, lessonsDir.getAbsolutePath())){
            return false;
        }

        //5. create destination dir for metronome files
        File metronomeDir = ExternalStorageUtils.getAppSubdir(mContext, "/metronome/");

        if (metronomeDir == null){
            return false;
        }

        //6. copy metronome files to that dir
        if (!copyAssetsDir(mContext, DIR_METRONOME, metronomeDir.getAbsolutePath())){
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // After a cancel the listener gets neither a success nor a failure callback.
        if (isCancelled()) return;

        if (success){
            mListener.onTaskSuccess(null);
        }else{
            mListener.onTaskFailed(null);
        }
    }


    /**
     * Copy all assets with an extension in srcDir into dstDir.
     * Files that already exist in dstDir are skipped.
     * @param srcDir Assets dir. Can be "" if you want to copy everything
     * in assets folder.
     * @param dstDir Destination dir.
     * @return false if the asset list could not be read or a file failed to copy
     */
    public boolean copyAssetsDir(Context context, String srcDir, String dstDir) {
        // Files copied before a failure are kept, and the file that failed is deleted. Because
        // existing files are skipped, a later run copies only the rest.
        MyLog.d("copying assets dir " + srcDir + " to " + dstDir);
        AssetManager mgr = context.getAssets();
        String[] fileList;

        try {
            // current assets to be copied
            fileList = mgr.list(srcDir);
            if (fileList == null) {
                MyLog.e("Assets list is null");

                return false;
            }
        } catch (IOException e1) {
            MyLog.e("Failed to current asset file list: " + e1.getMessage());

            return false;
        }
        for (int i = 0; i < fileList.length; i++) {
            // Subdirectories are not copied; there is no recursion into them.
            String asset = fileList[i];

            // skip entries with no extension
            if (!asset.contains(".")) {
                continue;
            }
            MyLog.d("Copying asset file: " + asset);
            // For example, dstDir "/x/metronome" and asset "metronome1.wav" give
            // "/x/metronome/metronome1.wav".
            File dstFile = new File(dstDir + "/", asset);
            InputStream in = null;
            OutputStream out = null;
            try {
                // Existing files are never overwritten, so an updated asset with the same name
                // does not replace the earlier copy.
                if (dstFile.exists()) {
                    continue;
                }
                //asset path is prefixed with the dir if dir is not ""
                in = mgr.open(!srcDir.equals("") ? srcDir + "/" + asset : asset);
                //check if there is internal path
                if (!dstFile.getParentFile().exists()) {
                    //if not, try to make it
                    if (!(dstFile.getParentFile().mkdirs())) {

                        MyLog.e("Can't do dirs for file: " + dstFile.getParentFile().getAbsolutePath());

                    } else {
                        MyLog.d("Made dirs for file: " + dstFile.getParentFile().getAbsolutePath());
                    }
                }

                out = new FileOutputStream(dstFile);
                copyFile(in, out);

                // Close and the cancel check share the lock. A cancel that arrived during copyFile
                // leaves a short file, and it is deleted here.
                synchronized (mutex){
                    in.close();
                    out.flush();
                    out.close();
                    if (mIsCancelled){
                        //delete the partly copied file
                        dstFile.delete();
                        return true;
                    }
                }

            } catch (IOException e) {
                MyLog.e("Failed to copy asset file: " + asset + ", " + e.getMessage());
                FileUtils.tryCloseStreams(in, out);
                // The file did not exist before this copy, so only a partial copy is deleted.
                dstFile.delete();
                return false;
            }
        }

        return true;
    }


    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Reads in 1024-byte chunks and takes the lock per chunk, so cancel() waits for at most
        // one write.
        byte[] buffer = new byte[UtilsConstants.BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            synchronized (mutex){
                // Returns without an error. The caller then closes the file and deletes it after
                // seeing the flag.
                if (mIsCancelled){
                    return;
                }else{
                    out.write(buffer, 0, read);
                }
            }

        }
    }
}
