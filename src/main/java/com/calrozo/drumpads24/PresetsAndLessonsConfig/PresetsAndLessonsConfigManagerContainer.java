/*
 * Gives callers a PresetsAndLessonsConfigManager from any object implementing this interface.
 */
package com.calrozo.drumpads24.PresetsAndLessonsConfig;

public interface PresetsAndLessonsConfigManagerContainer {
    PresetsAndLessonsConfigManager getPresetsAndLessonsConfigManager();
}
