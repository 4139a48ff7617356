package com.tordevio.rhythmsuser;

import io.realm.annotations.RealmModule;

/**
 * allClasses pulls every RealmObject of this library, such as User, into the module.
 */
@RealmModule(library = true, allClasses = true)
/*
* Realm module definition of rhythmsuser java library.*/
public class RhythmsUserLibraryModule {}
