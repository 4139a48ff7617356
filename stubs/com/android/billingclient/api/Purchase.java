// Stand-in for Google Play Billing (app store): a purchase, read from its JSON ("productId",
// "orderId", "purchaseToken", "purchaseTime", "autoRenewing"). The stand-in store never makes one:
// it always answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mParsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mParsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getOrderId() {
        return mParsedJson.optString("orderId");
    }

    public String getPurchaseToken() {
        return mParsedJson.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return mParsedJson.optLong("purchaseTime");
    }

    public boolean isAutoRenewing() {
        return mParsedJson.optBoolean("autoRenewing");
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchaseList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
