// Stand-in for Google Play Billing (app store): gets the end of a purchase flow, which in the
// stand-in is always the user cancelling.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases);
}
