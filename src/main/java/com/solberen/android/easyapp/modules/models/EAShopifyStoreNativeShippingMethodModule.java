package com.solberen.android.easyapp.modules.models;

/**
 * The Shop module's data (module 61) as the shipping method list reads it.
 */
public class EAShopifyStoreNativeShippingMethodModule extends EAShopifyStoreModule {
}
