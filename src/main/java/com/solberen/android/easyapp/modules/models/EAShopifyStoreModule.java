package com.solberen.android.easyapp.modules.models;

import android.content.Context;

import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.model.Cart;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

/**
 * The Shop module's data (module 61): the Shopify shop that sells in the app, the keys of its Buy
 * client, whether the native checkout is on, and the shop's number format. The cart and the promo
 * code are the app's, kept while it runs.
 */
public class EAShopifyStoreModule extends EAWidget {
    public static final Cart nativeShopifyCart = new Cart();
    public static String promoCode = "";

    private boolean advancedCheckoutStatus;
    private String shop;
    private String apiKey;
    private String appId;
    private EAStore store = new EAStore();

    public boolean getAdvancedCheckoutStatus() {
        return advancedCheckoutStatus;
    }

    /** The shop's name, such as "harbor-street" for harbor-street.myshopify.com. */
    public String getShop() {
        return shop;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public EAStore getStore() {
        return store;
    }

    /** A Buy client for the shop, at the domain that EAUtils.getShopifyShopDomain gives. */
    public BuyClient newBuyClient(Context context, String applicationName) {
        return new BuyClientBuilder().shopDomain(EAUtils.getShopifyShopDomain(context, shop)).apiKey(apiKey)
                .appId(appId).applicationName(applicationName).build();
    }
}
