/*
 * Static read helpers over the default Realm. Each opens an instance, queries Preset rows, copies
 * the results out with copyFromRealm so they stay usable once the Realm is closed, then closes the
 * instance before returning.
 */
package com.calrozo.presets.Presets;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;

public class PresetsManager {

    public static int getPresetsCount() {
        Realm realm = Realm.getDefaultInstance();
        int result = (int)realm.where(Preset.class).count();
        realm.close();
        return result;
    }

    public static List<Preset> getPresetsList() {
        Realm realm = Realm.getDefaultInstance();
        // Rows are sorted by orderBy, lowest first.
        List<Preset> result = realm.copyFromRealm(realm.where(Preset.class).sort("orderBy", Sort.ASCENDING).findAll());
        realm.close();
        return result;
    }

    public static Preset getPresetById(int id) {
        Realm realm = Realm.getDefaultInstance();
        Preset preset = realm.where(Preset.class).equalTo("id", id).findFirst();
        // Returns null when no preset has that id; the Realm is closed on both paths.
        if (preset == null) {
            realm.close();
            return null;
        }
        Preset result = realm.copyFromRealm(preset);
        realm.close();
        return result;
    }
}
