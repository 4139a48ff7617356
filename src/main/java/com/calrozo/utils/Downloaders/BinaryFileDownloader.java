/*
 * Downloads a URL into a file on a background AsyncTask, started on an executor chosen by task
 * type. It streams buffer-sized chunks from the HTTP connection into the file. Errors from the
 * transfer and from closing the streams go into mErrorText, and onPostExecute uses it to call
 * onTaskFailed, or onTaskSuccess with the save path. cancel sets the AsyncTask cancel state under
 * the same lock the copy loop takes, so the loop stops at its next chunk.
 */
package com.calrozo.utils.Downloaders;

import android.os.AsyncTask;

import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.UtilsConstants;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BinaryFileDownloader extends AsyncTask<Void, Void, Void> {
    private String mUrl;
    private int mTaskType;
    private MyOnTaskCompletedListener<String, String> mListener;
    private final Object mutex = new Object();
    /**
     * Null means success; doInBackground sets it and onPostExecute reads it.
     */
    private String mErrorText = null;
    private String mSaveToPath;

    public BinaryFileDownloader(MyOnTaskCompletedListener<String, String> listener,
                                String url,
                                String fullFilePathToSaveTo,
                                int taskType) {
        mListener = listener;
        mUrl = url;
        mTaskType = taskType;
        mSaveToPath = fullFilePathToSaveTo;
    }

    public void cancel() {
        synchronized (mutex) {
            // false leaves the worker thread uninterrupted, so a blocked read finishes before the
            // loop sees the cancel.
            cancel(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        MyLog.d("started download of file url: " + mUrl + " to " + mSaveToPath);
        InputStream in = null;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(mUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            in = connection.getInputStream();
            // append false truncates any existing file at this path.
            fos = new FileOutputStream(mSaveToPath, false);

            byte[] buffer = new byte[UtilsConstants.BUFFER_SIZE];
            int bytesRead = 0;
            while ((bytesRead = in.read(buffer)) != -1) {
                synchronized (mutex) {
                    // Checked after each read and before its write, so the chunk just read is
                    // dropped while bytes already written stay in the file.
                    if(isCancelled()) {
                        return null;
                    }
                }
                fos.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            mErrorText = MyTextUtils.getErrorMessageFromException(e);
            MyLog.e("Exception: " + e.getMessage());
        } finally {
            // Runs on success, failure and cancel, merging whatever closing the streams returns
            // into the error text.
            mErrorText = MyTextUtils.appendStringSeparated(mErrorText, FileUtils.tryCloseStreams(in, fos));
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;

    }

    @Override
    protected void onPostExecute(Void result) {
        // Guards against reporting after a cancel; AsyncTask normally calls onCancelled instead of
        // this method for a cancelled task.
        if(isCancelled()){
            return;
        }

        if(mErrorText != null){
            mListener.onTaskFailed(mErrorText);
        }
        else {
            mListener.onTaskSuccess(mSaveToPath);
        }
    }

    public void run() {
        // start task in the thread pool executor for this task type
        executeOnExecutor(MyThreadPool.getExecutor(mTaskType));
    }
}
