// Stand-in for Google Play Billing (app store): a product's details as the stand-in store gives
// them, read from its JSON ("productId", "type", "price").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mParsedJson.optString("productId");
    }

    public String getType() {
        return mParsedJson.optString("type");
    }

    public String getPrice() {
        return mParsedJson.optString("price");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mOriginalJson;
    }
}
