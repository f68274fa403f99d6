/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): a product published to the app.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Product {
    @SerializedName("product_id")
    private Long productId;
    private String title;
    @SerializedName("body_html")
    private String bodyHtml;
    private List<Image> images;
    private List<ProductVariant> variants;

    public Long getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }
}
