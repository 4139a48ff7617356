/*
 * Downloads a URL as text on a background AsyncTask, started on an executor chosen by task type,
 * and reads it line by line into one string. Exceptions and the result of closing the reader are
 * collected in mErrorText. onPostExecute then passes that text to onTaskFailed, or the string to
 * onTaskSuccess. cancel sets mIsCancelled under a lock that the read loop also takes.
 */
package com.calrozo.utils.Downloaders;

import android.os.AsyncTask;

import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.Views.MyOnTaskCompletedListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextFileAsStringDownloader extends AsyncTask<Void, Void, String> {
    private String mUrl;
    private int mTaskType;
    private MyOnTaskCompletedListener<String, String> mListener;
    private final Object mutex = new Object();
    /**
     * The loop's own cancel flag, set in cancel together with the AsyncTask cancel state.
     */
    private boolean mIsCancelled = false;
    private String mErrorText = null;

    public TextFileAsStringDownloader(MyOnTaskCompletedListener<String, String> listener,
                                String url,
                                int taskType) {
        mListener = listener;
        mUrl = url;
        mTaskType = taskType;
    }

    /**
     * Sets a flag, which the loop checks after each line. A read that is blocked is not
     * interrupted. The listener then gets no result.
     */
    public void cancel() {
        synchronized (mutex) {
            mIsCancelled = true;
            cancel(false);
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        InputStream in;
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = urlConnection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a newline back; for example,
                // lines "a" and "b" yield "a\nb\n", and CRLF endings become LF.
                sb.append(line).append("\n");
                synchronized (mutex) {
                    // Checked after the line is appended, so a cancel stops reading at the next
                    // line boundary.
                    if (mIsCancelled) {
                        return null;
                    }
                }
            }

            // The finally block still runs after this return, closing the reader and
            // disconnecting.
            return sb.toString();

        } catch (Exception e) {
            mErrorText = MyTextUtils.getErrorMessageFromException(e);
            MyLog.e("Exception: " + e.getMessage());
        }
        finally {
            mErrorText = MyTextUtils.appendStringSeparated(mErrorText, FileUtils.tryCloseStreams(reader));
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Reached after an exception in the try, with mErrorText set from it.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Nothing is checked for cancel here; AsyncTask normally skips onPostExecute for a
        // cancelled task and calls onCancelled instead.
        if (mErrorText != null) {
            mListener.onTaskFailed(mErrorText);
        } else {
            mListener.onTaskSuccess(result);
        }
    }

    public void run() {
        // start task in the thread pool executor for this task type
        executeOnExecutor(MyThreadPool.getExecutor(mTaskType));
    }
}
