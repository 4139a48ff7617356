package com.calrozo.wavfiletools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a plain RIFF/WAVE file of integer PCM (8, 16, 24 or 32 bits, any channel count).
 */
public class WavFile {
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;
    // Chunk tags read as little-endian ints
    private static final int TAG_RIFF = 0x46464952;
    private static final int TAG_WAVE = 0x45564157;
    private static final int TAG_FMT = 0x20746D66;
    private static final int TAG_DATA = 0x61746164;

    private DataInputStream mInput;
    private int mNumChannels;
    private long mSampleRate;
    private int mBitsPerSample;
    private int mValidBits;
    private int mDataLength;

    private WavFile() {
    }

    /**
     * Opens the file and reads its header up to the start of the sample data. The two flags are
     * taken as the callers pass them; plain files are read the same way whatever their values.
     */
    public static WavFile openWavFile(File file, boolean flag1, boolean flag2)
            throws IOException, WavFileException {
        WavFile wavFile = new WavFile();
        wavFile.mInput = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            wavFile.readHeader(file.length());
        } catch (IOException | WavFileException e) {
            wavFile.close();
            throw e;
        }
        return wavFile;
    }

    private void readHeader(long fileLength) throws IOException, WavFileException {
        if (readInt32() != TAG_RIFF) {
            throw new WavFileException("Not a RIFF file");
        }
        readInt32();
        if (readInt32() != TAG_WAVE) {
            throw new WavFileException("Not a WAVE file");
        }
        long position = 12;
        boolean hasFormat = false;
        while (true) {
            int tag = readInt32();
            long chunkLength = readInt32() & 0xFFFFFFFFL;
            position += 8;
            if (tag == TAG_FMT) {
                int format = readInt16();
                mNumChannels = readInt16();
                mSampleRate = readInt32() & 0xFFFFFFFFL;
                readInt32(); // byte rate
                readInt16(); // block align
                mBitsPerSample = readInt16();
                mValidBits = mBitsPerSample;
                int read = 16;
                if (format == FORMAT_EXTENSIBLE && chunkLength >= 20) {
                    readInt16(); // extension size
                    mValidBits = readInt16();
                    read += 4;
                } else if (format != FORMAT_PCM) {
                    throw new WavFileException("Unsupported wav format " + format);
                }
                if (mBitsPerSample % 8 != 0 || mBitsPerSample < 8 || mBitsPerSample > 32) {
                    throw new WavFileException("Unsupported sample size: " + mBitsPerSample + " bits");
                }
                skip(chunkLength + (chunkLength & 1) - read);
                hasFormat = true;
            } else if (tag == TAG_DATA) {
                if (!hasFormat) {
                    throw new WavFileException("Data chunk before the format chunk");
                }
                // Some writers leave the length unset; the data then runs to the end of the file.
                mDataLength = (int) Math.min(chunkLength, fileLength - position);
                return;
            } else {
                skip(chunkLength + (chunkLength & 1));
            }
            position += chunkLength + (chunkLength & 1);
        }
    }

    public long getSampleRate() {
        return mSampleRate;
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public int getValidBits() {
        return mValidBits;
    }

    /**
     * Reads all the sample data as interleaved 16-bit little-endian samples, keeping the top 16
     * bits of wider samples and widening 8-bit ones.
     */
    public byte[] readAsByteArray() throws IOException {
        byte[] data = new byte[mDataLength];
        mInput.readFully(data);
        int bytesPerSample = mBitsPerSample / 8;
        if (bytesPerSample == 2) {
            return data;
        }
        int sampleCount = data.length / bytesPerSample;
        byte[] result = new byte[sampleCount * 2];
        for (int i = 0; i < sampleCount; i++) {
            int offset = i * bytesPerSample;
            if (bytesPerSample == 1) {
                // 8-bit samples are unsigned
                result[2 * i + 1] = (byte) ((data[offset] & 0xFF) - 128);
            } else {
                result[2 * i] = data[offset + bytesPerSample - 2];
                result[2 * i + 1] = data[offset + bytesPerSample - 1];
            }
        }
        return result;
    }

    public void close() throws IOException {
        mInput.close();
    }

    private int readInt32() throws IOException {
        return Integer.reverseBytes(mInput.readInt());
    }

    private int readInt16() throws IOException {
        return Short.reverseBytes(mInput.readShort()) & 0xFFFF;
    }

    private void skip(long count) throws IOException {
        mInput.skipBytes((int) count);
    }
}
