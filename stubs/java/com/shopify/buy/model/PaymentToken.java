/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): what pays for a checkout: the card vault's session for a stored card.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

public class PaymentToken {
    @SerializedName("session_id")
    private String sessionId;

    public PaymentToken(String sessionId) {
        this.sessionId = sessionId;
    }
}
