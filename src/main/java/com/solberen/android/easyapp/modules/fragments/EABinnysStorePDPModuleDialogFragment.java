/*
 * Shows one product and lets the user add it to the cart. onCreateView fills the page from the
 * arguments and wires the add button. The button reads the cart JSON from shared preferences, adds
 * one of this product, writes it back and refreshes the badge. Price and availability arrive
 * later: dataReceived first lets the base class store apiUrl, then posts the product id and the
 * current store id. onStoreServerResponse fills in the answer. needToUpdateItAll records a cart
 * change so that closing the page rebuilds the activity's options menu.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.helpers.BinnysProduct;
import com.solberen.android.easyapp.base.models.EAWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * A product's page: the product it is handed ("productId", "title", "unit", "imageUrl"), its price
 * and availability at the current store, adding it to the cart, and a cart button with the cart's
 * count that opens the cart.
 */
public class EABinnysStorePDPModuleDialogFragment extends EABinnysStoreDialogFragment {
    /**
     * Kept so the click listeners and the later server answer can find their views.
     */
    private View view;
    /**
     * Read from the arguments in onCreateView. The availability request and the lookup in its
     * answer both use this value.
     */
    private int productId;
    /**
     * Set when the cart changes while this page shows; onDismiss checks it.
     */
    private boolean needToUpdateItAll = false;

    public static EABinnysStorePDPModuleDialogFragment newInstance(Bundle b) {
        EABinnysStorePDPModuleDialogFragment frag = new EABinnysStorePDPModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.binnys_pdp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        // Used without a null check, so newInstance must always be given a bundle.
        final Bundle args = getArguments();
        productId = args.getInt("productId");
        setupToolbar(view, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysCurrentStoreName", null));
        ((TextView) view.findViewById(R.id.binnys_pdp_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.binnys_pdp_unit)).setText(args.getString("unit"));
        // Glide loads the image asynchronously and fits it inside the image view.
        Glide.with(getContext()).load(args.getString("imageUrl")).fitCenter().into((ImageView) view.findViewById(R.id.binnys_pdp_image));
        view.findViewById(R.id.binnys_fake_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCart(getActivity());
            }
        });
        view.findViewById(R.id.binnys_add_to_cart_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<Integer, BinnysProduct> cart = getCart();
                // The cart is keyed by product id, so tapping add twice gives one line with
                // quantity 2, not two lines.
                BinnysProduct product = cart.get(productId);
                if (product == null) {
                    // A new line holds only what the arguments carry, with quantity 1.
                    cart.put(productId, new BinnysProduct(productId, args.getString("title"), args.getString("unit"), args.getString("imageUrl"), 1));
                } else {
                    product.setQuantity(product.getQuantity() + 1);
                }
                // apply writes to disk later but updates the in-memory preferences at once, so
                // getCartCount just below already sees the change.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("binnysCart", new Gson().toJson(cart)).apply();
                adjustFakeCartQty();
                needToUpdateItAll = true;
            }
        });
        // Shows the current count as soon as the page opens.
        adjustFakeCartQty();
        return view;
    }

    private HashMap<Integer, BinnysProduct> getCart() {
        // The "" default makes Gson return null, which is turned into an empty map below.
        HashMap<Integer, BinnysProduct> cart = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysCart", ""),
                new TypeToken<HashMap<Integer, BinnysProduct>>() {}.getType());
        return cart == null ? new HashMap<Integer, BinnysProduct>() : cart;
    }

    /**
     * Shows the cart's count on this page's cart button.
     */
    public void adjustFakeCartQty() {
        int count = EABinnysStoreModuleFragment.getCartCount(getContext());
        TextView qty = (TextView) view.findViewById(R.id.binnys_fake_cart_qty);
        qty.setText(String.valueOf(count));
        // INVISIBLE rather than GONE keeps the badge's space in the layout while the cart is
        // empty.
        qty.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The cart changed while this page showed: closing it refreshes the main screen's cart counts.
     */
    public void setNeedToUpdateItAllToTrue() {
        needToUpdateItAll = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity may already be gone when the dialog is dismissed, hence the null check.
        if (needToUpdateItAll && getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // The base class runs first so apiUrl is stored before the request is built.
        super.dataReceived(widget);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            postToStoreServer("/products/getMultipleAvailabilitiesAndDetails", new JSONObject()
                    .put("productIds", new JSONArray().put(productId)).put("storeId", settings.getInt("binnysCurrentStoreId", -1)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The price (the regular one crossed out beside a sale price) and the availability.
     */
    @Override
    protected void onStoreServerResponse(String path, JSONObject response) {
        // A null response from a failed call, or missing fields, ends in the catch block and shows
        // the generic error text.
        try {
            // Only the first entry is read, since only this product's id was sent.
            JSONObject info = response.getJSONArray("productInfos").getJSONObject(0);
            // Rounded half-even to cents: 12.345 becomes 12.34.
            BigDecimal price = BigDecimal.valueOf(info.getDouble("unitPrice")).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal best = BigDecimal.valueOf(info.getDouble("bestUnitPrice")).setScale(2, RoundingMode.HALF_EVEN);
            TextView priceView = (TextView) view.findViewById(R.id.binnys_pdp_price);
            TextView crossedOut = (TextView) view.findViewById(R.id.binnys_pdp_crossed_out_price);
            priceView.setText(getString(R.string.binnysCurrency, best));
            crossedOut.setText(getString(R.string.binnysCurrency, price));
            crossedOut.setPaintFlags(crossedOut.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The crossed-out price shows only when the best price is lower. With 24.99 and 19.99
            // both prices show; with equal prices only one shows.
            crossedOut.setVisibility(best.compareTo(price) < 0 ? View.VISIBLE : View.GONE);
            // Availability is looked up under the product id as a string.
            String level = response.getJSONObject("multiAvailabilites").getJSONObject(String.valueOf(productId)).getString("availabilityLevel");
            ((TextView) view.findViewById(R.id.binnys_pdp_availability)).setText(
                    level.equals("InStock") || level.equals("Limited") ? R.string.binnysAvailable : R.string.binnysNotAvailable);
        } catch (JSONException | NullPointerException e) {
            ((TextView) view.findViewById(R.id.binnys_pdp_availability)).setText(R.string.binnysGenericError);
        }
    }
}
