/*
 * Billing address screen: the shared address form plus an email field, filled from the fetched
 * checkout and written back to it on save.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.View;

import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.solberen.android.easyapp.R;

/**
 * The checkout's billing address and the buyer's email, opened from the checkout summary.
 */
public class EAShopifyStoreNativeBillingAddressModuleFragment extends EAShopifyStoreNativeAddressModuleFragment {

    public static EAShopifyStoreNativeBillingAddressModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeBillingAddressModuleFragment frag = new EAShopifyStoreNativeBillingAddressModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    protected int getTitle() {
        return R.string.shopifyBillingAddressTitle;
    }

    @Override
    protected void checkoutReceived(Checkout checkout) {
        // The email field is shown only on this screen, because the shared form leaves it out.
        text(R.id.address_email).setVisibility(View.VISIBLE);
        text(R.id.address_email).setText(checkout.getEmail());
        fillForm(checkout.getBillingAddress());
    }

    @Override
    protected void save() {
        // The email is checked before and apart from readForm, so its error shows even when
        // readForm returns null.
        boolean hasEmail = filledIn(text(R.id.address_email));
        Address address = readForm();
        if (address != null && hasEmail) {
            // Both changes go into the fetched mCheckout, which saveCheckout then sends to the
            // shop.
            mCheckout.setBillingAddress(address);
            mCheckout.setEmail(value(R.id.address_email));
            saveCheckout();
        }
    }
}
