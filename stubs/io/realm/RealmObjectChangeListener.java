// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

/**
 * Called after a committed transaction changed or deleted the object it was added to.
 */
public interface RealmObjectChangeListener<T extends RealmObject> {
    void onChange(T object, ObjectChangeSet changeSet);
}
