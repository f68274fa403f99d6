/*
 * Drives the store app's cart end to end under Robolectric with native graphics. A cart is either
 * built by adding a product from its page or written beforehand as JSON into shared preferences,
 * then opened from the main screen's cart icon. Each test waits for the grand total text before it
 * touches any rows. Rows are built straight from the list's adapter, so clicks on them reach the
 * adapter's own listeners. Checkout goes from the cart button through the login, name and
 * confirmation dialogs, and the last three tests check that a cart whose load fails still enables
 * its back button with the latest dialog hidden.
 */
package com.solberen.android.easyapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.Gson;
import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.fragments.helpers.BinnysProduct;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store app's cart and checkout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BinnysCartTest extends BinnysTestSupport {

    /**
     * Reads the text of a view inside a fragment's layout; the id must name a TextView or a
     * subclass of it, or the cast throws.
     */
    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    private static void tap(Fragment screen, int id) {
        // Goes through pause() before each click; performClick then runs the view's listener at
        // once.
        pause();
        screen.getView().findViewById(id).performClick();
    }

    /** The cart's rows once its total has come. */
    private static ListView cartRows(Fragment cart, String total) {
        // Polling on the total is how the tests tell that the cart has finished loading: the list
        // is returned only once the grand total reads exactly the given string, such as "$19.99"
        // for a single 1001.
        waitUntil("the total " + total, () -> text(cart, R.id.binnys_cart_grand_total).equals(total));
        return (ListView) cart.getView().findViewById(R.id.binnys_cart_listview);
    }

    private static View row(ListView rows, int position) {
        // Asks the adapter for a fresh row with no view to reuse, so this is not the row the list
        // shows, but its buttons still call the adapter's listeners; a test may keep the row and
        // click it again later.
        return rows.getAdapter().getView(position, null, rows);
    }

    /** A cart kept from an earlier visit: product id, quantity pairs. */
    private void keptCart(int... idsAndQuantities) {
        HashMap<Integer, BinnysProduct> cart = new HashMap<>();
        // Arguments come in pairs, id then quantity: keptCart(1001, 2, 1002, 1) makes two entries,
        // 1001 with 2 and 1002 with 1. An odd count reads past the array at i + 1, and a repeated
        // id replaces the earlier entry in the map.
        for (int i = 0; i < idsAndQuantities.length; i += 2) {
            // The name and size are made up from the id, and the image points at the backend's
            // /images/photo.png so that every row has a picture to load.
            cart.put(idsAndQuantities[i], new BinnysProduct(idsAndQuantities[i], "Product " + idsAndQuantities[i], "750ml",
                    backend.getBaseUrl() + "/images/photo.png", idsAndQuantities[i + 1]));
        }
        // commit() writes synchronously, so the cart is stored before the test enters the store
        // and opens the cart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("binnysCart", new Gson().toJson(cart)).commit();
    }

    private static void signedIn(String email, String token) {
        // Stores the account e-mail and token that checkout reads; commit() makes them visible to
        // the next read at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("binnysAccountEmailAddress", email).putString("binnysAccountToken", token).commit();
    }

    /** Lays the screen out at a phone's size. */
    private static boolean layOut(View window) {
        // Exact 720 by 1280 measure specs force the dialog's decor view to that size, so the rows
        // get non-zero widths and heights.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        // Always true so it can sit first in an && chain, laying the window out again on every
        // poll before the rows are checked.
        return true;
    }

    /** The row's product image as it is drawn, once loaded. */
    private static Bitmap image(View line) {
        ImageView view = (ImageView) line.findViewById(R.id.binnys_cart_item_image);
        // Until the ImageView holds a GlideDrawable, the image counts as not loaded and null keeps
        // the waiting condition false.
        if (!(view.getDrawable() instanceof GlideDrawable)) {
            return null;
        }
        // createBitmap throws on a zero width or height, which is why layOut runs ahead of image
        // in the waiting condition.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    private static Fragment openCart(EABaseMain main) {
        // Clicking the main screen's cart icon opens the cart as the dialog tagged "cart".
        main.findViewById(R.id.binnysCartImage).performClick();
        return dialog(main, "cart");
    }

    @Test
    public void guestPutsAProductInTheCartAndChecksOutToTheConfirmation() {
        EABaseMain main = enterStore("lakeview");
        ListView wines = (ListView) page(main, 0).getView().findViewById(R.id.binnys_store_products);
        // The store's first page lists three wines; row 0 is tapped only once all three are in the
        // adapter.
        waitUntil("the wines", () -> wines.getAdapter() != null && wines.getAdapter().getCount() == 3);
        tapRow(wines, 0);
        Fragment pdp = dialog(main, "pdp");
        // $19.99 is the price charged, and $24.99 is shown crossed out beside it.
        waitUntil("the price", () -> text(pdp, R.id.binnys_pdp_price).equals("$19.99"));
        assertEquals("$24.99", text(pdp, R.id.binnys_pdp_crossed_out_price));
        tap(pdp, R.id.binnys_add_to_cart_button);
        // The add button raises the product page's own cart counter to 1 before the cart is opened
        // from that counter.
        assertEquals("1", text(pdp, R.id.binnys_fake_cart_qty));
        tap(pdp, R.id.binnys_fake_cart);

        Fragment cart = dialog(main, "cart");
        View line = row(cartRows(cart, "$19.99"), 0);
        // The plus button makes the quantity 2, so the total goes from $19.99 to 2 × $19.99 =
        // $39.98.
        line.findViewById(R.id.binnys_cart_item_plus_button).performClick();
        cartRows(cart, "$39.98");
        tap(cart, R.id.binnys_cart_button);
        Fragment login = dialog(main, "cartlogin");
        // Checking out as a guest leads to the name form, whose three fields are filled below.
        tap(login, R.id.binnys_guest_button);
        Fragment name = dialog(main, "checkoutname");
        ((TextView) name.getView().findViewById(R.id.binnys_full_name_input)).setText("Pat Doe");
        ((TextView) name.getView().findViewById(R.id.binnys_email_input)).setText("pat@example.com");
        ((TextView) name.getView().findViewById(R.id.binnys_phone_input)).setText("312-555-0142");
        tap(name, R.id.binnys_name_continue_button);
        Fragment confirm = dialog(main, "checkoutconfirm");
        // The confirmation lists name, e-mail and phone on separate lines first; anything after
        // them is not checked.
        assertTrue(text(confirm, R.id.binnys_confirm_details).startsWith("Pat Doe\npat@example.com\n312-555-0142"));
        assertEquals("$39.98", text(confirm, R.id.binnys_confirm_total));
    }

    @Test
    public void salePricesCountAndAnUnavailableLineIsGreyAndLeftOutOfTheTotal() {
        // 1001 at quantity 2, and 1002 and 1003 at quantity 1 each.
        keptCart(1001, 2, 1002, 1, 1003, 1);
        Fragment cart = openCart(enterStore("lakeview"));
        // $52.97 is 2 × $19.99 for 1001 plus $12.99 for 1002; 1003 is unavailable and adds
        // nothing.
        ListView rows = cartRows(cart, "$52.97");
        View window = ((DialogFragment) cart).getDialog().getWindow().getDecorView();
        // The rows are the list's laid-out children here, not rows from row(), so the images
        // checked are the ones the list actually draws.
        waitUntil("the rows' images", () -> layOut(window) && rows.getChildCount() == 3 && image(rows.getChildAt(0)) != null
                && image(rows.getChildAt(1)) != null && image(rows.getChildAt(2)) != null);
        for (int i = 0; i < 3; i++) {
            View line = rows.getChildAt(i);
            // Rows are matched by title, not by position, so the check holds whatever order the
            // rows come in.
            boolean unavailable = ((TextView) line.findViewById(R.id.binnys_cart_item_title)).getText().toString().equals("Product 1003");
            assertEquals(unavailable ? View.VISIBLE : View.GONE, line.findViewById(R.id.binnys_cart_item_not_available).getVisibility());
            int pixel = image(line).getPixel(image(line).getWidth() / 2, image(line).getHeight() / 2);
            // A pixel from the middle of each image counts as grey when its red, green and blue
            // are equal; only the unavailable line's image must be grey.
            assertEquals("grey image", unavailable, Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        }
    }

    @Test
    public void aRemovedLineCanBeUndoneAndClosingTheCartUpdatesTheCount() {
        // 2001 at 1 and 3001 at 2 total $49.97; removing 2001 leaves $19.98, so 3001 costs $9.99
        // and 2001 costs $29.99.
        keptCart(2001, 1, 3001, 2);
        EABaseMain main = enterStore("lakeview");
        Fragment cart = openCart(main);
        ListView rows = cartRows(cart, "$49.97");
        View bourbon = row(rows, 0);
        assertEquals("Product 2001", ((TextView) bourbon.findViewById(R.id.binnys_cart_item_title)).getText().toString());
        // Removing a line shows an undo bar on the same row view and drops the line from the total
        // at once.
        bourbon.findViewById(R.id.binnys_remove_from_cart).performClick();
        assertEquals(View.VISIBLE, bourbon.findViewById(R.id.undo_row_container).getVisibility());
        cartRows(cart, "$19.98");
        // Undo is clicked on the very row object that was removed, and the total returns to
        // $49.97.
        bourbon.findViewById(R.id.undo_remove).performClick();
        cartRows(cart, "$49.97");
        // Row 1 is 3001; its plus makes 3 of them, so the total is $49.97 + $9.99 = $59.96.
        row(rows, 1).findViewById(R.id.binnys_cart_item_plus_button).performClick();
        cartRows(cart, "$59.96");
        tap(cart, R.id.continue_shopping_link);
        // Closing through continue shopping leaves the main screen's badge at 1 + 3 = 4 items.
        waitUntil("the cart count", () -> "4".contentEquals(((TextView) main.findViewById(R.id.binnysQtyCircle)).getText()));
    }

    @Test
    public void anEmptyCartSaysSo() {
        Fragment cart = openCart(enterStore("lakeview"));
        // With no kept cart, the empty-cart container is shown instead of rows.
        waitUntil("the empty cart", () -> cart.getView().findViewById(R.id.binnys_empty_cart_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void guestDetailsAreRefusedUntilValid() {
        keptCart(1001, 1);
        EABaseMain main = enterStore("lakeview");
        Fragment cart = openCart(main);
        cartRows(cart, "$19.99");
        tap(cart, R.id.binnys_cart_button);
        tap(dialog(main, "cartlogin"), R.id.binnys_guest_button);
        Fragment name = dialog(main, "checkoutname");
        View next = name.getView().findViewById(R.id.binnys_name_continue_button);
        ((TextView) name.getView().findViewById(R.id.binnys_full_name_input)).setText("Pat");
        ((TextView) name.getView().findViewById(R.id.binnys_email_input)).setText("pat@example");
        ((TextView) name.getView().findViewById(R.id.binnys_phone_input)).setText("312-555-0142");
        assertFalse(next.isEnabled());
        ((TextView) name.getView().findViewById(R.id.binnys_full_name_input)).setText("Pat Doe");
        assertFalse(next.isEnabled());
        ((TextView) name.getView().findViewById(R.id.binnys_email_input)).setText("pat@example.com");
        assertTrue(next.isEnabled());
    }

    @Test
    public void signedInCheckoutGoesToTheConfirmationOrToTheMissingData() {
        keptCart(1001, 1);
        signedIn("maria.lopez@example.com", "t-100022");
        EABaseMain main = enterStore("lakeview");
        Fragment cart = openCart(main);
        cartRows(cart, "$19.99");
        tap(cart, R.id.binnys_cart_button);
        // A signed-in user goes straight from the cart button to the confirmation, without the
        // login choice.
        assertTrue(text(dialog(main, "checkoutconfirm"), R.id.binnys_confirm_details).startsWith("maria.lopez@example.com"));

        // The second account is switched in while the cart is still open, and the test relies on
        // the next tap reading it anew; this user's checkout leads to the CreateAccount dialog
        // with its explanation shown.
        signedIn("lee.chan@example.com", "t-100033");
        tap(cart, R.id.binnys_cart_button);
        Fragment edit = dialog(main, "CreateAccount");
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.from_checkout_explanation).getVisibility());
    }

    @Test
    public void theBackButtonClosesTheCart() {
        Fragment cart = openCart(enterStore("lakeview"));
        waitUntil("the empty cart", () -> cart.getView().findViewById(R.id.binnys_empty_cart_container).getVisibility() == View.VISIBLE);
        ((DialogFragment) cart).getDialog().onBackPressed();
        waitUntil("the cart to close", () -> !cart.isAdded());
    }

    @Test
    public void aCartThatCannotBeLoadedLetsTheUserGoBack() {
        keptCart(1001, 1);
        EABaseMain main = enterStore("lakeview");
        // Set after the store is entered, so the store's own requests run normally and the request
        // named is the one made when the cart opens.
        backend.failNext = "/products/getMultipleAvailabilitiesAndDetails";
        Fragment cart = openCart(main);
        // Each load failure must end with the back button enabled and the latest dialog hidden.
        waitUntil("the back button", () -> cart.getView().findViewById(R.id.binnys_fake_back_button).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCartWithAProductNoLongerSoldLetsTheUserGoBack() {
        // 9999 sits beside a valid 1001, and the cart is expected to give up and enable its back
        // button.
        keptCart(1001, 1, 9999, 1);
        Fragment cart = openCart(enterStore("lakeview"));
        waitUntil("the back button", () -> cart.getView().findViewById(R.id.binnys_fake_back_button).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCartWhoseModuleCannotBeHadLetsTheUserGoBack() {
        keptCart(1001, 1);
        EABaseMain main = enterStore("lakeview");
        // The proxy URL points at port 1 on the loopback address, where nothing is expected to
        // answer; it is written after the store is entered, so only the cart's requests go there.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(EAUtils.PREF_API_PROXY_URL, "http://127.0.0.1:1").commit();
        Fragment cart = openCart(main);
        waitUntil("the back button", () -> cart.getView().findViewById(R.id.binnys_fake_back_button).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
