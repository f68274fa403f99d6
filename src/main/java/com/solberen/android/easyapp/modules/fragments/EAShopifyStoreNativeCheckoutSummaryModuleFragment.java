/*
 * Shows the final summary of a native Shopify checkout in a full-screen dialog and places the
 * order. Store settings arrive in dataReceived, which builds a Buy client and fetches the checkout
 * named by the checkoutToken argument. A successful fetch runs configureViews, which fills the
 * cart, payment, billing, shipping address and shipping method sections; every load path ends in
 * configureTotalsView, which closes the loading overlay. Each section opens an editing screen with
 * this fragment as its target, and updatePaymentStuff or updateBillingStuff reload the checkout
 * afterwards. The submit button completes the checkout with the stored payment token, then clears
 * the saved cart and opens the receipt.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreModule;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeCheckoutSummaryModule;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.LineItem;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * mParentActivity, mModuleID, mModuleClassName, mModuleIdentifier and mViewControllerIdentifier
 * are inherited from the base list dialog class. dataReceived is the step that starts loading;
 * until it runs, mCheckout is null and no section is filled.
 */
public class EAShopifyStoreNativeCheckoutSummaryModuleFragment extends EASingleSectionListViewDialogFragment {

    /**
     * Holds the child views of one line item row. It is stored as the row's tag so that a recycled
     * row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView itemTitle;
        TextView itemOptions;
        TextView itemPrice;
        TextView itemQuantity;
        ImageView itemImage;
    }

    /**
     * Replaced by a new client each time initializeBuyClient runs. Every later request on this
     * screen, including the final completeCheckout, goes through whichever client was built last.
     */
    private BuyClient buyClient;
    /**
     * The customer token last read from preferences. It is attached to the client only while its
     * expiry date lies in the future.
     */
    private CustomerToken token;

    private String mStoreName = null;
    /**
     * Names the checkout to fetch. It is first set from the arguments and later replaced by
     * updatePaymentStuff or updateBillingStuff.
     */
    private String checkoutToken;
    /**
     * Latest checkout returned by the server. It is replaced after each fetch, each successful
     * rate update and a completed order, and every section, the totals and the edit bundles read
     * from it.
     */
    private Checkout mCheckout;
    /**
     * The one loading overlay. onResume and configureViews open it, and configureTotalsView,
     * loadFailed or the submit callbacks close it.
     */
    private EAProgressViewController mProgressViewController;
    private View view;
    /**
     * Image URL for each line item, keyed by the line's index in lineItems. A null value marks a
     * line whose product has no image or whose request failed. The adapter reads it by row
     * position.
     */
    private TreeMap<Integer, String> cartLineItemsImages = new TreeMap<>();
    /**
     * Same list as mCheckout.getLineItems() at the last configureViews call, so its indexes match
     * the adapter's positions.
     */
    private List<LineItem> lineItems;
    /**
     * Becomes true as soon as any line item needs shipping. While true, the shipping address and
     * method sections are shown and the submit button demands an address and a rate.
     */
    private boolean shippingRequired = false;
    /**
     * Stays true when the arguments leave it out. When false, a shipping address equal to the
     * billing address is treated as if there were no shipping address.
     */
    private boolean sameAsShipping = true;
    /**
     * Display-only card details, taken from the arguments or from updatePaymentStuff.
     * configurePaymentView shows them, and the billing and shipping editors receive them in their
     * bundles.
     */
    private String lastFour;
    private String cardType;
    /**
     * Deserialized from JSON passed in by the caller. completeCheckout receives it as is, and it
     * may be null if no token was ever passed.
     */
    private PaymentToken paymentToken;
    /**
     * Rates from the last successful fetchShippingRates call; setDefaultShippingType picks the
     * cheapest from them.
     */
    private List<ShippingRate> theShippingRates;
    private ShippingRate selectedShippingRate;
    /**
     * Shared by every click handler on this screen, including the dialog buttons, so one accepted
     * tap blocks taps on any control for the next second.
     */
    private long mLastClickTime;

    /**
     * These three are set in dataReceived just before initializeBuyClient reads them. They stay
     * null until a widget arrives with advanced checkout on.
     */
    private String SHOP_BASE;
    private String API_KEY;
    private String APP_ID;
    /** The shop's number format, for the e-commerce analytics event. */
    private EAStore mStore;

    /**
     * Read from app settings in onCreateView and zero before that. They color the fake toolbar,
     * the message dialogs and the submit button.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;


    /**
     * mAlwaysShowHomeArrowOverride is set before the base class's onCreate runs, so the value is
     * already in place while it runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAlwaysShowHomeArrowOverride = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later findViewById goes through this view, so nothing may be looked up before
        // onCreateView has run.
        view = inflater.inflate(getLayoutId(), container, false);

        // The colors are read before styleFragment and the toolbar setup run, because
        // setupCheckoutSummaryActionBar uses navbarTintColor.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

        styleFragment(view);

        setupCheckoutSummaryActionBar();

        Bundle bundle = getArguments();

        // Without arguments, the store name, checkout token and card details stay null, and the
        // later fetch then runs with a null token.
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            checkoutToken = bundle.getString("checkoutToken");
            lastFour = bundle.getString("lastFour");
            cardType = bundle.getString("cardType");
            // The key is checked first because getBoolean would return false for a missing key and
            // override the true default.
            if (bundle.containsKey("sameAsShipping")) {
                sameAsShipping = bundle.getBoolean("sameAsShipping");
            }
            // The payment token travels as a JSON string and is turned back into a PaymentToken
            // with Gson.
            String jsonStringCC = bundle.getString("paymentToken");
            if (jsonStringCC != null) {
                Gson gson = new Gson();
                paymentToken = gson.fromJson(jsonStringCC, PaymentToken.class);
            }
        }

        // Keeps the soft keyboard hidden; onResume sets the same mode again each time the screen
        // comes back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }


    /**
     * Builds a dialog without a title whose window fills the screen. It has an empty
     * RelativeLayout as placeholder content and uses the popup animation style for enter and exit.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }

        return dialog;
    }

    /**
     * The bundle may carry storeName, checkoutToken, lastFour, cardType, sameAsShipping and
     * paymentToken, which onCreateView reads.
     */
    public static EAShopifyStoreNativeCheckoutSummaryModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeCheckoutSummaryModuleFragment frag = new EAShopifyStoreNativeCheckoutSummaryModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onStart() {
        // The module id and class name are set before the base class's onStart runs, so they are
        // already in place when it runs.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeCheckoutSummaryModule";

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A loading overlay stays up until configureTotalsView, a failed load or the submit flow
        // hides it. A new one is created only when none is showing, so overlays do not stack.
        if (mProgressViewController == null || mProgressViewController.isVisible() == false) {
            mProgressViewController = new EAProgressViewController(getActivity());
            mProgressViewController.setText("Updating view...");
            mProgressViewController.show();
        }
    }


    @Override
    public void dataReceived(EAWidget widget) {
        // A null widget is ignored. No client is built and the overlay opened in onResume stays
        // up.
        if (widget != null) {
            // The Buy client is built only for an advanced checkout. Otherwise nothing loads and
            // the overlay stays up. The domain is the shop name plus ".myshopify.com", e.g. "demo"
            // becomes "demo.myshopify.com", unless the app's setting names another.
            boolean isAdvancedCheckout =
                    ((EAShopifyStoreNativeCheckoutSummaryModule) widget).getAdvancedCheckoutStatus();
            if (isAdvancedCheckout) {
                mStore = ((EAShopifyStoreNativeCheckoutSummaryModule) widget).getStore();
                SHOP_BASE = EAUtils.getShopifyShopDomain(getContext(), ((EAShopifyStoreNativeCheckoutSummaryModule) widget).getShop());
                API_KEY = ((EAShopifyStoreNativeCheckoutSummaryModule) widget).getApiKey();
                APP_ID = ((EAShopifyStoreNativeCheckoutSummaryModule) widget).getAppId();
                initializeBuyClient();
            }
        }
    }

    /**
     * Builds a fresh client on every call, including calls from the update methods. It attaches
     * the stored customer token, then fetches the checkout for checkoutToken and rebuilds every
     * section when the fetch succeeds. A failure closes the loading overlay and says the shop
     * could not be reached.
     */
    private void initializeBuyClient() {
        // Initializes the Buy Client
        buyClient = new BuyClientBuilder().shopDomain(SHOP_BASE).apiKey(API_KEY).appId(APP_ID).applicationName(mStoreName).build();
        // Reading the token also stores it in the token field.
        token = getTokenFromSharedPreferences();
        if (token != null) {
            Date expirationDate = token.getExpiresAt();
            Date now = new Date();
            // An expired token is left off the client but is not removed from preferences. A
            // checkout fetched without it is still loaded.
            if (expirationDate.compareTo(now) > 0) {
                buyClient.setCustomerToken(token);
            }
        }

        // pull checkout
        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                // mCheckout is stored before configureViews, which reads the line items and
                // addresses from it.
                mCheckout = checkout;

                // configure views according to checkout parts
                configureViews();
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", "From initializeBuyClient: " + error.getRetrofitErrorBody());
                loadFailed(EAShopifyStoreNativeCheckoutSummaryModuleFragment.this, mProgressViewController);
            }
        });
    }

    /**
     * Closes a checkout screen's loading overlay and says the shop could not be reached. The
     * shipping method screen uses it too.
     */
    static void loadFailed(Fragment screen, EAProgressViewController progress) {
        if (progress != null) {
            progress.hide();
            progress.dismissDialog();
        }
        if (screen.isAdded()) {
            Toast.makeText(screen.getActivity(), R.string.shopifyLoadFailed, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.checkout_summary;
    }


    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    /**
     * Styles the toolbar drawn inside the layout. A white tint gets a bottom-border drawable
     * instead of a white fill, and the title uses the module's text color. The bar takes the
     * current height of the activity's toolbar, which is zero if that toolbar has not been laid
     * out yet.
     */
    private void setupCheckoutSummaryActionBar() {
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(
                mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        if (navbarTintColor == Color.WHITE) {
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }
        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutCheckoutSummary));

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);
        // At or below 130 the bar counts as dark and gets the white arrow; above 130 it gets the
        // black arrow.
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130) {
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap less than 1000 ms after the last accepted tap on any control is dropped.
                // For example, a tap at 5400 ms after one at 5000 ms is ignored, and one at 6000
                // ms is accepted.
                long currentClickTime = SystemClock.elapsedRealtime();

                if (currentClickTime - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
    }

    /**
     * Runs after every successful fetch, including reloads started by the update methods. It
     * reopens the overlay if none is showing, because by then the overlay from onResume may
     * already be closed.
     */
    private void configureViews() {
        if (mProgressViewController == null || mProgressViewController.isVisible() == false) {
            mProgressViewController = new EAProgressViewController(getActivity());
            mProgressViewController.setText("Updating view...");
            mProgressViewController.show();
        }

        lineItems = mCheckout.getLineItems();
        // The loop stops at the first line that needs shipping, since one such line is enough to
        // require shipping.
        for (LineItem lineItem : lineItems) {
            if (lineItem.isRequiresShipping()) {
                shippingRequired = true;
                break;
            }
        }
        // The cart section finishes asynchronously after its product requests. The payment,
        // billing and address sections are drawn at once. The shipping type section may start rate
        // requests, and the totals are drawn at its end.
        configureCartView();
        configurePaymentView();
        configureBillingAddressView();
        configureShippingAddressView();
        configureShippingTypeView();
        configureSubmitButton();
    }


    /**
     * Sends one product request per line item, parsing the product id as a long, so it must be
     * numeric. Each answer stores the first image of that product under the item's index, or null
     * for a product without images or a failed request. Answers may arrive in any order. The list
     * is built only when every line has answered. (The cart's size counts items, not lines, so two
     * of one product would never match it.)
     */
    private void configureCartView() {
        // The loop index is copied into a final local so that each callback stores its image under
        // the line it asked for.
        for (int i = 0; i < lineItems.size(); i++) {
            final LineItem item = lineItems.get(i);
            final int count = i;

            // pull product from product id
            buyClient.getProduct(Long.parseLong(item.getProductId()), new Callback<Product>() {
                @Override
                public void success(Product product) {
                    // getImages must return a list, possibly empty. An empty list stores null so
                    // that this line still counts toward completion.
                    cartLineItemsImages.put(count, product.getImages().isEmpty() ? null : product.getImages().get(0).getSrc());
                    // Success and failure run the same completion check, so the list is built
                    // exactly when the last outstanding answer arrives, whichever it is.
                    if (cartLineItemsImages.size() == lineItems.size()) {
                        populateLineItems();
                    }
                }

                @Override
                public void failure(BuyClientError error) {
                    Log.e("ERROR", "From configureCartView: " + error.getRetrofitErrorBody());
                    cartLineItemsImages.put(count, null);
                    if (cartLineItemsImages.size() == lineItems.size()) {
                        populateLineItems();
                    }
                }
            });
        }
    }


    private void populateLineItems() {
        // Needs every image entry, because the adapter looks up each row's URL by position while
        // the rows are measured below. Tapping the header shows or hides the line list and swaps
        // the arrow.
        LinearLayout cartOverviewContainer = (LinearLayout) view.findViewById(R.id.cartOverviewContainer);
        cartOverviewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClickTime = SystemClock.elapsedRealtime();

                if (currentClickTime - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                LinearLayout cartLineItems = (LinearLayout) view.findViewById(R.id.cartLineItems);
                ImageView cartOverviewArrow = (ImageView) view.findViewById(R.id.cartOverviewArrow);
                // GONE means collapsed. Expanding shows the down arrow, and collapsing shows the
                // right arrow.
                if (cartLineItems.getVisibility() == View.GONE) {
                    cartLineItems.setVisibility(View.VISIBLE);
                    cartOverviewArrow.setImageResource(R.drawable.black_arrow_down);
                } else {
                    cartLineItems.setVisibility(View.GONE);
                    cartOverviewArrow.setImageResource(R.drawable.black_arrow_right);
                }
            }
        });

        // The header counts units, not lines. For example, a line with quantity 2 and a line with
        // quantity 1 give "Cart Overview (3)".
        int numCartItems = 0;
        for (LineItem li : lineItems) {
            numCartItems += li.getQuantity();
        }
        TextView cartOverview = (TextView) view.findViewById(R.id.cartOverview);
        cartOverview.setText("Cart Overview (" + numCartItems + ")");

        ListView lv = (ListView) view.findViewById(R.id.checkout_summary_items_list_view);
        // Uses the same checkout line list as lineItems, so row positions match the keys in
        // cartLineItemsImages.
        final CheckoutSummaryLineItemAdapter cslia = new CheckoutSummaryLineItemAdapter(getContext(), R.layout.checkout_summary_line_item, mCheckout.getLineItems());
        lv.setAdapter(cslia);

        // Each row is built and measured with no size limits. The sum fixes the list's height, so
        // every row is shown at full height at once.
        int totalHeight = 0;
        for (int i = 0; i < cslia.getCount(); i++) {
            View listItem = cslia.getView(i, null, (ViewGroup) view.findViewById(R.id.checkout_summary_items_list_view));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams pars = lv.getLayoutParams();
        // Dividers fall only between rows. For example, three rows of 120 px with a 2 px divider
        // give 360 + 2 × 2 = 364 px.
        pars.height = (totalHeight + (lv.getDividerHeight() * (cslia.getCount() - 1)));
        lv.setLayoutParams(pars);
        lv.requestLayout();
    }


    /**
     * Shows the card's last four digits and brand image. Tapping the box opens the card editor.
     */
    private void configurePaymentView() {
        TextView cardLastFourDigits = (TextView) view.findViewById(R.id.cardLastFourDigits);
        // Until a card is entered there are no digits to show, only the prompt.
        if (TextUtils.isEmpty(lastFour)) {
            cardLastFourDigits.setText(R.string.shopifyNoCardSelected);
        } else {
            cardLastFourDigits.setText(getString(R.string.lastFourCardDigits, lastFour));
        }

        int creditCardImageId = 0;
        // A null card type becomes an empty string, because a switch on a null String throws. An
        // unknown brand leaves the image from the layout unchanged.
        switch (cardType == null ? "" : cardType) {
            case "visa":
                creditCardImageId = R.drawable.bt_visa;
                break;
            case "mastercard":
                creditCardImageId = R.drawable.bt_mastercard;
                break;
            case "discover":
                creditCardImageId = R.drawable.bt_discover;
                break;
            case "amex":
                creditCardImageId = R.drawable.bt_amex;
                break;
            case "dinersclub":
                creditCardImageId = R.drawable.bt_diners;
                break;
            case "jcb":
                creditCardImageId = R.drawable.bt_jcb;
                break;
        }

        // Zero means no brand matched, so no drawable is loaded.
        if (creditCardImageId != 0) {
            Drawable creditCardImage = ResourcesCompat.getDrawable(getResources(), creditCardImageId, null);
            ImageView cardImage = (ImageView) view.findViewById(R.id.checkoutSummaryCardImage);
            cardImage.setImageDrawable(creditCardImage);
        }

        LinearLayout paymentContainer = (LinearLayout) view.findViewById(R.id.payment_container);
        // The card editor receives only the store, the checkout token and the summary flag.
        paymentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClickTime = SystemClock.elapsedRealtime();

                if (currentClickTime - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                loadCreditCardToEdit();
            }
        });
    }


    /**
     * Fields are filled only when the checkout has a billing address. An empty second address line
     * hides its row and another shows it again, and that getter must not return null.
     */
    private void configureBillingAddressView() {
        Address billingAddress = mCheckout.getBillingAddress();
        if (billingAddress != null) {
            TextView billingName = (TextView) view.findViewById(R.id.checkoutSummaryBillingName);
            TextView billingAddress1 = (TextView) view.findViewById(R.id.checkoutSummaryBillingAddress1);
            TextView billingAddress2 = (TextView) view.findViewById(R.id.checkoutSummaryBillingAddress2);
            TextView billingCity = (TextView) view.findViewById(R.id.checkoutSummaryBillingCity);
            TextView billingStateZip = (TextView) view.findViewById(R.id.checkoutSummaryBillingStateZip);
            TextView billingCountry = (TextView) view.findViewById(R.id.checkoutSummaryBillingCountry);
            TextView billingPhone = (TextView) view.findViewById(R.id.checkoutSummaryBillingPhone);
            TextView billingEmail = (TextView) view.findViewById(R.id.checkoutSummaryBillingEmail);

            // First and last name are joined with one space. A null part would appear as the text
            // "null".
            billingName.setText(billingAddress.getFirstName() + " " + billingAddress.getLastName());
            billingAddress1.setText(billingAddress.getAddress1());
            if (billingAddress.getAddress2().length() == 0) {
                billingAddress2.setVisibility(View.GONE);
            } else {
                billingAddress2.setText(billingAddress.getAddress2());
                billingAddress2.setVisibility(View.VISIBLE);
            }
            billingCity.setText(billingAddress.getCity());
            // Shows the province code, then a comma and the zip code.
            billingStateZip.setText(billingAddress.getProvinceCode() + ", " + billingAddress.getZip());
            billingCountry.setText(billingAddress.getCountry());
            billingPhone.setText(billingAddress.getPhone());
            // The email comes from the checkout, not from the address.
            billingEmail.setText(mCheckout.getEmail());
        }


        LinearLayout billingAddressContainer = (LinearLayout) view.findViewById(R.id.billing_address_container);
        // The tap handler is set even when there is no billing address, so that one can be added.
        billingAddressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClickTime = SystemClock.elapsedRealtime();

                if (currentClickTime - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                loadBillingToEdit();
            }
        });
    }

    /**
     * Opens the billing editor with this fragment as its target and request code 1. The bundle
     * carries the live checkout token and the card display details.
     */
    private void loadBillingToEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("lastFour", lastFour);
        bundle.putString("cardType", cardType);
        bundle.putString("fromCheckoutSummary", "true");
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeBillingAddressModuleFragment billingAddressModuleFragment = EAShopifyStoreNativeBillingAddressModuleFragment.newInstance(bundle);
        billingAddressModuleFragment.setTargetFragment(this, 1);
        billingAddressModuleFragment.show(fm, "edit billing");
    }

    /**
     * Opens the card editor with this fragment as its target and request code 1.
     */
    private void loadCreditCardToEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("fromCheckoutSummary", "true");
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeCreditCardModuleFragment creditCardModuleFragment = EAShopifyStoreNativeCreditCardModuleFragment.newInstance(bundle);
        creditCardModuleFragment.setTargetFragment(this, 1);
        creditCardModuleFragment.show(fm, "payment");
    }


    /**
     * Opens the shipping address editor with the same bundle keys as the billing editor, including
     * the summary flag.
     */
    private void loadShippingAddressToEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("lastFour", lastFour);
        bundle.putString("cardType", cardType);
        bundle.putString("fromCheckoutSummary", "true");
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeShippingAddressModuleFragment shippingAddressModuleFragment = EAShopifyStoreNativeShippingAddressModuleFragment.newInstance(bundle);
        shippingAddressModuleFragment.setTargetFragment(this, 1);
        shippingAddressModuleFragment.show(fm, "shipping address");
    }

    /**
     * Unlike the other editors, this bundle carries no fromCheckoutSummary key.
     */
    private void loadShippingMethodToEdit() {
        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("lastFour", lastFour);
        bundle.putString("cardType", cardType);
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeShippingMethodModuleFragment shippingMethodModuleFragment = EAShopifyStoreNativeShippingMethodModuleFragment.newInstance(bundle);
        shippingMethodModuleFragment.setTargetFragment(this, 1);
        shippingMethodModuleFragment.show(fm, "shipping method");
    }


    private void configureShippingAddressView() {
        LinearLayout shippingAddressContainer = (LinearLayout) view.findViewById(R.id.shipping_address_container);

        // When no line needs shipping, the whole address box is hidden and gets no tap handler.
        if (shippingRequired) {
            TextView shippingAddress = (TextView) view.findViewById(R.id.shippingAddressText);
            // The text view's grandparent is the box that turns red when the address is missing,
            // so this depends on how the layout nests them.
            LinearLayout theParent = (LinearLayout) shippingAddress.getParent().getParent();
            Address userShippingAddress = mCheckout.getShippingAddress();
            Address userBillingAddress = mCheckout.getBillingAddress();

            // With sameAsShipping off, a shipping address equal to the billing address is dropped
            // and the box shows as missing.
            if (sameAsShipping == false) {
                if (sameAddress(userBillingAddress, userShippingAddress)) {
                    userShippingAddress = null;
                }
            }

            LinearLayout checkoutShippingAddressDetails = (LinearLayout) view.findViewById(R.id.checkoutShippingAddressDetails);
            // There are three outcomes: no address gives a red box and a prompt, an address equal
            // to billing gives a short note with no details, and any other address shows every
            // field.
            if (userShippingAddress == null) {
                checkoutShippingAddressDetails.setVisibility(View.GONE);
                shippingAddress.setText(getString(R.string.noShippingAddressSelected2));
                theParent.setBackgroundResource(R.drawable.red_cart_totals_box);
            } else if (sameAddress(userBillingAddress, userShippingAddress)) {
                shippingAddress.setText(getString(R.string.selectShippingAsBilling));
                checkoutShippingAddressDetails.setVisibility(View.GONE);
                theParent.setBackgroundResource(R.drawable.cart_totals_box);
            } else {
                shippingAddress.setText(getString(R.string.shippingAddressSectionTitle));
                checkoutShippingAddressDetails.setVisibility(View.VISIBLE);

                TextView shippingName = (TextView) view.findViewById(R.id.checkoutSummaryShippingName);
                TextView shippingAddress1 = (TextView) view.findViewById(R.id.checkoutSummaryShippingAddress1);
                TextView shippingAddress2 = (TextView) view.findViewById(R.id.checkoutSummaryShippingAddress2);
                TextView shippingCity = (TextView) view.findViewById(R.id.checkoutSummaryShippingCity);
                TextView shippingStateZip = (TextView) view.findViewById(R.id.checkoutSummaryShippingStateZip);
                TextView shippingCountry = (TextView) view.findViewById(R.id.checkoutSummaryShippingCountry);
                TextView shippingPhone = (TextView) view.findViewById(R.id.checkoutSummaryShippingPhone);
                TextView shippingEmail = (TextView) view.findViewById(R.id.checkoutSummaryShippingEmail);

                shippingName.setText(userShippingAddress.getFirstName() + " " + userShippingAddress.getLastName());
                shippingAddress1.setText(userShippingAddress.getAddress1());
                // As with billing, getAddress2 must not return null here.
                if (userShippingAddress.getAddress2().length() == 0) {
                    shippingAddress2.setVisibility(View.GONE);
                } else {
                    shippingAddress2.setText(userShippingAddress.getAddress2());
                    shippingAddress2.setVisibility(View.VISIBLE);
                }
                shippingCity.setText(userShippingAddress.getCity());
                shippingStateZip.setText(userShippingAddress.getProvinceCode() + ", " + userShippingAddress.getZip());
                shippingCountry.setText(userShippingAddress.getCountry());
                shippingPhone.setText(userShippingAddress.getPhone());
                shippingEmail.setText(mCheckout.getEmail());
            }

            shippingAddressContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentClickTime = SystemClock.elapsedRealtime();

                    if (currentClickTime - mLastClickTime < 1000) {
                        return;
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();
                    loadShippingAddressToEdit();
                }
            });
        } else {
            // The whole address box is hidden when no line needs shipping.
            shippingAddressContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Whether the two addresses match field for field: name, both address lines, city, province,
     * zip, country and phone, but not the province code. A missing address matches nothing.
     */
    private static boolean sameAddress(Address billing, Address shipping) {
        return billing != null && shipping != null
                && TextUtils.equals(billing.getFirstName(), shipping.getFirstName()) && TextUtils.equals(billing.getLastName(), shipping.getLastName())
                && TextUtils.equals(billing.getAddress1(), shipping.getAddress1()) && TextUtils.equals(billing.getAddress2(), shipping.getAddress2())
                && TextUtils.equals(billing.getCity(), shipping.getCity()) && TextUtils.equals(billing.getProvince(), shipping.getProvince())
                && TextUtils.equals(billing.getZip(), shipping.getZip()) && TextUtils.equals(billing.getCountry(), shipping.getCountry())
                && TextUtils.equals(billing.getPhone(), shipping.getPhone());
    }

    /**
     * Every path ends in configureTotalsView. With an address but no rate the totals wait for
     * shipping rates to load and the checkout to be updated; without rates they are drawn with no
     * rate.
     */
    private void configureShippingTypeView() {
        LinearLayout shippingMethodContainer = (LinearLayout) view.findViewById(R.id.shippingMethodContainer);

        if (shippingRequired) {
            // Tapping opens the method editor only once an address exists. Without one, a message
            // dialog explains that an address is needed first.
            shippingMethodContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentClickTime = SystemClock.elapsedRealtime();

                    if (currentClickTime - mLastClickTime < 1000) {
                        return;
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (mCheckout.getShippingAddress() != null) {
                        loadShippingMethodToEdit();
                    } else {
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog);
                        TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                        title.setText(R.string.store);
                        title.setBackgroundColor(navbarTintColor);
                        title.setTextColor(navbarButtonColor);
                        TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                        text.setText(getString(R.string.noShippingAddressSelectedError));
                        Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                        negButton.setVisibility(View.GONE);
                        Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                        posButton.setText(R.string.OK);
                        posButton.setBackgroundColor(navbarTintColor);
                        posButton.setTextColor(navbarButtonColor);
                        posButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                long currentClickTime = SystemClock.elapsedRealtime();

                                if (currentClickTime - mLastClickTime < 1000) {
                                    return;
                                }

                                mLastClickTime = SystemClock.elapsedRealtime();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        Window window = dialog.getWindow();
                        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager.getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        // The dialog takes 80% of the screen width, truncated to whole pixels. For
                        // example, 1080 px gives 864 px, and its height wraps its content.
                        int windowWidth = (int) (metrics.widthPixels * .80); //set width to 80% of screen width
                        if (window != null) {
                            window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                        }
                    }
                }
            });

            // Stored so that the label and later steps know whether the checkout already carries a
            // rate.
            selectedShippingRate = mCheckout.getShippingRate();
            Address shippingAddress = mCheckout.getShippingAddress();
            // Without an address no rates can be fetched, so the box turns red and the totals are
            // drawn at once.
            if (shippingAddress == null) {
                TextView checkoutSummaryShippingType = (TextView) view.findViewById(R.id.checkoutSummaryShippingType);
                checkoutSummaryShippingType.setText(getString(R.string.noShippingAddressSelected2));
                shippingMethodContainer.setBackgroundResource(R.drawable.red_cart_totals_box);
                configureTotalsView();
            } else if (selectedShippingRate == null) {
                // With an address but no rate, the cheapest rate is chosen asynchronously, and
                // fetchShippingRates or setDefaultShippingType draws the totals later.
                fetchShippingRates(mCheckout);
            } else {
                TextView checkoutSummaryShippingType = (TextView) view.findViewById(R.id.checkoutSummaryShippingType);
                checkoutSummaryShippingType.setText(getString(R.string.shopifyShippingType, selectedShippingRate.getTitle()));
                shippingMethodContainer.setBackgroundResource(R.drawable.cart_totals_box);
                configureTotalsView();
            }
        } else {
            // When no line needs shipping, the method box is hidden and the totals are drawn
            // without a rate.
            shippingMethodContainer.setVisibility(View.GONE);
            configureTotalsView();
        }
    }

    /**
     * Picks the cheapest rate by parsed price. On equal prices the earlier rate stays, because the
     * test is a strict less-than. Example: prices "5.00", "0.00", "12.50" select "0.00". The label
     * and the totals are redrawn once the server has saved the rate; if it fails, the checkout
     * keeps no rate and the totals are drawn without one.
     */
    private void setDefaultShippingType() {
        // Does nothing on a null or empty list, and then never reaches configureTotalsView itself.
        if ((theShippingRates != null) && (!theShippingRates.isEmpty())) {
            ShippingRate lowestCostRate = theShippingRates.get(0);
            for (ShippingRate rate : theShippingRates) {
                // Each price must parse as a double, or Double.parseDouble throws
                // NumberFormatException.
                double currentRate = Double.parseDouble(rate.getPrice());
                if (currentRate < Double.parseDouble(lowestCostRate.getPrice())) {
                    lowestCostRate = rate;
                }
            }
            // store shipping rate
            mCheckout.setShippingRate(lowestCostRate);
            buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
                @Override
                public void success(Checkout checkout) {
                    // The server's copy replaces the local one, so the totals include the shipping
                    // charge the server worked out.
                    mCheckout = checkout;
                    selectedShippingRate = mCheckout.getShippingRate();
                    TextView checkoutSummaryShippingType = (TextView) view.findViewById(R.id.checkoutSummaryShippingType);
                    checkoutSummaryShippingType.setText(getString(R.string.shopifyShippingType, selectedShippingRate.getTitle()));
                    // The box was red while there was no address.
                    view.findViewById(R.id.shippingMethodContainer).setBackgroundResource(R.drawable.cart_totals_box);
                    configureTotalsView();
                }

                @Override
                public void failure(BuyClientError error) {
                    Log.e("ERROR", "From setDefaultShippingType " + error.getRetrofitErrorBody());
                    // The rate is cleared locally so that the totals show the default amount
                    // instead of an unsaved rate.
                    mCheckout.setShippingRate(null);
                    configureTotalsView();
                    loadFailed(EAShopifyStoreNativeCheckoutSummaryModuleFragment.this, mProgressViewController);
                }

            });
        }
    }

    /**
     * Draws the cart total, subtotal, shipping, discount, tax and grand total from mCheckout, then
     * closes the overlay if it is showing.
     */
    private void configureTotalsView() {
        RelativeLayout cartTotalContainer = (RelativeLayout) view.findViewById(R.id.cart_total_container);
        View cartTotalDivider = view.findViewById(R.id.cart_total_divider);
        TextView cartTotal = (TextView) view.findViewById(R.id.cart_carttotal);
        TextView subTotal = (TextView) view.findViewById(R.id.cart_subtotal);
        TextView shippingTotal = (TextView) view.findViewById(R.id.cart_shipping);
        TextView taxTotal = (TextView) view.findViewById(R.id.cart_taxes);
        TextView grandTotal = (TextView) view.findViewById(R.id.cart_grand_total);
        RelativeLayout discountContainer = (RelativeLayout) view.findViewById(R.id.discount_container);
        RelativeLayout taxContainer = (RelativeLayout) view.findViewById(R.id.tax_container);
        View discountTotalDivider = view.findViewById(R.id.discount_total_divider);
        View taxTotalDivider = view.findViewById(R.id.taxes_total_divider);

        // The cart total is summed on the device from each line's price times quantity. For
        // example, 9.99 × 3 + 5.00 × 1 gives about 34.97 as a double, and setScale(2, HALF_EVEN)
        // fixes it at 34.97.
        double cta = 0.0;
        for (LineItem item : mCheckout.getLineItems()) {
            cta += (Double.parseDouble(item.getPrice()) * item.getQuantity());
        }
        BigDecimal cartTotalAmount = new BigDecimal(cta).setScale(2, RoundingMode.HALF_EVEN);
        // The subtotal, shipping, grand total, discount and tax come from the server as strings.
        // They are only rounded to two decimals here, never recomputed.
        BigDecimal subTotalAmount = new BigDecimal(mCheckout.getSubtotalPrice()).setScale(2, RoundingMode.HALF_EVEN);
        if (mCheckout.getShippingRate() != null) {
            BigDecimal shippingAmount = new BigDecimal(mCheckout.getShippingRate().getPrice()).setScale(2, RoundingMode.HALF_EVEN);
            shippingTotal.setText(getString(R.string.shopifyCurrency, shippingAmount));
        } else {
            // With no rate, the default amount string is shown instead.
            shippingTotal.setText(getString(R.string.defaultTotalAmountInDollars));
        }
        BigDecimal grandTotalAmount = new BigDecimal(mCheckout.getTotalPrice()).setScale(2, RoundingMode.HALF_EVEN);

        cartTotal.setText(getString(R.string.shopifyCurrency, cartTotalAmount));
        subTotal.setText(getString(R.string.shopifyCurrency, subTotalAmount));
        grandTotal.setText(getString(R.string.shopifyCurrency, grandTotalAmount));

        // check for discount code applied
        if (mCheckout.getDiscount() != null) {
            BigDecimal discountAmount = new BigDecimal(mCheckout.getDiscount().getAmount()).setScale(2, RoundingMode.HALF_EVEN);
            TextView cartDiscount = (TextView) view.findViewById(R.id.cart_discount);
            TextView cartDiscountText = (TextView) view.findViewById(R.id.cart_discount_text);
            cartDiscountText.setText("DISCOUNT (" + mCheckout.getDiscount().getCode() + ")");
            cartDiscount.setText(getString(R.string.shopifyNegativeCurrency, discountAmount));
            discountContainer.setVisibility(View.VISIBLE);
            discountTotalDivider.setVisibility(View.VISIBLE);
            cartTotalContainer.setVisibility(View.VISIBLE);
            cartTotalDivider.setVisibility(View.VISIBLE);
        } else {
            discountContainer.setVisibility(View.GONE);
            discountTotalDivider.setVisibility(View.GONE);
        }

        // With one line and no discount, the cart total row and its divider are hidden. In every
        // other case this step leaves them as the discount branch or the layout set them.
        if (mCheckout.getLineItems().size() == 1 && mCheckout.getDiscount() == null) {
            cartTotalContainer.setVisibility(View.GONE);
            cartTotalDivider.setVisibility(View.GONE);
        }

        // The tax row appears only when the parsed tax is above zero, and a zero tax hides it.
        if (Double.parseDouble(mCheckout.getTotalTax()) > 0.0) {
            BigDecimal taxAmount = new BigDecimal(mCheckout.getTotalTax()).setScale(2, RoundingMode.HALF_EVEN);
            taxTotal.setText(getString(R.string.shopifyCurrency, taxAmount));
            taxContainer.setVisibility(View.VISIBLE);
            taxTotalDivider.setVisibility(View.VISIBLE);
        } else {
            taxContainer.setVisibility(View.GONE);
            taxTotalDivider.setVisibility(View.GONE);
        }

        if (mProgressViewController != null && mProgressViewController.isVisible() == true) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }


    /**
     * Converts density-independent pixels to pixels. For example, 480 dpi gives 480 / 160 = 3.0,
     * so 10 dp becomes 30 px, with the cast dropping any fraction.
     */
    private int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (metrics.densityDpi / 160f * dp);
    }

    private void configureSubmitButton() {
        Button submitOrderButton = (Button) view.findViewById(R.id.submit_order_button);

        // Rounded background in the navigation button color. A white button color is replaced by
        // the table cell background color.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(convertDpToPixel(10F, getContext()));
        gd.setColor(navbarButtonColor);
        if (navbarButtonColor == Color.WHITE) {
            gd.setColor(tableCellBackgroundColor);
        }

        submitOrderButton.setBackground(gd);

        submitOrderButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClickTime = SystemClock.elapsedRealtime();

                if (currentClickTime - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                // When shipping is required, the order is not sent until the checkout has both an
                // address and a rate. Otherwise a message dialog asks for the missing information.
                if (shippingRequired && (mCheckout.getShippingAddress() == null || mCheckout.getShippingRate() == null)) {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.custom_dialog);
                    TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                    title.setText(R.string.store);
                    title.setBackgroundColor(navbarTintColor);
                    title.setTextColor(navbarButtonColor);
                    TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                    text.setText(getString(R.string.incorrectInfoErrorMessage));
                    Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                    negButton.setVisibility(View.GONE);
                    Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                    posButton.setText(R.string.OK);
                    posButton.setBackgroundColor(navbarTintColor);
                    posButton.setTextColor(navbarButtonColor);
                    posButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long currentClickTime = SystemClock.elapsedRealtime();

                            if (currentClickTime - mLastClickTime < 1000) {
                                return;
                            }

                            mLastClickTime = SystemClock.elapsedRealtime();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    Window window = dialog.getWindow();
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    int windowWidth = (int) (metrics.widthPixels * .80); //set width to 80% of screen width
                    if (window != null) {
                        window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                } else {
                    // A new overlay replaces the reference, and each outcome below closes it
                    // before going on.
                    mProgressViewController = new EAProgressViewController(getActivity());
                    mProgressViewController.setText(getString(R.string.placingOrderMessage));
                    mProgressViewController.show();

                    // For this one physical app ID, completeCheckout is never called. The overlay
                    // closes and the completion steps run at once.
                    if (mParentActivity.getPhysicalAppID().equals("2667")) {
                        if (mProgressViewController != null) {
                            mProgressViewController.hide();
                            mProgressViewController.dismissDialog();
                        }
                        onCheckoutComplete();
                    } else {
                        // Sends the stored payment token and the live checkout token. Only the
                        // server's answer decides between the receipt and the error dialog.
                        buyClient.completeCheckout(paymentToken, mCheckout.getToken(), new Callback<Checkout>() {
                            @Override
                            public void success(Checkout checkout) {
                                // The completed checkout replaces the local one before
                                // onCheckoutComplete, so the receipt and the analytics event use
                                // the server's final totals.
                                mCheckout = checkout;
                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }
                                onCheckoutComplete(); // handle successful purchase
                            }

                            @Override
                            public void failure(BuyClientError error) {
                                // On failure the cart is kept and the summary stays open. The
                                // dialog reports that the card could not be verified.
                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }
                                Log.e("ERROR", "From submitCheckout: " + error.getRetrofitErrorBody());
                                final Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.custom_dialog);
                                TextView title = (TextView) dialog.findViewById(R.id.pos_neg_title);
                                title.setText(getString(R.string.store));
                                title.setBackgroundColor(navbarTintColor);
                                title.setTextColor(navbarButtonColor);
                                TextView text = (TextView) dialog.findViewById(R.id.pos_neg_text);
                                text.setText(getString(R.string.shopifyCannotVerifyCard));
                                Button negButton = (Button) dialog.findViewById(R.id.pn_neg_button);
                                negButton.setVisibility(View.GONE);
                                Button posButton = (Button) dialog.findViewById(R.id.pn_pos_button);
                                posButton.setText(getString(R.string.OK));
                                posButton.setBackgroundColor(navbarTintColor);
                                posButton.setTextColor(navbarButtonColor);
                                posButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        long currentClickTime = SystemClock.elapsedRealtime();

                                        if (currentClickTime - mLastClickTime < 1000) {
                                            return;
                                        }

                                        mLastClickTime = SystemClock.elapsedRealtime();
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                                Window window = dialog.getWindow();
                                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                                Display display = windowManager.getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                display.getMetrics(metrics);
                                int windowWidth = (int) (metrics.widthPixels * .80); //set width to 80% of screen width
                                if (window != null) {
                                    window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Gets the rates for the checkout's address. A non-empty list goes on to
     * setDefaultShippingType, which draws the totals after saving the rate.
     */
    private void fetchShippingRates(Checkout checkout) {
        buyClient.getShippingRates(checkout.getToken(), new Callback<List<ShippingRate>>() {
            @Override
            public void success(List<ShippingRate> shippingRates) {
                // An empty rate list chooses no default, so the totals are drawn without a rate.
                if (shippingRates.size() != 0) {
                    theShippingRates = shippingRates;
                    setDefaultShippingType();
                } else {
                    configureTotalsView();
                }
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", "From fetchShippingRates: " + error.getRetrofitErrorBody());
                // The totals are drawn first, which closes a visible overlay. loadFailed then
                // shows the error message.
                configureTotalsView();
                loadFailed(EAShopifyStoreNativeCheckoutSummaryModuleFragment.this, mProgressViewController);
            }
        });
    }


    /**
     * Empties the in-memory cart and promo code and removes their saved preference keys, so the
     * next visit starts empty, and reports the purchase to analytics. The finished checkout is
     * passed to the receipt as JSON, along with its token.
     */
    private void onCheckoutComplete() {
        // clear out cart and promoCode
        EAShopifyStoreModule.nativeShopifyCart.clear();
        EAShopifyStoreModule.promoCode = "";
        // The activity's options menu is rebuilt so that it reflects the emptied cart.
        getActivity().supportInvalidateOptionsMenu();
        // The event receives the checkout's total price and the store object from dataReceived,
        // which is null if none arrived.
        mParentActivity.sendECommerceTrackingEvent(mCheckout.getTotalPrice(), mStore);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        // Both preference keys are removed with apply, which writes them in the background, so a
        // later start does not restore the old cart or code.
        editor.remove("nativeShopifyCart");
        editor.remove("nativeShopifyPromoCode");
        editor.apply();

        Bundle bundle = new Bundle();
        bundle.putString("storeName", mStoreName);
        bundle.putString("checkoutToken", mCheckout.getToken());
        bundle.putString("checkout", new Gson().toJson(mCheckout));
        bundle.putString("moduleIdentifier", mModuleIdentifier);

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        EAShopifyStoreNativeReceiptModuleFragment receiptModuleFragment = EAShopifyStoreNativeReceiptModuleFragment.newInstance(bundle);
        receiptModuleFragment.setTargetFragment(this, 1);
        receiptModuleFragment.show(fm, "receipt");
    }


    /**
     * Reads the JSON stored under "customerToken" and also stores the parsed token in the token
     * field. A missing key or an empty string returns null.
     */
    private CustomerToken getTokenFromSharedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Gson gson = new Gson();

        if (sharedPreferences.contains("customerToken")) {
            String json = sharedPreferences.getString("customerToken", "");
            if (json.length() > 0) {
                Type type = new TypeToken<CustomerToken>(){}.getType();
                token = gson.fromJson(json, type);
                return token;
            }
        }

        return null;
    }

    /**
     * Stores the card details handed back and keeps the previous payment token if the new one is
     * null. It then rebuilds the client and fetches the checkout again, which redraws every
     * section.
     */
    public void updatePaymentStuff(String checkoutToken, String lastFour, String cardType, String paymentToken) {
        this.checkoutToken = checkoutToken;
        this.lastFour = lastFour;
        this.cardType = cardType;
        if (paymentToken != null) {
            this.paymentToken = new Gson().fromJson(paymentToken, PaymentToken.class);
        }
        initializeBuyClient();
    }

    /**
     * Only the checkout token changes, and the full reload redraws the billing address along with
     * everything else.
     */
    public void updateBillingStuff(String checkoutToken) {
        this.checkoutToken = checkoutToken;
        initializeBuyClient();
    }

    /**
     * Binds each checkout line to a row showing title, variant, price, quantity and the image from
     * cartLineItemsImages.
     */
    private class CheckoutSummaryLineItemAdapter extends ArrayAdapter<LineItem> {

        private CheckoutSummaryLineItemAdapter(Context context, int resource, List<LineItem> items) {
            // Zero is passed as the resource because getView inflates the row layout itself, and
            // the resource argument is unused.
            super(context, 0, items);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its holder from the tag. A new row is inflated and its views
            // are looked up once.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.checkout_summary_line_item, null);
                holder = new ViewHolder();
                holder.itemTitle = (TextView) convertView.findViewById(R.id.cart_line_item_title);
                holder.itemOptions = (TextView) convertView.findViewById(R.id.cart_line_item_options);
                holder.itemPrice = (TextView) convertView.findViewById(R.id.cart_line_item_price);
                holder.itemQuantity = (TextView) convertView.findViewById(R.id.cart_line_item_qty);
                holder.itemImage = (ImageView) convertView.findViewById(R.id.cart_line_item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LineItem p = getItem(position);
            if (p != null) {
                if (holder.itemTitle != null) {
                    // Long titles are cut to two lines and end in an ellipsis.
                    holder.itemTitle.setMaxLines(2);
                    holder.itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                    holder.itemTitle.setText(p.getTitle());
                }

                if (holder.itemOptions != null) {
                    holder.itemOptions.setText(p.getVariantTitle());
                }

                if (holder.itemPrice != null) {
                    // The price is the line's raw price string placed into the currency format,
                    // with no rounding.
                    holder.itemPrice.setText(getString(R.string.shopifyCurrency, p.getPrice()));
                }

                if (holder.itemQuantity != null) {
                    holder.itemQuantity.setText(Long.toString(p.getQuantity()));
                }

                if (holder.itemImage != null) {
                    // Glide loads the URL stored under this row's position, so rows depend on the
                    // image map filled in configureCartView.
                    Glide.with(getContext()).load(cartLineItemsImages.get(position)).fitCenter().crossFade().into(holder.itemImage);
                }
            }
            return convertView;
        }
    }
}
