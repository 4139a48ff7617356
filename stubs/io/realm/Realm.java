// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store for the whole process: a table of rows per model class, each row a model object whose
 * non-static, non-transient fields without @Ignore are its columns. Query results and the objects
 * copyToRealm* returns are the stored rows themselves, so setters on them write the store.
 * A transaction belongs to a thread and is shared by every instance open on it; one lock
 * serialises transactions across threads, and reads do not wait for it.
 */
public class Realm implements Closeable {
    /** The rows of each model class. Also the lock for rows, managed flags and listeners. */
    static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    /** Managed objects that have change listeners. Guarded by TABLES. */
    static final Set<RealmObject> WATCHED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final ThreadLocal<Snapshot> TRANSACTION = new ThreadLocal<>();
    private static final ThreadLocal<int[]> OPEN_INSTANCES = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /** The count of open instances on the thread that opened this one. */
    private final int[] openOnThread = OPEN_INSTANCES.get();
    private boolean closed;

    private Realm() {
        openOnThread[0]++;
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /**
     * Waits while another thread has a transaction open. A second one on the same thread throws.
     */
    public void beginTransaction() {
        checkOpen();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE_LOCK.lock();
        TRANSACTION.set(new Snapshot());
    }

    /**
     * Listeners of the objects the transaction changed or deleted are called afterwards.
     */
    public void commitTransaction() {
        checkOpen();
        List<RealmObject> changed = transaction().changedWatchedRows();
        endTransaction();
        for (RealmObject row : changed) {
            row.notifyListeners();
        }
    }

    /**
     * Puts back every row and value the store had when the transaction began.
     */
    public void cancelTransaction() {
        checkOpen();
        transaction().restore();
        endTransaction();
    }

    public boolean isInTransaction() {
        return TRANSACTION.get() != null;
    }

    /**
     * A second close is ignored. Closing the thread's last open instance cancels a transaction it
     * left open.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (--openOnThread[0] == 0 && isInTransaction()) {
            transaction().restore();
            endTransaction();
        }
    }

    /**
     * Stores a deep copy and returns the stored row. A managed object is returned as it is, and a
     * primary key that is already stored throws.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    /**
     * Like copyToRealm, but a row with the same primary key is overwritten in place, so links to
     * it from other rows stay valid.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return copyIn(object, true);
    }

    /**
     * Returns a deep copy, links and lists included, that is no longer tied to the store.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        synchronized (TABLES) {
            return detach(object, new IdentityHashMap<>());
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        Map<Object, Object> copies = new IdentityHashMap<>();
        List<E> list = new ArrayList<>();
        synchronized (TABLES) {
            for (E object : objects) {
                list.add(detach(object, copies));
            }
        }
        return list;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private static Snapshot transaction() {
        checkInTransaction();
        return TRANSACTION.get();
    }

    private static void endTransaction() {
        TRANSACTION.remove();
        WRITE_LOCK.unlock();
    }

    /**
     * A managed object is used through its thread's realm, which must still be open.
     */
    static void checkOpenOnThread() {
        if (OPEN_INSTANCES.get()[0] == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    static void checkInTransaction() {
        if (TRANSACTION.get() == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private <E extends RealmObject> E copyIn(E object, boolean update) {
        checkOpen();
        checkInTransaction();
        synchronized (TABLES) {
            return store(object, update, true, new IdentityHashMap<>());
        }
    }

    /**
     * A linked object (top false) whose primary key is stored resolves to that row unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E store(E source, boolean update, boolean top, Map<Object, Object> copies) {
        if (source.managed) {
            return source;
        }
        if (copies.containsKey(source)) {
            return (E) copies.get(source);
        }
        Class<?> clazz = source.getClass();
        Field key = primaryKey(clazz);
        E row = null;
        if (key != null) {
            Object value = get(key, source);
            for (RealmObject stored : table(clazz)) {
                if (Objects.equals(get(key, stored), value)) {
                    row = (E) stored;
                }
            }
            if (row != null && !top) {
                copies.put(source, row);
                return row;
            }
            if (row != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + value);
            }
        }
        boolean isNew = row == null;
        if (isNew) {
            row = (E) newInstance(clazz);
        }
        copies.put(source, row);
        for (Field field : fields(clazz)) {
            set(field, row, copyValue(get(field, source), true, update, copies));
        }
        if (isNew) {
            row.managed = true;
            table(clazz).add(row);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E detach(E row, Map<Object, Object> copies) {
        if (copies.containsKey(row)) {
            return (E) copies.get(row);
        }
        E copy = (E) newInstance(row.getClass());
        copies.put(row, copy);
        for (Field field : fields(row.getClass())) {
            set(field, copy, copyValue(get(field, row), false, false, copies));
        }
        return copy;
    }

    private static Object copyValue(Object value, boolean intoRealm, boolean update, Map<Object, Object> copies) {
        if (value instanceof RealmObject) {
            RealmObject object = (RealmObject) value;
            return intoRealm ? store(object, update, false, copies) : detach(object, copies);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(copyValue(item, intoRealm, update, copies));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /**
     * A copy of the stored rows of a class, in insertion order.
     */
    static List<RealmObject> rows(Class<?> clazz) {
        synchronized (TABLES) {
            return new ArrayList<>(table(clazz));
        }
    }

    /**
     * Removes the managed rows among objects, then clears every link and list entry that pointed at
     * one of them.
     */
    static void delete(Collection<?> objects) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        synchronized (TABLES) {
            for (Object object : objects) {
                if (object instanceof RealmObject && ((RealmObject) object).managed) {
                    ((RealmObject) object).managed = false;
                    gone.add(object);
                }
            }
            if (gone.isEmpty()) {
                return;
            }
            for (List<RealmObject> table : TABLES.values()) {
                table.removeIf(gone::contains);
                for (RealmObject row : table) {
                    for (Field field : fields(row.getClass())) {
                        Object value = get(field, row);
                        if (gone.contains(value)) {
                            set(field, row, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(gone::contains);
                        }
                    }
                }
            }
        }
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                                && !field.isAnnotationPresent(Ignore.class)) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A model needs a no-argument constructor: " + clazz.getName(), e);
        }
    }

    /**
     * The rows and their column values when a transaction began. Lists are kept with their items,
     * since setters and deletes change them in place.
     */
    private static final class Snapshot {
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        private final Map<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            synchronized (TABLES) {
                for (Map.Entry<Class<?>, List<RealmObject>> entry : TABLES.entrySet()) {
                    tables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                    for (RealmObject row : entry.getValue()) {
                        values.put(row, read(row));
                    }
                }
            }
        }

        private static Object[] read(RealmObject row) {
            List<Field> fields = fields(row.getClass());
            Object[] columns = new Object[fields.size()];
            for (int i = 0; i < columns.length; i++) {
                Object value = get(fields.get(i), row);
                columns[i] = value instanceof RealmList ? new SavedList((RealmList<?>) value) : value;
            }
            return columns;
        }

        List<RealmObject> changedWatchedRows() {
            List<RealmObject> changed = new ArrayList<>();
            synchronized (TABLES) {
                for (RealmObject row : WATCHED) {
                    Object[] before = values.get(row);
                    if (before != null && (!row.managed || !Objects.deepEquals(before, read(row)))) {
                        changed.add(row);
                    }
                }
            }
            return changed;
        }

        void restore() {
            synchronized (TABLES) {
                for (List<RealmObject> table : TABLES.values()) {
                    for (RealmObject row : table) {
                        row.managed = false;
                    }
                }
                TABLES.clear();
                for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                    TABLES.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                for (Map.Entry<RealmObject, Object[]> entry : values.entrySet()) {
                    RealmObject row = entry.getKey();
                    List<Field> fields = fields(row.getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        Object value = entry.getValue()[i];
                        if (value instanceof SavedList) {
                            SavedList saved = (SavedList) value;
                            saved.list.clear();
                            saved.list.addAll(saved.items);
                            value = saved.list;
                        }
                        set(fields.get(i), row, value);
                    }
                    row.managed = true;
                }
            }
        }
    }

    private static final class SavedList {
        final RealmList<Object> list;
        final List<Object> items;

        @SuppressWarnings("unchecked")
        SavedList(RealmList<?> list) {
            this.list = (RealmList<Object>) list;
            this.items = new ArrayList<>(list);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof SavedList && ((SavedList) other).list == list
                    && ((SavedList) other).items.equals(items);
        }

        @Override
        public int hashCode() {
            return items.hashCode();
        }
    }
}
