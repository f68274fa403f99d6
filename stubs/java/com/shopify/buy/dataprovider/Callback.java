/*
 * Stand-in for the Shopify Buy SDK 2.x (not served); see the class comment below.
 */
package com.shopify.buy.dataprovider;

/**
 * Stand-in for the Shopify Buy SDK 2.x (not served): answers of the client, on the main thread.
 */
public interface Callback<T> {
    void success(T response);

    void failure(BuyClientError error);
}
