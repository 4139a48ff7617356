// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field whose value identifies a row: copyToRealmOrUpdate replaces the row with the same
 * value, and links to an object are resolved to the stored row with its value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
