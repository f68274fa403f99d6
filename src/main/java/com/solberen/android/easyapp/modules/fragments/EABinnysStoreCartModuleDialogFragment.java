/*
 * Shows the shopping cart as a full-screen dialog. The cart is a map from product id to product,
 * stored as Gson JSON in the default shared preferences and kept in step with a remote API. When
 * module data arrives, dataReceived reads the API base URL and starts a chain: the stored cart is
 * read, one POST fetches fresh prices and availabilities, configureAvailability merges them and
 * fills the list, and a second POST computes the totals that setCartTotals shows before the
 * progress view closes. Each row edit goes through adjustCartItemQuantity, which rewrites the
 * stored cart and asks for new totals. The checkout button posts the saved login to fetch the
 * user, then opens account editing, the order summary or the login dialog.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.fragments.helpers.BinnysProduct;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreCartModule;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.GrayscaleTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class file for a fragment for the store cart module
 */

public class EABinnysStoreCartModuleDialogFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Grand total. configureAvailability first sums it locally, getView subtracts unavailable rows
     * from it, and setCartTotals replaces it with the server's itemsCharge rounded to two places.
     */
    private BigDecimal cartTotalCost;
    /**
     * Rows behind the list adapter. configureAvailability builds it from the cart values, and each
     * CalculateCart run reassigns it to a fresh copy of the cart values before building its
     * request.
     */
    private ArrayList<BinnysProduct> cartProductsList;
    /**
     * Working copy of the stored cart, keyed by product id. onResume, getBinnysCart and the row
     * handlers replace or change it, and adjustCartItemQuantity writes it back to shared
     * preferences after each change.
     */
    private HashMap<Integer, BinnysProduct> cart;
    /**
     * Checkout button. It stays disabled until configureAvailability finds a product whose
     * availability is InStock or Limited.
     */
    private Button cartContinueButton;
    /**
     * Colors from the app settings, read in onCreateView. navbarTintColor paints the fake toolbar,
     * and tableCellBackgroundColor paints buttons, links and row controls. Both are 0 until
     * onCreateView runs.
     */
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * Host activity. It is set in onAttach and cleared in onDetach, so code that uses it depends
     * on the fragment being attached.
     */
    private FragmentActivity mActivity;
    /**
     * Login read from preferences on each checkout tap. Either value is null when its key is
     * missing, and both must be present before the user fetch starts.
     */
    private String savedEmailAddress = "";
    private String savedToken = "";
    /**
     * Fake back button. It is kept as a field so closeProgressView can enable it once loading
     * ends.
     */
    private LinearLayout fakeBackButton;
    /**
     * Created anew on each dataReceived call and hidden by closeProgressView when a load path
     * ends.
     */
    private EAProgressViewController mProgressViewController;
    /**
     * Products removed during this session. Removal takes a product out of the cart map but not
     * out of the adapter's list, so its row stays gray with an undo link until it is restored.
     */
    private ArrayList<BinnysProduct> cartRemovedProductsList;
    /**
     * Elapsed-realtime stamp of the last accepted tap. The checkout, continue-shopping, back and
     * empty-cart buttons all share it, so an accepted tap on any of them blocks the others for one
     * second.
     */
    private long mLastClickTime;
    /**
     * Base URL from the module data. Every request path is appended to it, so dataReceived must
     * set it before any request starts.
     */
    private String apiUrl;
    private View view;
    /**
     * Store id read from preferences in setupToolbar and sent with the availability request. It is
     * -1 when no store was saved.
     */
    private int currentStoreId;
    /**
     * Availability level for each product id. configureAvailability fills it, and getView reads it
     * to decide whether a row is drawn as unavailable.
     */
    private HashMap<Integer, String> cartProductAvailabilities;
    /**
     * Set when a row's quantity changes or a row is removed. onDismiss uses it to refresh cart
     * counts in the host and then clears it.
     */
    private boolean needToUpdateRedNumbers;

    /**
     * Starts with no accepted tap, no store, a zero total and no removed products. The cart map
     * itself is loaded later, in onResume.
     */
    public EABinnysStoreCartModuleDialogFragment(){
        mLastClickTime = 0;
        currentStoreId = -1;
        cartProductAvailabilities = new HashMap<Integer, String>();
        cartTotalCost = new BigDecimal(0);
        cartRemovedProductsList = new ArrayList<BinnysProduct>();
        needToUpdateRedNumbers = false;
    }
    /**
     * Called to have the fragment instantiate its user interface view
     * @param inflater the default view inflater
     * @param container void
     * @param savedInstanceState void
     * @return the main parent view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because setupToolbar, configureAvailability, setCartTotals
        // and setupEmptyCart find their widgets through it later, after network responses arrive.
        view = inflater.inflate(getLayoutId(), container, false);

        // Apply tint color based on app settings
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        // Apply background color based on app settings
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        // Hides any keyboard left open by the screen underneath before the cart appears.
        closeKeyboard();

        // Send tracking data that the user is on this page
        mParentActivity.sendTrackerScreen("Binnys_Cart");

        // Must run after the inflate and after navbarTintColor is read, because it sizes and
        // paints the fake toolbar found in this view.
        setupToolbar();

        // Setup checkout button for cart
        cartContinueButton = (Button) view.findViewById(R.id.binnys_cart_button);
        // Starts disabled on a fixed color. configureAvailability repaints it with the table color
        // and enables it once an orderable product is found.
        cartContinueButton.setEnabled(false);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(10));
        shape.setColor(Color.parseColor("#696969"));
        cartContinueButton.setBackground(shape);
        cartContinueButton.setOnClickListener(new View.OnClickListener() {
            // Ensure button is only tapped once in a second to avoid double-taps
            @Override
            public void onClick(View v) {
                // Ignores a tap within 1000 ms of the last accepted one. With taps at 5000 ms and
                // 5600 ms elapsed time, only the first gets through and resets the stamp.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Default preferences hold the login written elsewhere. getString returns null for
                // a missing key, which is what the check below relies on.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                savedEmailAddress = settings.getString("binnysAccountEmailAddress", null);
                savedToken = settings.getString("binnysAccountToken", null);

                // Both values must exist. If either is missing, the login dialog opens and no
                // network call is made.
                if (savedEmailAddress != null && savedToken != null) {
                    // Params are the endpoint, then the email sent as userName, then the token, in
                    // the order CartGetUser.doInBackground reads them.
                    new CartGetUser().execute(apiUrl + "/user/getUser", savedEmailAddress, savedToken);
                } else {
                    // User is not logged in
                    openCartLoginDialogFragment();
                }

            }
        });

        TextView continueShoppingLink = (TextView) view.findViewById(R.id.continue_shopping_link);
        // The link uses the table color so it matches the enabled checkout button.
        continueShoppingLink.setTextColor(tableCellBackgroundColor);
        continueShoppingLink.setOnClickListener(new View.OnClickListener() {
            // Ensure button is only tapped once in a second to avoid double-taps
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Closes the cart and returns to the screen underneath, with the same one-second
                // guard as checkout.
                dismiss();
            }
        });



        return view;
    }

    @Override
    public void onStart() {
        // Set properties dynamically using variables declared in the super-class
        mModuleID = "93";
        mModuleClassName = "EABinnysStoreCartModule";

        // Runs after both assignments, so the values are already in place when the superclass
        // start logic runs.
        super.onStart();
    }

    /**
     * Treat this dialog fragment as full screen
     * @param savedInstanceState void
     * @return custom cart fragment for full screen
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create wrapper layout programatically
        RelativeLayout root = new RelativeLayout(mActivity);
        // This bare layout only gives the dialog a content view. DialogFragment later replaces the
        // content with the view returned by onCreateView.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Create new dialog and inflate new layout
        Dialog dialog = new Dialog(mActivity);
        // Without a title bar, the fake toolbar inside the layout is the only header.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view is set before the window layout is changed, so the full-screen size
        // below applies to a window that already has content.
        dialog.setContentView(root);

        // Make the dialog full screen & use yellow as a background color
        if (dialog.getWindow() != null) {
            // The window background is set here. The inflated layout is drawn on top of it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            // Matching the parent in both directions makes the dialog cover the whole screen
            // instead of using the default dialog size.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The animation style is set on the window attributes, so it applies when this dialog
            // shows and hides.
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }

        return dialog;
    }

    /**
     * Creates an instance of this fragment
     * @param args Bundle
     * @return an instance of this fragment
     */
    public static EABinnysStoreCartModuleDialogFragment newInstance(Bundle args) {
        // Created through the public no-argument constructor, so the framework can rebuild it, and
        // the arguments travel in the bundle.
        EABinnysStoreCartModuleDialogFragment frag = new EABinnysStoreCartModuleDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Reloads the cart from preferences on each resume, so the in-memory map matches what is
     * stored. An empty stored string leaves an empty map.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Keep the soft keyboard hidden
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set the cart of items with the latest cart
        cart = new HashMap<>();
        // Reads the same preference entry that adjustCartItemQuantity and configureAvailability
        // write.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();
        String json = settings.getString("binnysCart", "");
        if (json.length() > 0) {
            // TypeToken captures the generic map type, so Gson turns the JSON object keys back
            // into Integer product ids and the values into product objects.
            Type type = new TypeToken<HashMap<Integer, BinnysProduct>>() {
            }.getType();
            cart = gson.fromJson(json, type);
        }
    }

    /**
     * On dismiss, refreshes the cart counts shown elsewhere, but only after a row has changed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When the dialog is dismissed, update the red numbers in the tab bar/toolbar
        if (!needToUpdateRedNumbers || mActivity == null) { return; }
        // Makes the host rebuild its options menu, so toolbar items are created again from current
        // state.
        mActivity.invalidateOptionsMenu();

        // Searches the fragment manager for a PDP module fragment. Only the first match is
        // refreshed: its quantity is adjusted and it is flagged to update everything. Clearing the
        // flag then skips the pager path below.
        Boolean foundPDPFragment = false;
        FragmentManager fm = mActivity.getSupportFragmentManager();
        List<Fragment> frags = fm.getFragments();
        for (Fragment frag : frags) {
            if (frag instanceof EABinnysStorePDPModuleDialogFragment) {
                EABinnysStorePDPModuleDialogFragment pdpFrag = (EABinnysStorePDPModuleDialogFragment)frag;
                pdpFrag.adjustFakeCartQty();
                pdpFrag.setNeedToUpdateItAllToTrue();
                foundPDPFragment = true;
                needToUpdateRedNumbers = false;
                break;
            }
        }

        // With no PDP fragment, the tab pager is forced to rebuild. The adapter is notified, then
        // the pager jumps to a neighbouring page and straight back. From page 2 it goes to 3 and
        // back to 2. From page 5 it goes to 4 and back to 5.
        if (!foundPDPFragment && needToUpdateRedNumbers) {
            NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.tablayout_viewpager);
            int currentItem = vp.getCurrentItem();
            int tempItem = currentItem + 1;
            if (currentItem == 5) { tempItem = 4; }
            vp.getAdapter().notifyDataSetChanged();
            vp.setCurrentItem(tempItem);
            vp.setCurrentItem(currentItem);
        }
    }

    /**
     * Reference to the main activity
     * @param activity Activity
     */
    @Override
    public  void  onAttach(Activity activity){
        // Keeps the host for lookups of its window, fragment manager, toolbar and system services.
        super.onAttach(activity);
        // The cast requires the host to be a FragmentActivity. Any other Activity type throws
        // ClassCastException here.
        mActivity = (FragmentActivity) activity;
    }

    /**
     * Removes the reference to the main activity
     */
    @Override
    public void onDetach(){
        super.onDetach();
        // Cleared on detach. onDismiss checks for null and does nothing once the fragment is
        // detached.
        mActivity = null;
    }

    /**
     * Listener method that receives the module's data
     * @param widget the module's data, declared as General Object as to support any widget
     */
    @Override
    public void dataReceived(EAWidget widget) {
        // Show a progress view while the cart loads
        mProgressViewController = new EAProgressViewController(mActivity);
        // A new progress view is made on each call. If the widget is null it closes at once,
        // otherwise the load chain closes it when that chain ends.
        mProgressViewController.setText("Loading cart...");
        mProgressViewController.show();

        if(widget != null){
            // The cast expects the cart module model. The base URL read here prefixes every
            // endpoint used later in this class.
            apiUrl = ((EABinnysStoreCartModule)widget).getApiUrl();
            // Starts the load chain. What it shows next depends on whether the stored cart holds
            // any products.
            getBinnysCart();
        } else {
            closeProgressView();
        }

    }

    /**
     * Setup the toolbar and pin to the top. Adjust height to be the same as where it should appear.
     */
    private void setupToolbar() {
        // Show the fake toolbar
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
        // The fake toolbar takes the navigation tint so it matches the app's real bar.
        fakeToolbar.setBackgroundColor(navbarTintColor);
        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.toolbar);
        // The height is copied from the activity's real toolbar so the fake one lines up with it.
        // If that toolbar has not been laid out yet, its height, and so this one's, is 0.
        fakeToolbarParams.height = toolbar.getHeight();
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.binnys_fake_toolbar_title);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Kept in currentStoreId so CartGetMultipleDetailsAndAvailabilities can send it. It is -1
        // when no store was saved.
        currentStoreId = settings.getInt("binnysCurrentStoreId", -1);
        String currentStoreName = settings.getString("binnysCurrentStoreName", null);
        // The title is formatted with the saved store name through a string resource.
        fakeToolbarTitle.setText(getString(R.string.binnysStoreCart, currentStoreName));
        fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
        // The back button stays disabled until setCartTotals or setupEmptyCart enables it after
        // loading, or a failed load does.
        fakeBackButton.setEnabled(false);
        // Wire up the fake back button to dismiss this fragment
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same shared one-second guard as the other buttons, then the back tap dismisses
                // the cart.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });

    }
    /**
     * Convert given data object to HTML. This method needs to be overridden as it is abstract
     * @param dataObject void
     * @return HTML generated for the view
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // Returns null. This screen builds native views and produces no HTML.
        return null;
    }

    /**
     * Layout Id used for the view (header, footer is managed by the super-class)
     * @return The layout to be used
     */
    @Override
    public int getLayoutId() {
        // The superclass inflates this layout through getLayoutId in onCreateView.
        return R.layout.binnys_cart;
    }

    /**
     * Closes the loading view and enables the back button again, after a response or a failure.
     */
    private void closeProgressView() {
        // Each part has its own null check, so the method does nothing for a widget that was never
        // created, for example when the widget was null.
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
        if (fakeBackButton != null) {
            // Re-enables the back button that setupToolbar disabled, so the user can leave once
            // loading has ended.
            fakeBackButton.setEnabled(true);
        }
    }

    private void closeKeyboard() {
        // Only the focused view's window token can close the keyboard. With no focused view there
        // is nothing to hide.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Get up to date cart information to update availabilities, prices, etc.
    private void getBinnysCart() {
        // Get a local cart of products
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();
        // Reads the same stored JSON as onResume. An empty string or an empty map shows the
        // empty-cart screen. Any product starts the availability request, whose result continues
        // in configureAvailability.
        String json = sharedPreferences.getString("binnysCart", "");
        if (json.length() > 0) {
            Type type = new TypeToken<HashMap<Integer, BinnysProduct>>(){}.getType();
            cart = gson.fromJson(json, type);
            if (cart.size() > 0) {
                // Make service call to get up to date item information
                new CartGetMultipleDetailsAndAvailabilities().execute(apiUrl + "/products/getMultipleAvailabilitiesAndDetails");
            } else {
                // Show an empty cart message
                setupEmptyCart();
            }
        } else {
            // Show an empty cart message
            setupEmptyCart();
        }
    }

    private void adjustCartItemQuantity(int prodId, int newQty) {
        // For a positive quantity, prodId must be in the cart, because get returns null otherwise.
        // A quantity of 0 or less removes the entry instead, and removing an id that is absent
        // does nothing.
        BinnysProduct prodToAdjust = cart.get(prodId);
        if (newQty > 0) {
            prodToAdjust.setQuantity(newQty);
        } else {
            cart.remove(prodId);
        }

        // Get a local cart of products
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Save the cart locally
        Gson gsonForSave = new Gson();
        // The whole map is written back, so the stored cart always holds the map's current state,
        // including removed entries being gone.
        String jsonForSave = gsonForSave.toJson(cart);
        editor.putString("binnysCart", jsonForSave);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read in this process sees the change. Each change then starts a new totals
        // request. Two quick taps start two requests, and whichever response arrives last sets the
        // displayed total.
        editor.apply();

        // Make service call to update all of the totals
        new CalculateCart().execute(apiUrl + "/checkout/calculateCartTotals");
    }

    private void configureAvailability(JSONObject resp) {
        try {
            // Expects productInfos as an array and the availability object keyed by product id as
            // a string. A missing key throws JSONException, which is logged and ends loading.
            JSONArray productInfos = resp.getJSONArray("productInfos");
            JSONObject multiAvailabilities = resp.getJSONObject("multiAvailabilites");

            // Get updated info for each product like availability, sale status, etc.
            for (int i = 0; i < productInfos.length(); i++) {
                JSONObject currProd = productInfos.getJSONObject(i);
                // The product is taken out and put back under the same id after its prices are
                // updated, so the entry ends up holding the refreshed object.
                BinnysProduct cartProd = cart.get(currProd.getInt("productId"));
                cart.remove(currProd.getInt("productId"));
                double unitPrice = currProd.getDouble("unitPrice");
                // new BigDecimal(double) keeps the double's exact binary value, so the price is
                // rounded to two places with HALF_EVEN. A price of 12.99 becomes exactly 12.99.
                BigDecimal unitPriceFormatted = new BigDecimal(unitPrice).setScale(2, RoundingMode.HALF_EVEN);
                double bestUnitPrice = currProd.getDouble("bestUnitPrice");
                BigDecimal bestUnitPriceFormatted = new BigDecimal(bestUnitPrice).setScale(2, RoundingMode.HALF_EVEN);

                boolean onSale;
                // compareTo returns 1 only when the list price is higher, so a product is on sale
                // only when the best price is lower. 12.99 against 10.99 is on sale. Equal prices
                // are not.
                if (unitPriceFormatted.compareTo(bestUnitPriceFormatted) == 1) {
                    onSale = true;
                } else {
                    onSale = false;
                }

                cartProd.setIsOnSale(onSale);
                cartProd.setPrice(unitPriceFormatted);
                cartProd.setSalePrice(bestUnitPriceFormatted);
                cart.put(currProd.getInt("productId"), cartProd);
            }

            // The list is rebuilt from scratch so it holds exactly the products left in the cart
            // after this refresh.
            cartProductsList = new ArrayList<BinnysProduct>();
            // Loop through all of the products in the cart and get the availability for each one
            cartTotalCost = new BigDecimal(0);
            // Walks every cart product, including ones the server did not list in productInfos.
            // Each one needs an entry in the availability object, or the lookup below throws.
            for (BinnysProduct binnysProduct : cart.values()) {
                // Store the availability with the product
                int currProdId = binnysProduct.getProductId();
                JSONObject obj = multiAvailabilities.getJSONObject(Integer.toString(currProdId));
                String prodAvailability = obj.getString("availabilityLevel");
                binnysProduct.setAvailability(prodAvailability);
                // Also copied into cartProductAvailabilities, because getView reads availability
                // from that map rather than from the product.
                cartProductAvailabilities.put(currProdId, prodAvailability);

                // If this item can be bought, let's make sure the continue to checkout button is enabled
                // Adjust the grand total to factor in the quantity and price per item
                if (prodAvailability.equals("InStock") || prodAvailability.equals("Limited")) {
                    // Only InStock and Limited count as orderable. If no product qualifies, the
                    // checkout button keeps its disabled look and state from onCreateView.
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(dpToPx(10));
                    shape.setColor(tableCellBackgroundColor);
                    cartContinueButton.setBackground(shape);
                    cartContinueButton.setEnabled(true);
                    int quant = binnysProduct.getQuantity();
                    BigDecimal costPerItem;
                    if (binnysProduct.getIsOnSale()) {
                        costPerItem = binnysProduct.getSalePrice();
                    } else {
                        costPerItem = binnysProduct.getPrice();
                    }
                    // A line total is the effective unit price times the quantity. Three units on
                    // sale at 10.99 add 32.97. Nothing here displays the sum. setCartTotals later
                    // overwrites it with the server's figure.
                    BigDecimal temp = costPerItem.multiply(new BigDecimal(quant));
                    cartTotalCost = cartTotalCost.add(temp);
                }
                // Puts the product back under its own id, so the map entry holds the object with
                // the new availability.
                cart.put(binnysProduct.getProductId(), binnysProduct);

                // Add the product to the list
                cartProductsList.add(binnysProduct);
            }

            // Get a local cart of products
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Saves the refreshed prices, sale flags and availabilities, so later reads of the
            // stored cart see them.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Save the updated quantities
            Gson gsonForSave = new Gson();
            String jsonForSave = gsonForSave.toJson(cart);
            editor.putString("binnysCart", jsonForSave);
            editor.apply();

            // Shows the list and totals areas, which the empty-cart path hides.
            ScrollView sv = (ScrollView)view.findViewById(R.id.binnysCartScrollView);
            LinearLayout totalContainer = (LinearLayout)view.findViewById(R.id.binnys_cart_total_container);
            sv.setVisibility(ScrollView.VISIBLE);
            totalContainer.setVisibility(LinearLayout.VISIBLE);

            ListView lv = (ListView) view.findViewById(R.id.binnys_cart_listview);
            // The adapter shares cartProductsList, the list built above, as its rows.
            BinnysCartItemAdapter cartItemAdapter = new BinnysCartItemAdapter(getContext(), R.layout.binnys_cart_item, cartProductsList);
            lv.setAdapter(cartItemAdapter);
            // Asks for a fresh layout so the ListView measures its new rows.
            lv.requestLayout();

            // Make service call to update totals
            new CalculateCart().execute(apiUrl + "/checkout/calculateCartTotals");

        } catch (JSONException e) {
            // With malformed data, the progress view closes and the list is left as it was.
            Log.e("ERROR", e.getMessage());
            closeProgressView();
        }
    }

    private void setCartTotals(JSONObject resp) {
        try {
            JSONObject order = resp.getJSONObject("order");
            // itemsCharge replaces the total summed locally. A charge of 21.984 would round to
            // 21.98 with HALF_EVEN.
            cartTotalCost = new BigDecimal(order.getDouble("itemsCharge")).setScale(2, RoundingMode.HALF_EVEN);

            // Set cart grand total
            TextView cartGrandTotal = (TextView)view.findViewById(R.id.binnys_cart_grand_total);
            // The total is formatted into the currency string resource and shown as the grand
            // total.
            cartGrandTotal.setText(getString(R.string.binnysCurrency, cartTotalCost));
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }

        // Called after the try, so the progress view closes whether or not the response parsed.
        closeProgressView();
    }

    private void openCheckoutConfirmDialogFragment () {
        // Opens with an empty bundle. Setting this fragment as target with request code 1 lets the
        // confirm dialog reach the cart through getTargetFragment.
        Bundle bundle = new Bundle();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        EABinnysStoreCheckoutConfirmModuleDialogFragment binnysStoreCheckoutConfirmModuleDialogFragment =
                EABinnysStoreCheckoutConfirmModuleDialogFragment.newInstance(bundle);

        binnysStoreCheckoutConfirmModuleDialogFragment.setTargetFragment(this, 1);
        binnysStoreCheckoutConfirmModuleDialogFragment.show(fm, "checkoutconfirm");
    }

    private void setupEmptyCart() {
        // All of these widgets come from the stored view, so this must run after onCreateView.
        ScrollView sv = (ScrollView)view.findViewById(R.id.binnysCartScrollView);
        LinearLayout totalContainer = (LinearLayout)view.findViewById(R.id.binnys_cart_total_container);
        LinearLayout emptyCartContainer = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_container);
        ImageView emptyCartImage = (ImageView)view.findViewById(R.id.binnys_empty_cart_image);
        Button emptyCartButton = (Button) view.findViewById(R.id.binnys_empty_cart_button);

        // Adjust the image size to fit the phone
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The image is sized to a fifth of the screen height. A display 1920 pixels tall gives 384
        // pixels.
        int height = metrics.heightPixels;
        LinearLayout.LayoutParams emptyLp = (LinearLayout.LayoutParams) emptyCartImage.getLayoutParams();
        emptyLp.height = height / 5;
        emptyCartImage.setLayoutParams(emptyLp);

        // Hides the list and totals and shows the empty-cart block, the reverse of what
        // configureAvailability does.
        sv.setVisibility(ScrollView.GONE);
        totalContainer.setVisibility(LinearLayout.GONE);
        emptyCartContainer.setVisibility(LinearLayout.VISIBLE);

        // Apply tint color to the button background
        GradientDrawable shape = new GradientDrawable();
        // The button's rounded background uses the table color, drawn the same way as the enabled
        // checkout button.
        shape.setCornerRadius(dpToPx(10));
        shape.setColor(tableCellBackgroundColor);
        emptyCartButton.setBackground(shape);
        emptyCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the one-second guard with the other buttons before dismissing, so the
                // user returns to shopping.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });

        // Pick a random image and message for the empty cart
        Random random = new Random();
        // nextInt(13) yields 0 to 12, so randomNumber runs from 1 to 13. Each value picks one
        // image and reveals exactly one of the text blocks numbered 4 to 16. For example, 6 shows
        // the second cart image with text block 9.
        int randomNumber = random.nextInt(13) + 1;
        if (randomNumber == 1) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_1, null));
            LinearLayout emptyCartText4 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_4);
            emptyCartText4.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 2) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_favorites_empty, null));
            LinearLayout emptyCartText5 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_5);
            emptyCartText5.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 3) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_favorites_empty, null));
            LinearLayout emptyCartText6 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_6);
            emptyCartText6.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 4) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_favorites_empty, null));
            LinearLayout emptyCartText7 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_7);
            emptyCartText7.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 5) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_favorites_empty, null));
            LinearLayout emptyCartText8 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_8);
            emptyCartText8.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 6) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_2, null));
            LinearLayout emptyCartText9 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_9);
            emptyCartText9.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 7) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_2, null));
            LinearLayout emptyCartText10 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_10);
            emptyCartText10.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 8) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_3, null));
            LinearLayout emptyCartText11 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_11);
            emptyCartText11.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 9) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_2, null));
            LinearLayout emptyCartText12 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_12);
            emptyCartText12.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 10) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_1, null));
            LinearLayout emptyCartText13 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_13);
            emptyCartText13.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 11) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_1, null));
            LinearLayout emptyCartText14 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_14);
            emptyCartText14.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 12) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_1, null));
            LinearLayout emptyCartText15 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_15);
            emptyCartText15.setVisibility(LinearLayout.VISIBLE);
        } else if (randomNumber == 13) {
            emptyCartImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.binnys_cart_empty_1, null));
            LinearLayout emptyCartText16 = (LinearLayout)view.findViewById(R.id.binnys_empty_cart_text_16);
            emptyCartText16.setVisibility(LinearLayout.VISIBLE);
        }

        // Closes loading here, because no network request follows an empty cart.
        closeProgressView();
    }

    private void checkLoggedInUserInfo(JSONObject jsonObject) {
        try {
            // The response must hold a user object. Without it, the JSONException is only logged
            // and checkout stops.
            JSONObject user = jsonObject.getJSONObject("user");

            // Get all of the user's information
            // Check that everything is OK before going to order summary, otherwise, show edit account screen
            String emailAddress = null;
            // Each field stays null when it is absent or JSON null, so the single null check below
            // covers both cases. The phone comes from the nested address object.
            String firstName = null;
            String lastName = null;
            String phone = null;
            String month = null;
            String day = null;
            String year = null;
            if (!user.isNull("emailAddress")) {
                emailAddress = user.getString("emailAddress");
            }
            if (!user.isNull("firstName")) {
                firstName = user.getString("firstName");
            }
            if (!user.isNull("lastName")) {
                lastName = user.getString("lastName");
            }
            if (!user.isNull("address")) {
                JSONObject address = user.getJSONObject("address");
                if (!address.isNull("phoneNumber")) {
                    phone = address.getString("phoneNumber");
                }
            }
            if (!user.isNull("month")) {
                month = user.getString("month");
            }
            if (!user.isNull("day")) {
                day = user.getString("day");
            }
            if (!user.isNull("year")) {
                year = user.getString("year");
            }

            // Checkout goes on only when all seven fields are present and non-blank after
            // trimming. A user whose phone is only spaces, or who has no day field, is sent to
            // edit the account.
            if (month == null || day == null || year == null || month.trim().length() == 0 || day.trim().length() == 0 || year.trim().length() == 0 ||
                emailAddress == null || firstName == null || lastName == null || phone == null || emailAddress.trim().length() == 0 ||
                firstName.trim().length() == 0 || lastName.trim().length() == 0 || phone.trim().length() == 0) {
                openEditAccount();
            } else {
                // The whole response is passed on, because goStraightToSummary reads the id and
                // card number from the same user object.
                goStraightToSummary(jsonObject);
            }

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    private void goStraightToSummary (JSONObject resp) {
        try {
            JSONObject user = resp.getJSONObject("user");
            // Saves the user id and card number that CalculateCart later sends as customerId and
            // cardNumber. Both are staged on one editor, so if cardNumber is missing the throw
            // skips apply and neither is saved. The confirm dialog opens either way.
            long checkoutConfirmCustomerId = user.getLong("id");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("binnysUserId", checkoutConfirmCustomerId);
            long cardNo = user.getLong("cardNumber");
            editor.putLong("binnysCardNumber", cardNo);
            editor.apply();
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
        openCheckoutConfirmDialogFragment();
    }

    private void openEditAccount() {
        Bundle bundle = new Bundle();
        // The flags tell the account dialog that it is editing an existing account and was reached
        // from checkout. It is shown with this fragment as target, request code 1.
        bundle.putBoolean("isEditing", true);
        bundle.putBoolean("fromCheckout", true);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        EABinnysStoreCreateAccountModuleDialogFragment binnysStoreCreateAccountModuleDialogFragment =
                EABinnysStoreCreateAccountModuleDialogFragment.newInstance(bundle);
        binnysStoreCreateAccountModuleDialogFragment.setTargetFragment(this, 1);
        binnysStoreCreateAccountModuleDialogFragment.show(fm, "CreateAccount");
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the screen's horizontal physical dpi over the 160 dpi baseline. At 320 dpi, 10
        // dp becomes 20 pixels.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void openCartLoginDialogFragment () {
        // Shown with an empty bundle and this fragment as target, request code 1, both from the
        // checkout tap when no login is stored and after a 400 from the user fetch.
        Bundle bundle = new Bundle();

        FragmentManager fm = mActivity.getSupportFragmentManager();
        EABinnysStoreCartLoginModuleDialogFragment binnysStoreCartLoginModuleDialogFragment =
                EABinnysStoreCartLoginModuleDialogFragment.newInstance(bundle);
        binnysStoreCartLoginModuleDialogFragment.setTargetFragment(this, 1);
        binnysStoreCartLoginModuleDialogFragment.show(fm, "cartlogin");
    }

    /**
     * AsyncTask to make a service call to the API to fetch the logged in user.
     */
    private class CartGetUser extends AsyncTask<String, Void, String> {
        /**
         * Records that the server answered 400, which onPostExecute treats as an expired login.
         * Both that case and other failures return null, and this flag is the only way to tell
         * them apart.
         */
        private boolean is400;

        public CartGetUser () {
            is400 = false;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            URL url;
            try {
                // params[0] is the full endpoint URL, and params[1] and params[2] are the email
                // and token. Fewer than three params throws inside the try and yields null.
                url = new URL(params[0]);
                String userName = params[1];
                String token = params[2];

                // Set up connection and let it know that data will be sent and received
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // A POST with a body, so output must be enabled before getOutputStream is called.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Add the request headers
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // Add the json body for the POST
                JSONObject jsonObject = new JSONObject();
                // The body is a JSON object with userName and token, encoded as UTF-8 below.
                jsonObject.put("userName", userName);
                jsonObject.put("token", token);

                // Write the body to the request
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                // Check for a 400 status code which means a user is logged out
                if (urlConnection.getResponseCode() == 400) {
                    is400 = true;
                    urlConnection.disconnect();
                } else {
                    // Start the query to the service
                    urlConnection.connect();

                    // Run the query, write the response to a String builder, and cleanup
                    try {
                        // getInputStream throws for other error statuses, so those also end in the
                        // catch, with a null result and is400 still false.
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // Each line gets a newline back, because readLine strips it. The JSON
                            // parses the same either way.
                            stringBuilder.append(line).append("\n");
                        }
                        bufferedReader.close();
                        inputStream.close();
                        result = stringBuilder.toString();
                    } finally {
                        urlConnection.disconnect();
                    }
                }

            } catch(Exception e) {
                // Every failure, including a bad URL or a network error, is logged and returns
                // null.
                Log.e("ERROR", e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {

            // A null response opens the login dialog only after a 400. Other failures leave only
            // the log entry.
            if(response == null) {
                Log.i("INFO", "THERE WAS AN ERROR");
                // Open the cart login fragment since their session can be expired
                if (is400) {
                    openCartLoginDialogFragment();
                }
            }
            else {
                Log.i("INFO", response);
                try {
                    // Only continue if the dialog is still showing
                    if(getDialog() != null) {

                        // Parsing happens only while the dialog exists, so nothing opens over a
                        // cart that was already dismissed.
                        JSONObject resp = new JSONObject(response);

                        // Determine if the user has a valid card and account info and if not, then force to edit account
                        checkLoggedInUserInfo(resp);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
        }
    }

    /**
     * AsyncTask to make a service call to the API to fetch details and availabilities of the cart products.
     */
    private class CartGetMultipleDetailsAndAvailabilities extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the raw response body, or null on any failure. onPostExecute turns that into
            // a list update or a closed progress view.
            String result = null;
            URL url;
            try {
                url = new URL(params[0]);

                // Set up connection and let it know that data will be sent and received
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Add the request headers
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // Add the json body for the POST
                JSONObject jsonObject = new JSONObject();
                // Loop through the cart
                JSONArray productIds = new JSONArray();
                // Reads the cart map on the background thread. The ids sent are whatever the map
                // holds when the task runs.
                for (BinnysProduct binnysProduct : cart.values()) {
                    productIds.put(binnysProduct.getProductId());
                }
                jsonObject.put("productIds", productIds);
                // storeId is -1 when setupToolbar found no saved store.
                jsonObject.put("storeId", currentStoreId);

                // Write the body to the request
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                // Start the query to the service
                urlConnection.connect();

                // Run the query, write the response to a String builder, and cleanup
                try {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // Collects the body line by line. The server's JSON is parsed later, on the UI
                    // thread.
                    while((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    result = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }

            } catch(Exception e) {
                Log.e("ERROR dib", e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {

            // A failed request closes loading without filling the list.
            if(response == null) {
                Log.i("INFO", "THERE WAS AN ERROR");
                closeProgressView();
            }
            else {
                Log.i("INFO", response);
                try {
                    // Only continue if the dialog is still showing
                    if(getDialog() != null) {
                        // configureAvailability runs on the UI thread here, because it touches
                        // views and the shared cart.
                        JSONObject resp = new JSONObject(response);

                        // Get all of the updated product availabilties and any other details
                        configureAvailability(resp);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR ope", e.toString());
                }
            }
        }
    }

    /**
     * AsyncTask to make a service call to the API to calculate the cart totals.
     */
    private class CalculateCart extends AsyncTask<String, Void, String> {
        /**
         * Read from preferences in doInBackground. -1 marks a value that was never saved.
         */
        private long customerId;
        private long cardNumber;
        private int storeForPickup;

        @Override
        protected void onPreExecute() {
            // This list is built from cart at request time, on the UI thread that changes the
            // cart, so it holds only products still in the cart.
            cartProductsList = new ArrayList<>(cart.values());
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            URL url;
            try {
                url = new URL(params[0]);

                // Set up connection and let it know that data will be sent and received
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Add the request headers
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // Add the json body for the POST
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EABinnysStoreCartModuleDialogFragment.this.getContext());
                // These preference reads happen on the background thread, at the moment the
                // request is built.
                customerId = settings.getLong("binnysUserId", -1);
                cardNumber = settings.getLong("binnysCardNumber", -1);
                storeForPickup = settings.getInt("binnysCurrentStoreId", -1);
                JSONObject jsonObject = new JSONObject();
                // Loop through the cart and if there are products then add it to the list
                JSONArray items = new JSONArray();
                for (BinnysProduct prod : cartProductsList) {
                    // Only InStock or Limited rows are sent, so the server total leaves out
                    // unavailable items.
                    if (prod.getAvailability().equals("InStock") || prod.getAvailability().equals("Limited")) {
                        JSONObject item = new JSONObject();
                        item.put("itemNumber", prod.getProductId());
                        item.put("quantity", prod.getQuantity());
                        items.put(item);
                    }
                }
                jsonObject.put("items", items);
                // Pickup store from preferences. It is -1 when none was saved.
                jsonObject.put("storeForPickup", storeForPickup);
                // customerId and cardNumber are sent only after goStraightToSummary has saved
                // them. A cart without a fetched user sends just items and store.
                if (customerId != -1) {
                    jsonObject.put("customerId", customerId);
                }
                if (cardNumber != -1) {
                    jsonObject.put("cardNumber", cardNumber);
                }

                // Write the body to the request
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                // Start the query to the service
                urlConnection.connect();

                // Run the query, write the response to a String builder, and cleanup
                try {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    result = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }

            } catch(Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {

            // A failed totals request only logs. The previous total stays on screen, and the
            // progress view is not closed on this path.
            if(response == null) {
                Log.i("INFO", "THERE WAS AN ERROR");
            }
            else {
                Log.i("INFO", response);
                try {
                    // Only continue if the dialog is still showing
                    if(getDialog() != null) {
                        // setCartTotals both shows the total and closes the progress view.
                        JSONObject resp = new JSONObject(response);

                        // Show the updated cart totals
                        setCartTotals(resp);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR ope", e.toString());
                }
            }
        }
    }

    /**
     * Caches a row's child views, so recycled rows skip the findViewById lookups. position records
     * which row it last showed.
     */
    private static class ViewHolder {
        int position;
        TextView title;
        TextView unit;
        TextView crossedOutPrice;
        TextView price;
        TextView crossedOutPriceUndo;
        TextView priceUndo;
        ImageView imageView;
        Button minusButton;
        Button plusButton;
        TextView qty;
        TextView undoRemove;
        LinearLayout undoRowContainer;
        LinearLayout bottomRowContainer;
        ImageView removeFromCart;
        ImageView removeFromCartUnavailable;
    }

    /**
     * Binds each cart product to a row and wires its quantity and remove controls. Every edit
     * changes the outer cart and goes through adjustCartItemQuantity.
     */
    private class BinnysCartItemAdapter extends ArrayAdapter<BinnysProduct> {

        private BinnysCartItemAdapter(Context context, int resource, ArrayList<BinnysProduct> items) {
            // Rows are inflated in getView, so the superclass receives 0 as its layout resource.
            super(context, 0, items);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // stored in its tag is reused.
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.binnys_cart_item, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.binnys_cart_item_title);
                holder.unit = (TextView) convertView.findViewById(R.id.binnys_cart_item_unit);
                holder.imageView = (ImageView) convertView.findViewById(R.id.binnys_cart_item_image);
                holder.crossedOutPrice = (TextView) convertView.findViewById(R.id.binnys_cart_item_crossed_out_price);
                holder.price = (TextView) convertView.findViewById(R.id.binnys_cart_item_price);
                holder.crossedOutPriceUndo = (TextView) convertView.findViewById(R.id.binnys_cart_item_crossed_out_price_undo);
                holder.priceUndo = (TextView) convertView.findViewById(R.id.binnys_cart_item_price_undo);
                holder.minusButton = (Button) convertView.findViewById(R.id.binnys_cart_item_minus_button);
                holder.plusButton = (Button) convertView.findViewById(R.id.binnys_cart_item_plus_button);
                holder.qty = (TextView) convertView.findViewById(R.id.binnys_cart_item_qty);
                holder.bottomRowContainer = (LinearLayout) convertView.findViewById(R.id.bottom_row_container);
                holder.undoRowContainer = (LinearLayout) convertView.findViewById(R.id.undo_row_container);
                holder.undoRemove = (TextView) convertView.findViewById(R.id.undo_remove);
                holder.removeFromCart = (ImageView) convertView.findViewById(R.id.binnys_remove_from_cart);
                holder.removeFromCartUnavailable = (ImageView) convertView.findViewById(R.id.binnys_remove_from_cart_unavailable);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The product comes from the adapter's own list, which still holds removed products so
            // their undo rows can show.
            final BinnysProduct product = getItem(position);
            final View rowView = convertView;
            // A recycled row may carry another product's look, so each bind first applies the
            // normal style or the removed style. contains compares with the product's equals.
            if (!cartRemovedProductsList.contains(product)) {
                convertView.setBackgroundColor(Color.WHITE);
                holder.title.setTextColor(Color.BLACK);
                holder.bottomRowContainer.setVisibility(LinearLayout.VISIBLE);
                holder.undoRowContainer.setVisibility(LinearLayout.GONE);
            } else {
                convertView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                holder.title.setTextColor(Color.parseColor("#999999"));
                holder.bottomRowContainer.setVisibility(LinearLayout.GONE);
                holder.undoRowContainer.setVisibility(LinearLayout.VISIBLE);
                // An undo on a row that was already removed before this bind puts the product back
                // with quantity 1 and the normal look.
                holder.undoRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (product != null) {
                            product.setQuantity(1);
                            cart.put(product.getProductId(), product);
                            cartRemovedProductsList.remove(product);
                            adjustCartItemQuantity(product.getProductId(), 1);
                            rowView.setBackgroundColor(Color.WHITE);
                            holder.title.setTextColor(Color.BLACK);
                            holder.bottomRowContainer.setVisibility(LinearLayout.VISIBLE);
                            holder.undoRowContainer.setVisibility(LinearLayout.GONE);

                        }
                    }
                });
            }

            // The undo link and quantity buttons take the table color on every bind.
            holder.undoRemove.setTextColor(tableCellBackgroundColor);
            holder.minusButton.setTextColor(tableCellBackgroundColor);
            holder.plusButton.setTextColor(tableCellBackgroundColor);

            if (product != null) {
                holder.title.setText(product.getTitle());
                holder.unit.setText(product.getUnit());
                holder.qty.setText(Integer.toString(product.getQuantity()));
                // Sale rows show the list price struck through next to the sale price. The undo
                // row repeats the same pair, so prices stay visible while a row is removed.
                if (product.getIsOnSale()) {
                    holder.crossedOutPrice.setVisibility(TextView.VISIBLE);
                    holder.crossedOutPrice.setText(getString(R.string.binnysCurrency, product.getPrice()));
                    holder.crossedOutPrice.setPaintFlags(holder.crossedOutPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.price.setText(getString(R.string.binnysCurrency, product.getSalePrice()));

                    holder.crossedOutPriceUndo.setVisibility(TextView.VISIBLE);
                    holder.crossedOutPriceUndo.setText(getString(R.string.binnysCurrency, product.getPrice()));
                    holder.crossedOutPriceUndo.setPaintFlags(holder.crossedOutPriceUndo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.priceUndo.setText(getString(R.string.binnysCurrency, product.getSalePrice()));
                } else {
                    holder.crossedOutPrice.setVisibility(TextView.GONE);
                    holder.price.setText(getString(R.string.binnysCurrency, product.getPrice()));

                    holder.crossedOutPriceUndo.setVisibility(TextView.GONE);
                    holder.priceUndo.setText(getString(R.string.binnysCurrency, product.getPrice()));
                }

                // Removing sets the quantity to 0, which drops the id from the cart, but keeps the
                // product in the list and in cartRemovedProductsList so the row can offer undo.
                holder.removeFromCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        needToUpdateRedNumbers = true;
                        cartRemovedProductsList.add(product);
                        adjustCartItemQuantity(product.getProductId(), 0);
                        // Change the message to undo
                        rowView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                        holder.title.setTextColor(Color.parseColor("#999999"));
                        holder.bottomRowContainer.setVisibility(LinearLayout.GONE);
                        holder.removeFromCart.setVisibility(ImageView.GONE);
                        holder.undoRowContainer.setVisibility(LinearLayout.VISIBLE);
                        // Undo restores quantity 1, not the quantity the row had before removal,
                        // and shows 1 in the row.
                        holder.undoRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                product.setQuantity(1);
                                cart.put(product.getProductId(), product);
                                cartRemovedProductsList.remove(product);
                                adjustCartItemQuantity(product.getProductId(), 1);
                                holder.qty.setText("1");
                                rowView.setBackgroundColor(Color.WHITE);
                                holder.title.setTextColor(Color.BLACK);
                                holder.bottomRowContainer.setVisibility(LinearLayout.VISIBLE);
                                holder.undoRowContainer.setVisibility(LinearLayout.GONE);
                                holder.removeFromCart.setVisibility(ImageView.VISIBLE);
                            }
                        });
                    }
                });

                // The same removal for a row drawn as unavailable. Its undo returns the row to the
                // gray unavailable look instead of the normal one.
                holder.removeFromCartUnavailable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        needToUpdateRedNumbers = true;
                        cartRemovedProductsList.add(product);
                        adjustCartItemQuantity(product.getProductId(), 0);
                        // Change the message to undo
                        rowView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                        holder.title.setTextColor(Color.parseColor("#999999"));
                        holder.bottomRowContainer.setVisibility(LinearLayout.GONE);
                        holder.removeFromCartUnavailable.setVisibility(ImageView.GONE);
                        holder.undoRowContainer.setVisibility(LinearLayout.VISIBLE);
                        holder.undoRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                product.setQuantity(1);
                                cart.put(product.getProductId(), product);
                                cartRemovedProductsList.remove(product);
                                adjustCartItemQuantity(product.getProductId(), 1);
                                holder.qty.setText("1");
                                rowView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                                holder.title.setTextColor(Color.parseColor("#999999"));
                                holder.bottomRowContainer.setVisibility(LinearLayout.VISIBLE);
                                holder.undoRowContainer.setVisibility(LinearLayout.GONE);
                                holder.removeFromCartUnavailable.setVisibility(ImageView.VISIBLE);
                            }
                        });
                    }
                });

                // The current quantity is read from the row's text. From 3 the row saves 2. From 1
                // it reaches 0, which removes the product and shows the undo row.
                holder.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        needToUpdateRedNumbers = true;
                        int currQty = Integer.parseInt(holder.qty.getText().toString());
                        if (--currQty == 0) {
                            cartRemovedProductsList.add(product);
                            adjustCartItemQuantity(product.getProductId(), currQty);
                            rowView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                            holder.title.setTextColor(Color.parseColor("#999999"));
                            holder.bottomRowContainer.setVisibility(LinearLayout.GONE);
                            holder.undoRowContainer.setVisibility(LinearLayout.VISIBLE);
                            holder.removeFromCart.setVisibility(TextView.GONE);
                            holder.undoRemove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    product.setQuantity(1);
                                    cart.put(product.getProductId(), product);
                                    cartRemovedProductsList.remove(product);
                                    adjustCartItemQuantity(product.getProductId(), 1);
                                    rowView.setBackgroundColor(Color.WHITE);
                                    holder.title.setTextColor(Color.BLACK);
                                    holder.bottomRowContainer.setVisibility(LinearLayout.VISIBLE);
                                    holder.undoRowContainer.setVisibility(LinearLayout.GONE);
                                    holder.removeFromCart.setVisibility(TextView.VISIBLE);
                                }
                            });

                        } else {
                            holder.qty.setText(Integer.toString(currQty));
                            adjustCartItemQuantity(product.getProductId(), currQty);
                        }
                    }
                });

                // From 2 the row shows 3 and the cart saves 3. This code sets no upper limit.
                holder.plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currQty = Integer.parseInt(holder.qty.getText().toString());
                        holder.qty.setText(Integer.toString(++currQty));
                        adjustCartItemQuantity(product.getProductId(), currQty);
                        needToUpdateRedNumbers = true;
                    }
                });

                // Hide if not available
                boolean grayTheImage = false;
                // These views are looked up on every bind, because the holder does not cache them.
                TextView unavailableMessage = (TextView) convertView.findViewById(R.id.binnys_cart_item_not_available);
                LinearLayout quantityContainer = (LinearLayout) convertView.findViewById(R.id.binnys_cart_quantity_container_inner);
                RelativeLayout unavailableImageContainer = (RelativeLayout) convertView.findViewById(R.id.binnys_unavailable_image_container);
                // A product is drawn as unavailable unless its stored level is InStock or Limited.
                // The level comes from the map filled by configureAvailability.
                if (!cartProductAvailabilities.get(product.getProductId()).equals("InStock") && !cartProductAvailabilities.get(product.getProductId()).equals("Limited")) {
                    grayTheImage = true;
                    // Adjust grand total
                    int quant = product.getQuantity();

                    // Make container full width
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The bottom row is stretched to full width for unavailable products.
                    holder.bottomRowContainer.setLayoutParams(lp);

                    // Subtracts this row's effective line total from cartTotalCost. Two units at
                    // 15.00 take 30.00 off.
                    BigDecimal costPerItem;
                    if (product.getIsOnSale()) {
                        costPerItem = product.getSalePrice();
                    } else {
                        costPerItem = product.getPrice();
                    }
                    BigDecimal temp = costPerItem.multiply(new BigDecimal(quant));
                    cartTotalCost = cartTotalCost.subtract(temp);
                    // The unavailable variant of the remove icon replaces the normal one, and the
                    // quantity controls are hidden.
                    holder.removeFromCart.setVisibility(ImageView.GONE);
                    holder.removeFromCartUnavailable.setVisibility(ImageView.VISIBLE);
                    convertView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                    holder.title.setTextColor(Color.parseColor("#999999"));

                    unavailableMessage.setVisibility(TextView.VISIBLE);
                    unavailableImageContainer.setVisibility(RelativeLayout.VISIBLE);
                    quantityContainer.setVisibility(LinearLayout.GONE);
                } else {
                    // Only rows that are not removed get the normal colors back, so a removed
                    // available row keeps the gray style set above.
                    if (!cartRemovedProductsList.contains(product)) {
                        convertView.setBackgroundColor(Color.WHITE);
                        holder.title.setTextColor(Color.BLACK);
                    }
                    holder.removeFromCartUnavailable.setVisibility(ImageView.GONE);
                    holder.removeFromCart.setVisibility(ImageView.VISIBLE);
                    unavailableMessage.setVisibility(TextView.GONE);
                    quantityContainer.setVisibility(LinearLayout.VISIBLE);
                    unavailableImageContainer.setVisibility(RelativeLayout.GONE);
                }

                // Getting the list item to refer back to the original object position
                holder.position = position;

                // Finally, prepping the image and loading it via Glide
                if (!grayTheImage) {
                    // Available products load in color, and unavailable ones load through a
                    // grayscale transformation. Both are scaled with fitCenter and cross-faded in.
                    Glide.with(getContext())
                            .load(product.getProductImageUrl())
                            .fitCenter()
                            .crossFade()
                            .into(holder.imageView);
                } else {
                    // Make grayscale image since unavailable
                    Glide.with(getContext())
                            .load(product.getProductImageUrl())
                            .fitCenter()
                            .crossFade()
                            .bitmapTransform(new GrayscaleTransformation(getContext()))
                            .into(holder.imageView);
                }
            }
            // Returns the row, whether it was recycled or just inflated, now fully bound to this
            // product.
            return convertView;
        }

    }
}
