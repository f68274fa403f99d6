/*
 * Shows the shipping rates available for an existing Shopify checkout in a full-screen dialog,
 * saves the rate the user taps, and then hands control back to the checkout summary. onCreateView
 * reads the store name and checkout token from the arguments and shows a progress indicator.
 * dataReceived builds the Buy SDK client for advanced-checkout widgets, and from there each
 * asynchronous step triggers the next: load the checkout, fetch its shipping rates, fill and size
 * the list. buyClient, mCheckout and mProgressViewController are shared by those callbacks and by
 * the row click handler. mLastClickTime debounces both the rows and the back button.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.EAShopifyStoreNativeShippingMethodModule;
import com.google.gson.Gson;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.ShippingRate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EAShopifyStoreNativeShippingMethodModuleFragment extends EASingleSectionListViewDialogFragment {

    private BuyClient buyClient;
    private String checkoutToken;
    private String mStoreName = null;
    private Checkout mCheckout;
    private List<ShippingRate> theShippingRates;
    private View view;
    private int navbarTintColor = 0;

    private long mLastClickTime;
    private EAProgressViewController mProgressViewController;

    private String SHOP_BASE;
    private String API_KEY;

    @Override
    public void onStart() {
        // Both values are assigned before super.onStart(), so they are already set for anything
        // the base class reads while it starts.
        mModuleID = "61";
        mModuleClassName = "EAShopifyStoreNativeShippingMethodModule";

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);

        styleFragment(view);

        // get navbar color
        EAVirtualApp app = mParentActivity.getCurrentVirtualApp();

        // The tint is read with null view-controller and module identifiers, so it comes from the
        // app-wide setting. It must be read before setupShippingMethodActionBar() runs, because
        // that method uses it for the toolbar background and the back-arrow colour.
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(app.getModuleAppSetting(null, null, "EANavigationBarTintColor"));


        // setup toolbar to be the correct styling
        setupShippingMethodActionBar();

        // This indicator stays up until the rate list is built, the no-address alert is shown, or
        // a load failure is passed to the summary fragment's loadFailed.
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Loading Shipping Methods");
        mProgressViewController.show();
        this.getActivity().supportInvalidateOptionsMenu();

        Bundle bundle = getArguments();

        // With no arguments, mStoreName and checkoutToken keep their current values, which are
        // null on a fresh instance.
        if (bundle != null) {
            mStoreName = bundle.getString("storeName");
            checkoutToken = bundle.getString("checkoutToken");

            String lastFour = bundle.getString("lastFour");
            String cardType = bundle.getString("cardType");
            String jsonStringCC = bundle.getString("paymentToken");

            PaymentToken token = null;
            if (jsonStringCC != null) {
                Gson gson = new Gson();
                token = gson.fromJson(jsonStringCC, PaymentToken.class);
            }
        }

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less dialog around an empty RelativeLayout and stretches its window to
        // fill the screen in both directions.
        RelativeLayout rootView = new RelativeLayout(getActivity());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.windowAnimations = R.style.BinnysPopupAnimation2;
        }

        return dialog;
    }

    /**
     * The bundle is read in onCreateView under the keys storeName, checkoutToken, lastFour,
     * cardType and paymentToken, where paymentToken is a PaymentToken serialized as JSON for Gson.
     */
    public static EAShopifyStoreNativeShippingMethodModuleFragment newInstance(Bundle b) {
        EAShopifyStoreNativeShippingMethodModuleFragment frag = new EAShopifyStoreNativeShippingMethodModuleFragment();
        frag.setArguments(b);
        return frag;
    }

    /**
     * Loading only starts when the widget is an EAShopifyStoreNativeShippingMethodModule whose
     * advanced-checkout flag is true. That widget supplies the shop domain and API key used for
     * the client.
     */
    @Override
    public void dataReceived(EAWidget widget) {
        if (widget != null) {
            boolean isAdvancedCheckout = ((EAShopifyStoreNativeShippingMethodModule)widget).getAdvancedCheckoutStatus();

            if (isAdvancedCheckout) {
                SHOP_BASE = EAUtils.getShopifyShopDomain(getContext(), ((EAShopifyStoreNativeShippingMethodModule) widget).getShop());
                API_KEY = ((EAShopifyStoreNativeShippingMethodModule) widget).getApiKey();
                initializeBuyClient();
            }
        }
    }

    /**
     * Creates a new client from the fields set in dataReceived and asynchronously loads the
     * checkout for checkoutToken. On success it stores the result in mCheckout and chains straight
     * into getAvailableShippingMethods. On failure it logs the error body and passes this fragment
     * and the progress controller to the summary fragment's static loadFailed.
     */
    private void initializeBuyClient() {
        buyClient = new BuyClientBuilder()
                .shopDomain(SHOP_BASE)
                .apiKey(API_KEY)
                .appId("8")
                .applicationName(mStoreName)
                .build();

        buyClient.getCheckout(checkoutToken, new Callback<Checkout>() {
            @Override
            public void success(Checkout checkout) {
                mCheckout = checkout;
                getAvailableShippingMethods();
            }

            @Override
            public void failure(BuyClientError error) {
                Log.e("ERROR", error.getRetrofitErrorBody());
                EAShopifyStoreNativeCheckoutSummaryModuleFragment.loadFailed(EAShopifyStoreNativeShippingMethodModuleFragment.this, mProgressViewController);
            }
        });
    }

    private void getAvailableShippingMethods() {
        // Rates are only requested once the checkout has a shipping address. Otherwise the
        // progress indicator is closed and an alert is shown whose OK button does nothing beyond
        // closing it.
        if (mCheckout.getShippingAddress() != null) {
            buyClient.getShippingRates(mCheckout.getToken(), new Callback<List<ShippingRate>>() {
                @Override
                public void success(List<ShippingRate> shippingRates) {
                    theShippingRates = shippingRates;
                    setupShippingMethods();
                }

                @Override
                public void failure(BuyClientError error) {
                    Log.e("ERROR", error.getRetrofitErrorBody());
                    EAShopifyStoreNativeCheckoutSummaryModuleFragment.loadFailed(EAShopifyStoreNativeShippingMethodModuleFragment.this, mProgressViewController);
                }
            });
        } else {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.store)
                    .setMessage("Please select a shipping address first");

            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog dialog = alert.create();

            // The button colours are applied in the show listener because AlertDialog.getButton
            // only returns the button after the dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    EAVirtualApp app = mParentActivity.getCurrentVirtualApp();

                    // Unlike the toolbar tint read in onCreateView, this lookup uses the module's
                    // own identifiers, so a module-level colour setting can override the app-wide
                    // one.
                    int moduleColorInt = EAVirtualApp.getColorFromAppSetting(app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarTintColor"));

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setBackgroundColor(moduleColorInt);

                    int moduleTextColorInt = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EAViewControllerBodyTextColor"));
                    button.setTextColor(moduleTextColorInt);
                }
            });

            dialog.show();
        }
    }

    /**
     * Binds the fetched rates to the list and then gives the ListView an explicit height equal to
     * the sum of its rows plus the dividers between them. Only after that does it close the
     * progress indicator.
     */
    private void setupShippingMethods() {
        ListView lv = (ListView) view.findViewById(R.id.shipping_methods_list_view);
        ShippingMethodAdapter shippingMethodAdapter = new ShippingMethodAdapter(getContext(), theShippingRates);
        lv.setAdapter(shippingMethodAdapter);

        // calculate height of listview
        int totalHeight = 0;
        for (int i = 0; i < shippingMethodAdapter.getCount(); i++) {
            // Each row is inflated fresh with a null convertView and measured with measure(0, 0),
            // which is UNSPECIFIED on both axes, so each row reports its natural height.
            View listItem = shippingMethodAdapter.getView(i, null, (ListView) view.findViewById(R.id.shipping_methods_list_view));
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // size the listview to fit all of its items
        ViewGroup.LayoutParams pars = lv.getLayoutParams();
        // Dividers only sit between rows, so there is one fewer than the row count. For example, 3
        // rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px. An empty list gives max(0,
        // -1) = 0 dividers and a height of 0.
        pars.height = totalHeight + (lv.getDividerHeight() * Math.max(0, shippingMethodAdapter.getCount() - 1));
        lv.setLayoutParams(pars);
        lv.requestLayout();

        // hide progress indicator
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.shipping_method;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    /**
     * The resource id passed to the superclass is 0 because getView inflates shipping_rate_item
     * itself instead of relying on ArrayAdapter's default row.
     */
    private class ShippingMethodAdapter extends ArrayAdapter<ShippingRate> {
        private ShippingMethodAdapter(Context context, List<ShippingRate> items) {
            super(context, 0, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.shipping_rate_item, null);
            }

            final ShippingRate p = getItem(position);
            if (p != null) {
                TextView shippingRateTitle = (TextView) view.findViewById(R.id.shipping_rate_title);
                TextView shippingRatePrice = (TextView) view.findViewById(R.id.shipping_rate_price);
                TextView shippingRateDeliveryRateRange = (TextView) view.findViewById(R.id.shipping_rate_delivery_rate_range);

                shippingRateTitle.setText(p.getTitle());

                // The price is inserted as the format argument of the shopifyCurrency string
                // resource.
                shippingRatePrice.setText(getString(R.string.shopifyCurrency, p.getPrice()));

                // When there are no delivery dates, the row shows the
                // shopifyShippingNoDeliveryRateRange text. One date is shown as MM-dd. Two or more
                // dates are shown as "earliest - latest", found by a scan rather than by list
                // order.
                if (p.getDeliveryRangeDates() != null && p.getDeliveryRangeDates().size() != 0) {
                    List<Date> dateRanges = p.getDeliveryRangeDates();

                    if (dateRanges.size() == 1) {
                        shippingRateDeliveryRateRange.setText(new SimpleDateFormat("MM-dd", Locale.US).format(dateRanges.get(0)));
                    } else {
                        // Both bounds start at the first element and are widened during the scan.
                        // For example, dates of Mar 5, Mar 2 and Mar 9 give "03-02 - 03-09".
                        Date first = dateRanges.get(0);
                        Date last = dateRanges.get(0);

                        for (Date d : dateRanges) {
                            if (d.compareTo(first) < 0)
                                first = d;

                            if (d.compareTo(last) > 0)
                                last = d;
                        }

                        shippingRateDeliveryRateRange.setText(new SimpleDateFormat("MM-dd", Locale.US).format(first) + " - " + new SimpleDateFormat("MM-dd", Locale.US).format(last));
                    }
                } else {
                    shippingRateDeliveryRateRange.setText(getString(R.string.shopifyShippingNoDeliveryRateRange));
                }

                // A new listener is attached on every bind and captures this position's rate p, so
                // a recycled row always acts on the rate it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap less than 1000 ms after the last accepted tap is ignored.
                        // mLastClickTime is shared with the back button, so a tap on either one
                        // blocks both for a second.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        // The field is replaced with a new indicator, so the callbacks below close
                        // the one shown for this tap.
                        mProgressViewController = new EAProgressViewController(EAShopifyStoreNativeShippingMethodModuleFragment.this.getActivity());
                        mProgressViewController.setText("Setting shipping method...");
                        mProgressViewController.show();

                        // set the selected shipping rate
                        mCheckout.setShippingRate(p);

                        // The rate is set on the local checkout first and then sent with
                        // updateCheckout. On success, mCheckout is replaced by the checkout the
                        // server returns before going back to the summary. On failure, the error
                        // is only logged and the indicator closed, so the dialog stays open and
                        // the user can pick again.
                        buyClient.updateCheckout(mCheckout, new Callback<Checkout>() {
                            @Override
                            public void success(Checkout checkout) {
                                mCheckout = checkout;
                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }
                                returnToCheckout();
                            }

                            @Override
                            public void failure(BuyClientError error) {
                                Log.e("ERROR", error.getRetrofitErrorBody());

                                if (mProgressViewController != null) {
                                    mProgressViewController.hide();
                                    mProgressViewController.dismissDialog();
                                }
                            }
                        });
                }});
            }

            return view;
        }
    }

    /**
     * Styles the layout's own toolbar to match the activity's: same height, navigation-bar tint,
     * title colour, and a back arrow whose colour contrasts with the tint.
     */
    private void setupShippingMethodActionBar() {
        // set up toolbar title, color, and back button
        final RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.fake_toolbar);
        final RelativeLayout innerFakeToolbar = (RelativeLayout) view.findViewById(R.id.inner_fake_toolbar);
        final TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.fake_toolbar_title);
        final LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.fake_back_button);
        final ImageView fakeBackButtonImage = (ImageView) view.findViewById(R.id.fake_back_button_image);

        // change modals font color to same as whats set by utilities navigation bar text
        int fontColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "UITextAttributeTextColor"));

        // check to see if we should just show the bottom border, or the full background color
        if (navbarTintColor == Color.WHITE) {
            // A white tint is shown as a bottom border only; any other tint fills the inner
            // toolbar's background.
            innerFakeToolbar.setBackgroundResource(R.drawable.border_bottom);
        } else {
            innerFakeToolbar.setBackgroundColor(navbarTintColor);
        }

        fakeToolbarTitle.setTextColor(fontColor);
        fakeToolbarTitle.setText(getString(R.string.actionbarNativeCheckoutShippingMethod));

        // figure out height of toolbar
        Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
        // The fake toolbar copies the activity toolbar's height as measured at this moment.
        int toolbarHeight = toolbar.getHeight();

        RelativeLayout.LayoutParams fakeToolbarParams = (RelativeLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);


        // check to see if we should use white or black back arrow
        if (EAUtils.calculateLuminanceOfAColor(navbarTintColor) <= 130){
            // A tint with a luminance of 130 or less gets the white arrow; anything above 130 gets
            // the black one.
            fakeBackButtonImage.setImageResource(R.drawable.left_ffffff_24);
        } else {
            fakeBackButtonImage.setImageResource(R.drawable.left_000000_24);
        }

        // set default clicking behavior
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                dismiss();
            }
        });
    }

    private void returnToCheckout() {
        // The target fragment must be an EAShopifyStoreNativeCheckoutSummaryModuleFragment,
        // because it is cast to that type and told to refresh using the same checkoutToken before
        // this dialog closes.
        EAShopifyStoreNativeCheckoutSummaryModuleFragment parent = (EAShopifyStoreNativeCheckoutSummaryModuleFragment) getTargetFragment();
        parent.updateBillingStuff(checkoutToken);
        dismiss();
    }
}
