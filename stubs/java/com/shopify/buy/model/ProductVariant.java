/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): one variant of a product, such as a colour.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

public class ProductVariant {
    private Long id;
    private String title;
    private String price;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
