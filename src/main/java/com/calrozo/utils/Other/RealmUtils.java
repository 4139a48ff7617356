package com.calrozo.utils.Other;

import java.lang.reflect.Field;

import io.realm.Realm;
import io.realm.RealmObject;

public class RealmUtils {

    /**
     * The highest stored int "id" of the class plus one, or 1 when none is stored. Inside a
     * transaction, rows written earlier in it count too.
     */
    public static int getAutoIncrementId(Realm realm, Class<? extends RealmObject> clazz) {
        int maxId = 0;
        try {
            Field idField = clazz.getDeclaredField("id");
            idField.setAccessible(true);
            for (RealmObject object : realm.where(clazz).findAll()) {
                maxId = Math.max(maxId, idField.getInt(object));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " has no int id field", e);
        }
        return maxId + 1;
    }
}
