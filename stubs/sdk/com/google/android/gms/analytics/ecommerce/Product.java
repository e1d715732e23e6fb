// Stand-in for Google Analytics' ecommerce Product (com.google.android.gms.analytics.ecommerce):
// the product fields the app sets, for HitBuilders.ScreenViewBuilder.addProduct.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /**
     * Plain keys are used here, unlike Google Analytics, whose product keys are id, nm, ca, qt and
     * pr.
     */
    private final Map<String, String> fields = new HashMap<>();

    public Product setId(String id) {
        fields.put("id", id);
        return this;
    }

    public Product setName(String name) {
        fields.put("name", name);
        return this;
    }

    public Product setCategory(String category) {
        fields.put("category", category);
        return this;
    }

    public Product setQuantity(int quantity) {
        fields.put("quantity", Integer.toString(quantity));
        return this;
    }

    public Product setPrice(double price) {
        fields.put("price", Double.toString(price));
        return this;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
