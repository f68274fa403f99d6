/*
 * Holds the form logic shared by the address screens. onCreateView inflates the address layout and
 * shows the subclass's title. fillForm copies an address from the checkout into the fields, and
 * readForm turns the fields back into an Address. Each required field is checked, so every empty
 * one is marked at once, and values are trimmed on reading.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.shopify.buy.model.Address;
import com.solberen.android.easyapp.R;

/**
 * Base of the two address screens of the checkout: a form of the address that the checkout
 * already has, if any, and Save, which refuses a form with a required field empty.
 */
public abstract class EAShopifyStoreNativeAddressModuleFragment extends EAShopifyStoreNativeCheckoutEditorFragment {
    private static final int[] REQUIRED = {R.id.address_first_name, R.id.address_last_name, R.id.address_address1,
            R.id.address_city, R.id.address_province, R.id.address_zip, R.id.address_country};
    protected View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shopify_address, container, false);
        ((TextView) mView.findViewById(R.id.address_title)).setText(getTitle());
        return mView;
    }

    protected abstract int getTitle();

    protected void fillForm(Address address) {
        // A checkout with no address yet leaves the form as the layout gives it.
        if (address == null) {
            return;
        }
        text(R.id.address_first_name).setText(address.getFirstName());
        text(R.id.address_last_name).setText(address.getLastName());
        text(R.id.address_address1).setText(address.getAddress1());
        text(R.id.address_address2).setText(address.getAddress2());
        text(R.id.address_city).setText(address.getCity());
        text(R.id.address_province).setText(address.getProvince());
        text(R.id.address_zip).setText(address.getZip());
        text(R.id.address_country).setText(address.getCountry());
        text(R.id.address_phone).setText(address.getPhone());
    }

    /**
     * The form's address, or null after marking the required fields that are empty.
     */
    protected Address readForm() {
        boolean complete = true;
        for (int id : REQUIRED) {
            // Uses &= rather than && so filledIn runs on every field and marks each empty one, not
            // only the first.
            complete &= filledIn(text(id));
        }
        if (!complete) {
            return null;
        }
        Address address = new Address();
        address.setFirstName(value(R.id.address_first_name));
        address.setLastName(value(R.id.address_last_name));
        address.setAddress1(value(R.id.address_address1));
        address.setAddress2(value(R.id.address_address2));
        address.setCity(value(R.id.address_city));
        address.setProvince(value(R.id.address_province));
        address.setZip(value(R.id.address_zip));
        address.setCountry(value(R.id.address_country));
        address.setPhone(value(R.id.address_phone));
        return address;
    }

    protected boolean filledIn(EditText field) {
        // Text of only whitespace counts as empty, e.g. "   " trims to "" and gets the error.
        if (TextUtils.isEmpty(field.getText().toString().trim())) {
            field.setError(getString(R.string.shopifyRequired));
            return false;
        }
        return true;
    }

    protected EditText text(int id) {
        // Works only after onCreateView has set mView.
        return (EditText) mView.findViewById(id);
    }

    protected String value(int id) {
        return text(id).getText().toString().trim();
    }
}
