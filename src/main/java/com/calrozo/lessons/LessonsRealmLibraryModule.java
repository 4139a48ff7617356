/*
 * Realm library module that includes all model classes of this library.
 */
package com.calrozo.lessons;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, allClasses = true)
public class LessonsRealmLibraryModule {}
