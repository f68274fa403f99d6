/*
 * Shows a full-screen dialog that lists stores near the user, lets the user search by address,
 * pick a current or home store and expand a store's events. When the module data arrives in
 * dataReceived, LocationGetNearbyLocations POSTs the user's coordinates, or the saved home-store
 * zip when no location is known, and configureLocations turns the JSON reply into the locations
 * list and an eventsMap keyed by store id, which LocationsAdapter renders. Opening a row's events
 * either fetches them through GetStoreEvents, parseEvents and addEventsToStore, or redraws them
 * from eventsMap when they were already fetched. Store choices go to the default
 * SharedPreferences, and the hosting view pager is nudged to refresh before the dialog closes.
 * Every button shares the mLastClickTime timestamp to drop repeated taps, and finished requests
 * hide the progress view and re-enable the fake back button.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.fragments.helpers.URLImageParser;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreLocationModule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EABinnysStoreLocationModuleDialogFragment extends EASingleSectionListViewDialogFragment {

    /**
     * Root view inflated in onCreateView; configureLocations finds the list through it and the
     * search box uses its window token to hide the keyboard.
     */
    private View view;
    /**
     * Base service URL taken from the module in dataReceived; both AsyncTasks append their
     * endpoint path to it.
     */
    private String apiUrl;
    /**
     * Replaced by a new controller at the start of each request, so the hide calls always act on
     * the most recently created one.
     */
    private EAProgressViewController mProgressViewController;
    /**
     * Assigned in setupToolbar; the null check in closeProgressView covers a request finishing
     * before setupToolbar has run.
     */
    private LinearLayout fakeBackButton;
    /**
     * Footer added in the first, shortened list; kept so a later search result can remove it from
     * the list view.
     */
    private View storeListFooter;
    /**
     * Single debounce timestamp shared by every button in the dialog, so a tap on one button also
     * blocks a tap on another within the window.
     */
    private long mLastClickTime;
    private int navbarTintColor = 0;
    private int tableCellBackgroundColor = 0;
    /**
     * Zip saved with the home store; sent as the address whenever the user's coordinates are
     * unknown, and may be null when no home store was ever set.
     */
    private String fallbackZip;
    private String currentStoreName = "";
    /**
     * Id of the saved home store, or -1 when none is saved; rows compare their id with it to pick
     * the home icon.
     */
    private int homeStoreId = -1;
    /**
     * One map per store with the keys name, address, city, state, postalcode, phoneNumber,
     * latitude, longitude, distance, id and storeHours, in server order.
     */
    private ArrayList<HashMap<String, String>> locations = new ArrayList<>();
    /**
     * Keyed by store id; a null value means the events were never fetched, an empty list means
     * they were fetched and there are none.
     */
    private HashMap<Integer, ArrayList<HashMap<String, String>>> eventsMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be assigned before setupToolbar runs, because setupToolbar looks up the fake
        // toolbar views through this field.
        view = inflater.inflate(getLayoutId(), container, false);
        // Retrieve the colors from the module
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null,
                "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null,
                "EATableCellBackgroundColor"));

        // Hides a keyboard left open by whichever view in the activity currently holds focus.
        closeKeyboard();

        setupToolbar();

        LinearLayout imageContainer = (LinearLayout) view.findViewById(R.id.binnys_search_image_container);
        final GradientDrawable shape =  new GradientDrawable();
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two left corners are rounded by 10 dp.
        float[] corners = new float[]{dpToPx(10), dpToPx(10), 0f, 0f, 0f, 0f, dpToPx(10), dpToPx(10)};

        shape.setCornerRadii(corners);
        shape.setColor(tableCellBackgroundColor);

        imageContainer.setBackground(shape);

        final TextInputEditText searchBox = (TextInputEditText) view.findViewById(R.id.binnys_location_search);
        // Text and hint both take the cell color so they match the image container beside the box.
        searchBox.setTextColor(tableCellBackgroundColor);
        searchBox.setHintTextColor(tableCellBackgroundColor);
        // Makes the keyboard show a search key, whose action the editor listener below catches.
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBox.setSingleLine(true);

        // Panning the window while the box has focus keeps it visible above the keyboard; once
        // focus leaves, the window is left unadjusted.
        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the search or done keyboard action, or a hardware Enter key-down; the
                // event is null for plain keyboard actions, so it is checked before use.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    String address = v.getText().toString();

                    // Empty input sends no request, but the keyboard is still hidden below.
                    if (address.length() > 0) {

                        mProgressViewController = new EAProgressViewController(getActivity());
                        mProgressViewController.setText("Loading stores...");
                        mProgressViewController.show();

                        // The "true" flag makes configureLocations show every returned store and
                        // drop the show-all footer.
                        new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations",
                                "true",
                                "address",
                                address
                        );
                        // Cleared only after the request has taken a copy of the text, so the
                        // query is not lost.
                        searchBox.getText().clear();
                        searchBox.clearFocus();

                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search has started.
                return false;
            }
        });

        Context context = this.getContext();
        // Read once here; the set-home button updates the field directly, so rows bound later show
        // the new home store.
        homeStoreId = PreferenceManager.getDefaultSharedPreferences(context).getInt("binnysHomeStoreId", -1);

        return view;
    }

    /**
     * The system calls this only when creating the layout in a dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new layout
        RelativeLayout fragmentLayout = new RelativeLayout(this.getActivity());
        // The dialog gets an empty full-size layout; onCreateView supplies the real content.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentLayout.setLayoutParams(layoutParams);

        // Create the dialog
        Dialog dialog = new Dialog(this.getActivity());
        // remove dialog title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(fragmentLayout);
        if (dialog.getWindow() != null) {
            // Background, full-screen size and animation are set on the window, which is why they
            // sit inside the null check.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Animation style applied when the dialog window opens and closes.
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
        }
        return dialog;
    }

    /**
     * Stores the given bundle as the fragment arguments unchanged.
     */
    @SuppressWarnings("unused")
    public static EABinnysStoreLocationModuleDialogFragment newInstance(Bundle b) {

        EABinnysStoreLocationModuleDialogFragment frag = new EABinnysStoreLocationModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onStart() {
        // Module id and class name are assigned before super.onStart() so they are already in
        // place when the inherited start logic runs.
        mModuleID = "93";
        mModuleClassName = "EABinnysStoreLocationModule";
        super.onStart();
    }

    @Override
    public void dataReceived(EAWidget widget) {

        // Only created here, never shown; a failed request or configureLocations still hides it
        // through closeProgressView.
        mProgressViewController = new EAProgressViewController(getActivity());
        mProgressViewController.setText("Loading stores...");

        if (widget != null) {

            // The widget must be an EABinnysStoreLocationModule; any other widget type throws
            // ClassCastException here.
            EABinnysStoreLocationModule module = (EABinnysStoreLocationModule) widget;

            apiUrl = module.getApiUrl();

            Context context = this.getContext();
            // Key written by the set-home button in LocationsAdapter.
            fallbackZip = PreferenceManager.getDefaultSharedPreferences(context).getString("binnysHomeStoreZip", null);

            double userLat = mParentActivity.getUserLatitude();
            double userLon = mParentActivity.getUserLongitude();

            // -1 in either coordinate counts as no location; for example lat 1.5 with lon -1 takes
            // the address branch and sends fallbackZip.
            if (userLat != -1 && userLon != -1) {
                // The "false" flag keeps the list to its first seven stores and adds the show-all
                // footer.
                new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations",
                        "false",
                        "latlon",
                        Double.toString(userLat),
                        Double.toString(userLon)
                );

            } else {//fallback to home store

                new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations",
                        "false",
                        "address",
                        fallbackZip
                );
            }

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.binnys_locations;
    }

    @Override
    public String toHTML(EAObject object) {
        // This module renders native views, so it has no HTML form.
        return null;
    }

    /**
     * Parameters: [0] endpoint URL, [1] "true" or "false" for show-all, [2] "address" or any other
     * value for coordinates, then [3] the address, or [3] latitude and [4] longitude.
     */
    private class LocationGetNearbyLocations extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
         * background step visible to the UI-thread step.
         */
        private boolean showAllLocations = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Create URL
                URL geturl = new URL(params[0]);

                // Only the exact string "true" switches it on; any other value keeps the shortened
                // list.
                if (params[1].equals("true")) {
                    showAllLocations = true;
                }

                String inputType = params[2];


                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) geturl.openConnection();
                // The query goes in a JSON POST body rather than in the URL.
                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonObject = new JSONObject();

                // The body is {"address": text} for a search, otherwise {"lat": ..., "lon": ...}
                // with both values as strings, for example "1.5" from Double.toString.
                if (inputType.equals("address")) {

                    String address = params[3];
                    jsonObject.put("address", address);

                } else {

                    String lat = params[3];
                    String lon = params[4];

                    jsonObject.put("lat", lat);
                    jsonObject.put("lon", lon);

                }

                // getOutputStream opens the connection, so the later connect() call has no further
                // effect.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                // Connect
                urlConnection.connect();

                try {

                    // An HTTP error status makes getInputStream throw. The outer catch logs it and
                    // returns null, and onPostExecute then closes the loading dialog.
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    // A newline follows every line read, so the result ends with one; the JSON
                    // parser ignores it.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    in.close();

                    return sb.toString();

                } finally {

                    // Runs whether reading succeeded or threw, so the connection is released on
                    // both paths.
                    urlConnection.disconnect();

                }

            } catch (Exception e) {

                // Any failure, from a bad URL to a network or HTTP error, ends as a null result
                // that onPostExecute treats as an error.
                Log.e("ERROR", e.getMessage(), e);

                return null;

            }
        }

        @Override
        protected void onPostExecute(String response) {

            // On failure the progress view is closed here, because configureLocations, which
            // normally closes it, is not called.
            if (response == null) {

                Log.i("INFO", "THERE WAS AN ERROR");

                closeProgressView();

            } else {

                try {

                    // Once the fragment no longer has a dialog the reply is dropped, so no views
                    // are touched after it is gone.
                    if (getDialog() != null) {

                        JSONObject resp = new JSONObject(response);
                        // The show-all flag is passed on as isSearch: true lists every store and
                        // removes the footer, false lists seven and adds it.
                        configureLocations(resp, showAllLocations);

                    }

                } catch (JSONException e) {

                    Log.e("ERROR", e.toString());

                }

            }

        }
    }

    /**
     * Closes the loading view and enables the back button again, after a response or a failure.
     */
    private void closeProgressView() {
        // Each field is checked because a request can finish before the controller or the back
        // button was ever assigned.
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
        if (fakeBackButton != null) {
            fakeBackButton.setEnabled(true);
        }
    }

    /**
     * Uses the activity's focused view, not the fragment root, since focus may sit outside this
     * dialog; does nothing when no view has focus.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds locations and eventsMap from a reply shaped {"stores": [...]} and shows them in the
     * list; with isSearch false only seven stores are used and a show-all footer is added.
     */
    private void configureLocations(JSONObject js, boolean isSearch) {

        // Both are cleared so a new reply replaces the old list, and any fetched events are
        // forgotten and fetched again on demand.
        locations.clear();
        eventsMap.clear();

        try {

            JSONArray stores = js.getJSONArray("stores");

            // With fewer than seven stores, getJSONObject throws once the index passes the end;
            // the catch below logs it and the stores parsed so far are still shown.
            int amountOfStores = 7;

            if(isSearch) {
                amountOfStores = stores.length();
            }

            for (int i = 0; i < amountOfStores; i++) {

                JSONObject c = stores.getJSONObject(i);
                JSONObject address = c.getJSONObject("address");

                HashMap<String, String> hm = new HashMap<>();

                hm.put("name", address.getString("name"));
                // Each street part is trimmed and joined with one space, so an empty street2
                // leaves a trailing space.
                String thisStreet = address.getString("street1").trim() + " " + address.getString("street2").trim();
                hm.put("address", thisStreet);
                hm.put("city", address.getString("city").trim());
                hm.put("state", address.getString("state").trim());
                hm.put("postalcode", address.getString("postalCode").trim());
                hm.put("phoneNumber", address.getString("phoneNumber").trim());
                hm.put("latitude", c.getString("latitude"));
                hm.put("longitude", c.getString("longitude"));

                // Keeps at most one decimal place: 3.46 becomes "3.5" and 2.0 becomes "2".
                DecimalFormat df = new DecimalFormat("#.#");
                hm.put("distance", df.format(c.getDouble("distance")));

                String id = c.getString("id");
                hm.put("id", id);

                JSONArray storeHoursArray = c.getJSONArray("storeHours");
                StringBuilder storeHours = new StringBuilder();

                // Lines are joined with newlines but no trailing one, so ["a", "b", "c"] becomes
                // "a\nb\nc".
                for (int j = 0; j < storeHoursArray.length(); j++) {

                    storeHours.append(storeHoursArray.getString(j));
                    if (j < storeHoursArray.length()-1) {
                        storeHours.append("\n");
                    }

                }

                hm.put("storeHours", storeHours.toString());

                locations.add(hm);

                eventsMap.put(Integer.parseInt(id), null);               //empty value so that events for that id can be pulled later

            }

        } catch (JSONException e) {

            Log.e("ERROR", e.getMessage());

        }

        if(locations.size() == eventsMap.size()) {          //if eventsMap has entry for each location array, safe to display the list

            final ListView lv = (ListView) view.findViewById(R.id.locations_list);

            // Without a context the fragment is detached, so the list is left alone but the
            // progress view is still closed below.
            if (getContext() != null) {

                LocationsAdapter locationsAdapter = new LocationsAdapter(getContext(), R.layout.binnys_locations_list_item, locations);
                lv.setAdapter(locationsAdapter);

                if(isSearch && storeListFooter != null) {
                    // The footer belongs to the list view, not the adapter, so it goes explicitly.
                    lv.removeFooterView(storeListFooter);
                }
                // Only the shortened list gets the footer; tapping it reloads with every store.
                if(!isSearch) {
                    final View footerView = LayoutInflater.from(getContext()).inflate(R.layout.binnys_storelist_footer, null);
                    lv.addFooterView(footerView);
                    storeListFooter = footerView;
                    footerView.setOnTouchListener(new View.OnTouchListener() {

                        // A touch held one second or longer is treated as a long press and
                        // ignored.
                        private final static int MAX_CLICK_DURATION = 1000;
                        private long startClickTime;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:

                                    // Press time stored so ACTION_UP can measure how long the
                                    // finger stayed down.
                                    startClickTime = Calendar.getInstance().getTimeInMillis();
                                    break;

                                case MotionEvent.ACTION_UP:

                                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;

                                    // For example, a 300 ms touch triggers the reload, while a
                                    // 1200 ms touch does nothing.
                                    if (clickDuration < MAX_CLICK_DURATION) {

                                        mProgressViewController = new EAProgressViewController(getActivity());
                                        mProgressViewController.setText("Loading stores...");
                                        mProgressViewController.show();

                                        double userLat = mParentActivity.getUserLatitude();
                                        double userLon = mParentActivity.getUserLongitude();

                                        if (userLat != -1 && userLon != -1) {

                                            // Same location choice as dataReceived, but with the
                                            // "true" flag so the whole store list comes back.
                                            new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations",
                                                    "true",
                                                    "latlon",
                                                    Double.toString(userLat),
                                                    Double.toString(userLon)
                                            );

                                        } else {//fallback to home store

                                            new LocationGetNearbyLocations().execute(apiUrl + "/locations/getNearbyLocations",
                                                    "true",
                                                    "address",
                                                    fallbackZip
                                            );
                                        }

                                        // The footer goes at once, so a second tap cannot start
                                        // another reload while the first is loading.
                                        lv.removeFooterView(footerView);
                                    }
                            }

                            // Every touch event is consumed, so the footer never produces a list
                            // item click.
                            return true;
                        }

                    });
                }

                // Asks the list to measure and lay out again after its adapter and footer changed.
                lv.requestLayout();

            }
        }

        // Runs on every path, including a JSON error or a skipped list update, so the loading view
        // and back button are always reset.
        closeProgressView();
    }

    /**
     * Parameters: [0] endpoint URL, [1] store id as a string, [2] the row's events container,
     * which onPostExecute fills.
     */
    private class GetStoreEvents extends AsyncTask<Object, Void, String> {

        private LinearLayout containerLayout;
        private int currStoreId;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {

            try {

                // Create URL
                URL geturl = new URL((String) params[0]);

                // A non-numeric id throws NumberFormatException, which the outer catch turns into
                // a null result.
                currStoreId = Integer.parseInt((String) params[1]);
                containerLayout = (LinearLayout) params[2];

                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) geturl.openConnection();
                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonObject = new JSONObject();
                // The id goes in as a JSON number, for example {"storeId": 12}.
                jsonObject.put("storeId", currStoreId);

                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                // Connect
                urlConnection.connect();

                try {

                    InputStream in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    in.close();

                    return sb.toString();

                } finally {

                    urlConnection.disconnect();

                }

            } catch (Exception e) {

                Log.e("ERROR", e.getMessage(), e);

                return null;

            }

        }

        @Override
        protected void onPostExecute(String response) {

            // On failure the store's eventsMap entry stays null, so the next tap on that row tries
            // the fetch again.
            if (response == null) {

                Log.i("INFO", "THERE WAS AN ERROR");

                // Only a visible controller is dismissed, so a controller already closed by
                // another request is left as it is.
                if(mProgressViewController != null && mProgressViewController.isVisible()) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                    fakeBackButton.setEnabled(true);
                }

            } else {

                try {

                    // The reply is dropped once the dialog is gone, since parsing it would add
                    // views to a dismissed list.
                    if (getDialog() != null) {

                        Log.i("INFO", response);
                        JSONObject resp = new JSONObject(response);
                        // The store id and container captured in doInBackground tie this reply to
                        // the row that asked for it.
                        parseEvents(resp, currStoreId, containerLayout);

                    }

                } catch (JSONException e) {

                    Log.e("ERROR", e.toString());

                }

            }

        }

    }

    /**
     * Reads {"events": [...]} into maps with storeID, name, description and a formatted date,
     * stores them in eventsMap under storeId, then draws them into eventsContainer.
     */
    private void parseEvents(JSONObject js, int storeId, LinearLayout eventsContainer) {

        try {

            JSONArray events = js.getJSONArray("events");
            ArrayList<HashMap<String, String>> al = new ArrayList<>();
            HashMap<String, String> hm;

            // An empty array still stores an empty list, so the store counts as fetched and shows
            // the no-events card without another request.
            if(events.length() > 0) {

                for (int i = 0; i < events.length(); i++) {

                    JSONObject event = events.getJSONObject(i);

                    hm = new HashMap<>();

                    hm.put("storeID", Integer.toString(storeId));
                    hm.put("name", event.getString("name"));
                    hm.put("description", event.getString("description"));

                    String str_date = event.getString("eventDate");
                    String end_date = event.getString("endTime");

                    // The date is the text before the first space and the time the text after the
                    // last space; a value with no space makes substring throw, and the catch below
                    // skips the whole store.
                    String date1 = str_date.substring(0, str_date.indexOf(" "));
                    String date2 = end_date.substring(0, end_date.indexOf(" "));

                    // Strip a leading zero from the times
                    String timeString1 = str_date.substring(str_date.lastIndexOf(" ") + 1);
                    // Only one leading zero goes: "09:30" becomes "9:30" and "00:15" becomes
                    // "0:15".
                    if (timeString1.startsWith("0")) {
                        timeString1 = timeString1.substring(1);
                    }

                    String timeString2 = end_date.substring(end_date.lastIndexOf(" ") + 1);
                    if (timeString2.startsWith("0")) {
                        timeString2 = timeString2.substring(1);
                    }

                    String dateString;

                    // For example, start "D 09:30" and end "D 11:00" give "D 9:30 - 11:00"; a
                    // different end date "E 11:00" gives "D 9:30 - E 11:00".
                    if (date1.equals(date2)) {
                        dateString = date1 + " " + timeString1 + " - " + timeString2;
                    } else {
                        dateString = date1 + " " + timeString1 + " - " + date2 + " " + timeString2;
                    }

                    hm.put("date", dateString);

                    al.add(hm);

                }

                // Replaces the null marker set by configureLocations, so later taps redraw from
                // this list instead of fetching.
                eventsMap.put(storeId, al);

            } else {

                eventsMap.put(storeId, new ArrayList<HashMap<String, String>>());

            }

            // Drawn only after eventsMap is updated, because addEventsToStore reads its list from
            // there.
            addEventsToStore(eventsContainer, Integer.toString(storeId));

        } catch (Exception e) {

            // Any parse failure leaves eventsMap as it was, so a failure here leaves the entry
            // null and the container is not filled.
            Log.e("ERROR", e.getMessage());

        }
    }

    /**
     * Redraws a store's events from eventsMap into container: one card per event, or one no-events
     * card for an empty list, then shows the container and closes a visible progress view.
     */
    private void addEventsToStore(LinearLayout container, String currStoreId) {

        LinearLayout.LayoutParams outerParams,
                innerParams,
                eventTitleParams,
                eventDateParams,
                eventDescriptionParams;

        // The store must already have a non-null list; parseEvents and the row click handlers call
        // this only after that holds.
        final ArrayList<HashMap<String, String>> al = eventsMap.get(Integer.parseInt(currStoreId));

        // Old cards are removed first, so reopening a row or reusing a recycled one never shows
        // cards twice or cards from another store.
        container.removeAllViews();

        if(al.size() > 0) {

            int count = 0;

            // Each event becomes a grey outer layout holding a boxed inner layout with title, date
            // and description, in that order.
            for (HashMap<String, String> hm1 : al) {

                LinearLayout eventOuter = new LinearLayout(getContext());
                outerParams
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                eventOuter.setOrientation(LinearLayout.VERTICAL);
                eventOuter.setBackgroundColor(Color.parseColor("#e9e9e9"));
                eventOuter.setPadding(0, 0, 0, dpToPxByDensity(15));
                eventOuter.setLayoutParams(outerParams);

                LinearLayout eventInner = new LinearLayout(getContext());
                innerParams
                        = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The inner box sits 15 dp in from the sides and top; the outer layout's bottom
                // padding separates consecutive cards.
                innerParams.setMargins(dpToPxByDensity(15), dpToPxByDensity(15), dpToPxByDensity(15), 0);

                eventInner.setLayoutParams(innerParams);
                eventInner.setOrientation(LinearLayout.VERTICAL);
                eventInner.setPadding(dpToPxByDensity(15), dpToPxByDensity(15), dpToPxByDensity(15), dpToPxByDensity(15));
                eventInner.setBackgroundResource(R.drawable.cart_totals_box);

                TextView eventTitle = new TextView(getContext());
                eventTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                eventTitle.setLayoutParams(eventTitleParams);
                eventTitle.setTextColor(Color.BLACK);
                eventTitle.setTextSize(16);
                eventTitle.setTypeface(Typeface.DEFAULT_BOLD);
                eventTitle.setText(hm1.get("name"));
                eventInner.addView(eventTitle, 0);

                TextView eventDate = new TextView(getContext());
                eventDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                eventDate.setLayoutParams(eventDateParams);
                // The date uses the configured cell color while the title and description stay
                // black.
                eventDate.setTextColor(tableCellBackgroundColor);
                eventDate.setTextSize(16);
                eventDate.setText(hm1.get("date"));
                eventInner.addView(eventDate, 1);

                TextView eventDescription = new TextView(getContext());
                eventDescriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                eventDescriptionParams.setMargins(0, dpToPxByDensity(15), 0, 0);
                eventDescription.setLayoutParams(eventDescriptionParams);
                eventDescription.setTextColor(Color.BLACK);
                eventDescription.setTextSize(16);

                String eventDescriptionString = hm1.get("description");

                // Descriptions with an image tag get an image getter, so the images are loaded
                // into the TextView; other descriptions are rendered as plain HTML.
                if(eventDescriptionString.contains("<img")) {

                    final URLImageParser uip = new URLImageParser(eventDescription, getContext());

                    final Spanned img = Html.fromHtml(eventDescriptionString, uip, null);

                    eventDescription.setText(img);

                } else {

                    eventDescription.setText(Html.fromHtml(hm1.get("description")));

                }

                eventInner.addView(eventDescription, 2);

                eventOuter.addView(eventInner, 0);

                // count keeps cards in event order: the first event goes to index 0, the second to
                // index 1, and so on.
                container.addView(eventOuter, count);

                // Kept hidden while cards are added; the line after the branches makes it visible
                // once every card is in place.
                container.setVisibility(View.GONE);

                count++;
            }

        } else {

            // Fallback card with only a bold title taken from the no-events string resource.
            LinearLayout eventOuter = new LinearLayout(getContext());
            outerParams
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            eventOuter.setOrientation(LinearLayout.VERTICAL);
            eventOuter.setBackgroundColor(Color.parseColor("#e9e9e9"));
            eventOuter.setPadding(0, 0, 0, dpToPxByDensity(15));
            eventOuter.setLayoutParams(outerParams);

            LinearLayout eventInner = new LinearLayout(getContext());
            innerParams
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            innerParams.setMargins(dpToPxByDensity(15), dpToPxByDensity(15), dpToPxByDensity(15), 0);

            eventInner.setLayoutParams(innerParams);
            eventInner.setOrientation(LinearLayout.VERTICAL);
            eventInner.setPadding(dpToPxByDensity(15), dpToPxByDensity(15), dpToPxByDensity(15), dpToPxByDensity(15));
            eventInner.setBackgroundResource(R.drawable.cart_totals_box);

            TextView eventTitle = new TextView(getContext());
            eventTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            eventTitle.setLayoutParams(eventTitleParams);
            eventTitle.setTextColor(Color.BLACK);
            eventTitle.setTextSize(16);
            eventTitle.setTypeface(Typeface.DEFAULT_BOLD);
            eventTitle.setText(getString(R.string.binnysNoEvents));

            eventInner.addView(eventTitle, 0);

            eventOuter.addView(eventInner, 0);

            container.addView(eventOuter);
        }

        container.setVisibility(View.VISIBLE);

        // Closes the "Loading events..." view only when it is showing, then re-enables the back
        // button.
        if(mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
            fakeBackButton.setEnabled(true);
        }
    }

    /**
     * Binds each store map to a list row and wires its buttons for home store, map, phone, events
     * and selecting the row itself.
     */
    private class LocationsAdapter extends ArrayAdapter<HashMap<String, String>> {

        private LocationsAdapter(Context context, int resource, List<HashMap<String, String>> list) {
            // Resource 0 is passed because getView inflates the row layout itself.
            super(context, 0, list);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            View view = convertView;

            // A recycled row keeps its old listeners and state, so everything below is reset for
            // the current store.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.binnys_locations_list_item, null);
            }

            final HashMap<String, String> hm = getItem(position);

            TextView storeName = (TextView) view.findViewById(R.id.store_name);
            TextView storeAddress = (TextView) view.findViewById(R.id.store_address);
            TextView storeCityStateZip = (TextView) view.findViewById(R.id.store_citystatezip);
            TextView storeDistance = (TextView) view.findViewById(R.id.store_distance);
            TextView storeHours = (TextView) view.findViewById(R.id.store_hours);
            ImageView storePhone = (ImageView) view.findViewById(R.id.call_location);
            ImageView storeLocate = (ImageView) view.findViewById(R.id.map_location);
            ImageView storeSetHome = (ImageView) view.findViewById(R.id.set_home);
            TextView viewEventsText = (TextView) view.findViewById(R.id.view_events_text);
            final ImageView viewEventsArrow = (ImageView) view.findViewById(R.id.view_events_arrow);

            // Default link color; the click handlers switch it to grey while the events are open.
            viewEventsText.setTextColor(tableCellBackgroundColor);

            if (hm != null) {

                final String currStore = hm.get("id");

                storeName.setText(hm.get("name"));
                storeAddress.setText(hm.get("address"));
                storeCityStateZip.setText((hm.get("city") + ", " +
                        hm.get("state") + " " +
                        hm.get("postalcode")));
                storeDistance.setText(getString(R.string.binnysLocationDistance, hm.get("distance")));
                storeHours.setText(hm.get("storeHours"));

                // The filled home icon marks the row whose id matches the saved home store id.
                if (Integer.parseInt(currStore) == homeStoreId) {

                    storeSetHome.setImageResource(R.drawable.binnys_home_selected);

                } else {

                    storeSetHome.setImageResource(R.drawable.binnys_home_unselected);

                }

                storeSetHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps within one second of the last handled tap on any button are
                        // ignored.
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = settings.edit();
                            // The store is saved both as the home store and as the current store,
                            // each with id, name, phone and zip.
                            editor.putInt("binnysHomeStoreId", Integer.parseInt(hm.get("id")));
                            editor.putString("binnysHomeStoreName", hm.get("name"));
                            editor.putString("binnysHomeStorePhone", hm.get("phoneNumber"));
                            // This zip becomes fallbackZip on the next load when the user's
                            // location is unknown.
                            editor.putString("binnysHomeStoreZip", hm.get("postalcode"));
                            editor.putInt("binnysCurrentStoreId", Integer.parseInt(hm.get("id")));
                            editor.putString("binnysCurrentStoreName", hm.get("name"));
                            editor.putString("binnysCurrentStorePhone", hm.get("phoneNumber"));
                            editor.putString("binnysCurrentStoreZip", hm.get("postalcode"));
                            editor.apply();

                            storeSetHome.setImageResource(R.drawable.binnys_home_selected);
                            // Updates the fields too, so rows bound later mark this store as home
                            // without rereading preferences.
                            homeStoreId = Integer.parseInt(hm.get("id"));
                            currentStoreName = hm.get("name");
                            mParentActivity.setBinnysToolbarTitle(hm.get("name"));
                            // Requires a target fragment attached to an activity; it throws
                            // NullPointerException without one.
                            EABinnysStoreLocationModuleDialogFragment.this.getTargetFragment().getActivity().supportInvalidateOptionsMenu();

                            NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.tablayout_viewpager);
                            int currentItem = vp.getCurrentItem();
                            int tempItem = currentItem + 1;

                            // Moving to the next page and back makes the pager redraw; page 5
                            // steps back to 4 instead, for example 2 goes 3 then 2, while 5 goes 4
                            // then 5.
                            if (currentItem == 5) {
                                tempItem = 4;
                            }

                            vp.getAdapter().notifyDataSetChanged();

                            vp.setCurrentItem(tempItem);
                            vp.setCurrentItem(currentItem);

                            // Closes the dialog once the choice is saved and the pager is
                            // refreshed.
                            dismiss();
                        }
                    }
                });

                storeLocate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // Locale.ENGLISH keeps a decimal point in every locale; latitude 1.5
                            // and longitude -2.25 give "geo:1.500000,-2.250000".
                            String uri = String.format(Locale.ENGLISH, "geo:%f,%f",
                                    Float.parseFloat(hm.get("latitude")), Float.parseFloat(hm.get("longitude")));
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(uri));
                            startActivity(intent);
                        }
                    }
                });

                // Starts each bound row collapsed with the down arrow, because a recycled row may
                // still show another store's open events.
                final LinearLayout eventsContainer = (LinearLayout) view.findViewById(R.id.events_container);
                eventsContainer.setVisibility(View.GONE);
                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_red_down);

                viewEventsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The events toggles use a shorter 500 ms window than the other buttons.
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // A null entry starts a fetch and shows the container at once.
                            // Otherwise the click toggles the container, filled again from the
                            // fetched events when it opens (a recycled row holds another store's).
                            ArrayList<HashMap<String, String>> al = eventsMap.get(Integer.parseInt(currStore));
                            if (al == null) {
                                mProgressViewController = new EAProgressViewController(getActivity());
                                mProgressViewController.setText("Loading events...");
                                mProgressViewController.show();

                                new GetStoreEvents().execute(apiUrl + "/locations/getStoreEvents", currStore, eventsContainer);

                                viewEventsText.setTextColor(Color.parseColor("#999999"));
                                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                                eventsContainer.setVisibility(View.VISIBLE);
                            } else {
                                if (eventsContainer.getVisibility() == View.GONE) {
                                    viewEventsText.setTextColor(Color.parseColor("#999999"));
                                    viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                                    addEventsToStore(eventsContainer, currStore);
                                    eventsContainer.setVisibility(View.VISIBLE);
                                } else {
                                    viewEventsText.setTextColor(tableCellBackgroundColor);
                                    viewEventsArrow.setImageResource(R.drawable.binnys_arrow_red_down);
                                    eventsContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });

                // Same behavior as tapping the events text, so both the text and the arrow open
                // and close the events.
                viewEventsArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                            mLastClickTime = SystemClock.elapsedRealtime();

                            ArrayList<HashMap<String, String>> al = eventsMap.get(Integer.parseInt(currStore));
                            if (al == null) {
                                mProgressViewController = new EAProgressViewController(getActivity());
                                mProgressViewController.setText("Loading events...");
                                mProgressViewController.show();

                                new GetStoreEvents().execute(apiUrl + "/locations/getStoreEvents", currStore, eventsContainer);

                                viewEventsText.setTextColor(Color.parseColor("#999999"));
                                viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                                eventsContainer.setVisibility(View.VISIBLE);
                            } else {
                                if (eventsContainer.getVisibility() == View.GONE) {
                                    viewEventsText.setTextColor(Color.parseColor("#999999"));
                                    viewEventsArrow.setImageResource(R.drawable.binnys_arrow_gray_up);
                                    addEventsToStore(eventsContainer, currStore);
                                    eventsContainer.setVisibility(View.VISIBLE);
                                } else {
                                    viewEventsText.setTextColor(tableCellBackgroundColor);
                                    viewEventsArrow.setImageResource(R.drawable.binnys_arrow_red_down);
                                    eventsContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });

                // Picks the link color from the arrow drawable: grey when it shows the grey up
                // arrow, the cell color otherwise.
                if(viewEventsArrow.getDrawable().getConstantState() == ContextCompat.getDrawable(getContext(), R.drawable.binnys_arrow_gray_up).getConstantState()) {
                    viewEventsText.setTextColor(Color.parseColor("#999999"));
                } else {
                    viewEventsText.setTextColor(tableCellBackgroundColor);
                }

                storePhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            // Dashes are removed before dialing, so "12-34" becomes "tel:1234";
                            // ACTION_DIAL only opens the dialer with the number filled in.
                            callIntent.setData(Uri.parse("tel:" + hm.get("phoneNumber").replace("-", "")));
                            startActivity(callIntent);
                        }
                    }
                });

                // A short touch on the row makes its store the current one and closes the dialog;
                // a touch held a second or more does nothing.
                view.setOnTouchListener(new View.OnTouchListener() {

                    private final static int MAX_CLICK_DURATION =1000;
                    private long startClickTime;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                startClickTime = Calendar.getInstance().getTimeInMillis();
                                break;

                            case MotionEvent.ACTION_UP:

                                long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;

                                if(clickDuration < MAX_CLICK_DURATION) {

                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor = settings.edit();
                                    // Only the current store changes; the home store and both
                                    // saved zips stay as they were.
                                    editor.putInt("binnysCurrentStoreId", Integer.parseInt(hm.get("id")));
                                    editor.putString("binnysCurrentStoreName", hm.get("name"));
                                    editor.putString("binnysCurrentStorePhone", hm.get("phoneNumber"));
                                    editor.apply();
                                    currentStoreName = hm.get("name");

                                    EABinnysStoreLocationModuleDialogFragment.this.getTargetFragment().getActivity().supportInvalidateOptionsMenu();

                                    // Only a target of type EABinnysStoreModuleFragment gets its
                                    // toolbar name refreshed.
                                    if(EABinnysStoreLocationModuleDialogFragment.this.getTargetFragment() instanceof EABinnysStoreModuleFragment) {

                                        final EABinnysStoreModuleFragment frag = (EABinnysStoreModuleFragment) EABinnysStoreLocationModuleDialogFragment.this.getTargetFragment();
                                        frag.resetStoreNameInToolbar();

                                    }

                                    // Simulate a page swipe in the view pager so the current page is refreshed
                                    NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.tablayout_viewpager);
                                    int currentItem = vp.getCurrentItem();
                                    int tempItem = currentItem + 1;
                                    if(currentItem == 5) {
                                        tempItem = 4;
                                    }
                                    vp.getAdapter().notifyDataSetChanged();
                                    vp.setCurrentItem(tempItem);
                                    vp.setCurrentItem(currentItem);

                                    dismiss();

                                }
                                // Other touch events such as moves fall through to here and are
                                // consumed without action.
                                break;
                        }
                        // Returning true consumes the whole gesture, so the list never sees a
                        // click on this row.
                        return true;
                    }
                });

            }

            return view;
        }
    }

    /**
     * Multiplies by the logical density and truncates: 15 dp at density 1.5 gives 22 pixels.
     */
    private int dpToPxByDensity(int dp) {

        float scale = getContext().getResources().getDisplayMetrics().density;

        return (int) (dp * scale);
    }

    /**
     * Copies the activity toolbar's height and the navigation tint onto the dialog's fake toolbar,
     * wires its back and title controls to dismiss, and shows the current store name.
     */
    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Reads the current measured height; the fake toolbar takes this exact value.
        int toolbarHeight = toolbar.getHeight();

        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);

        fakeToolbar.setBackgroundColor(navbarTintColor);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        params.height = toolbarHeight;
        fakeToolbar.setLayoutParams(params);

        fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
        // The back button stays disabled until a store list has been processed. configureLocations,
        // addEventsToStore and a failed request enable it again.
        fakeBackButton.setEnabled(false);

        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    dismiss(); //dismiss dialog
                }

            }
        });

        TextView toolbarTitle = (TextView) view.findViewById(R.id.binnys_fake_toolbar_title);

        Context context = this.getContext();
        // Null when no current store was ever saved; the title then shows no text.
        currentStoreName = PreferenceManager.getDefaultSharedPreferences(context).getString("binnysCurrentStoreName", null);

        toolbarTitle.setText(currentStoreName);

        LinearLayout arrowContainer = (LinearLayout) view.findViewById(R.id.binnys_fake_toolbar_title_arrow_container);
        // Tapping the title arrow also closes the dialog, under the same one-second debounce as
        // the back button.
        arrowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) { //Prevent multiple clicks
                    mLastClickTime = SystemClock.elapsedRealtime();
                    dismiss(); //dismiss dialog
                }

            }
        });

    }

    /**
     * Scales by the screen's horizontal dpi instead of the logical density: 10 dp at an xdpi of
     * 320 gives 20 pixels, rounded to the nearest integer.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }



}
