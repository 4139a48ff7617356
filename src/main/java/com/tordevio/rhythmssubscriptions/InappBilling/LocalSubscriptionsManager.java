/*
 * Keeps one locally stored subscription record in step with what the billing client reports. The
 * constructor starts billing setup. When setup finishes, product details are queried, and once
 * they arrive and pass a check against the known product list, purchases are queried. Purchases
 * then reach handleSubscriptionsUpdate, which either saves the first owned subscription to Realm
 * or deletes every stored record. Each save or delete runs on a background task that moves the
 * shared state to 1 and back to 0. A view registers a listener while it is resumed, and retry
 * re-runs setup or the details query.
 */
package com.tordevio.rhythmssubscriptions.InappBilling;

import android.app.Application;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calrozo.analytics.Analytics;
import com.calrozo.rhythmsshared.Settings;
import com.calrozo.utils.Other.RealmUtils;
import com.calrozo.utils.System.MyLog;
import com.calrozo.utils.System.MyThreadPool;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class LocalSubscriptionsManager extends BillingManager {
  public static final String SKU_SUBSCRIPTION_WEEK_OLD_1 = "com.calrozo.rhythms.subscription.oneweek1";
  public static final String SKU_SUBSCRIPTION_WEEK = "com.calrozo.rhythms.subscription.oneweek2";
  public static final String SKU_SUBSCRIPTION_MONTH = "com.calrozo.rhythms.subscription.onemonth2";
  public static final String SKU_SUBSCRIPTION_YEAR = "com.calrozo.rhythms.subscription.oneyear1";
  public static final String SUBSCRIPTIONS_MANAGEMENT_URI = "https://play.google.com/store/account/subscriptions";

  /**
   * Last state handed to the listener, seeded from the base class's mState. onStateChanged
   * compares against it so the listener hears only real changes.
   */
  private int mOldState = mState;
  /**
   * Set when onSkuDetailsUpdated sees a product id outside getSkuList. Nothing in this class
   * clears it, so getState keeps returning 3 from then on.
   */
  private boolean mIsSkuError = false;
  private OnStateChangedListener mOnStateChangedListener = null;
  /**
   * Set in onBillingClientSetupFinished. retry uses it to choose between starting setup again and
   * re-querying details.
   */
  private boolean mIsBillingInitialized = false;
  /**
   * Holds the newest pending write. A new write cancels it and takes its place.
   */
  private WriteLocalSubscriptionToRealmTask mWriteLocalSubscriptionToRealmTask = null;
  private DeleteLocalSubscriptionFromRealmTask mDeleteLocalSubscriptionFromRealmTask = null;
  /**
   * Passed to queryPurchases once after details arrive, then cleared. It starts true so the first
   * purchase query asks the server, and retry sets it again.
   */
  private boolean mHaveToUpdateFromGoogleServer = true;
  /**
   * Called after each completed save. It is called without a null check, so it must not be null.
   */
  private SyncSubscriptionDelegate mSyncSubscriptionDelegate = null;

  public interface SyncSubscriptionDelegate {
    // called after a local subscription has been saved to realm
    void syncSubscription();
  }

  /**
   * Receives mState each time it differs from the last value reported.
   */
  public interface OnStateChangedListener {
    void onStateChanged(int state);
  }

  public LocalSubscriptionsManager(Application application, SyncSubscriptionDelegate syncSubscriptionDelegate)
  {
    // Create a new BillingManager.
    super(application);
    mSyncSubscriptionDelegate = syncSubscriptionDelegate;
    initBilling(getBillingUpdatesListener());
  }

  /**
   * Returns a detached copy of the first stored record, or null when none is stored. The Realm
   * instance is closed on both paths.
   */
  @Nullable
  public static LocalSubscription getLocalSubscription() {
    // updates realm object asynchronously, so it may become temporary inconsistent
    Realm realm = Realm.getDefaultInstance();
    LocalSubscription persistedLocalSubscription = realm.where(LocalSubscription.class).findFirst();
    if (persistedLocalSubscription == null) {
      realm.close();
      return null;
    }

    // copyFromRealm detaches the object, so it stays usable after realm.close() below.
    LocalSubscription detachedObject = realm.copyFromRealm(persistedLocalSubscription);

    realm.close();

    return detachedObject;
  }

  /**
   * Linear search over the base class's details; returns null when no entry has this id.
   */
  public SkuDetails getSubscriptionDetailsBySku(String sku) {
    for (SkuDetails skuDetails : getSkuDetails()) {
      if (skuDetails.getSku().equals(sku)) {
        return skuDetails;
      }
    }

    return null;
  }

  /**
   * Re-queries details when none are loaded or the state is 3, so reopening the view tries again.
   */
  public void onSubscriptionsViewResumed(OnStateChangedListener onStateChangedListener) {
    MyLog.d("Resumed activity with subscriptions view");
    mOnStateChangedListener = onStateChangedListener;

    if ((getSkuDetails() == null) || (mState == 3)) {
      querySkuDetailsAsync();
    }
  }

  /**
   * Changes still update mOldState while no listener is set, so a change made during the pause is
   * not replayed on resume.
   */
  public void onSubscriptionsViewPaused() {
    MyLog.d("Paused activity with subscriptions view");
    mOnStateChangedListener = null;
  }

  /**
   * Any of the three checks below reports 3 ahead of the base class's mState.
   */
  public int getState() {
    if (getSkuDetails() == null) {
      return 3;
    }

    if (!areSubscriptionsSupported()) {
      return 3;
    }

    if (mIsSkuError) {
      return 3;
    }

    return mState;
  }

  /**
   * Returns early when details exist, the state isn't 3, and no server refresh at state 0 was
   * asked for. Otherwise it re-runs setup if setup never finished, or flags a server refresh and
   * re-queries details.
   */
  public void retry(boolean shouldUpdateFromGooglePlayServer) {
    if (!areSubscriptionsSupported()) {
      return;
    }

    if (((getSkuDetails() == null) || (mState == 3)) || ((shouldUpdateFromGooglePlayServer) && (mState == 0))) {
      // pass
    } else {
      // everything is ok
      return;
    }

    if (!mIsBillingInitialized) {
      initBilling(getBillingUpdatesListener());
    } else {
      // Set before the query because onSkuDetailsUpdated reads it when the details arrive.
      mHaveToUpdateFromGoogleServer = true;
      querySkuDetailsAsync();
    }
  }

  public void syncSubscription() {
    mSyncSubscriptionDelegate.syncSubscription();
  }

  /**
   * Every product id this manager accepts; onSkuDetailsUpdated validates the returned details
   * against this list.
   */
  private static List<String> getSkuList() {
    return Arrays.asList(SKU_SUBSCRIPTION_WEEK_OLD_1,
                         SKU_SUBSCRIPTION_WEEK,
                         SKU_SUBSCRIPTION_MONTH,
                         SKU_SUBSCRIPTION_YEAR);
  }

  /**
   * Results come back through onSkuDetailsUpdated in the listener.
   */
  private void querySkuDetailsAsync() {
    MyLog.d("Querying subscriptions details");
    List<String> skuNames = getSkuList();

    querySubscriptionSkuDetailsAsync(BillingClient.SkuType.SUBS, skuNames);
  }

  private BillingManager.BillingUpdatesListener getBillingUpdatesListener() {
    return new BillingManager.BillingUpdatesListener() {

      // Set when purchases arrive before any details. onSkuDetailsUpdated then handles purchases
      // directly instead of querying them again.
      private boolean mIsWaitingForSkuDetails = false;
      // Alternates across consecutive updates that show more than one subscription, so one server
      // refresh happens before those purchases are handled.
      private boolean mShouldUpdateHistory = false;

      @Override
      public void onBillingClientSetupFinished() {
        MyLog.d("Billing initialized. Are subscriptions supported? " + areSubscriptionsSupported());
        // Set before querying so that a later retry re-queries details instead of re-running
        // setup.
        mIsBillingInitialized = true;
        querySkuDetailsAsync();
      }

      @Override
      public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {
        // we won't consume user purchase
      }

      @Override
      public void onPurchasesUpdated(List<Purchase> purchases) {
        // Purchases can't be classified without details, so handling waits for
        // onSkuDetailsUpdated.
        if (getSkuDetails().isEmpty()) {
          mIsWaitingForSkuDetails = true;
          return;
        }

        if (Settings.DEBUG) {
          MyLog.d("User purchases updated. Enumerating.");
        }

        // Only purchases whose details have the subscription type are counted; purchases without
        // matching details are skipped.
        int subscriptionsCount = 0;
        for (Purchase purchase : purchases) {
          if (Settings.DEBUG) {
            MyLog.d(purchase.getOriginalJson());
          }
          SkuDetails skuDetails = getSkuDetails(purchase.getSku());
          if (skuDetails != null && skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
            subscriptionsCount++;
          }
        }

        // several subscriptions are owned: refresh the purchase history from the server first
        if (subscriptionsCount > 1) {
          // apply only for the first time
          if (!mShouldUpdateHistory) {
            // Example with two subscriptions: this call sets the flag, reports 0 and calls
            // retry(true), whose refresh branch needs state 0. The next update finds the flag set,
            // clears it and handles the purchases.
            mShouldUpdateHistory = true;
            onStateChanged(0);
            retry(true);
          } else {
            // update history only once
            mShouldUpdateHistory = false;
            handleSubscriptionsUpdate();
          }

        } else {
          // Resetting here means a later multi-subscription update starts the refresh again.
          mShouldUpdateHistory = false;
          handleSubscriptionsUpdate();
        }
      }

      @Override
      public void onSkuDetailsUpdated(ArrayList<SkuDetails> skuDetailsList) {
        // An empty result changes nothing: no purchase query follows and the flags keep their
        // values.
        if (skuDetailsList.isEmpty()) {
          return;
        }

        for (int i = 0; i < skuDetailsList.size(); i++) {
          SkuDetails skuDetails = skuDetailsList.get(i);

          String invalidSkuMessage = "";
          boolean isCorrectSku = false;

          for (String correctSku : getSkuList()) {
            if (correctSku.equals(skuDetails.getSku())) {
              isCorrectSku = true;
            }
          }

          // An unknown id records the expected list as the message, sets mIsSkuError and returns
          // before purchases are queried.
          if (!isCorrectSku) {
            invalidSkuMessage += getSkuList();
          }

          if (!invalidSkuMessage.isEmpty()) {
            Analytics.trackInternalEvent("Subscriptions: invalid product identifiers", invalidSkuMessage);
            MyLog.d("Found invalid sku in the list: " + invalidSkuMessage);
            mIsSkuError = true;
            return;
          } else {
            if (Settings.DEBUG) {
              MyLog.d("skuDetails for sku " + skuDetails.getSku() + ": " + skuDetails.toString());
            }
          }
        }

        // Purchases that were waiting for details are handled now. Otherwise purchases are
        // queried, using the server flag once and then clearing it.
        if (mIsWaitingForSkuDetails) {
          mIsWaitingForSkuDetails = false;
          handleSubscriptionsUpdate();
        } else {
          MyLog.d("Querying purchases");
          queryPurchases(mHaveToUpdateFromGoogleServer);
          mHaveToUpdateFromGoogleServer = false;
        }
      }

      // Saves the first purchase that has details of the subscription type and stops there. An
      // empty list deletes the stored record instead. If purchases exist but none qualify, nothing
      // is written or deleted and 0 is reported.
      private void handleSubscriptionsUpdate() {
        List<Purchase> purchasesList = getPurchases();

        if (purchasesList.isEmpty()) {
          MyLog.d("User doesn't own any purchases");
          deleteLocalSubscriptionFromRealm();
          return;
        }

        for (Purchase purchase : purchasesList) {
          SkuDetails skuDetails = getSkuDetails(purchase.getSku());

          if (skuDetails == null) {
            MyLog.e("User own purchase: " + purchase.getSku() + " but skuDetails is null");
            continue;
          }

          if (!skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
            MyLog.e("User own purchase: " + purchase.getSku() + " but it's not a subscription");
            continue;
          }

          LocalSubscription localSubscription = new LocalSubscription(purchase, skuDetails);
          writeLocalSubscriptionToRealm(localSubscription);
          return;
        }

        onStateChanged(0);
      }
    };
  }

  /**
   * Example: starting from 0, calls with 1, 1, 0 notify the listener twice, once for 1 and once
   * for 0.
   */
  @Override
  protected void onStateChanged(int state) {
    super.onStateChanged(state);

    if (mState != mOldState) {
      mOldState = mState;
      if (mOnStateChangedListener != null) {
        mOnStateChangedListener.onStateChanged(mState);
      }
    }

  }

  /**
   * cancel(false) lets a running task reach its isCancelled check and roll back its transaction,
   * so the newer task's record is the one meant to remain.
   */
  private void writeLocalSubscriptionToRealm(LocalSubscription localSubscription) {
    // cancel task if it exists
    if (mWriteLocalSubscriptionToRealmTask != null) {
      mWriteLocalSubscriptionToRealmTask.cancel(false);
    }

    mWriteLocalSubscriptionToRealmTask = new WriteLocalSubscriptionToRealmTask();
    mWriteLocalSubscriptionToRealmTask.setSubscription(localSubscription);
    mWriteLocalSubscriptionToRealmTask.executeOnExecutor(MyThreadPool.getExecutor(1));
  }

  /**
   * Replaces every stored record with one subscription on a background thread. The state goes to 1
   * before the work and back to 0 on completion or cancellation, and a completed save also calls
   * the sync delegate.
   */
  private class WriteLocalSubscriptionToRealmTask extends AsyncTask<Void, Void, Void> {

    private LocalSubscription mLocalSubscription = null;

    public void setSubscription(LocalSubscription subscription) {
      mLocalSubscription = subscription;
    }

    @Override
    protected void onPreExecute() {
      onStateChanged(1);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      MyLog.d("Subscription " + mLocalSubscription.getOrderId() + " was saved to realm.");
      syncSubscription();
      onStateChanged(0);
      // Cleared only on completion; by the time a task is cancelled, the field already holds its
      // replacement.
      mWriteLocalSubscriptionToRealmTask = null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
      super.onCancelled(aVoid);
      onStateChanged(0);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      Realm realm = Realm.getDefaultInstance();

      // The delete and the insert share one transaction, so the old record and the new one are
      // committed or discarded together.
      realm.beginTransaction();

      // delete all local subscriptions from realm because there should be only one of them
      RealmResults<LocalSubscription> localSubscriptionsToDelete = realm.where(LocalSubscription.class).findAll();
      localSubscriptionsToDelete.deleteAllFromRealm();

      // The id is taken inside the same transaction, after the delete.
      mLocalSubscription.setId(RealmUtils.getAutoIncrementId(realm, LocalSubscription.class));
      realm.copyToRealmOrUpdate(mLocalSubscription);

      // Checked after the changes, so a cancel that arrives during the work still discards them
      // through cancelTransaction.
      if (isCancelled()) {
        realm.cancelTransaction();
        realm.close();
        MyLog.d("WriteLocalSubscriptionToRealmTask for subscription " + mLocalSubscription.getProductId() + " was cancelled");
        return null;
      }

      realm.commitTransaction();
      realm.close();
      return null;
    }
  }

  /**
   * Removes every stored record in the background, with the same state changes as the write task
   * but no sync call.
   */
  private class DeleteLocalSubscriptionFromRealmTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected void onPreExecute() {
      onStateChanged(1);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      onStateChanged(0);
      mDeleteLocalSubscriptionFromRealmTask = null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
      super.onCancelled(aVoid);
      onStateChanged(0);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      Realm realm = Realm.getDefaultInstance();

      realm.beginTransaction();

      // delete all local subscriptions from realm
      RealmResults<LocalSubscription> localSubscriptionsToDelete = realm.where(LocalSubscription.class).findAll();
      localSubscriptionsToDelete.deleteAllFromRealm();

      if (isCancelled()) {
        realm.cancelTransaction();
        realm.close();
        return null;
      }

      realm.commitTransaction();
      realm.close();
      return null;
    }
  }

  /**
   * Same pattern as the write path: the pending delete is cancelled and replaced by a new one.
   */
  private void deleteLocalSubscriptionFromRealm() {
    // cancel task if it exists
    if (mDeleteLocalSubscriptionFromRealmTask != null) {
      mDeleteLocalSubscriptionFromRealmTask.cancel(false);
    }

    mDeleteLocalSubscriptionFromRealmTask = new DeleteLocalSubscriptionFromRealmTask();
    mDeleteLocalSubscriptionFromRealmTask.executeOnExecutor(MyThreadPool.getExecutor(1));
  }
}
