package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

/**
 * Base of the full-screen dialogs that the checkout summary opens to change its checkout. Each
 * loads the Shop module's data (module 61), fetches the checkout of its "checkoutToken" argument
 * through the shop's Buy client, and hands what it changed back to the summary, its target. Its
 * layout's Save button (checkout_editor_save) works once the checkout has come.
 */
public abstract class EAShopifyStoreNativeCheckoutEditorFragment extends EAUIDialogFragment {
    protected BuyClient buyClient;
    protected Checkout mCheckout;
    protected String mStoreName;
    protected String checkoutToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.EAShopifyDialog);
        mStoreName = getArguments().getString("storeName");
        checkoutToken = getArguments().getString("checkoutToken");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View save = view.findViewById(R.id.checkout_editor_save);
        save.setEnabled(mCheckout != null);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onStart() {
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreModule";
        super.onStart();
    }

    @Override
    public void dataReceived(EAWidget widget) {
        if (mCheckout != null) {
            return;
        }
        if (widget == null) {
            failed();
            return;
        }
        buyClient = ((EAShopifyStoreModule) widget).newBuyClient(getContext(), mStoreName);
        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                if (isAdded()) {
                    mCheckout = checkout;
                    checkoutReceived(checkout);
                    getView().findViewById(R.id.checkout_editor_save).setEnabled(true);
                }
            }

            @Override
            public void failure(BuyClientError error) {
                failed();
            }
        });
    }

    /**
     * Shows the checkout; from here on buyClient and mCheckout are set.
     */
    protected abstract void checkoutReceived(Checkout checkout);

    /**
     * Hands what the screen changed to the shop and the summary.
     */
    protected abstract void save();

    protected EAShopifyStoreNativeCheckoutSummaryModuleFragment getSummary() {
        return (EAShopifyStoreNativeCheckoutSummaryModuleFragment) getTargetFragment();
    }

    /**
     * Sends the changed checkout to the shop; the summary then shows it, and this closes.
     */
    protected void saveCheckout() {
        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                if (isAdded()) {
                    getSummary().updateBillingStuff(checkout.getToken());
                    dismiss();
                }
            }

            @Override
            public void failure(BuyClientError error) {
                failed();
            }
        });
    }

    protected void failed() {
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.shopifyLoadFailed, Toast.LENGTH_LONG).show();
        }
    }
}
