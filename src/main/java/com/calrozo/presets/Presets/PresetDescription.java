/*
 * Key/value pair stored in Realm, holding one entry of a preset's plain or rich description.
 */
package com.calrozo.presets.Presets;

import io.realm.RealmObject;

public class PresetDescription extends RealmObject {
    public String key;
    public String value;

    public PresetDescription() {
    }

    public PresetDescription(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
