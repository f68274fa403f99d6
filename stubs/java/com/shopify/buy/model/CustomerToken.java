/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): a signed-in customer's token.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CustomerToken {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_at")
    private Date expiresAt;

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }
}
