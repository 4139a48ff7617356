// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm.internal;

/**
 * Implemented by generated managed subclasses in the real library. The in-memory store keeps the
 * model classes themselves, so nothing implements it and the models' instanceof checks are false.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
