// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): the builders the app
// uses, each building the map of the fields the app fills in.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static class HitBuilder {
        final Map<String, String> fields = new HashMap<>();

        HitBuilder(String hitType) {
            // Hit fields are keyed by readable names such as hitType, category and action in this
            // stub, unlike Google Analytics, which keys them by protocol parameters such as &t,
            // &ec and &ea.
            fields.put("hitType", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        private int products;

        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            products++;
            for (Map.Entry<String, String> field : product.getFields().entrySet()) {
                fields.put("product" + products + "." + field.getKey(), field.getValue());
            }
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            for (Map.Entry<String, String> field : action.getFields().entrySet()) {
                fields.put("productAction." + field.getKey(), field.getValue());
            }
            return this;
        }
    }

    public static class AppViewBuilder extends HitBuilder {
        public AppViewBuilder() {
            super("appview");
        }
    }
}
