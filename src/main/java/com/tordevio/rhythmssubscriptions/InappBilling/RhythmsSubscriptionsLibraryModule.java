/*
 * Realm library module that bundles every model class of this library.
 */
package com.tordevio.rhythmssubscriptions.InappBilling;

import io.realm.annotations.RealmModule;

@RealmModule(allClasses = true, library = true)
public class RhythmsSubscriptionsLibraryModule {
}
