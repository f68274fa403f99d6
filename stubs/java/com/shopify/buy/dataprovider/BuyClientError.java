/*
 * Stand-in for the Shopify Buy SDK 2.x (not served); see the class comment below.
 */
package com.shopify.buy.dataprovider;

/**
 * Stand-in for the Shopify Buy SDK 2.x (not served): a failed request, with the body that the
 * shop answered ("" when there was no answer).
 */
public final class BuyClientError extends RuntimeException {
    private final String mErrorBody;

    BuyClientError(String message, String errorBody) {
        super(message);
        mErrorBody = errorBody == null ? "" : errorBody;
    }

    public String getRetrofitErrorBody() {
        return mErrorBody;
    }
}
