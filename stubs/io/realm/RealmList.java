// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a model: links to other models or plain values. The store keeps its own copy
 * of each list it is given.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    /**
     * Deletes the stored rows in this list from the store and empties it. Needs a transaction.
     */
    public void deleteAllFromRealm() {
        Realm.delete(new ArrayList<>(this));
        clear();
    }
}
