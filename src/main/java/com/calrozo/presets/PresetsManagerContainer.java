/*
 * Lets any holder hand out its PresetsDownloadManager through one accessor.
 */
package com.calrozo.presets;

import com.calrozo.presets.PresetFiles.PresetsDownloadManager;

public interface PresetsManagerContainer {
    PresetsDownloadManager getPresetsDownloadManager();
}
