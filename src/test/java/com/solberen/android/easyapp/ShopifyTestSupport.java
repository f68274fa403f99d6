/*
 * Drives the app's Shop tab and native checkout in Robolectric, in a set order: open Shop, add
 * products, open the checkout summary from the toolbar's cart item, then open, fill and save the
 * summary's editors. Each helper waits with waitUntil for the state it needs, so calls chain
 * without sleeps. Dialogs are found by fragment tag, and alerts as Robolectric's latest dialog.
 * The store module's static cart is shared by every test and is emptied before each.
 */
package com.solberen.android.easyapp;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeCheckoutSummaryModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeProductModuleFragment;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user's steps through the Shop tab and the checkout, from the app's start, with the shop of
 * the stand-in back end.
 */
public abstract class ShopifyTestSupport extends AppTestSupport {
    /**
     * Row positions in the Shop tab's list, passed as addToCart's row; they follow the order in
     * which the products are listed.
     */
    static final int TOTE = 0;
    static final int BOTTLE = 1;
    static final int GIFT_CARD = 2;

    @Before
    public void newUsersCart() {
        // A static field outlives each test's activity; clearing it keeps one test's items out of
        // the next.
        EAShopifyStoreModule.nativeShopifyCart.clear();
    }

    protected EABaseMain openShop() {
        EABaseMain main = launchApp();
        openModule(main, "Shop");
        // The list is dropped; main is returned only after shownList has run on the Shop tab.
        shownList(main);
        return main;
    }

    /** Opens the product of that row of the Shop tab, adds it to the cart that often, and goes back. */
    protected static void addToCart(EABaseMain main, int row, int times) {
        tapRow(shownList(main), row);
        // The wait needs the button enabled as well as the product fragment shown, so the clicks
        // below reach a button that can act.
        waitUntil("the product", () -> mainContent(main) instanceof EAShopifyStoreNativeProductModuleFragment
                && mainContent(main).getView().findViewById(R.id.product_add_to_cart).isEnabled());
        for (int i = 0; i < times; i++) {
            mainContent(main).getView().findViewById(R.id.product_add_to_cart).performClick();
        }
        pressBack(main);
        shownList(main);
    }

    protected static MenuItem cart(EABaseMain main) {
        MenuItem[] cart = new MenuItem[1];
        waitUntil("the cart", () -> {
            // The cart is the toolbar menu item with id 0, and it is taken only once its title
            // reads Cart; until then the wait goes on.
            cart[0] = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(0);
            return cart[0] != null && "Cart".contentEquals(cart[0].getTitle());
        });
        return cart[0];
    }

    /** The count on the cart, or "" when it shows none. */
    protected static String cartCount(EABaseMain main) {
        TextView count = (TextView) cart(main).getActionView().findViewById(R.id.qtyCircle);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Taps the cart and waits for the checkout summary with its lines and totals. */
    protected static EAShopifyStoreNativeCheckoutSummaryModuleFragment openSummary(EABaseMain main) {
        cart(main).getActionView().findViewById(R.id.nativeCartImage).performClick();
        waitUntil("the checkout summary", () -> {
            Fragment summary = dialog(main, "checkout summary");
            return summary != null && summary.getView() != null && text(summary, R.id.cart_grand_total).length() > 0
                    && ((ListView) summary.getView().findViewById(R.id.checkout_summary_items_list_view)).getAdapter() != null;
        });
        return (EAShopifyStoreNativeCheckoutSummaryModuleFragment) dialog(main, "checkout summary");
    }

    protected static Fragment dialog(EABaseMain main, String tag) {
        // Any fragment with that tag counts, dialog or not; null tells callers that the dialog has
        // closed.
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    protected static boolean shown(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the summary, a second after the last tap, as its screens ignore quicker taps. */
    protected static void tap(View view) {
        // idleFor moves Robolectric's main looper clock on 1.1 s and runs what falls due, giving
        // the one-second gap with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        waitUntil("the tap", () -> true);
    }

    /** Opens the editor that the summary's box opens, once it has the checkout. */
    protected static DialogFragment openEditor(EABaseMain main, Fragment summary, int box, String tag) {
        tap(summary.getView().findViewById(box));
        waitUntil(tag, () -> dialog(main, tag) != null && dialog(main, tag).getView() != null
                && dialog(main, tag).getView().findViewById(R.id.checkout_editor_save).isEnabled());
        return (DialogFragment) dialog(main, tag);
    }

    protected static void type(Fragment fragment, int id, String value) {
        ((EditText) fragment.getView().findViewById(id)).setText(value);
    }

    protected static void enterBillingAddress(EABaseMain main, Fragment summary) {
        Fragment billing = openEditor(main, summary, R.id.billing_address_container, "edit billing");
        type(billing, R.id.address_first_name, "Ana");
        type(billing, R.id.address_last_name, "Reyes");
        type(billing, R.id.address_email, "ana@example.com");
        type(billing, R.id.address_address1, "12 Harbor Street");
        type(billing, R.id.address_city, "Portland");
        // A two-letter lower-case province; the back end's address handling uppercases any
        // two-letter province into province_code.
        type(billing, R.id.address_province, "me");
        type(billing, R.id.address_zip, "04101");
        type(billing, R.id.address_country, "United States");
        type(billing, R.id.address_phone, "2075550100");
        billing.getView().findViewById(R.id.checkout_editor_save).performClick();
        // Done once the editor is gone, the billing name shows the first and last names joined,
        // and a grand total shows.
        waitUntil("the billing address in the summary", () -> dialog(main, "edit billing") == null
                && text(summary, R.id.checkoutSummaryBillingName).equals("Ana Reyes") && text(summary, R.id.cart_grand_total).length() > 0);
    }

    /** Enters a card; returns the card editor when the card was refused, else null. */
    protected static Fragment enterCard(EABaseMain main, Fragment summary, String number) {
        Fragment card = openEditor(main, summary, R.id.payment_container, "payment");
        type(card, R.id.card_number, number);
        type(card, R.id.card_name, "Ana Reyes");
        type(card, R.id.card_month, "12");
        // A far-off year passes the back end's expiry check, which needs a later year, or this
        // year with a month not yet past.
        type(card, R.id.card_year, "2099");
        type(card, R.id.card_cvv, "123");
        card.getView().findViewById(R.id.checkout_editor_save).performClick();
        // Waits for either answer: the editor closing when the card is accepted, or its card_error
        // view shown when it is refused.
        waitUntil("the card's answer", () -> dialog(main, "payment") == null || shown(card, R.id.card_error));
        if (dialog(main, "payment") != null) {
            return card;
        }
        // substring(12) drops the first twelve characters, so a 16-digit 1234567812345678 gives
        // 5678; a number of fewer than 12 characters throws.
        waitUntil("the card in the summary", () -> text(summary, R.id.cardLastFourDigits).endsWith(number.substring(12)));
        return null;
    }

    /** The text of the alert on top. */
    protected static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if no dialog was ever shown; returns null when the latest dialog has no
        // pos_neg_text view or is no longer showing.
        assertNotNull(dialog);
        TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
        return text == null || !dialog.isShowing() ? null : text.getText().toString();
    }

    protected static void dismissAlert() {
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.pn_pos_button));
    }
}
