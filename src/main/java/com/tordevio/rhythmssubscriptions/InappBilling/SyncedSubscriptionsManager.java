/*
 * Static helpers for the stored synced subscription: reading it back with an access check, and
 * replacing or clearing it inside a transaction the caller already holds on the given Realm.
 */
package com.tordevio.rhythmssubscriptions.InappBilling;

import com.calrozo.utils.Other.RealmUtils;
import com.calrozo.utils.System.MyLog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

public class SyncedSubscriptionsManager {

  private static final int VERIFICATION_STATUS_PENDING = 0;
  private static final int VERIFICATION_STATUS_VERIFIED = 1;
  private static final int VERIFICATION_STATUS_NOT_VERIFIED = 2;

  /**
   * Returns a detached copy when the record has not expired and is not marked not verified, or
   * when it is pending even though expired; otherwise null. Examples: expired with status 0 is
   * returned, expired with status 1 is null, and status 2 is always null.
   */
  public static SyncedSubscription getSyncedSubscription() {
    Realm realm = Realm.getDefaultInstance();

    SyncedSubscription subscription = realm.where(SyncedSubscription.class).findFirst();

    if (subscription == null) {
      // nothing's found
      realm.close();
      return null;
    }

    SyncedSubscription detachedObject = realm.copyFromRealm(subscription);

    realm.close();

    // Milliseconds, the same unit as the stored expiration time.
    long currentDateTime = new Date().getTime();

    if ((detachedObject.getExpirationDate() < currentDateTime) || (detachedObject.getVerificationStatus() == VERIFICATION_STATUS_NOT_VERIFIED)) {
      MyLog.d("Synced subscription is present in Realm but expiration date < current date or status is not verified. Expiration: " + detachedObject.getExpirationDate() + ", time now: " + currentDateTime + ", status: " + detachedObject.getVerificationStatus() + ", cancellation date: " + detachedObject.getCancellationDate());
    } else {
      // subscription is active and not rejected
      return detachedObject;
    }

    if (detachedObject.getVerificationStatus() == VERIFICATION_STATUS_PENDING) {
      MyLog.d("Synced subscription verification status is PENDING, access granted");
      return detachedObject;
    }

    MyLog.d("Synced subscription verification status is NOT PENDING, access NOT granted");
    return null;
  }

  /**
   * The caller must already be in a write transaction on this Realm. Every existing record is
   * removed first, so only the new one remains.
   */
  public static void writeSyncedSubscriptionToRealm(Realm realm, SyncedSubscription syncedSubscription) {
    // delete all old synced subscriptions
    RealmResults<SyncedSubscription> localSubscriptionsToDelete = realm.where(SyncedSubscription.class).findAll();
    localSubscriptionsToDelete.deleteAllFromRealm();

    syncedSubscription.setId(RealmUtils.getAutoIncrementId(realm, LocalSubscription.class));
    realm.copyToRealmOrUpdate(syncedSubscription);
  }

  /**
   * The caller must hold an open write transaction on this Realm.
   */
  public static void deleteSyncedSubscriptionFromRealm(Realm realm) {
    // delete all old synced subscriptions
    RealmResults<SyncedSubscription> localSubscriptionsToDelete = realm.where(SyncedSubscription.class).findAll();
    localSubscriptionsToDelete.deleteAllFromRealm();
  }
}
