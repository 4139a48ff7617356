// Stand-in for Google Play Billing (app store): told on the main looper when the stand-in
// connection is set up; it is never disconnected.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
