/*
 * Shows and saves the shipping address of a Shopify checkout, on top of the address form of its
 * base class. When the checkout arrives, the form is filled from its shipping address. If the
 * checkout also has a billing address, a check box appears, and while it is ticked the address
 * fields are hidden. On save, a ticked box copies the billing address into the shipping address
 * and an unticked one reads the form; the checkout is saved only when that gives an address.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.solberen.android.easyapp.R;

/**
 * The checkout's shipping address, opened from the checkout summary: the billing address, when
 * the checkout has one and the box is ticked, or one of its own.
 */
public class EAShopifyStoreNativeShippingAddressModuleFragment extends EAShopifyStoreNativeAddressModuleFragment {

    public static EAShopifyStoreNativeShippingAddressModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeShippingAddressModuleFragment frag = new EAShopifyStoreNativeShippingAddressModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    protected int getTitle() {
        return R.string.shopifyShippingAddressTitle;
    }

    @Override
    protected void checkoutReceived(Checkout checkout) {
        fillForm(checkout.getShippingAddress());
        if (checkout.getBillingAddress() != null) {
            CheckBox same = sameAsBilling();
            same.setVisibility(View.VISIBLE);
            same.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    mView.findViewById(R.id.address_fields).setVisibility(checked ? View.GONE : View.VISIBLE);
                }
            });
            // The box is ticked only when the checkout has no shipping address yet. The listener
            // is attached before this call, so if the call changes the box's state, the fields are
            // hidden or shown at once.
            same.setChecked(checkout.getShippingAddress() == null);
        }
    }

    @Override
    protected void save() {
        Address address = sameAsBilling().isChecked() ? mCheckout.getBillingAddress() : readForm();
        // A null address skips both setting and saving. It can come from readForm, or from a
        // ticked box when the checkout has no billing address.
        if (address != null) {
            mCheckout.setShippingAddress(address);
            saveCheckout();
        }
    }

    private CheckBox sameAsBilling() {
        return (CheckBox) mView.findViewById(R.id.address_same_as_billing);
    }
}
