// Stand-in for Google Play Billing (app store): what a purchase flow would buy. The stand-in store
// sells nothing, so it only carries the values.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String mSku;
    private String mSkuType;
    private String mOldSku;

    @Override
    public String toString() {
        return mSkuType + " " + mSku + (mOldSku == null ? "" : " replacing " + mOldSku);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            mParams.mOldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
