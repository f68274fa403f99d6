package com.solberen.android.easyapp.modules.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAWebViewFragment;
import com.solberen.android.easyapp.base.menuitems.MapMenuItem;
import com.solberen.android.easyapp.base.models.EAAttribute;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAConnectItem;

import java.util.ArrayList;

/**
 * <p/>
 * This class is the Connect page of any given app. It shows web page based content and opens tapped links
 * in a detail page.
 * <p/>
 */
public class EAConnectModuleFragment
        extends EAWebViewFragment implements MapMenuItem.MapMenuClickListener.MapMenuItemOnMenuItemClickHandler {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same strings.
     */
    private static final String CONNECT_URL = "connecturl";
    private static final String LOCATION_DATA = "locationData";
    /**
     * Holds up to two "%@" placeholders that determineDataToLoadFromObject fills with the app ID
     * and the module ID.
     */
    private String mConnectUrl = "";
    private String mJavascriptFormat = "";
    private ArrayList<EAConnectItem> mLocationData = new ArrayList<>();
    /**
     * The map menu plots whatever getMapMarkerObjects returns, here the connect items in
     * mLocationData.
     */
    private MapMenuItem.MapMenuClickListener mapMenuClickListener =
            new MapMenuItem.MapMenuClickListener(this, EAContactModuleMapViewFragment.class, this);
    private boolean showHomeArrow = false;

    private View view;
    private String emailAddress;
    private String facebookURL;
    private String instagramURL;
    private String pinterestURL;
    private String twitterURL;
    private String youtubeURL;

    /**
     * Creates a new instance of the EAConnectModuleFragment
     */
    public EAConnectModuleFragment() {
        super(false, false);
    }

    /**
     * Called when data for this Fragment is available from the server.
     *
     * @param data The widget data returned from the server for this module
     */
    @Override
    public void dataReceived(EAWidget data) {

        // getActivity() must not be null here, so data may only arrive while the fragment is
        // attached.
        TabLayout tabs = getActivity().findViewById(R.id.tablayout_widget);

        // fixes the tab layout for being switching between featured and connect tab
        if (tabs != null) {

            // Setting a different gravity first makes the FILL call take effect even when FILL is
            // already the current value, so the tabs are laid out again.
            tabs.setTabGravity(TabLayout.GRAVITY_CENTER);
            tabs.setTabGravity(TabLayout.GRAVITY_FILL);

        }

        mConnectUrl = (String) data.getWidget_type_config().get("EAConnectBaseUrl");
        // Unchecked cast: the children must be EAConnectItem objects, or a ClassCastException
        // comes later when an element is read as one.
        mLocationData = (ArrayList<EAConnectItem>) data.getChildren();

        // The URL is built from mConnectUrl and not from this object, so an empty EAObject is
        // enough to satisfy the base class.
        mWebViewData = new EAObject();

        // When an attribute name appears more than once, the last value wins; a name that never
        // appears leaves its field unchanged.
        for (EATrait trait : data.getTraits()) {
            for (EAAttribute attribute : trait.getAttributes()) {
                if (attribute.getAttributeName().equals("Email Address")) {
                    this.emailAddress = attribute.getAttributeValue();
                }
                if (attribute.getAttributeName().equals("Facebook URL")) {
                    this.facebookURL = attribute.getAttributeValue();
                }
                if (attribute.getAttributeName().equals("Instagram URL")) {
                    this.instagramURL = attribute.getAttributeValue();
                }
                if (attribute.getAttributeName().equals("Pinterest URL")) {
                    this.pinterestURL = attribute.getAttributeValue();
                }
                if (attribute.getAttributeName().equals("Twitter URL")) {
                    this.twitterURL = attribute.getAttributeValue();
                }
                if (attribute.getAttributeName().equals("YouTube URL")) {
                    this.youtubeURL = attribute.getAttributeValue();
                }
                if (attribute.getAttributeName().equals("Custom Javascript")) {
                    mJavascriptFormat = attribute.getAttributeValue();
                }
            }
        }
        // app 2670 gets a native connect screen
        if (data.getApplicationID() == 2670) {
            // buildNativePage needs view to be the native layout, which onCreateView inflates only
            // when the physical app ID equals "2670"; keep both checks in step or findViewById
            // returns null.
            buildNativePage();
        } else {
            // all other apps load the connect page in the web view
            loadWebViewFromDataObject();
        }

    }

    @Override
    protected void loadWebViewFromDataObject() {
        String dataToLoad = determineDataToLoadFromObject(mWebViewData);
        mWebView.loadUrl(dataToLoad);
    }

    /**
     * Fills the first "%@" with the physical app ID and every remaining "%@" with the module ID,
     * e.g. "a/%@/b/%@" with app "12" and module "34" gives "a/12/b/34".
     */
    @Override
    public String determineDataToLoadFromObject(EAObject dataObject) {
        // replaceFirst treats its replacement as a regex replacement, so a "$" or "\" in the app
        // ID would be interpreted rather than copied.
        String url = mConnectUrl.replaceFirst("%@", mParentActivity.getPhysicalAppID());
        return url.replace("%@", mModuleID);
    }

    /**
     * Restores the data saved between configuration changes
     *
     * @param savedInstanceState The persisted data when saving the instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is checked on its own, so a bundle holding only one of them leaves the other
        // field at its current value.
        if (savedInstanceState != null && savedInstanceState.containsKey(LOCATION_DATA)) {
            mLocationData = savedInstanceState.getParcelableArrayList(LOCATION_DATA);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(CONNECT_URL)) {
            mConnectUrl = savedInstanceState.getString(CONNECT_URL);
        }
    }

    /**
     * Called by Android to create the view. Overall, this class is pretty much just configuring the webiew
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View returnView;
        if (mParentActivity.getPhysicalAppID().equals("2670")) {

            // the xml for the native connect page
            view = inflater.inflate(R.layout.teasetea_connect, container, false);
            returnView = view;

        } else {

            // getting webview for all other apps.
            view = super.onCreateView(inflater, container, savedInstanceState);
            // The WebViewClient must be set before restoreState so the restored page goes through
            // the same link and progress handling.
            mWebView.setWebViewClient(new WebViewClient());
            if (savedInstanceState != null) {
                mWebView.restoreState(savedInstanceState);
            }

            // With zoom and wide viewport turned off, the page is laid out at the WebView's own
            // width and the user cannot zoom it.
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setLoadWithOverviewMode(false);
            mWebView.getSettings().setUseWideViewPort(false);

            Bundle bundle = getArguments();
            // Only the web view branch reads this argument; the native layout keeps showHomeArrow
            // false, so the arrow is hidden there.
            if (bundle != null && bundle.containsKey("mAlwaysShowHomeArrow")) {
                showHomeArrow = bundle.getBoolean("mAlwaysShowHomeArrow");
            }
            returnView = view;

        }

        return returnView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied both here and in onPageSelected so the arrow is correct on first display and
        // when this page is selected again.
        if (showHomeArrow == false) {
            mParentActivity.homeButtonHideArrow();
        } else {
            mParentActivity.homeButtonShowArrow();
        }
    }


    /**
     * Used to persist data through configuration changes
     *
     * @param outState The bundle the state is saved into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(LOCATION_DATA, mLocationData);
        outState.putString(CONNECT_URL, mConnectUrl);
        try {
            // In the native layout branch onCreateView does not set up the web view, so its state
            // is saved only when that works.
            mWebView.saveState(outState);
        } catch (Exception e) {
            // saving the WebView state is best effort
        }

    }

    /**
     * Creates the map menu dependent on whether there are items in the list data
     */
    @Override
    public void addOptionsMenuItems(Menu menu, int menuColor) {
        super.addOptionsMenuItems(menu, menuColor);
        // The map item is offered only when there is at least one location to plot.
        if (mLocationData.size() > 0) {
            new MapMenuItem(menuColor, getActivity(), mapMenuClickListener, menu);
        }
    }

    /**
     * Returns the location data to plot on the map
     */
    @Override
    public ArrayList<? extends EAObject> getMapMarkerObjects() {
        return mLocationData;
    }

    /**
     * Internal WebViewClient used to process links within the WebView
     */
    private class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            mProgressViewController.hide();
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            mProgressViewController.show();
        }

        /**
         * Used to override the default functionality of link clicks in the WebView. By default, when a link is clicked,
         * the contents of that link are loaded within the WebView. This functionality instead loads that content within
         * a leaf view.
         *
         * @Param WebView The Android WebView
         * @Param URL     Url to load
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Scheme checks run before the extension checks, so "mailto:a.pdf" opens an email app
            // rather than the PDF viewer.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(Intent.createChooser(intent, "Call"));
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(Intent.createChooser(intent, "Send Email"));
            } else if (url.endsWith(".pdf")) {
                // PDF documents are shown through the Google Docs viewer
                mWebView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + url);
            } else if (url.endsWith(".mp3")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                startActivity(Intent.createChooser(intent, "Listen"));

            } else {
                Bundle data = new Bundle();
                data.putString("urlkey", url);
                // The detail page's path is this page's path plus "/leafUrl", e.g. "/connect"
                // becomes "/connect/leafUrl".
                data.putString("fragmentPath", mFragmentPath + "/leafUrl");
                data.putString("moduleClassName", mModuleClassName);
                data.putString("moduleIdentifier", mModuleIdentifier);
                data.putString("moduleID", mModuleID);
                data.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
                data.putString("moduleTitle", mModuleTitle);
                data.putString("mJavaScriptFormat", mJavascriptFormat);
                // this opens the tapped link in the detail page
                mParentActivity.loadFragment(EAConnectModuleFragment.this, EAConnectModuleDetailFragment.class.getName(),
                        null, data, 0, 0, true);

            }
            // Every tapped link is handled here, so the WebView itself never navigates away from
            // the connect page on a tap.
            return true;
        }
    }


    @Override
    public void onPageSelected() {
        super.onPageSelected();

        if (showHomeArrow == false) {
            mParentActivity.homeButtonHideArrow();
        } else {
            mParentActivity.homeButtonShowArrow();
        }
    }

    /*
      Native connect page for app 2670.
   */
    private void buildNativePage() {

        // These ids must exist in R.layout.teasetea_connect, since view is that layout when this
        // runs.
        ImageView emailImageView = view.findViewById(R.id.connect_email);
        ImageView youtubeImageView = view.findViewById(R.id.connect_youtube);
        ImageView facebookImageView = view.findViewById(R.id.connect_facebook);
        ImageView instagramImageView = view.findViewById(R.id.connect_instagram);
        ImageView pinterestImageView = view.findViewById(R.id.connect_pinterest);
        ImageView twitterImageView = view.findViewById(R.id.connect_twitter);

        emailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO finds an email app only for a mailto: URI, so a plain Email Address
                // attribute becomes one; a value that already is one is used as given, and none
                // leaves the recipient empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO, emailAddress != null && emailAddress.startsWith("mailto:")
                        ? Uri.parse(emailAddress) : Uri.fromParts("mailto", emailAddress == null ? "" : emailAddress, null));
                startActivity(Intent.createChooser(intent, "Send Email"));

            }
        });

        // Each listener reads its URL field when tapped, so values set by a later dataReceived are
        // used without rebuilding the listeners.
        youtubeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle data = new Bundle();
                data.putString("urlkey", youtubeURL);
                data.putString("fragmentPath", mFragmentPath + "/leafUrl");
                data.putString("moduleClassName", mModuleClassName);
                data.putString("moduleIdentifier", mModuleIdentifier);
                data.putString("moduleID", mModuleID);
                data.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
                data.putString("moduleTitle", mModuleTitle);
                data.putString("mJavaScriptFormat", mJavascriptFormat);
                // this opens the link in the detail page
                mParentActivity.loadFragment(EAConnectModuleFragment.this, EAConnectModuleDetailFragment.class.getName(),
                        null, data, 0, 0, true);
            }
        });

        facebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle data = new Bundle();
                data.putString("urlkey", facebookURL);
                data.putString("fragmentPath", mFragmentPath + "/leafUrl");
                data.putString("moduleClassName", mModuleClassName);
                data.putString("moduleIdentifier", mModuleIdentifier);
                data.putString("moduleID", mModuleID);
                data.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
                data.putString("moduleTitle", mModuleTitle);
                data.putString("mJavaScriptFormat", mJavascriptFormat);
                // this opens the link in the detail page
                mParentActivity.loadFragment(EAConnectModuleFragment.this, EAConnectModuleDetailFragment.class.getName(),
                        null, data, 0, 0, true);

            }
        });

        instagramImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("urlkey", instagramURL);
                data.putString("fragmentPath", mFragmentPath + "/leafUrl");
                data.putString("moduleClassName", mModuleClassName);
                data.putString("moduleIdentifier", mModuleIdentifier);
                data.putString("moduleID", mModuleID);
                data.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
                data.putString("moduleTitle", mModuleTitle);
                data.putString("mJavaScriptFormat", mJavascriptFormat);
                // this opens the link in the detail page
                mParentActivity.loadFragment(EAConnectModuleFragment.this, EAConnectModuleDetailFragment.class.getName(),
                        null, data, 0, 0, true);

            }
        });

        pinterestImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("urlkey", pinterestURL);
                data.putString("fragmentPath", mFragmentPath + "/leafUrl");
                data.putString("moduleClassName", mModuleClassName);
                data.putString("moduleIdentifier", mModuleIdentifier);
                data.putString("moduleID", mModuleID);
                data.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
                data.putString("moduleTitle", mModuleTitle);
                data.putString("mJavaScriptFormat", mJavascriptFormat);
                // this opens the link in the detail page
                mParentActivity.loadFragment(EAConnectModuleFragment.this, EAConnectModuleDetailFragment.class.getName(),
                        null, data, 0, 0, true);

            }
        });

        twitterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("urlkey", twitterURL);
                data.putString("fragmentPath", mFragmentPath + "/leafUrl");
                data.putString("moduleClassName", mModuleClassName);
                data.putString("moduleIdentifier", mModuleIdentifier);
                data.putString("moduleID", mModuleID);
                data.putBoolean("moduleNetworkCacheEnabled", mModuleNetworkCacheEnabled);
                data.putString("moduleTitle", mModuleTitle);
                data.putString("mJavaScriptFormat", mJavascriptFormat);
                // this opens the link in the detail page
                mParentActivity.loadFragment(EAConnectModuleFragment.this, EAConnectModuleDetailFragment.class.getName(),
                        null, data, 0, 0, true);

            }
        });
    }


}
