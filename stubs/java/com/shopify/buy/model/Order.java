/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): the order that a paid checkout makes.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

public class Order {
    private String name;

    /** Such as "#1001". */
    public String getName() {
        return name;
    }
}
