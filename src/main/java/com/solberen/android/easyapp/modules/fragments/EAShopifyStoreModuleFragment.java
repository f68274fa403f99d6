/*
 * Lists the shop's products, builds the toolbar cart and starts a checkout; the product screen
 * reuses the static cart and store-name helpers. dataReceived keeps the module as mShop, rebuilds
 * the menu, and loads the first page of products through a Buy client into mListData, which
 * loadData renders. A row tap opens the product screen with a copy of this screen's arguments plus
 * the product's keys. The cart count and the checkout both use the module's static
 * nativeShopifyCart. A finished checkout request opens the summary dialog with its token.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Product;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.menuitems.EANativeCartMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The Shop tab: the products of the module's Shopify shop, one a row with its picture and price;
 * a tap opens the product. The toolbar's cart shows how many items it holds and opens the
 * checkout.
 */
public class EAShopifyStoreModuleFragment extends EASingleSectionListViewFragment {
    /**
     * mShop is null until dataReceived, and the cart menu item is skipped while it is null.
     */
    private EAShopifyStoreModule mShop;

    /**
     * A row of the list: one product.
     */
    public static class ProductRow extends EAObject {
        private String price;

        public ProductRow() {
        }

        ProductRow(Product product) {
            // The numeric product ID becomes the row's string ID, which onItemClick passes on as
            // productId.
            objectID = String.valueOf(product.getProductId());
            objectName = product.getTitle();
            // The row shows the first variant's price.
            price = product.getVariants().get(0).getPrice();
            // A product with no pictures gets a null thumbnail.
            imageThumbnailURL = product.getImages().isEmpty() ? null : product.getImages().get(0).getSrc();
        }
    }

    @Override
    public void dataReceived(EAWidget widget) {
        mShop = (EAShopifyStoreModule) widget;
        // Rebuilds the menu now that mShop is set, so addOptionsMenuItems can add the cart.
        getActivity().supportInvalidateOptionsMenu();
        showProgressIndicator();
        // Requests page 1 only, so the list holds just the products the client returns for that
        // page.
        mShop.newBuyClient(getContext(), storeName(this)).getProducts(1, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> products) {
                // The answer can come after the fragment has left its activity; getString and
                // loadData need it attached.
                if (!isAdded()) {
                    return;
                }
                ArrayList<ProductRow> rows = new ArrayList<>();
                for (Product product : products) {
                    rows.add(new ProductRow(product));
                }
                // Replaces the whole list instead of appending to it.
                mListData = rows;
                loadData();
            }

            @Override
            public void failure(BuyClientError error) {
                if (isAdded()) {
                    handleNetworkingException(getString(R.string.shopifyLoadFailed));
                }
            }
        });
    }

    @Override
    public String toHTML(EAObject item) {
        // Products have no HTML page; a tap opens the native product screen instead.
        return null;
    }

    @Override
    public String getRowDetailText(EAObject item) {
        // The price is formatted through the shopifyCurrency string resource.
        return getString(R.string.shopifyCurrency, ((ProductRow) item).price);
    }

    /**
     * Opens the product, with the Shop module's arguments so that it loads the shop's data too.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EAObject product = mListData.get(position);
        // Copying the arguments keeps keys such as moduleIdentifier, which openCheckout later
        // reads from the product screen's arguments.
        Bundle bundle = new Bundle(getArguments());
        bundle.putString("productId", product.getObjectID());
        bundle.putString("moduleTitle", product.getObjectName());
        // The path grows by the product name, e.g. a path of "Shop" and a product "Mug" give
        // "Shop/Mug".
        bundle.putString("fragmentPath", mFragmentPath + "/" + product.getObjectName());
        mParentActivity.loadFragment(this, EAShopifyStoreNativeProductModuleFragment.class.getName(), null, bundle, 0, 0, true);
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int backgroundColor) {
        super.addOptionsMenuItems(menu, backgroundColor);
        // The product screen calls the same helper with itself and its own module.
        addCartMenuItem(this, menu, backgroundColor, mShop);
    }

    /**
     * Adds the cart with the number of items in it; a tap opens the checkout. Nothing is added
     * before the shop's data has come.
     */
    static void addCartMenuItem(final EAUIFragment fragment, Menu menu, int backgroundColor, final EAShopifyStoreModule shop) {
        if (shop == null) {
            return;
        }
        EANativeCartMenuItem cart = new EANativeCartMenuItem(backgroundColor, fragment.getActivity(), new EANativeCartMenuItem.EANativeCartMenuItemListener() {
            @Override
            public void onClick(View v) {
                openCheckout(fragment, shop);
            }
        }, menu);
        // The count is the size of the static cart shared by both screens, so an item added on the
        // product screen shows here once the menu is rebuilt.
        cart.setQuantity(EAShopifyStoreModule.nativeShopifyCart.getSize());
    }

    /**
     * Makes a checkout of the cart at the shop and shows its summary, which has no card yet.
     */
    private static void openCheckout(final EAUIFragment fragment, EAShopifyStoreModule shop) {
        // An empty cart gets a short message instead of a checkout request.
        if (EAShopifyStoreModule.nativeShopifyCart.getSize() == 0) {
            Toast.makeText(fragment.getActivity(), R.string.shopifyCartEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        final String storeName = storeName(fragment);
        // Both callbacks dismiss this dialog before checking isAdded, so it closes even when the
        // fragment has gone.
        final EAProgressViewController progress = new EAProgressViewController(fragment.getActivity());
        progress.show();
        // A new Checkout is built from the contents of the static cart.
        shop.newBuyClient(fragment.getContext(), storeName).createCheckout(new Checkout(EAShopifyStoreModule.nativeShopifyCart), new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                progress.dismissDialog();
                if (!fragment.isAdded()) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("storeName", storeName);
                bundle.putString("checkoutToken", checkout.getToken());
                // The card fields start empty; the credit card screen later gives the summary
                // lastFour and cardType.
                bundle.putString("lastFour", "");
                bundle.putString("cardType", "");
                // Passes on the module identifier from the fragment that opened the checkout,
                // either this list or the product screen.
                bundle.putString("moduleIdentifier", fragment.getArguments().getString("moduleIdentifier"));
                EAShopifyStoreNativeCheckoutSummaryModuleFragment.newInstance(bundle)
                        .show(fragment.getActivity().getSupportFragmentManager(), "checkout summary");
            }

            @Override
            public void failure(BuyClientError error) {
                progress.dismissDialog();
                if (fragment.isAdded()) {
                    Toast.makeText(fragment.getActivity(), R.string.shopifyLoadFailed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The name the Buy client gives the shop for the app: the virtual app's.
     */
    static String storeName(Fragment fragment) {
        // The fragment must be attached to an activity that implements EABaseActivityInterface;
        // otherwise the cast fails.
        return ((EABaseActivityInterface) fragment.getActivity()).getCurrentVirtualApp().getVirtualAppName();
    }
}
