// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

import java.util.ArrayList;

/**
 * The rows a query matched when it ran. Later writes do not add or drop rows here, so a loop over
 * it may change the queried fields.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults() {
    }

    /**
     * Deletes these rows from the store and empties the results. Needs a transaction.
     */
    public void deleteAllFromRealm() {
        Realm.delete(this);
        clear();
    }
}
