/*
 * initBilling must run first, since it builds the single BillingClient and stores the listener
 * that every later query reports to. SKU details, owned purchases and the purchase history are
 * cached in fields. Query callbacks replace those fields, and the getters hand them out directly.
 * Failures are logged and set mState to 3 through onStateChanged, which subclasses can override. A
 * purchase finished in the Play flow arrives in onPurchasesUpdated, which records analytics and
 * then re-reads the owned purchases, so the listener is handed the full current list.
 */
package com.tordevio.rhythmssubscriptions.InappBilling;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.calrozo.analytics.Analytics;
import com.calrozo.utils.System.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play billing for LocalSubscriptionsManager: connects, queries SKU details, owned
 * purchases and the purchase history, and starts the purchase flow. Results reach the
 * BillingUpdatesListener given to initBilling on the main thread. mState is 1 (busy) until the
 * subclass reports otherwise, and 3 after a billing error; 0 means ready.
 */
public class BillingManager {

  /**
   * Starts at 1. Within this class only onStateChanged writes it, and the class itself only ever
   * passes 3.
   */
  protected int mState = 1;

  private final Application mApplication;
  /**
   * The first initBilling creates it and later calls reuse it. The query and purchase methods use
   * it without checking for null, so they need initBilling to have run first.
   */
  private BillingClient mBillingClient = null;
  private BillingUpdatesListener mBillingUpdatesListener = null;
  /**
   * Each successful detail query replaces the whole list rather than changing it, so a list handed
   * out earlier keeps the old details.
   */
  private ArrayList<SkuDetails> mSkuDetails = new ArrayList<>();
  /**
   * The same list object for the manager's lifetime: it is cleared and refilled in place, so a
   * caller holding the result of getPurchases sees later updates.
   */
  private final List<Purchase> mPurchases = new ArrayList<>();
  /**
   * Only queryPurchases(true) fills it, and only hasSubscriptionInHistory reads it.
   */
  private final List<Purchase> mPurchaseHistory = new ArrayList<>();

  public interface BillingUpdatesListener {
    void onBillingClientSetupFinished();
    void onConsumeFinished(String token, @BillingClient.BillingResponse int result);
    void onPurchasesUpdated(List<Purchase> purchases);
    void onSkuDetailsUpdated(ArrayList<SkuDetails> skuDetailsList);
  }

  public BillingManager(Application application) {
    mApplication = application;
  }

  /**
   * A second call replaces the listener and starts a new connection on the existing client. A
   * successful setup is only reported to the listener and leaves mState unchanged.
   */
  public void initBilling(BillingUpdatesListener billingUpdatesListener) {
    mBillingUpdatesListener = billingUpdatesListener;
    if (mBillingClient == null) {
      mBillingClient = BillingClient.newBuilder(mApplication)
          .setListener(this::onPurchasesUpdated)
          .build();
    }

    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
          mBillingUpdatesListener.onBillingClientSetupFinished();
        } else {
          MyLog.e("Billing setup failed with response " + responseCode);
          onStateChanged(3);
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        MyLog.d("Billing service disconnected");
        // A dropped connection is treated like a failed setup; nothing in this class reconnects.
        onStateChanged(3);
      }
    });
  }

  /**
   * Returns false before initBilling instead of failing.
   */
  public boolean areSubscriptionsSupported() {
    return mBillingClient != null
        && mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
  }

  /**
   * Empty, never null, until the details arrive.
   */
  public ArrayList<SkuDetails> getSkuDetails() {
    return mSkuDetails;
  }

  /**
   * Searches the last successful detail query in order; returns null for a SKU it did not contain.
   */
  public SkuDetails getSkuDetails(String sku) {
    for (SkuDetails skuDetails : mSkuDetails) {
      if (skuDetails.getSku().equals(sku)) {
        return skuDetails;
      }
    }
    return null;
  }

  public List<Purchase> getPurchases() {
    return mPurchases;
  }

  public void querySubscriptionSkuDetailsAsync(String skuType, List<String> skus) {
    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
    // On failure the previously cached details stay in place and the listener is not called.
    mBillingClient.querySkuDetailsAsync(params, (responseCode, skuDetailsList) -> {
      if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null) {
        MyLog.e("Failed to query sku details, response " + responseCode);
        onStateChanged(3);
        return;
      }
      // Copies the list so the cache does not share the library's list.
      mSkuDetails = new ArrayList<>(skuDetailsList);
      mBillingUpdatesListener.onSkuDetailsUpdated(mSkuDetails);
    });
  }

  /**
   * fromServer also refreshes the purchase history from Google Play before the owned purchases
   * are read.
   */
  public void queryPurchases(boolean fromServer) {
    if (!fromServer) {
      queryOwnedPurchases();
      return;
    }
    // The owned purchases are read after the history callback whether or not the history query
    // succeeded. A failed history query keeps the previous history.
    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (responseCode, purchasesList) -> {
      if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null) {
        mPurchaseHistory.clear();
        mPurchaseHistory.addAll(purchasesList);
      } else {
        MyLog.e("Failed to query purchase history, response " + responseCode);
      }
      queryOwnedPurchases();
    });
  }

  private void queryOwnedPurchases() {
    // A synchronous query of subscriptions only; in-app products are never read here.
    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
    if (result.getResponseCode() != BillingClient.BillingResponse.OK || result.getPurchasesList() == null) {
      MyLog.e("Failed to query purchases, response " + result.getResponseCode());
      onStateChanged(3);
      return;
    }
    mPurchases.clear();
    mPurchases.addAll(result.getPurchasesList());
    // The listener receives mPurchases itself, not a copy.
    mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
  }

  /**
   * Checks the history and the currently owned purchases together, because the history is empty
   * until queryPurchases(true) has succeeded. Example: with no history and an owned "monthly",
   * hasSubscriptionInHistory("monthly") returns true.
   */
  public boolean hasSubscriptionInHistory(String sku) {
    List<Purchase> knownPurchases = new ArrayList<>(mPurchaseHistory);
    knownPurchases.addAll(mPurchases);
    for (Purchase purchase : knownPurchases) {
      if (purchase.getSku().equals(sku)) {
        return true;
      }
    }
    return false;
  }

  /**
   * oldSku is the owned subscription the new one replaces, or null.
   */
  public void initiatePurchaseFlow(Activity activity, String sku, String oldSku, String skuType) {
    BillingFlowParams params = BillingFlowParams.newBuilder()
        .setSku(sku)
        .setType(skuType)
        .setOldSku(oldSku)
        .build();
    // Only a failure to launch is handled here; the result of the flow itself arrives later in
    // onPurchasesUpdated.
    int responseCode = mBillingClient.launchBillingFlow(activity, params);
    if (responseCode != BillingClient.BillingResponse.OK) {
      MyLog.e("Failed to launch the purchase flow for " + sku + ", response " + responseCode);
      Analytics.trackSubscriptionPurchaseFailed(responseCode);
    }
  }

  /**
   * Registered as the client's purchases listener in initBilling. A cancelled or failed flow
   * leaves the cached purchases and mState untouched.
   */
  private void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    if (responseCode != BillingClient.BillingResponse.OK || purchases == null) {
      MyLog.d("Purchase flow ended without a purchase, response " + responseCode);
      Analytics.trackSubscriptionPurchaseFailed(responseCode);
      return;
    }
    for (Purchase purchase : purchases) {
      Analytics.trackSubscriptionPurchaseSuccessful(purchase.getSku());
    }
    // Rather than passing on the flow's own list, it re-reads the owned purchases so the listener
    // is handed every current subscription.
    queryOwnedPurchases();
  }

  /**
   * The only place that writes mState; a subclass can override it to react to a change.
   */
  protected void onStateChanged(int state) {
    mState = state;
  }
}
