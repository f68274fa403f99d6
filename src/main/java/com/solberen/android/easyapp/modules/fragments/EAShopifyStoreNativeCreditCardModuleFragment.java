/*
 * Lets the user enter a card for the checkout summary. save checks that every field is filled,
 * builds a CreditCard from the trimmed values, and stores it through the base class's Buy client
 * under the checkout token. On success it gives the summary the token as JSON, the last four
 * digits and the brand from cardType, then closes. On failure it shows the card error view and
 * stays open. The checkout's own data is not displayed, so checkoutReceived does nothing.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.PaymentToken;
import com.solberen.android.easyapp.R;

/**
 * The card that pays for the checkout, opened from the checkout summary. Save hands the card to
 * the shop's card vault and gives the summary the payment token, the card's last four digits and
 * its brand; a card that the vault refuses stays here with a message.
 */
public class EAShopifyStoreNativeCreditCardModuleFragment extends EAShopifyStoreNativeCheckoutEditorFragment {
    /**
     * All five card fields are required by save.
     */
    private static final int[] FIELDS = {R.id.card_number, R.id.card_name, R.id.card_month, R.id.card_year, R.id.card_cvv};
    /**
     * Set in onCreateView; save and value read the fields through it.
     */
    private View mView;

    public static EAShopifyStoreNativeCreditCardModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeCreditCardModuleFragment frag = new EAShopifyStoreNativeCreditCardModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.shopify_credit_card, container, false);
        ((TextView) mView.findViewById(R.id.card_title)).setText(R.string.shopifyCreditCardTitle);
        return mView;
    }

    @Override
    protected void checkoutReceived(Checkout checkout) {
    }

    @Override
    protected void save() {
        boolean complete = true;
        for (int id : FIELDS) {
            EditText field = (EditText) mView.findViewById(id);
            // Each empty field gets its own error mark, not only the first one found.
            if (value(id).length() == 0) {
                field.setError(getString(R.string.shopifyRequired));
                complete = false;
            }
        }
        if (!complete) {
            return;
        }
        // Spaces and dashes are removed, e.g. "1234 5678-9012" becomes "123456789012".
        final String number = value(R.id.card_number).replaceAll("[ -]", "");
        String name = value(R.id.card_name);
        // The name is split at its last space, so "A B C" gives first name "A B" and last name
        // "C"; a single word is the first name with an empty last name.
        int lastSpace = name.lastIndexOf(' ');
        CreditCard card = new CreditCard();
        card.setNumber(number);
        card.setFirstName(lastSpace < 0 ? name : name.substring(0, lastSpace));
        card.setLastName(lastSpace < 0 ? "" : name.substring(lastSpace + 1));
        card.setMonth(value(R.id.card_month));
        card.setYear(value(R.id.card_year));
        card.setVerificationValue(value(R.id.card_cvv));
        buyClient.storeCreditCard(card, checkoutToken, new Callback<PaymentToken>() {
            @Override
            public void success(PaymentToken paymentToken) {
                if (isAdded()) {
                    // Math.max keeps a number shorter than four digits whole, e.g. "123" gives
                    // "123", while "123456" gives "3456".
                    String lastFour = number.substring(Math.max(0, number.length() - 4));
                    // The payment token is serialized with Gson so it fits the summary's string
                    // parameter.
                    getSummary().updatePaymentStuff(checkoutToken, lastFour, cardType(number), new Gson().toJson(paymentToken));
                    dismiss();
                }
            }

            @Override
            public void failure(BuyClientError error) {
                if (isAdded()) {
                    mView.findViewById(R.id.card_error).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Trims the text, so a field holding only spaces counts as empty in save.
     */
    private String value(int id) {
        return ((EditText) mView.findViewById(id)).getText().toString().trim();
    }

    /**
     * The brand by the number's first digits, as the summary names them; "" when unknown.
     */
    static String cardType(String number) {
        // The prefixes are tested top down and the first match wins, e.g. "5105…" is mastercard,
        // "371…" is amex and "3530…" is jcb.
        if (number.startsWith("4")) {
            return "visa";
        } else if (number.matches("(5[1-5]|2[2-7]).*")) {
            return "mastercard";
        } else if (number.matches("3[47].*")) {
            return "amex";
        } else if (number.matches("(6011|65|64[4-9]).*")) {
            return "discover";
        } else if (number.matches("(36|38|30[0-5]).*")) {
            return "dinersclub";
        } else if (number.matches("35.*")) {
            return "jcb";
        }
        return "";
    }
}
