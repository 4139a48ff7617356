// Stand-in for the outside resampler library com.angrygoat.audio.resample.vavi.Resample, which
// can't be had from a registry. Only the constructor the app calls is here: it converts 16-bit
// little-endian PCM from one rate to another by linear interpolation.
package com.angrygoat.audio.resample.vavi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class Resample {
    /**
     * Reads {@code length} bytes of interleaved {@code channels}-channel 16-bit PCM at
     * {@code inRate} from {@code in} and writes it at {@code outRate} to {@code out}. The
     * "--channels" option sets the output channel count (mono is copied into each channel, more
     * channels are averaged into one); other options are ignored.
     */
    public Resample(String[] options, InputStream in, OutputStream out, int inBits, int outBits,
                    int inRate, int outRate, int length, int channels) {
        if (inBits != 16 || outBits != 16) {
            throw new UnsupportedOperationException("Only 16-bit PCM is resampled, not " + inBits
                    + " to " + outBits + " bits");
        }
        int outChannels = channels;
        for (int i = 0; i + 1 < options.length; i++) {
            if (options[i].equals("--channels")) {
                outChannels = Integer.parseInt(options[i + 1]);
            }
        }

        try {
            byte[] input = in.readNBytes(length);
            int inFrames = input.length / (2 * channels);
            long outFrames = (long) inFrames * outRate / inRate;
            byte[] output = new byte[(int) outFrames * 2 * outChannels];
            for (int frame = 0; frame < outFrames; frame++) {
                double position = (double) frame * inRate / outRate;
                int i0 = (int) position;
                int i1 = Math.min(i0 + 1, inFrames - 1);
                double k = position - i0;
                for (int c = 0; c < outChannels; c++) {
                    double value;
                    if (channels == outChannels || channels == 1) {
                        int source = channels == 1 ? 0 : c;
                        value = sample(input, i0, source, channels) * (1 - k)
                                + sample(input, i1, source, channels) * k;
                    } else {
                        value = 0;
                        for (int s = 0; s < channels; s++) {
                            value += sample(input, i0, s, channels) * (1 - k)
                                    + sample(input, i1, s, channels) * k;
                        }
                        value /= channels;
                    }
                    int v = (int) Math.round(value);
                    int offset = 2 * (frame * outChannels + c);
                    output[offset] = (byte) v;
                    output[offset + 1] = (byte) (v >> 8);
                }
            }
            out.write(output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int sample(byte[] data, int frame, int channel, int channels) {
        int offset = 2 * (frame * channels + channel);
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }
}
