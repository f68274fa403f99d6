/*
 * Shows one store page's products and the shared store toolbar. dataReceived sorts the widget's
 * product children into two lists. allProducts is used for barcode lookups; products holds those
 * whose category equals the module title and backs the list rows by position. The toolbar title
 * and its click handlers are set again when the page starts while visible and whenever it is
 * selected. The cart menu item's badge comes from getCartCount, which reads the cart JSON in
 * shared preferences. A scan asks for the camera permission first, and its ZXing result arrives in
 * onActivityResult.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.helpers.BinnysProduct;
import com.solberen.android.easyapp.base.menuitems.BinnysShoppingCartMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreProductItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A store page (wine, spirits, beer, extras): the page's products from the store module's data,
 * each opening its product page, the cart in the toolbar with the stored cart's count, the
 * current store's name as the title (a tap opens the store locator), and a barcode scan that
 * opens the product found.
 */
public class EABinnysStoreModuleFragment extends EAUIFragment {
    /**
     * Holds the shown rows in order. A list position indexes straight into it, so it must stay in
     * step with the adapter's rows.
     */
    private final ArrayList<EABinnysStoreProductItem> products = new ArrayList<>();
    /**
     * Holds every product of the widget whatever its category, so a scan also finds products
     * listed on other pages.
     */
    private final ArrayList<EABinnysStoreProductItem> allProducts = new ArrayList<>();
    private ListView productList;
    private BinnysShoppingCartMenuItem cartMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.binnys_store_page, container, false);
        productList = (ListView) view.findViewById(R.id.binnys_store_products);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows and products are filled in the same loop, so the clicked position picks the
                // matching product.
                showProduct(products.get(position));
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the page the user sees writes its store name to the activity's toolbar, so a page
        // started offscreen leaves the title alone.
        if (getUserVisibleHint()) {
            resetStoreNameInToolbar();
        }
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        resetStoreNameInToolbar();
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // Both lists are cleared so that a repeated delivery replaces the products instead of
        // adding duplicates.
        products.clear();
        allProducts.clear();
        ArrayList<String> rows = new ArrayList<>();
        for (EAObject child : widget.getChildren()) {
            if (child instanceof EABinnysStoreProductItem) {
                allProducts.add((EABinnysStoreProductItem) child);
            }
            // A product whose category equals mModuleTitle gets a row; for example, category
            // "Wine" on a page titled "Wine".
            if (child instanceof EABinnysStoreProductItem && ((EABinnysStoreProductItem) child).getCategory().equals(mModuleTitle)) {
                products.add((EABinnysStoreProductItem) child);
                // Row text is the name, with the description on a second line.
                rows.add(child.getObjectName() + "\n" + child.getObjectDescription());
            }
        }
        // If the data arrives before the view exists, no adapter is set here.
        if (productList != null) {
            productList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        }
    }

    /**
     * The current store's name as the toolbar title; a tap on it opens the store locator.
     */
    public void resetStoreNameInToolbar() {
        // Without an activity there is no toolbar to update.
        if (getActivity() == null) {
            return;
        }
        String storeName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("binnysCurrentStoreName", null);
        // With no store chosen yet, the module title is shown instead.
        mParentActivity.setBinnysToolbarTitle(storeName == null ? mModuleTitle : storeName);
        View.OnClickListener openLocator = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreLocator();
            }
        };
        // Both the title text and the arrow open the same locator.
        getActivity().findViewById(R.id.toolbar_title).setOnClickListener(openLocator);
        getActivity().findViewById(R.id.binnys_arrow).setOnClickListener(openLocator);
        // Asks the activity to rebuild its options menu, which is where the cart item is added.
        getActivity().supportInvalidateOptionsMenu();
    }

    public void openStoreLocator() {
        EABinnysStoreLocationModuleDialogFragment locator = EABinnysStoreLocationModuleDialogFragment.newInstance(new Bundle());
        // The locator gets this page as target with request code 1, so it can reach this page.
        locator.setTargetFragment(this, 1);
        locator.show(getFragmentManager(), "storelocator");
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int backgroundColor) {
        // A new cart item is created on each menu build and replaces the field.
        cartMenuItem = new BinnysShoppingCartMenuItem(new BinnysShoppingCartMenuItem.BinnysShoppingCartMenuItemListener() {
            @Override
            public void onClick(View v) {
                EABinnysStoreDialogFragment.openCart(getActivity());
            }
        }, menu);
        cartMenuItem.setQuantity(getCartCount(getActivity()));
    }

    /**
     * The number of bottles in the stored cart.
     */
    public static int getCartCount(android.content.Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing cart reads as "{}", an empty map, so the count is 0.
        HashMap<Integer, BinnysProduct> cart = new Gson().fromJson(settings.getString("binnysCart", "{}"),
                new TypeToken<HashMap<Integer, BinnysProduct>>() {}.getType());
        int count = 0;
        // Quantities are summed, not lines: two of one wine and three of one beer give 5.
        for (BinnysProduct product : cart.values()) {
            count += product.getQuantity();
        }
        return count;
    }

    /**
     * Scans a barcode once the camera may be used; without that permission it asks for it, and
     * the answer comes back here through EABinnysFragment.
     */
    public void scanFromFragment() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, EABaseMain.MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            // forSupportFragment sends the scanner's result back to this fragment's
            // onActivityResult.
            IntentIntegrator.forSupportFragment(this).initiateScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not scans. Null contents means no
        // code was read, such as a cancelled scan. Both cases are ignored.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult == null || scanningResult.getContents() == null) {
            return;
        }
        // Searches allProducts, not just this page's list, and opens the first product whose
        // barcode equals the scanned text.
        for (EABinnysStoreProductItem product : allProducts) {
            if (scanningResult.getContents().equals(product.getBarcode())) {
                showProduct(product);
                return;
            }
        }
        ((TextView) getView().findViewById(R.id.binnys_store_message)).setText(getString(R.string.binnysProductNotFound, scanningResult.getContents()));
    }

    /**
     * Opens the product's page.
     */
    private void showProduct(EABinnysStoreProductItem product) {
        Bundle bundle = new Bundle();
        // The object id must be a decimal integer string, or parseInt throws; the product page
        // uses it as the cart key.
        bundle.putInt("productId", Integer.parseInt(product.getObjectID()));
        bundle.putString("title", product.getObjectName());
        bundle.putString("unit", product.getObjectDescription());
        bundle.putString("imageUrl", product.getImageURL());
        // Shown with the activity's fragment manager and given no target fragment.
        EABinnysStorePDPModuleDialogFragment.newInstance(bundle).show(getActivity().getSupportFragmentManager(), "pdp");
    }
}
