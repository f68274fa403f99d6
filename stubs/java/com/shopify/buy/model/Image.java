/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): an image of a product.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

public class Image {
    private String src;

    public String getSrc() {
        return src;
    }
}
