// Stand-in for the Play billing helper's Purchase (com.galrotra.xgps.subscription.iap.utils): an owned
// item. The billing stand-in never makes one: every purchase flow ends unpaid.
package com.galrotra.xgps.subscription.iap.utils;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String orderId;
    private final String token;
    private final long purchaseTime;
    private final int purchaseState;
    private final String originalJson;

    Purchase(String itemType, String sku, String orderId, String token, long purchaseTime,
             int purchaseState, String originalJson) {
        this.itemType = itemType;
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.originalJson = originalJson;
    }

    /** @return "inapp" or "subs" */
    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
