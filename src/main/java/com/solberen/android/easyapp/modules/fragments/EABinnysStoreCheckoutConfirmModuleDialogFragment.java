/*
 * Builds the checkout confirmation from arguments and shared preferences alone, with no server
 * call. When a ccFullName argument is present, the details line shows the guest's name, e-mail and
 * phone; otherwise it shows the stored account e-mail. The store name from preferences goes into
 * both the toolbar and the details line. The total is recomputed from the cart JSON kept under
 * binnysCart, which the product page writes.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.helpers.BinnysProduct;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * The checkout confirmation: the guest's name, e-mail and phone that it is handed ("ccFullName",
 * "ccEmail", "ccPhoneNumber"), or the signed-in account, with the pickup store and the total of
 * the cart's available lines.
 */
public class EABinnysStoreCheckoutConfirmModuleDialogFragment extends EABinnysStoreDialogFragment {

    public static EABinnysStoreCheckoutConfirmModuleDialogFragment newInstance(Bundle b) {
        EABinnysStoreCheckoutConfirmModuleDialogFragment frag = new EABinnysStoreCheckoutConfirmModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.binnys_checkout_confirm;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        String storeName = settings.getString("binnysCurrentStoreName", null);
        setupToolbar(view, getString(R.string.binnysStoreCheckout, storeName));

        // An empty bundle stands in when no arguments were given, which leads to the signed-in
        // branch.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The presence of ccFullName alone selects the guest branch; ccEmail and ccPhoneNumber are
        // then joined under it on separate lines.
        String who = args.getString("ccFullName") != null
                ? args.getString("ccFullName") + "\n" + args.getString("ccEmail") + "\n" + args.getString("ccPhoneNumber")
                : settings.getString("binnysAccountEmailAddress", "");
        ((TextView) view.findViewById(R.id.binnys_confirm_details)).setText(
                getString(R.string.binnysConfirmDetails, who, storeName));

        // The cart is a JSON map from product id to product. The "{}" default turns a missing cart
        // into an empty map, giving a total of zero.
        HashMap<Integer, BinnysProduct> cart = new Gson().fromJson(settings.getString("binnysCart", "{}"),
                new TypeToken<HashMap<Integer, BinnysProduct>>() {}.getType());
        // BigDecimal keeps cents exact: two bottles at 19.99 add up to exactly 39.98.
        BigDecimal total = BigDecimal.ZERO;
        for (BinnysProduct product : cart.values()) {
            // Only lines whose availability is InStock or Limited count; any other level adds
            // nothing to the total.
            if ("InStock".equals(product.getAvailability()) || "Limited".equals(product.getAvailability())) {
                // For a line priced 24.99, on sale at 19.99, with quantity 3, the sale price is
                // taken and the line adds 59.97.
                BigDecimal price = product.getIsOnSale() ? product.getSalePrice() : product.getPrice();
                total = total.add(price.multiply(BigDecimal.valueOf(product.getQuantity())));
            }
        }
        ((TextView) view.findViewById(R.id.binnys_confirm_total)).setText(getString(R.string.binnysCurrency, total));
        return view;
    }
}
