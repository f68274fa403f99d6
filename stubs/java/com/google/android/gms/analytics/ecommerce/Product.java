/*
 * Stand-in for Google Analytics' e-commerce product.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private Double mPrice;

    public Product setPrice(double price) {
        mPrice = price;
        return this;
    }

    public Map<String, String> build(String prefix) {
        Map<String, String> params = new HashMap<>();
        if (mPrice != null) {
            params.put(prefix + "pr", Double.toString(mPrice));
        }
        return params;
    }
}
