// Stand-in for Google Analytics' ecommerce ProductAction (com.google.android.gms.analytics.ecommerce):
// the action fields the app sets, for HitBuilders.ScreenViewBuilder.setProductAction.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    /**
     * Plain keys are used here, unlike Google Analytics, which stores these as pa, cos, ti and ta.
     */
    private final Map<String, String> fields = new HashMap<>();

    public ProductAction(String action) {
        fields.put("action", action);
    }

    public ProductAction setCheckoutStep(int step) {
        fields.put("checkoutStep", Integer.toString(step));
        return this;
    }

    public ProductAction setTransactionId(String transactionId) {
        fields.put("transactionId", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        fields.put("transactionAffiliation", affiliation);
        return this;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
