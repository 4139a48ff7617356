/*
 * Reads one WAV file on a background thread, turns it into interleaved stereo samples at the
 * player's stream rate, and hands them to the native player for one slot index. doInBackground
 * reads the raw bytes and treats each byte pair as a little-endian 16-bit sample. It duplicates
 * mono samples into two channels and, when the file's rate differs from the stream rate, linearly
 * interpolates them to a new length. Read errors are kept in fields, and onPostExecute on the main
 * thread marks the task done and reports success or the error to the listener.
 */
package BelroTix;

import android.os.AsyncTask;

import com.angrygoat.audio.resample.vavi.Resample;
import com.calrozo.utils.Other.MyTextUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WavFileLoadTask extends AsyncTask<Void, Void, Void> {
    private File mFile;
    private OboeAudioPlayer.OnLoadWavFileListener mOnLoadWavFileListener;
    private int[] mAudioSamples;
    /**
     * Starts true; only the two catch blocks clear it, and onPostExecute chooses the callback from
     * it.
     */
    private boolean mIsLoadedOk = true;
    private String mErrorString = "";
    private int mPlaybackStreamSampleRate;
    /**
     * Set in onPostExecute, not when the background work ends, so OboeAudioPlayer treats the task
     * as busy until its result has been delivered.
     */
    private boolean mIsDone = false;
    private OboeAudioPlayer mOboeAudioPlayer;
    private int mIndex;

    public static final int STEREO_CHANNEL_COUNT = 2;

    public WavFileLoadTask(OboeAudioPlayer oboeAudioPlayer, File file,
                           int index,
                           int playbackStreamSampleRate,
                           OboeAudioPlayer.OnLoadWavFileListener onLoadWavFileListener) {
        mFile = file;
        mPlaybackStreamSampleRate = playbackStreamSampleRate;
        mOnLoadWavFileListener = onLoadWavFileListener;
        mOboeAudioPlayer = oboeAudioPlayer;
        mIndex = index;

        MyLog.d("Created task to load wav file " + mFile.getName() + " to the player with index: " + mIndex);
    }

    public boolean isDone() {
        return mIsDone;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        try {
            WavFile wavFile = WavFile.openWavFile(mFile, true, true);

            final boolean isResampleRequired = (wavFile.getSampleRate() != mPlaybackStreamSampleRate);
            // Any channel count below two is treated as mono. Every other file is read as
            // interleaved pairs of samples.
            final boolean isFileHasOneChannel = (wavFile.getNumChannels() < STEREO_CHANNEL_COUNT);

            //Read file
            byte [] buffer;
            try {
                buffer = wavFile.readAsByteArray();
            } finally {
                wavFile.close();
            }

            if(!isResampleRequired) {
                //Mono files are converted to two interleaved channels
                convertToInts(buffer, isFileHasOneChannel);
            } else {
                //Resample is required.
                MyLog.d("Playback sample rate is wrong, have to resample");

                resampleFastAndDirty(wavFile, buffer, isFileHasOneChannel);
            }

            // Runs on the background thread, once per successful file, after mAudioSamples holds
            // the final stereo data.
            mOboeAudioPlayer.loadAudioData(mIndex, convertAudioFramesToFloat());
        } catch (IOException e) {
            // Failure is only recorded here; the listener learns of it in onPostExecute.
            mIsLoadedOk = false;
            mErrorString = MyTextUtils.getErrorMessageFromException(e);
            MyLog.e("Error reading wav file from storage: " + e.toString());
            e.printStackTrace();
        } catch (WavFileException e) {
            mIsLoadedOk = false;
            mErrorString = MyTextUtils.getErrorMessageFromException(e);
            MyLog.e("Error reading wav file from storage: " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    private float[] convertAudioFramesToFloat() {
        float[] floatFrames = new float[mAudioSamples.length];
        for (int i = 0; i < mAudioSamples.length; i++) {
            // Scales 16-bit values to about -1 to 1: 32767 becomes 0.99997 and -32768 becomes
            // -1.0.
            floatFrames[i] = mAudioSamples[i]/32768f;
        }
        return floatFrames;
    }

    private void convertToInts(byte[] buffer, boolean isFileHasOneChannel) {
        MyLog.d("Converting file to int. Doesn't have to resample. Is mono? " + isFileHasOneChannel);

        // Uses two bytes per sample, so an odd trailing byte is dropped.
        short[] shortBuffer = new short[buffer.length/2];
        ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);

        //Mono samples are duplicated into both channels
        mAudioSamples = new int[isFileHasOneChannel ? 2*shortBuffer.length : shortBuffer.length];
        int j = 0;
        for (int i = 0; i < shortBuffer.length; i++, j++) {
            mAudioSamples[j] = shortBuffer[i];
            if (isFileHasOneChannel) {
                mAudioSamples[j+1] = shortBuffer[i];
                j++;
            }
        }
    }

    private void resampleFastAndDirty(WavFile wavFile, byte[] buffer, boolean isFileHasOneChannel)
            throws WavFileException {

        convertToInts(buffer, isFileHasOneChannel);

        //0. Calculate suitable length
        int suitableLength = (int) (mAudioSamples.length / (wavFile.getSampleRate() / ((double) mPlaybackStreamSampleRate)));
        // A result of zero or less, for example from an empty file, fails the load through the
        // WavFileException handler in doInBackground.
        if (suitableLength <= 0) {
            throw new WavFileException("[CUSTOM] Wav file length is " + suitableLength +
                    " which can't be right.");
        }
        //Suitable length must be even
        if (suitableLength % 2 != 0) {
            suitableLength += 1;
        }

        // Gives the number of source frames advanced per output frame: 0.91875 in the example
        // above.
        double resampleRatio = mAudioSamples.length / (double)suitableLength;

        MyLog.d("Resampling file. "
                + "Sample rate: " + wavFile.getSampleRate()
                + ", stream sample rate: " + mPlaybackStreamSampleRate
                + ", resampledLength: " + suitableLength
                + ", resampleRatio: " + resampleRatio
                + ", AudioSamples length: " + mAudioSamples.length);

        int[] resampledBuffer = new int[suitableLength];
        int halfResampledLength = resampledBuffer.length/STEREO_CHANNEL_COUNT;
        for(int i = 0; i < halfResampledLength; i++ ){
            // Output frame i maps to source frame position floatIndex. For i = 1 that is 0.91875,
            // so intIndex is 0 and k is 0.91875, and left becomes 0.91875 of frame 1 plus 0.08125
            // of frame 0.
            double floatIndex = resampleRatio*i;
            int intIndex = (int)floatIndex;
            double left, right;
            left = mAudioSamples[STEREO_CHANNEL_COUNT *intIndex];
            right = mAudioSamples[STEREO_CHANNEL_COUNT *intIndex+1];
            double k = floatIndex-intIndex;

            // The last output frame keeps the plain sample at intIndex, because blending would
            // read frame intIndex+1. In the example, i = 47999 maps to frame 44099, the last of
            // 44100 source frames.
            if(i < halfResampledLength-1){
                //Blend the samples with the fractional part of the index
                left = mAudioSamples[STEREO_CHANNEL_COUNT *(intIndex+1)]*k + mAudioSamples[STEREO_CHANNEL_COUNT *intIndex]*(1.0-k);
                right = mAudioSamples[STEREO_CHANNEL_COUNT *(intIndex+1)+1]*k + mAudioSamples[STEREO_CHANNEL_COUNT *intIndex+1]*(1.0-k);
            }
            // The cast truncates the blended value toward zero.
            resampledBuffer[STEREO_CHANNEL_COUNT *i] = (int)left;
            resampledBuffer[STEREO_CHANNEL_COUNT *i+1] = (int)right;
        }
        mAudioSamples = resampledBuffer;
    }

    private void resample(WavFile wavFile, byte[] buffer, boolean isFileHasOneChannel) {
        MyLog.d("Starting to resample file " + mFile.getName() + " from rate: "
                + wavFile.getSampleRate() + " to the rate "
                + mPlaybackStreamSampleRate
                + ". Is mono? " + isFileHasOneChannel);

        //1. Calculate padded buffer length
        int outputResolution = 16;
        int floatBufferLength = buffer.length + 32768;

        //2. Copy the file to a zero-padded buffer
        byte[] floatBytes = new byte[floatBufferLength];
        System.arraycopy(buffer, 0, floatBytes, 0, buffer.length);
        Arrays.fill(floatBytes, buffer.length, floatBufferLength, (byte) 0);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(floatBytes);
        int byteArrLength = isFileHasOneChannel ? floatBufferLength*2 : floatBufferLength;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(byteArrLength);

        new Resample(new String[]{"--rate", ""+mPlaybackStreamSampleRate, "--bits", "16",
                "--channels", ""+STEREO_CHANNEL_COUNT, "--dither", "" + 0, "--pdf", "" + 0, "--isFast", "isFast", "null", "null"},
                inputStream,
                outputStream,
                wavFile.getValidBits(), outputResolution, (int) wavFile.getSampleRate(),
                mPlaybackStreamSampleRate, floatBufferLength, wavFile.getNumChannels());

        byte[] result = outputStream.toByteArray();

        //Calculate correct length
        float ratio = (float) mPlaybackStreamSampleRate / wavFile.getSampleRate();
        int correctedLength = (int) (buffer.length / 2f * ratio);
        //The length must be even
        if (correctedLength % 2 != 0) {
            correctedLength += 1;
        }
        MyLog.d("File resampled: " + mFile.getName() + ", "
                + result.length + ", initial size: " + buffer.length
                + ", calculated out size: " + byteArrLength
                + ", corrected length: " + correctedLength);

        //Don't read past the end of the resampled data
        if (2*correctedLength > result.length) {
            MyLog.e("Detected crop on file: " + mFile.getName() + ", cropped: "
                    + (2*correctedLength - result.length));
            correctedLength = result.length/2;
        }

        short[] shortBuffer = new short[correctedLength];

        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);
        mAudioSamples = new int[shortBuffer.length];
        for (int i = 0; i < shortBuffer.length; i++) {
            mAudioSamples[i] = shortBuffer[i];
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Must be set before the listener runs. onWavFileLoaded starts the next file, and
        // loadWavFileAsync would refuse it while this task still reported not done.
        mIsDone = true;

        if (mIsLoadedOk) {
            MyLog.d("Wav file " + mFile.getName() + " was successfully loaded to the player with index: "
                    + mIndex);
            mOnLoadWavFileListener.onWavFileLoaded();
        } else {
            mOnLoadWavFileListener.onWavFileLoadFailed(mErrorString);
        }
    }

}
