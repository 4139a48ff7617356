/*
 * Downloads a preset's zip archive from its path URL into a temp file on a pool thread. It then
 * empties the preset's directory, extracts the archive into it while protecting each .wav file,
 * and writes a version file and an insurance file. Progress runs 0–75 during download and 75–100
 * during extraction, and the state moves from DOWNLOADING to UNZIPPING or to ERROR; pollers read
 * both from volatile fields. Each step is skipped once an error was raised or the task was
 * cancelled. The completion callback runs on the main thread unless the task was cancelled, even
 * after an error, so callers must read getTaskState and getErrorMessage.
 */
package com.calrozo.presets.PresetFiles;

import android.content.Context;
import android.os.AsyncTask;

import com.calrozo.analytics.Analytics;
import com.calrozo.presets.Presets.Preset;
import com.calrozo.utils.Files.ExternalStorageUtils;
import com.calrozo.utils.Files.FileSystemUtils;
import com.calrozo.utils.Files.FileUtils;
import com.calrozo.utils.Files.ZipUtils;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;
import com.calrozo.utils.UtilsConstants;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PresetArchiveDownloadTask{

    /**
     * Share of the 0–100 progress scale given to the download; extraction fills the remaining 25
     * points.
     */
    private static final float DOWNLOAD_PERCENT_IN_OVERALL_PROGRESS = 75.0f;
    private static final String TEMP_PRESET_DOWNLOAD_FILE_BASE_NAME = "preset.zip";

    /**
     * Written by the background thread and read by pollers on other threads, so it is volatile and
     * needs no lock.
     */
    private volatile int mTaskProgress = 0;
    private volatile int mTaskState = PresetDownloadState.DOWNLOADING;

    /**
     * Non-null once runDownloadTask has started; serves as the run-once guard and as the source of
     * isCancelled for the download and unzip loops.
     */
    private AsyncTask<Void, Void, Boolean> mRunningTask = null;
    private int mPresetId;

    /**
     * Set only by the riseError helpers; each later step checks it and does nothing once it is
     * true.
     */
    private boolean mIsError = false;
    private String mError = "unknown";

    /**
     * Serialises the cancellation checks in the loops and the version and insurance writes against
     * cancel().
     */
    private final Object mMutex = new Object();


    public void runDownloadTask(final Context context,
                                final Runnable onDownloadCompletedCallback,
                                final Preset preset
    ) {

        // An AsyncTask can execute only once, so a second call on the same instance is ignored.
        if (mRunningTask != null) {
            MyLog.e("Programmer error: the task can be executed only once. Use several " +
                    "instances of PresetArchiveDownloadTask to download several files!");
            return;
        }

        mPresetId = preset.getId();


        // Both paths are prepared on the calling thread; a null result is reported inside
        // doInBackground, so the failure surfaces as ERROR state and the callback still runs.
        final File outputDir = PresetFilesUtils.createPresetDir(context, preset);
        final File tempDownloadFile = prepareTempFileOutputPath(context);

        mRunningTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (outputDir == null || tempDownloadFile == null) {
                    MyLog.e("Failed to prepare output dirs for preset download");
                    riseError(null);
                    return false;
                }

                //Download zip from url
                downloadPresetZip(preset.getPath(), tempDownloadFile);

                if (!mIsError && !isCancelled()) {
                    // Reaching here means the download finished with no error and no cancel, so
                    // pollers see the switch from downloading to unzipping.
                    mTaskState = PresetDownloadState.UNZIPPING;

                    //Clear output directory
                    FileSystemUtils.deleteDirRecursive(outputDir);
                    //Extract files from downloaded zip to output directory
                    unzipDownloadedFile(tempDownloadFile, outputDir);
                }


                //Add version file and insurance file
                synchronized (mMutex) {
                    // Runs only if extraction succeeded; a non-null string from writeVersionFile
                    // is treated as the error message.
                    if (!mIsError && !isCancelled()) {
                        try {
                            //Write version file
                            String error = PresetFilesUtils.writeVersionFile(context, preset);
                            if (error != null) {
                                riseErrorWithString(error);
                            }
                        } catch (IOException e) {
                            riseError(e);
                        }
                    }
                }

                synchronized (mMutex) {
                    if (!mIsError && !isCancelled()) {
                        // Write insurance file
                        try {
                            // A false return carries no message, so riseError(null) records the
                            // generic placeholder error.
                            if (!PresetFilesUtils.writeInsuranceFile(context, preset)) {
                                riseError(null);
                            }
                        } catch (IOException e) {
                            riseError(e);
                        }
                    }
                }

                // Set even after an error, so callers must check the state, not progress alone, to
                // tell success from failure.
                mTaskProgress = 100;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A cancelled AsyncTask never calls onPostExecute, so this check only repeats that
                // rule.
                if (!isCancelled()) {
                    onDownloadCompletedCallback.run();
                }
            }
        };

        mRunningTask.executeOnExecutor(MyThreadPool.getExecutor(MyThreadPool.TASK_TYPE_PRIMARY));
    }

    public void cancel() {
        synchronized (mMutex) {
            MyLog.d("task is cancelled");
            if (mRunningTask != null) {
                // Passing true also interrupts the worker thread; the loops below poll isCancelled
                // between buffers and stop at the next check.
                mRunningTask.cancel(true);
            }
        }
    }

    public String getErrorMessage() {
        return mError;
    }

    public int getTaskState() {
        return mTaskState;
    }

    public int getTaskProgress() {
        return mTaskProgress;
    }

    private File prepareTempFileOutputPath(Context context) {

        // If the temp directory cannot be cleared, null is returned and the download is reported
        // as a failed preparation.
        if (!PresetFilesUtils.clearTempDownloadsDirectory(context)) {
            return null;
        }

        File tempDir = ExternalStorageUtils.getAppSubdir(context, "/temp/");

        if (tempDir == null) {
            return null;
        }

        return new File(tempDir, FileUtils.generateTempFileName(TEMP_PRESET_DOWNLOAD_FILE_BASE_NAME));
    }

    private void downloadPresetZip(String path, File outputFile) {
        long freeSpace = FileUtils.getPartitionFreeSpace(outputFile);

        MyLog.d("starting to download preset zip from " + path + " to " +
                outputFile.getAbsolutePath()+". Free space: "+freeSpace);

        // Zero or negative free space aborts before any connection is opened, with the generic
        // placeholder error.
        if (freeSpace <= 0) {
            riseError(null);
            return;
        }

        int count;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Returns -1 when the server sends no length, which the progress code below handles.
            int fileLength = connection.getContentLength();


            long downloadedFileSize = 0;
            MyLog.d("Downloading file size: " + fileLength);

            // download the file
            inputStream = connection.getInputStream();
            fileOutputStream = new FileOutputStream(outputFile);

            byte data[] = new byte[UtilsConstants.BUFFER_SIZE];
            while ((count = inputStream.read(data)) != -1) {
                synchronized (mMutex) {
                    if (mRunningTask.isCancelled()) {
                        fileOutputStream.close();
                        inputStream.close();
                        // Returns without raising an error, so mIsError stays false and
                        // doInBackground relies on isCancelled to skip the later steps.
                        return;
                    }
                }

                // Increment bytes downloaded
                downloadedFileSize += count;
                fileOutputStream.write(data, 0, count);

                // The ratio uses the server-reported content length, not the size on disk. Without
                // a length (-1) the progress stays where it is.
                if (fileLength > 0) {
                    // For example, 3,000,000 of 4,000,000 bytes gives 0.75, and 75 × 0.75 = 56
                    // after the int cast.
                    float progressFraction = (float)downloadedFileSize / fileLength;
                    mTaskProgress = (int)(DOWNLOAD_PERCENT_IN_OVERALL_PROGRESS * progressFraction);
                }
            }

            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            // Catches every failure here, including a malformed URL, a connection error or a write
            // error, and records it as the task error.
            riseError(e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Exception e) {
                    riseError(e);
                }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    riseError(e);
                }
            }
        }
    }

    private void unzipDownloadedFile(File inputFile, File outputDirectory) {

        Analytics.trackExtractPresetStarted(mPresetId);

        MyLog.d("starting to unzip downloaded file at "+inputFile.getAbsolutePath()+" to "+outputDirectory.getAbsolutePath());


        int zipEntriesCount;
        try {
            // A separate pass over the archive supplies the denominator for extraction progress;
            // if it fails, nothing is extracted.
            zipEntriesCount = ZipUtils.getZipEntryCount(inputFile);
        } catch (IOException e) {
            riseError(e);
            String errorMessage = e.getMessage();
            Analytics.trackExtractPresetFailed(mPresetId, errorMessage);
            return;
        }

        final int BUFFER_SIZE = 1024;


        // Checked after counting, because counting a large archive can take long enough for a
        // cancel to arrive.
        synchronized (mMutex) {
            if (mRunningTask.isCancelled()) {
                return;
            }

            if (mIsError) {
                return;
            }
        }


        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
            ZipEntry zipEntry;
            byte[] buffer = new byte[BUFFER_SIZE];

            int counter = 0;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                synchronized (mMutex) {
                    if (mRunningTask.isCancelled()) {
                        zipInputStream.close();
                        return;
                    }
                    // Counts every entry, directories included, so it stays in step with the total
                    // from getZipEntryCount.
                    counter++;
                }

                File fileToCheck;
                File fileToWrite = new File(outputDirectory, zipEntry.getName());

                // Refuse entries that would be written outside of the output directory
                String outputDirectoryPath = outputDirectory.getCanonicalPath();
                String fileToWritePath = fileToWrite.getCanonicalPath();
                if (!fileToWritePath.equals(outputDirectoryPath)
                        && !fileToWritePath.startsWith(outputDirectoryPath + File.separator)) {
                    String errorMessage = "Zip entry is outside of the output directory: "
                            +zipEntry.getName();
                    riseErrorWithString(errorMessage);
                    Analytics.trackExtractPresetFailed(mPresetId, errorMessage);
                    zipInputStream.close();
                    return;
                }

                // A directory entry needs itself to exist; a file entry needs its parent, because
                // archives need not list parent directories before their files.
                if (zipEntry.isDirectory()) {
                    fileToCheck = fileToWrite;
                } else {
                    fileToCheck = fileToWrite.getParentFile();
                }

                if (!fileToCheck.isDirectory()) {
                    if (!fileToCheck.mkdirs()) {
                        String errorMessage = "Failed to check directory: "
                                +fileToCheck.getAbsolutePath();
                        riseErrorWithString(errorMessage);
                        Analytics.trackExtractPresetFailed(mPresetId, errorMessage);
                        zipInputStream.close();
                        return;
                    }
                }

                // Directory entries have no data, so they are skipped once created and do not
                // update progress.
                if (zipEntry.isDirectory()) {
                    continue;
                }

                try {
                    // The stream variable is reused for each entry; the finally block below closes
                    // each one before the next entry opens.
                    fileOutputStream = new FileOutputStream(fileToWrite);
                    int numberOfBytesRead;

                    while ((numberOfBytesRead = zipInputStream.read(buffer)) != -1) {
                        synchronized (mMutex) {
                            if (mRunningTask.isCancelled()) {
                                fileOutputStream.close();
                                zipInputStream.close();
                                return;
                            }
                        }
                        fileOutputStream.write(buffer, 0, numberOfBytesRead);
                    }

                    // A cancel after the last read but before protection leaves the file
                    // unprotected and stops extraction there.
                    synchronized (mMutex) {
                        if (mRunningTask.isCancelled()) {
                            fileOutputStream.close();
                            zipInputStream.close();
                            return;
                        }
                    }

                    // Runs only on a fully written file.
                    applyWavFileProtection(fileToWrite);

                } catch (IOException e) {
                    riseError(e);
                    Analytics.trackExtractPresetFailed(mPresetId, e.getMessage());
                    // The inner finally still closes the entry's output, and the outer finally
                    // closes the zip stream.
                    return;
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            riseError(e);
                            Analytics.trackExtractPresetFailed(mPresetId, e.getMessage());
                        }
                    }
                }

                // For example, entry 3 of 12 gives 0.25, so progress is 75 + 25 × 0.25 = 81.
                float progress = (float)counter/zipEntriesCount;
                mTaskProgress =(int)(DOWNLOAD_PERCENT_IN_OVERALL_PROGRESS +(100- DOWNLOAD_PERCENT_IN_OVERALL_PROGRESS)*progress);
            }

            Analytics.trackExtractPresetSuccessful(mPresetId);
        } catch (IOException e) {
            riseError(e);
            Analytics.trackExtractPresetFailed(mPresetId, e.getMessage());
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    riseError(e);
                    Analytics.trackExtractPresetFailed(mPresetId, e.getMessage());
                }
            }
        }
    }

    private void applyWavFileProtection(File wavFile) {
        // Matches only the lowercase ".wav" suffix, so ".WAV" files are left as extracted.
        if (wavFile.getAbsolutePath().endsWith(".wav")) {
            WavFileUtils wavFileUtils = new WavFileUtils();
            wavFileUtils.protectWavFile(wavFile.getAbsolutePath());
        }
    }

    /**
     * A null argument is replaced with a placeholder exception so that the message, flag and state
     * are always set.
     */
    private void riseError(Exception e) {
        if (e == null) {
            e = new Exception("assertion failed, no exception");
        }

        final String errorPrefix = "Exception: ";
        MyLog.e(errorPrefix+e.getMessage());
        if (e.getMessage()!=null) {
            MyLog.e(e.getMessage());
        }
        e.printStackTrace();

        // The message stored for getErrorMessage is derived from the exception, not the raw log
        // text above.
        mError = MyTextUtils.getErrorMessageFromException(e);

        mIsError = true;
        mTaskState = PresetDownloadState.ERROR;
    }

    private void riseErrorWithString(String error) {
        final String errorPrefix = "Exception: ";

        MyLog.e(errorPrefix+error);

        // The caller's string is stored unchanged as the message getErrorMessage returns.
        mError = error;
        mIsError = true;
        mTaskState = PresetDownloadState.ERROR;
    }
}
