// Stand-in for Google Play Billing (app store): which SKU ids of which type to ask the stand-in
// store about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> mSkusList = new ArrayList<>();
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return mSkusList;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
