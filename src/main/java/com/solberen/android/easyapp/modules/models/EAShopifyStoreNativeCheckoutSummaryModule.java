package com.solberen.android.easyapp.modules.models;

/**
 * The Shop module's data (module 61) as the checkout summary reads it.
 */
public class EAShopifyStoreNativeCheckoutSummaryModule extends EAShopifyStoreModule {
}
