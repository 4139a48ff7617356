// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

/**
 * Passed to a RealmObjectChangeListener with each change of its object.
 */
public interface ObjectChangeSet {
}
