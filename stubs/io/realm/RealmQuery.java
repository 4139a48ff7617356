// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Conditions are joined with AND; or() starts another group of them. A field name may follow a
 * link ("lesson.level"); a row whose link is null reads null there.
 */
public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();
    private final List<List<Field>> sortFields = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    /**
     * The sort order argument is ignored in this stub, here and in the two-field overload, so rows
     * always come out ascending; Realm sorts them descending for Sort.DESCENDING.
     */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortFields.clear();
        sortFields.add(path(fieldName));
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        sort(fieldName1, sortOrder1);
        sortFields.add(path(fieldName2));
        return this;
    }

    /**
     * Rows in insertion order unless sorted; rows that tie keep that order.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (RealmObject row : Realm.rows(clazz)) {
            if (matches(row)) {
                results.add((E) row);
            }
        }
        results.sort(this::compare);
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    /**
     * A Long for integer fields and a Double for floating-point ones; 0 when nothing matches.
     */
    public Number sum(String fieldName) {
        List<Field> path = path(fieldName);
        long whole = 0;
        double real = 0;
        for (E row : findAll()) {
            Number value = (Number) read(row, path);
            if (value != null) {
                whole += value.longValue();
                real += value.doubleValue();
            }
        }
        Class<?> type = path.get(path.size() - 1).getType();
        boolean floating = type == double.class || type == float.class || type == Double.class || type == Float.class;
        return floating ? (Number) real : (Number) whole;
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        groups.get(groups.size() - 1).add(new Condition(path(fieldName), value));
        return this;
    }

    private List<Field> path(String fieldName) {
        List<Field> path = new ArrayList<>();
        Class<?> type = clazz;
        for (String name : fieldName.split("\\.")) {
            Field field = Realm.field(type, name);
            path.add(field);
            type = field.getType();
        }
        return path;
    }

    private static Object read(Object row, List<Field> path) {
        for (Field field : path) {
            if (row == null) {
                return null;
            }
            row = Realm.get(field, row);
        }
        return row;
    }

    private boolean matches(RealmObject row) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                all = all && condition.matches(row);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(E a, E b) {
        for (List<Field> path : sortFields) {
            Comparable x = (Comparable) read(a, path);
            Comparable y = (Comparable) read(b, path);
            int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private static final class Condition {
        final List<Field> path;
        final Object value;

        Condition(List<Field> path, Object value) {
            this.path = path;
            this.value = value;
        }

        boolean matches(Object row) {
            Object actual = read(row, path);
            if (actual instanceof Number && value instanceof Number) {
                return ((Number) actual).longValue() == ((Number) value).longValue();
            }
            return Objects.equals(actual, value);
        }
    }
}
