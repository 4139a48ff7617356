// Stand-in for Realm (io.realm), an in-memory object store, so the app runs on the JVM.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Groups a library's model classes. The in-memory store keeps every class, so it is not read.
 */
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    boolean allClasses() default false;
}
