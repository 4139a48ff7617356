/*
 * Declares a Realm library module that takes in every Realm model class of this library.
 */
package com.calrozo.presets;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, allClasses = true)
public class PresetsRealmLibraryModule {
}
