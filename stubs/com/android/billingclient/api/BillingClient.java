// Stand-in for Google Play Billing (app store): no store is reached and it always answers unpaid.
// The connection is ready at once and reports set-up on the main looper. Subscriptions count as
// supported. SKU details come back for every id queried, each with the same plain price. The
// user owns no purchases and has no purchase history, and a purchase flow shows nothing and ends
// as the user cancelling. All answers are delivered on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final String STAND_IN_PRICE = "$0.99";

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mIsReady = false;

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * The context is ignored here; the real newBuilder keeps it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready is set at once and setup always reports OK, whereas the real client connects to
        // the Play Store service and can fail or disconnect.
        mIsReady = true;
        mMainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        mIsReady = false;
    }

    public boolean isReady() {
        return mIsReady;
    }

    public int isFeatureSupported(String feature) {
        if (!mIsReady) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!mIsReady) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        try {
            // Every queried id gets details at one fixed price; the real store answers only for
            // products configured for the app.
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                json.put("price", STAND_IN_PRICE);
                skuDetailsList.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.ERROR, null));
            return;
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, skuDetailsList));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mIsReady) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        // Always an empty list, where the real client returns the purchases the user owns.
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>());
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int responseCode = mIsReady ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        mMainHandler.post(() -> listener.onPurchaseHistoryResponse(responseCode,
                responseCode == BillingResponse.OK ? new ArrayList<>() : null));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mIsReady) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        Log.i("BillingClient", "Stand-in: purchase flow for " + params + " shows nothing and ends as cancelled");
        // No purchase screen is shown; the listener always gets USER_CANCELED with a null list.
        mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }
}
