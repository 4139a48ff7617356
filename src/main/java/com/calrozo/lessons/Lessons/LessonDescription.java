/*
 * A key/value pair stored in Realm, holding one entry of a lesson's description map.
 */
package com.calrozo.lessons.Lessons;

import io.realm.LessonDescriptionRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class LessonDescription extends RealmObject implements LessonDescriptionRealmProxyInterface {
    public String key;
    public String value;

    /**
     * Realm needs this no-argument constructor; the context is injected only when the instance is
     * a managed proxy.
     */
    public LessonDescription() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Sets both fields through the accessors so that a managed proxy stores them too.
     */
    public LessonDescription(String key, String value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$key(key);
        realmSet$value(value);
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$key(String value) {
        this.key = value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

}
