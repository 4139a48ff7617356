/*
 * Checks under Robolectric that OboeAudioPlayer loads a preset whose files cover 44.1 kHz and 48
 * kHz in both mono and stereo, and that it ends with full progress and no load in progress.
 * writeWav writes each file as a 44-byte header followed by 16-bit samples. Two files sit in the
 * preset directory and two are passed as extra paths. The test then runs the main looper until one
 * of the two load callbacks records a result.
 */
package BelroTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.calrozo.presets.PresetFiles.PresetFilesUtils;
import com.calrozo.presets.Presets.Preset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OboeAudioPlayerTest {

    @Test
    public void loadsPresetWavFilesAtBothRatesAndChannelCounts() throws Exception {
        // Sets the external storage state to mounted before any preset directory is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Preset preset = new Preset();
        // The pad filenames mono44 and stereo48 are the two WAV files written into the preset
        // directory below, with ".wav" added.
        preset.parseFromJSONObject(new JSONObject("{id:903, name:'Test', padsInfo:["
                + "{id:1, filename:'mono44', color:'blue'}, {id:2, filename:'stereo48', color:'green', loop:1}]}"));
        File presetDir = PresetFilesUtils.createPresetDir(context, preset);
        writeWav(new File(presetDir, "mono44.wav"), 44100, 1);
        writeWav(new File(presetDir, "stereo48.wav"), 48000, 2);
        // The other two rate and channel combinations are written to the cache directory and
        // passed as absolute paths.
        File stereo44 = new File(context.getCacheDir(), "stereo44.wav");
        File mono48 = new File(context.getCacheDir(), "mono48.wav");
        writeWav(stereo44, 44100, 2);
        writeWav(mono48, 48000, 1);
        ArrayList<String> additionalFiles = new ArrayList<>();
        additionalFiles.add(stereo44.getAbsolutePath());
        additionalFiles.add(mono48.getAbsolutePath());

        // A one-element array lets the anonymous listener store the outcome that the test reads
        // after the loop.
        final String[] result = new String[1];
        OboeAudioPlayer player = new OboeAudioPlayer(192);
        player.loadPresetOrScene(context, preset, 0, 2, additionalFiles, new OboeAudioPlayer.OnLoadPresetListener() {
            @Override
            public void onPresetLoaded() {
                result[0] = "loaded";
            }

            @Override
            public void onPresetLoadFailed(String errorMessage) {
                result[0] = "failed: " + errorMessage;
            }
        });
        // Polls at most 500 times, 10 ms apart (about 5 s), running queued main-looper work each
        // round so that callbacks posted there can run. It stops as soon as either callback sets
        // the result.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Comparing the whole string puts the failure message in the assertion output if loading
        // failed.
        assertEquals("loaded", result[0]);
        assertEquals(1.0, player.getProgress(), 0);
        assertFalse(player.isLoadingPreset());
    }

    /** Writes 0.1 s of a 16-bit PCM ramp. */
    private static void writeWav(File file, int sampleRate, int channels) throws Exception {
        // 0.1 s of frames: at 44100 Hz that is 4410 frames, and in stereo 4410*2*2 = 17640 data
        // bytes.
        int frames = sampleRate / 10;
        int dataLength = frames * channels * 2;
        // The 44 bytes are the RIFF header (12), the fmt chunk with its 8-byte header (24) and the
        // data chunk header (8).
        ByteBuffer wav = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // "WAVEfmt " writes the WAVE tag and the fmt tag in one go. The fmt fields follow: format
        // 1 (PCM), channels, rate, byte rate, block align and 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(dataLength);
        // The ramp i*7 is cast to short, so it wraps instead of clipping. For stereo at 48 kHz the
        // last index is 9599, which gives 67193 and wraps to 1657.
        for (int i = 0; i < frames * channels; i++) {
            wav.putShort((short) (i * 7));
        }
        // try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }
}
