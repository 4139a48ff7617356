/*
 * Integer codes for a preset download's state, as returned by
 * PresetArchiveDownloadTask.getTaskState.
 */
package com.calrozo.presets.PresetFiles;

public class PresetDownloadState {
    public static final int UNDEFINED = 0;
    public static final int IN_QUEUE = 1;
    public static final int DOWNLOADING = 2;
    public static final int UNZIPPING = 3;
    public static final int ERROR = 4;
}
