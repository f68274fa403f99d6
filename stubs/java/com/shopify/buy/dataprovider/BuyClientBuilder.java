/*
 * Stand-in for the Shopify Buy SDK 2.x (not served); see the class comment below.
 */
package com.shopify.buy.dataprovider;

/**
 * Stand-in for the Shopify Buy SDK 2.x (not served): builds a client for one shop. A shop domain
 * that names its scheme (such as a stand-in's "http://127.0.0.1:port") is used as it is; a plain
 * domain is reached over https.
 */
public final class BuyClientBuilder {
    private String mShopDomain;
    private String mApiKey;
    private String mAppId;
    private String mApplicationName;

    public BuyClientBuilder shopDomain(String shopDomain) {
        mShopDomain = shopDomain;
        return this;
    }

    public BuyClientBuilder apiKey(String apiKey) {
        mApiKey = apiKey;
        return this;
    }

    public BuyClientBuilder appId(String appId) {
        mAppId = appId;
        return this;
    }

    public BuyClientBuilder applicationName(String applicationName) {
        mApplicationName = applicationName;
        return this;
    }

    /**
     * @throws IllegalArgumentException when a value is missing
     */
    public BuyClient build() {
        if (isEmpty(mShopDomain) || isEmpty(mApiKey) || isEmpty(mAppId) || isEmpty(mApplicationName)) {
            throw new IllegalArgumentException("shopDomain, apiKey, appId and applicationName are required");
        }
        String baseUrl = mShopDomain.contains("://") ? mShopDomain : "https://" + mShopDomain;
        return new BuyClientDefault(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl, mApiKey, mAppId);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
