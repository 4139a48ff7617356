package com.calrozo.wavfiletools;

public class WavFileUtils {
    /**
     * The app's protection of downloaded audio from other readers is not reproduced here: the file
     * is left as it is, a plain RIFF/WAVE file, which is also what the bundled assets are, so
     * WavFile.openWavFile reads both the same way.
     */
    public void protectWavFile(String absolutePath) {
    }
}
