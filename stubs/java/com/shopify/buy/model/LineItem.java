/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): one line of a checkout: a variant, how many, and what the shop says of it.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

public class LineItem {
    @SerializedName("variant_id")
    private Long variantId;
    @SerializedName("product_id")
    private String productId;
    private String title;
    @SerializedName("variant_title")
    private String variantTitle;
    private String price;
    private long quantity;
    @SerializedName("requires_shipping")
    private boolean requiresShipping;

    LineItem(Long variantId) {
        this.variantId = variantId;
        this.quantity = 1;
    }

    LineItem(LineItem line) {
        this.variantId = line.variantId;
        this.quantity = line.quantity;
    }

    Long getVariantId() {
        return variantId;
    }

    void addOne() {
        quantity++;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getVariantTitle() {
        return variantTitle;
    }

    public String getPrice() {
        return price;
    }

    public long getQuantity() {
        return quantity;
    }

    public boolean isRequiresShipping() {
        return requiresShipping;
    }
}
