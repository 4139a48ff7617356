/*
 * Declares a Realm library module that includes all this library's RealmObject classes.
 */
package com.calrozo.RhythmsStatistics;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, allClasses = true)
public class RhythmsStatisticsLibraryModule {
}
