/*
 * Builds the absolute paths of the two metronome tick sounds inside the app's "/metronome/"
 * subdirectory, the same subdirectory AssetsTransferTask fills from the metronome assets.
 */
package com.calrozo.rhythms.Utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.calrozo.utils.Files.ExternalStorageUtils;

import java.io.File;
import java.util.ArrayList;

public class MetronomeUtils {

    /**
     * Equals the number of paths getMetronomeFilePaths adds, and the two index constants are
     * positions in that list.
     */
    public static final int METRONOME_FILE_COUNT = 2;
    public static final int METRONOME_TICK_1_SOUND_INDEX = 0;
    public static final int METRONOME_TICK_2_SOUND_INDEX = 1;

    private static final String METRONOME_FILE_NAME_1 = "metronome1.wav";
    private static final String METRONOME_FILE_NAME_2 = "metronome2.wav";

    public static ArrayList<String> getMetronomeFilePaths(@NonNull final Context context){
        File metronomeDirPath = ExternalStorageUtils.getAppSubdir(context, "/metronome/");

        // Returns an empty list, not null, when the subdirectory is unavailable, so callers should
        // check the size before indexing.
        if (metronomeDirPath == null){
            return new ArrayList<>();
        }

        ArrayList<String> result = new ArrayList<>();
        result.add(new File(metronomeDirPath, METRONOME_FILE_NAME_1).getAbsolutePath());
        result.add(new File(metronomeDirPath, METRONOME_FILE_NAME_2). getAbsolutePath());

        return result;
    }
}
