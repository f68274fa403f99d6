/*
 * An end-to-end Robolectric test of a purchase from the Shopify shop tab, run against the test
 * backend. It goes through the product list and cart, the summary's lines and totals, addresses,
 * card and shipping rate. A first order fails because the shop takes no payment. Once the backend
 * marks the checkout paid, the order is placed and the receipt is shown. The test then checks that
 * the cart is cleared, that the purchase reaches analytics, and that only Done closes the receipt.
 * Its static helpers lines, openShippingMethods and rowText are package-visible and also used by
 * ShopifyCheckoutRulesTest.
 */
package com.solberen.android.easyapp;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;
import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopifyCheckoutTest extends ShopifyTestSupport {

    @Test
    public void aNewUserBuysFromTheShopTabAndGetsAReceiptOnceThePaymentIsTaken() {
        EABaseMain main = openShop();
        ListView products = shownList(main);
        assertEquals(3, products.getAdapter().getCount());
        assertEquals("Harbor Street Tote", rowText(products, TOTE, R.id.ea_row_text));
        assertEquals("$18.00", rowText(products, TOTE, R.id.ea_row_detail));
        // An empty cart shows no count at all, not "0".
        assertEquals("", cartCount(main));

        // two totes and a blue bottle
        addToCart(main, TOTE, 2);
        assertEquals("2", cartCount(main));
        addToCart(main, BOTTLE, 1);
        assertEquals("3", cartCount(main));

        // the summary: its lines and totals; no card, address or shipping yet
        Fragment summary = openSummary(main);
        waitUntil("the lines", () -> lines(summary).getCount() == 2);
        assertEquals("Cart Overview (3)", text(summary, R.id.cartOverview));
        // The summary lines come in the order the products were added: tote first, bottle second.
        View tote = lines(summary).getView(0, null, null);
        assertEquals("Harbor Street Tote", ((android.widget.TextView) tote.findViewById(R.id.cart_line_item_title)).getText().toString());
        assertEquals("$18.00", ((android.widget.TextView) tote.findViewById(R.id.cart_line_item_price)).getText().toString());
        assertEquals("2", ((android.widget.TextView) tote.findViewById(R.id.cart_line_item_qty)).getText().toString());
        View bottle = lines(summary).getView(1, null, null);
        assertEquals("Blue", ((android.widget.TextView) bottle.findViewById(R.id.cart_line_item_options)).getText().toString());
        assertEquals("1", ((android.widget.TextView) bottle.findViewById(R.id.cart_line_item_qty)).getText().toString());
        assertEquals("$48.50", text(summary, R.id.cart_carttotal));
        assertEquals("$48.50", text(summary, R.id.cart_subtotal));
        // Tax is 8% of the $48.50 subtotal (2 × $18.00 + $12.50), which is $3.88. The grand total
        // is $48.50 + $3.88 + $0.00 = $52.38.
        assertEquals("$3.88", text(summary, R.id.cart_taxes));
        assertEquals("$0.00", text(summary, R.id.cart_shipping));
        assertEquals("$52.38", text(summary, R.id.cart_grand_total));
        assertEquals("Tap to add a card", text(summary, R.id.cardLastFourDigits));
        assertEquals("No shipping address selected", text(summary, R.id.shippingAddressText));

        // addresses and card; the shipping address is the billing one, and the cheapest rate is taken
        enterBillingAddress(main, summary);
        assertEquals("ME, 04101", text(summary, R.id.checkoutSummaryBillingStateZip));
        assertEquals("ana@example.com", text(summary, R.id.checkoutSummaryBillingEmail));
        // A null result means the card screen closed and the card was accepted.
        assertNull(enterCard(main, summary, "4242424242424242"));
        assertEquals("Card ending in 4242", text(summary, R.id.cardLastFourDigits));
        Fragment shipping = openEditor(main, summary, R.id.shipping_address_container, "shipping address");
        // The shipping editor starts with "same as billing" ticked, so saving it unchanged ships
        // to the billing address.
        assertTrue(((android.widget.CheckBox) shipping.getView().findViewById(R.id.address_same_as_billing)).isChecked());
        shipping.getView().findViewById(R.id.checkout_editor_save).performClick();
        waitUntil("the cheapest shipping rate", () -> text(summary, R.id.checkoutSummaryShippingType).equals("Shipping: Economy")
                && text(summary, R.id.cart_grand_total).equals("$56.88"));
        assertEquals("Shipping address: same as billing", text(summary, R.id.shippingAddressText));
        assertEquals("$4.50", text(summary, R.id.cart_shipping));

        // another shipping rate
        Fragment methods = openShippingMethods(main, summary);
        ListAdapter rates = ((ListView) methods.getView().findViewById(R.id.shipping_methods_list_view)).getAdapter();
        // Row 2 is Express. Tapping it should close the method dialog and put $14.00 in place of
        // $4.50: $48.50 + $3.88 + $14.00 = $66.38.
        tap(rates.getView(2, null, null));
        waitUntil("the chosen shipping rate", () -> dialog(main, "shipping method") == null
                && text(summary, R.id.checkoutSummaryShippingType).equals("Shipping: Express") && text(summary, R.id.cart_grand_total).equals("$66.38"));
        assertEquals("$14.00", text(summary, R.id.cart_shipping));

        // the shop takes no payment: the summary says the card could not be charged and stays
        tap(summary.getView().findViewById(R.id.submit_order_button));
        // The alert is waited for until it holds text, not merely until one exists.
        waitUntil("the answer to the order", () -> alert() != null && !alert().equals(""));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shopifyCannotVerifyCard), alert());
        assertNull(dialog(main, "receipt"));
        // The failed order keeps all 3 units in the cart.
        assertEquals(3, EAShopifyStoreModule.nativeShopifyCart.getSize());
        dismissAlert();

        // once the payment is taken, the order reaches the receipt
        backend.shop.setPaid(backend.shop.getLastCheckoutToken());
        tap(summary.getView().findViewById(R.id.submit_order_button));
        waitUntil("the receipt", () -> dialog(main, "receipt") != null && dialog(main, "receipt").getView() != null);
        Fragment receipt = dialog(main, "receipt");
        assertEquals("Order #1001", text(receipt, R.id.receipt_order));
        assertEquals("Total paid: $66.38", text(receipt, R.id.receipt_total));
        assertEquals("2 × Harbor Street Tote  $18.00\n1 × Clinic Water Bottle  $12.50", text(receipt, R.id.receipt_lines));
        assertEquals("A confirmation goes to ana@example.com.", text(receipt, R.id.receipt_email));
        // A placed order empties the cart, and the badge goes back to blank.
        assertEquals(0, EAShopifyStoreModule.nativeShopifyCart.getSize());
        assertEquals("", cartCount(main));

        // the purchase is reported to analytics
        Tracker tracker = ((EABaseApplication) main.getApplication()).getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER, "");
        List<Map<String, String>> purchases = new ArrayList<>();
        for (Map<String, String> hit : tracker.getSentHits()) {
            // Analytics hits are kept only when their product action is purchase. Exactly one is
            // expected, with revenue 66.38, the grand total paid.
            if ("purchase".equals(hit.get("&pa"))) {
                purchases.add(hit);
            }
        }
        assertEquals(1, purchases.size());
        assertEquals("66.38", purchases.get(0).get("&tr"));
        assertEquals("transaction", purchases.get(0).get("&cd"));

        // Back does nothing on the receipt; Done closes it and the summary
        Dialog receiptWindow = ((DialogFragment) receipt).getDialog();
        receiptWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        receiptWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil("Back", () -> true);
        // The receipt must still be attached and showing after Back.
        assertTrue(receipt.isAdded());
        assertTrue(receiptWindow.isShowing());
        tap(receipt.getView().findViewById(R.id.receipt_done));
        // Done closes the receipt and the checkout summary together, returning to the shop's
        // 3-product list.
        waitUntil("the shop again", () -> dialog(main, "receipt") == null && dialog(main, "checkout summary") == null);
        assertFalse(receiptWindow.isShowing());
        assertEquals(3, shownList(main).getAdapter().getCount());
    }

    /**
     * The summary's list is looked up each time, so callers always read the adapter currently set.
     */
    static ListAdapter lines(Fragment summary) {
        return ((ListView) summary.getView().findViewById(R.id.checkout_summary_items_list_view)).getAdapter();
    }

    /**
     * The tap opens the dialog asynchronously. The wait covers three steps: the fragment is added,
     * its view exists, and its rate list has an adapter.
     */
    static Fragment openShippingMethods(EABaseMain main, Fragment summary) {
        tap(summary.getView().findViewById(R.id.shippingMethodContainer));
        waitUntil("the shipping rates", () -> dialog(main, "shipping method") != null && dialog(main, "shipping method").getView() != null
                && ((ListView) dialog(main, "shipping method").getView().findViewById(R.id.shipping_methods_list_view)).getAdapter() != null);
        return dialog(main, "shipping method");
    }

    static String rowText(ListView list, int position, int id) {
        // Unlike rateText in the rules test, the list itself is passed as the parent when the row
        // is built.
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
