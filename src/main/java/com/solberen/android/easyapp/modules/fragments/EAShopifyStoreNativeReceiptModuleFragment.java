/*
 * Shows a receipt after payment. onCreateView rebuilds the checkout from its JSON argument with
 * Gson and fills the order name, one text line per line item, the total and the confirmation
 * email. The only way out is the Done handler. It closes this dialog and also its target fragment
 * when that target is a DialogFragment.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.LineItem;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The receipt of a paid checkout (argument "checkout", the checkout as JSON): the order, its
 * lines, the total and where the confirmation goes. Back does nothing here; Done closes it and
 * the checkout summary under it.
 */
public class EAShopifyStoreNativeReceiptModuleFragment extends EAUIDialogFragment {

    public static EAShopifyStoreNativeReceiptModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeReceiptModuleFragment frag = new EAShopifyStoreNativeReceiptModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.EAShopifyDialog);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shopify_receipt, container, false);
        // Expects the "checkout" argument to hold a Checkout in the JSON form Gson writes.
        Checkout checkout = new Gson().fromJson(getArguments().getString("checkout"), Checkout.class);
        ((TextView) view.findViewById(R.id.receipt_title)).setText(R.string.shopifyReceiptTitle);
        TextView order = (TextView) view.findViewById(R.id.receipt_order);
        // A checkout without an order hides the order line.
        if (checkout.getOrder() != null) {
            order.setText(getString(R.string.shopifyOrderNumber, checkout.getOrder().getName()));
        } else {
            order.setVisibility(View.GONE);
        }
        StringBuilder lines = new StringBuilder();
        for (LineItem line : checkout.getLineItems()) {
            // A newline goes before each line but the first, e.g. "2 × Mug  " plus the formatted
            // price, then a newline before the next item.
            lines.append(lines.length() == 0 ? "" : "\n").append(line.getQuantity()).append(" × ").append(line.getTitle())
                    .append("  ").append(getString(R.string.shopifyCurrency, line.getPrice()));
        }
        ((TextView) view.findViewById(R.id.receipt_lines)).setText(lines);
        ((TextView) view.findViewById(R.id.receipt_total)).setText(getString(R.string.shopifyReceiptTotal, checkout.getTotalPrice()));
        ((TextView) view.findViewById(R.id.receipt_email)).setText(getString(R.string.shopifyReceiptEmail, checkout.getEmail()));
        view.findViewById(R.id.receipt_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the target before dismissing this dialog.
                Fragment summary = getTargetFragment();
                dismiss();
                // Only a DialogFragment target is closed; with no target, only the receipt closes.
                if (summary instanceof DialogFragment) {
                    ((DialogFragment) summary).dismiss();
                }
            }
        });
        return view;
    }

    /**
     * Module data is not used here; everything comes from the arguments.
     */
    @Override
    public void dataReceived(EAWidget widget) {
    }
}
