// Stand-in for the Play billing helper's SkuDetails (com.galrotra.xgps.subscription.iap.utils): store
// details of a SKU the app asked about. No store is reached, so the price is a plain zero placeholder.
package com.galrotra.xgps.subscription.iap.utils;

public class SkuDetails {

    private final String itemType;
    private final String sku;

    SkuDetails(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    /** @return "inapp" or "subs" */
    public String getType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "0.00";
    }

    public String getPriceCurrencyCode() {
        return "USD";
    }

    public long getPriceAmountMicrosValue() {
        return 0L;
    }
}
