/*
 * Robolectric tests of the rules around the Shopify checkout summary, run against the test shop
 * backend through ShopifyTestSupport's helpers. The tests cover which summary sections are hidden
 * for a single untaxed line with nothing to ship. They cover how shipping is blocked until an
 * address exists, and how the cheapest rate is then chosen. They check that an unverifiable or
 * declined card leaves the cart intact, and that a checkout the shop cannot give, or one without
 * an address, shows a message and stops the progress dialog. loading, rateText and day are local
 * helpers for these checks.
 */
package com.solberen.android.easyapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeCheckoutSummaryModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeShippingMethodModuleFragment;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopifyCheckoutRulesTest extends ShopifyTestSupport {

    @Test
    public void oneLineHidesTheCartTotalAnUntaxedLineHidesTheTaxAndNothingToShipHidesShipping() {
        EABaseMain main = openShop();
        addToCart(main, GIFT_CARD, 2);
        Fragment summary = openSummary(main);
        waitUntil("the line", () -> ShopifyCheckoutTest.lines(summary).getCount() == 1);

        // The overview counts units, not lines: 2 gift cards on 1 line give "(2)".
        assertEquals("Cart Overview (2)", text(summary, R.id.cartOverview));
        assertFalse(shown(summary, R.id.cart_total_container));
        assertFalse(shown(summary, R.id.tax_container));
        assertFalse(shown(summary, R.id.discount_container));
        assertFalse(shown(summary, R.id.shipping_address_container));
        assertFalse(shown(summary, R.id.shippingMethodContainer));
        // Two gift cards at $25.00 make $50.00. With no tax and $0.00 shipping, the grand total
        // equals the subtotal.
        assertEquals("$50.00", text(summary, R.id.cart_subtotal));
        assertEquals("$0.00", text(summary, R.id.cart_shipping));
        assertEquals("$50.00", text(summary, R.id.cart_grand_total));
    }

    @Test
    public void shippingNeedsAnAddressThenTakesTheCheapestRateAndListsEachRatesDeliveryDays() {
        EABaseMain main = openShop();
        addToCart(main, TOTE, 1);
        Fragment summary = openSummary(main);

        // no address: neither a method nor the order can be had
        assertEquals("No shipping address selected", text(summary, R.id.checkoutSummaryShippingType));
        tap(summary.getView().findViewById(R.id.shippingMethodContainer));
        // Tapping the shipping method before an address only raises this alert. The check that
        // follows confirms no shipping method dialog was opened.
        assertEquals("Please choose a shipping address before a shipping method.", alert());
        assertNull(dialog(main, "shipping method"));
        dismissAlert();
        tap(summary.getView().findViewById(R.id.submit_order_button));
        assertEquals("Please add a shipping address and a shipping method before placing the order.", alert());
        dismissAlert();

        // an address of its own: shown in full, and the cheapest rate is chosen
        enterBillingAddress(main, summary);
        Fragment shipping = openEditor(main, summary, R.id.shipping_address_container, "shipping address");
        ((CheckBox) shipping.getView().findViewById(R.id.address_same_as_billing)).setChecked(false);
        type(shipping, R.id.address_first_name, "Luis");
        type(shipping, R.id.address_last_name, "Reyes");
        type(shipping, R.id.address_address1, "3 Pier Road");
        type(shipping, R.id.address_city, "Bath");
        type(shipping, R.id.address_province, "ME");
        type(shipping, R.id.address_zip, "04530");
        // The country is left empty on purpose. Saving should mark that field with an error and
        // keep the editor open.
        shipping.getView().findViewById(R.id.checkout_editor_save).performClick();
        waitUntil("the country is needed", () -> ((TextView) shipping.getView().findViewById(R.id.address_country)).getError() != null);
        assertNotNull(dialog(main, "shipping address"));
        type(shipping, R.id.address_country, "United States");
        shipping.getView().findViewById(R.id.checkout_editor_save).performClick();
        // The rate is picked without the user choosing one. Economy at $4.50 is expected because
        // it is the cheapest.
        waitUntil("the cheapest rate", () -> text(summary, R.id.checkoutSummaryShippingType).equals("Shipping: Economy")
                && text(summary, R.id.cart_shipping).equals("$4.50"));
        assertEquals("Shipping address", text(summary, R.id.shippingAddressText));
        assertTrue(shown(summary, R.id.checkoutShippingAddressDetails));
        assertEquals("Luis Reyes", text(summary, R.id.checkoutSummaryShippingName));
        assertEquals("$18.00", text(summary, R.id.cart_subtotal));
        assertEquals("$1.44", text(summary, R.id.cart_taxes));
        // $18.00 subtotal + $1.44 tax (8% of $18.00) + $4.50 shipping = $23.94.
        assertEquals("$23.94", text(summary, R.id.cart_grand_total));

        // the rates: a range of days, no estimate, one day
        ListAdapter rates = ((ListView) ShopifyCheckoutTest.openShippingMethods(main, summary).getView()
                .findViewById(R.id.shipping_methods_list_view)).getAdapter();
        // Row 0 is Standard at $6.00. Its delivery label is the dates 3 and 5 days from today,
        // joined by " - ".
        assertEquals(3, rates.getCount());
        assertEquals("Standard", rateText(rates, 0, R.id.shipping_rate_title));
        assertEquals("$6.00", rateText(rates, 0, R.id.shipping_rate_price));
        assertEquals(day(3) + " - " + day(5), rateText(rates, 0, R.id.shipping_rate_delivery_rate_range));
        assertEquals("No delivery estimate", rateText(rates, 1, R.id.shipping_rate_delivery_rate_range));
        assertEquals(day(1), rateText(rates, 2, R.id.shipping_rate_delivery_rate_range));
    }

    @Test
    public void aCardThatCannotBeVerifiedLeavesTheOrderUnplaced() {
        EABaseMain main = openShop();
        addToCart(main, TOTE, 1);
        Fragment summary = openSummary(main);
        enterBillingAddress(main, summary);
        openEditor(main, summary, R.id.shipping_address_container, "shipping address").getView()
                .findViewById(R.id.checkout_editor_save).performClick();
        waitUntil("the shipping rate", () -> text(summary, R.id.cart_shipping).equals("$4.50"));

        // no card at all
        tap(summary.getView().findViewById(R.id.submit_order_button));
        // The shop's answer arrives asynchronously, so the test waits for an alert rather than
        // checking at once.
        waitUntil("the answer to the order", () -> alert() != null);
        assertEquals("Your card could not be verified. Please check it or use another card.", alert());
        dismissAlert();

        // a number that is no card's: the vault refuses it and the card screen stays
        Fragment refused = enterCard(main, summary, "4242424242424241");
        // enterCard returns the card screen when that screen is still open, as it is after a
        // refusal.
        assertNotNull(refused);
        assertTrue(shown(refused, R.id.card_error));
        Dialog cardWindow = ((DialogFragment) refused).getDialog();
        // A key press is sent as down then up. The pair closes the card dialog as Back would.
        cardWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        cardWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil("the summary again", () -> dialog(main, "payment") == null);
        // The refused number was never stored, so the summary still asks for a card.
        assertEquals("Tap to add a card", text(summary, R.id.cardLastFourDigits));

        // a card that the bank declines: stored, but the order is refused
        assertNull(enterCard(main, summary, "4000000000000002"));
        assertEquals("Card ending in 0002", text(summary, R.id.cardLastFourDigits));
        tap(summary.getView().findViewById(R.id.submit_order_button));
        waitUntil("the answer to the order", () -> alert() != null);
        assertEquals("Your card could not be verified. Please check it or use another card.", alert());
        assertNull(dialog(main, "receipt"));
        // The declined order leaves the cart untouched: still 1 item, and the badge still shows
        // "1".
        assertEquals(1, EAShopifyStoreModule.nativeShopifyCart.getSize());
        assertEquals("1", cartCount(main));
    }

    @Test
    public void aCheckoutTheShopCannotGiveEndsTheLoadingAndSaysSo() {
        EABaseMain main = openShop();
        // The token "expired" is not one the test backend issued. Fetching this checkout is
        // expected to fail.
        Bundle expired = new Bundle();
        expired.putString("storeName", "Shop");
        expired.putString("checkoutToken", "expired");
        EAShopifyStoreNativeCheckoutSummaryModuleFragment.newInstance(expired).show(main.getSupportFragmentManager(), "checkout summary");
        waitUntil("the message", () -> ShadowToast.showedToast("The shop could not be reached. Please try again."));
        // After the failure no progress dialog may still be showing.
        assertFalse(loading());
        EAShopifyStoreNativeShippingMethodModuleFragment.newInstance(expired).show(main.getSupportFragmentManager(), "shipping method");
        // The shipping method screen reports the same failure with its own toast, making two
        // toasts in all.
        waitUntil("the message again", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(loading());
    }

    @Test
    public void shippingMethodsOfACheckoutWithoutAnAddressAskForOneAndEndTheLoading() {
        EABaseMain main = openShop();
        addToCart(main, TOTE, 1);
        openSummary(main);
        Bundle bundle = new Bundle();
        bundle.putString("storeName", "Shop");
        // Opening the summary made a checkout on the backend. Its token is reused here for a
        // checkout that has no shipping address.
        bundle.putString("checkoutToken", backend.shop.getLastCheckoutToken());
        EAShopifyStoreNativeShippingMethodModuleFragment.newInstance(bundle).show(main.getSupportFragmentManager(), "shipping method");
        waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Please select a shipping address first".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(loading());
    }

    /**
     * A progress dialog counts as loading only while it is still showing. A dismissed one left in
     * Robolectric's list of shown dialogs does not count.
     */
    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static String rateText(ListAdapter rates, int position, int id) {
        // The row is built from scratch with no view to reuse and no parent, and the text is read
        // from it.
        return ((TextView) rates.getView(position, null, null).findViewById(id)).getText().toString();
    }

    private static String day(int fromToday) {
        // The format is month-day in the US locale, counted from the current clock. Example:
        // day(3) gives the date three days ahead, such as 03-15 on 03-12.
        return new SimpleDateFormat("MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(fromToday)));
    }
}
