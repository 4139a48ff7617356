// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

/**
 * Order of RealmQuery.sort.
 */
public enum Sort {
    ASCENDING
}
