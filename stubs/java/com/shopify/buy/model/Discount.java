/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): a discount applied to a checkout.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

public class Discount {
    private String amount;
    private String code;

    public String getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }
}
