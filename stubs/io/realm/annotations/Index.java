// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a queried field. The in-memory store scans its rows, so this changes nothing.
 */
@Target(ElementType.FIELD)
public @interface Index {
}
