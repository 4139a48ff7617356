// Stand-in for Google Play Billing (app store): gets the purchase history, which in the stand-in
// store is always empty.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList);
}
