/*
 * Gives callers a PresetsConfigManager from any object implementing this interface.
 */
package com.calrozo.drumpads24.presetsConfig;

public interface PresetsConfigManagerContainer {
    PresetsConfigManager getPresetsConfigManager();
}
