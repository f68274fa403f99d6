/*
 * Checks the store app's main screen after entering the Lakeview store: its product pages, the
 * drawer's items, a product scan, and the store locator dialog that opens from the toolbar title.
 * Lists are read through their adapters once a waiting condition sees rows, and rows are built
 * from the adapter to be clicked or touched directly. The locator tests walk the nearby stores,
 * the full list, search, the choice of current or home store, and a store's events. The last tests
 * make the backend fail one request path and expect the latest dialog to be hidden.
 */
package com.solberen.android.easyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.modules.fragments.EABinnysStoreLocationModuleDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store app's main screen: store pages, drawer, scan, store locator. */
@RunWith(RobolectricTestRunner.class)
public class BinnysStoreTest extends BinnysTestSupport {

    private static ListView products(EABaseMain main, int page) {
        ListView list = (ListView) page(main, page).getView().findViewById(R.id.binnys_store_products);
        // Waits until the page's list has at least one product, then returns it.
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void storePagesShowTheirProductsUnderTheHomeStoresName() {
        EABaseMain main = enterStore("lakeview");
        assertEquals("Lakeview", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        // Page 0 holds three products, the first being Hillside Cabernet; page 2 begins with
        // Prairie Lager.
        assertEquals(3, products(main, 0).getAdapter().getCount());
        assertTrue(products(main, 0).getAdapter().getItem(0).toString().startsWith("Hillside Cabernet"));
        assertTrue(products(main, 2).getAdapter().getItem(0).toString().startsWith("Prairie Lager"));
    }

    @Test
    public void drawerScanOpensTheScannedProductsPage() {
        EABaseMain main = enterStore("lakeview");
        // Page 0 is loaded before the drawer is used.
        products(main, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, drawer item 1 starts the scanner for a result.
        main.getCustomDrawer().setSelection(1, true);
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // The scanned barcode is handed back as SCAN_RESULT and opens that product's page.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0812345002001"));
        Fragment pdp = dialog(main, "pdp");
        assertEquals("Old Mill Bourbon", ((TextView) pdp.getView().findViewById(R.id.binnys_pdp_title)).getText().toString());
    }

    private static EABinnysStoreLocationModuleDialogFragment openLocator(EABaseMain main) {
        // Tapping the toolbar title, which shows the store name, opens the locator dialog.
        main.findViewById(R.id.toolbar_title).performClick();
        return dialog(main, "storelocator");
    }

    private static ListView storeRows(EABinnysStoreLocationModuleDialogFragment locator, int count) {
        ListView stores = (ListView) locator.getView().findViewById(R.id.locations_list);
        // Footer rows are taken off the count: 7 stores with one footer make getCount() 8, and the
        // footer then sits at position 7.
        waitUntil(count + " stores", () -> stores.getAdapter() != null
                && stores.getAdapter().getCount() - stores.getFooterViewsCount() == count);
        return stores;
    }

    private static View row(ListView stores, int position) {
        // Builds a new row for the position, with no view to reuse.
        return stores.getAdapter().getView(position, null, stores);
    }

    private static void search(EABinnysStoreLocationModuleDialogFragment locator, String text) {
        TextView box = (TextView) locator.getView().findViewById(R.id.binnys_location_search);
        box.setText(text);
        // Runs the search as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void storeLocatorListsSevenNearbyStoresThenAllAndARowBecomesTheCurrentStore() {
        EABaseMain main = enterStore("lakeview");
        EABinnysStoreLocationModuleDialogFragment locator = openLocator(main);
        ListView stores = storeRows(locator, 7);
        assertEquals("Lakeview", ((TextView) row(stores, 0).findViewById(R.id.store_name)).getText().toString());
        assertEquals("Gold Coast", ((TextView) row(stores, 1).findViewById(R.id.store_name)).getText().toString());
        View footer = row(stores, 7);
        long now = SystemClock.uptimeMillis();
        // The footer gets raw down and up touch events at (0,0) instead of performClick, so
        // whatever listens for touches on it runs; afterwards all 9 stores are listed.
        footer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        footer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        storeRows(locator, 9);

        View goldCoast = row(stores, 1);
        // pause() runs before the Gold Coast row is touched, as it does before other clicks on
        // locator rows.
        pause();
        now = SystemClock.uptimeMillis();
        goldCoast.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        goldCoast.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Touching a row sets only the current store and closes the locator; the home store stays
        // Lakeview, and the title follows the current store.
        waitUntil("the current store", () -> "Gold Coast".equals(pref("binnysCurrentStoreName")) && !locator.isAdded());
        assertEquals("Lakeview", pref("binnysHomeStoreName"));
        assertEquals("Gold Coast", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void searchFindsStoresOrNoneAndTheChosenHomeStoreBecomesTheTitle() {
        EABaseMain main = enterStore("lakeview");
        EABinnysStoreLocationModuleDialogFragment locator = openLocator(main);
        storeRows(locator, 7);
        search(locator, "atlantis");
        // A search with no match leaves zero store rows.
        storeRows(locator, 0);
        search(locator, "evanston");
        ListView stores = storeRows(locator, 1);
        pause();
        // The row's set-home button makes Evanston both the home store and the current store.
        row(stores, 0).findViewById(R.id.set_home).performClick();
        waitUntil("the home store", () -> "Evanston".equals(pref("binnysHomeStoreName")) && !locator.isAdded());
        assertEquals("Evanston", pref("binnysCurrentStoreName"));
        assertEquals("Evanston", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void storeEventsShowUnderTheStore() {
        EABaseMain main = enterStore("lakeview");
        View lakeview = row(storeRows(openLocator(main), 7), 0);
        pause();
        lakeview.findViewById(R.id.view_events_text).performClick();
        LinearLayout events = (LinearLayout) lakeview.findViewById(R.id.events_container);
        // Events load into the row's container, and the wait ends once the first event's text is
        // there.
        waitUntil("the events", () -> texts(events).contains("Wine tasting"));
        assertEquals(View.VISIBLE, events.getVisibility());
        assertTrue(texts(events).contains("Wine tasting"));
        assertTrue(texts(events).contains("Bourbon night"));
    }

    private static String texts(View view) {
        // A TextView gives its text followed by a newline, a ViewGroup gives its children's texts
        // in depth-first order, and any other view gives nothing; a layout with TextViews "A" and
        // "B" gives "A\nB\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test in the loop condition makes the loop run zero times for a view that
        // is not a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        EABaseMain main = enterStore("lakeview");
        // Drawer positions map to pager pages as 2 to 4, 4 to 5 and 5 to 6; position 3 leaves the
        // page at 6, and position 0 returns to page 0.
        main.getCustomDrawer().setSelection(2, true);
        assertEquals(4, pager(main).getCurrentItem());
        main.getCustomDrawer().setSelection(4, true);
        assertEquals(5, pager(main).getCurrentItem());
        main.getCustomDrawer().setSelection(5, true);
        assertEquals(6, pager(main).getCurrentItem());
        main.getCustomDrawer().setSelection(3, true);
        assertEquals(6, pager(main).getCurrentItem());
        main.getCustomDrawer().setSelection(0, true);
        assertEquals(0, pager(main).getCurrentItem());
        // After these selections, the store locator dialog must be found.
        dialog(main, "storelocator");
    }

    @Test
    public void aFailedSearchTakesTheLoadingViewDown() {
        EABinnysStoreLocationModuleDialogFragment locator = openLocator(enterStore("lakeview"));
        storeRows(locator, 7);
        // Set after the first seven rows have loaded, so only the later search request fails.
        backend.failNext = "/locations/getNearbyLocations";
        search(locator, "evanston");
        waitUntil("the loading view to go", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedStoreEventsTakeTheLoadingViewDown() {
        View lakeview = row(storeRows(openLocator(enterStore("lakeview")), 7), 0);
        // The events request is made to fail before Lakeview's events are asked for.
        backend.failNext = "/locations/getStoreEvents";
        pause();
        lakeview.findViewById(R.id.view_events_text).performClick();
        waitUntil("the loading view to go", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aReusedRowShowsTheEventsOfItsNewStore() {
        ListView stores = storeRows(openLocator(enterStore("lakeview")), 7);
        View lakeview = row(stores, 0);
        View goldCoast = row(stores, 1);
        pause();
        lakeview.findViewById(R.id.view_events_text).performClick();
        waitUntil("Lakeview's events", () -> texts(lakeview.findViewById(R.id.events_container)).contains("Wine tasting"));
        pause();
        goldCoast.findViewById(R.id.view_events_text).performClick();
        waitUntil("Gold Coast's events", () -> texts(goldCoast.findViewById(R.id.events_container)).contains("Beer school"));
        // Passing the Lakeview row as the view to reuse makes the adapter rebind that row for Gold
        // Coast.
        View reused = stores.getAdapter().getView(1, lakeview, stores);
        pause();
        reused.findViewById(R.id.view_events_text).performClick();
        // Checked right after the click with no wait: the rebound row must show Gold Coast's
        // events and none of Lakeview's.
        assertTrue(texts(reused.findViewById(R.id.events_container)).contains("Beer school"));
        assertFalse(texts(reused.findViewById(R.id.events_container)).contains("Wine tasting"));
    }
}
