/*
 * Tests that SyncedSubscriptionsManager.getSyncedSubscription returns a stored, verified
 * subscription only while its expiration time lies in the future. Before each test any stored
 * synced subscription is deleted, so the first null check starts from an empty store. The store
 * helper writes a subscription inside its own Realm transaction and closes the instance
 * afterwards.
 */
package com.tordevio.rhythmssubscriptions.InappBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SyncedSubscriptionsManagerTest {

    @Before
    public void clearSyncedSubscriptions() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        SyncedSubscriptionsManager.deleteSyncedSubscriptionFromRealm(realm);
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void returnsTheStoredSubscriptionOnlyUntilItExpires() {
        // With nothing stored, the getter gives null.
        assertNull(SyncedSubscriptionsManager.getSyncedSubscription());

        // One minute in the future is still valid, so the getter returns the subscription with its
        // product id.
        store(System.currentTimeMillis() + 60_000);
        assertEquals("com.calrozo.rhythms.subscription.onemonth2",
                SyncedSubscriptionsManager.getSyncedSubscription().getProductId());

        // A second store that expired one minute ago must make the getter give null.
        store(System.currentTimeMillis() - 60_000);
        assertNull(SyncedSubscriptionsManager.getSyncedSubscription());
    }

    // a server-verified subscription (verification status 1)
    private static void store(long expirationDate) {
        SyncedSubscription subscription = new SyncedSubscription();
        subscription.setProductId("com.calrozo.rhythms.subscription.onemonth2");
        subscription.setExpirationDate(expirationDate);
        subscription.setVerificationStatus(1);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The write uses the caller's open Realm inside the transaction begun just above, and the
        // instance is closed after the commit.
        SyncedSubscriptionsManager.writeSyncedSubscriptionToRealm(realm, subscription);
        realm.commitTransaction();
        realm.close();
    }
}
