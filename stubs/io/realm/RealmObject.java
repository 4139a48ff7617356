// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of every model. An object is managed while it is a stored row; objects made with new and
 * copies from copyFromRealm are not.
 */
public abstract class RealmObject {
    private static final ObjectChangeSet CHANGE_SET = new ObjectChangeSet() {
    };

    /** Guarded by the store's lock, like the rows. */
    boolean managed;
    private final List<Registration> registrations = new ArrayList<>();

    /**
     * Removes this row from the store. Needs a transaction; an unmanaged object is left alone.
     */
    public final void deleteFromRealm() {
        Realm.delete(Collections.singletonList(this));
    }

    /**
     * The listener runs on the looper of the thread that adds it (or on the committing thread
     * when it has none) after each commit that changed or deleted this row. Nothing is registered
     * on an unmanaged object, which the store never changes. A managed one throws when no realm
     * is open on the thread.
     */
    public final <E extends RealmObject> void addChangeListener(RealmObjectChangeListener<E> listener) {
        Looper looper = Looper.myLooper();
        synchronized (Realm.TABLES) {
            if (managed) {
                Realm.checkOpenOnThread();
                registrations.add(new Registration(listener, looper == null ? null : new Handler(looper)));
                Realm.WATCHED.add(this);
            }
        }
    }

    public final void removeAllChangeListeners() {
        synchronized (Realm.TABLES) {
            registrations.clear();
            Realm.WATCHED.remove(this);
        }
    }

    void notifyListeners() {
        List<Registration> current;
        synchronized (Realm.TABLES) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) {
            Runnable call = () -> {
                synchronized (Realm.TABLES) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                }
                registration.call(this);
            };
            if (registration.handler == null) {
                call.run();
            } else {
                registration.handler.post(call);
            }
        }
    }

    private static final class Registration {
        final RealmObjectChangeListener<?> listener;
        final Handler handler;

        Registration(RealmObjectChangeListener<?> listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void call(RealmObject object) {
            ((RealmObjectChangeListener) listener).onChange(object, CHANGE_SET);
        }
    }
}
