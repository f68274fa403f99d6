/*
 * Shows one product from the Shop list. After the Shop module data comes to dataReceived, it
 * fetches the product by its productId argument through a Buy client, and showProduct fills the
 * page. The selected variant sets both the price shown and the variant the add button puts into
 * the static cart, which the list screen and the checkout also use. The options menu is rebuilt
 * after the product loads and after each add, so the toolbar cart shows the current count.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;

import java.util.ArrayList;
import java.util.List;

/**
 * One product of the Shop tab (argument "productId"): its picture, name, price and description,
 * a choice of its variants when it has several, and the button that adds one to the cart. The
 * toolbar's cart, as on the Shop tab, opens the checkout.
 */
public class EAShopifyStoreNativeProductModuleFragment extends EAUIFragment {
    /**
     * mShop is null until dataReceived; the cart menu item is skipped while it is null.
     */
    private EAShopifyStoreModule mShop;
    /**
     * mProduct is null until showProduct; selectedVariant reads it.
     */
    private Product mProduct;
    private View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is rebuilt as the product comes and goes.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A light page, as the checkout's, whatever the toolbar's theme.
        mView = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.EAShopifyDialog))
                .inflate(R.layout.shopify_product, container, false);
        // selectedVariant needs mProduct, and showProduct enables this button after setting it.
        mView.findViewById(R.id.product_add_to_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EAShopifyStoreModule.nativeShopifyCart.addVariant(selectedVariant());
                Toast.makeText(getActivity(), R.string.shopifyAddedToCart, Toast.LENGTH_SHORT).show();
                // Rebuilds the menu so the toolbar cart shows the new count.
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        return mView;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        mShop = (EAShopifyStoreModule) widget;
        showProgressIndicator();
        mShop.newBuyClient(getContext(), EAShopifyStoreModuleFragment.storeName(this))
                .getProduct(Long.valueOf(getArguments().getString("productId")), new Callback<Product>() {
                    @Override
                    public void success(Product product) {
                        if (isAdded()) {
                            // Only success hides the indicator; a failure goes to
                            // handleNetworkingException.
                            hideProgressIndicator();
                            showProduct(product);
                        }
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        if (isAdded()) {
                            handleNetworkingException(getString(R.string.shopifyLoadFailed));
                        }
                    }
                });
    }

    private void showProduct(Product product) {
        mProduct = product;
        ((TextView) mView.findViewById(R.id.product_title)).setText(product.getTitle());
        ((TextView) mView.findViewById(R.id.product_description)).setText(Html.fromHtml(product.getBodyHtml() == null ? "" : product.getBodyHtml()));
        // Without images, the image view keeps whatever the layout gives it.
        if (!product.getImages().isEmpty()) {
            Glide.with(this).load(product.getImages().get(0).getSrc()).fitCenter().crossFade().into((ImageView) mView.findViewById(R.id.product_image));
        }
        Spinner variants = (Spinner) mView.findViewById(R.id.product_variants);
        List<String> titles = new ArrayList<>();
        for (ProductVariant variant : product.getVariants()) {
            titles.add(variant.getTitle());
        }
        variants.setAdapter(new ArrayAdapter<>(mView.getContext(), android.R.layout.simple_spinner_dropdown_item, titles));
        // A single variant hides the spinner; selectedVariant then still reads the first variant.
        variants.setVisibility(titles.size() > 1 ? View.VISIBLE : View.GONE);
        // Each new selection refreshes the price.
        variants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Shows a price right away, without waiting for a selection event.
        showPrice();
        mView.findViewById(R.id.product_add_to_cart).setEnabled(true);
        getActivity().supportInvalidateOptionsMenu();
    }

    private ProductVariant selectedVariant() {
        int position = ((Spinner) mView.findViewById(R.id.product_variants)).getSelectedItemPosition();
        // getSelectedItemPosition gives -1 when nothing is selected, and Math.max turns that into
        // the first variant.
        return mProduct.getVariants().get(Math.max(position, 0));
    }

    private void showPrice() {
        ((TextView) mView.findViewById(R.id.product_price)).setText(getString(R.string.shopifyCurrency, selectedVariant().getPrice()));
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int backgroundColor) {
        super.addOptionsMenuItems(menu, backgroundColor);
        // Uses the same cart as the Shop list and passes this screen, whose arguments openCheckout
        // reads.
        EAShopifyStoreModuleFragment.addCartMenuItem(this, menu, backgroundColor, mShop);
    }
}
