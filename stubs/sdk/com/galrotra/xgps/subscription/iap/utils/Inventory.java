// Stand-in for the Play billing helper's Inventory (com.galrotra.xgps.subscription.iap.utils): the
// details of the SKUs queried, and the user's purchases, of which the billing stand-in has none.
package com.galrotra.xgps.subscription.iap.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> details = new HashMap<>();

    void addSkuDetails(SkuDetails skuDetails) {
        if (!details.containsKey(skuDetails.getSku())) {
            details.put(skuDetails.getSku(), skuDetails);
        }
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
