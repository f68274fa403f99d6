/*
 * Hosts a configurable app's single main screen. It rebuilds the app description and parent IDs
 * from the launch intent or from saved state, picks a light or dark theme from the navigation bar
 * tint, and swaps module fragments in and out of one content frame. Fragments drive it through the
 * activity interface: fragment loading, toolbar and home-arrow control, and analytics hits. The
 * back key, the home button and the options menu are routed to whichever fragment fills the frame.
 * When the physical app ID is "2669" it also builds a navigation drawer, uses a different root
 * fragment and keeps a location client connected while visible. A strong accelerometer shake
 * closes the activity when the launch bundle allows it.
 */
package com.solberen.android.easyapp.base.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EANotificationManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EABinnysStoreModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeProductModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAShopifyStoreNativeReceiptModuleFragment;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The activity registers itself as the listener for the accelerometer, the Google API client
 * callbacks and fused location updates, so each of those callbacks is implemented below rather
 * than in separate objects.
 */
@SuppressLint("DefaultLocale")
public class EABaseMain extends AppCompatActivity implements SensorEventListener, EABaseActivityInterface, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Compared with the absolute value of the summed per-axis change between two consecutive
     * accelerometer readings, in m/s². Example: changes of 10, 10 and 6 sum to 26, which exceeds
     * 25 and counts as a shake. Changes of 20, -20 and 0 sum to 0 and do not.
     */
    private static final int SHAKE_THRESHOLD = 25;
    private static final String PUSH_EVENT_CATEGORY = "Push Notification";
    private static final String PUSH_EVENT_ACTION = "Notification read";
    /**
     * Filled with the widget type ID and then the widget ID. For example, "news" and "7" give
     * "Viewed news with id 7".
     */
    private static final String PUSH_EVENT_LABEL_FORMAT = "Viewed %s with id %s";

    // Keys for Parcel and Bundle
    private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
    /**
     * onSaveInstanceState writes these two keys, and onCreate reads them back to restore the
     * action bar color and logo after re-creation.
     */
    private static final String PARCEL_ABS_LOGO = "absLogo";

    // Custom Dimension values
    private static final String CUSTOM_DIMENSION_INDEX_2_VALUE = "nativeAndroid";
    /**
     * loadSettingsFragment adds the settings fragment under this tag, and mReceiver looks it up by
     * the same tag to forward push registration results.
     */
    private static final String EA_SETTINGS_FRAGMENT_TAG = "Settings";

    /**
     * onRequestPermissionsResult forwards camera results to every fragment and handles location
     * results itself.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 98;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    private EANotificationManager mEANotificationManager;
    private String mActionBarLogoFilepath;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * These start at zero, so the first reading is measured against 0. A phone at rest reads about
     * 9.8 on one axis, which is under the threshold, so the first event does not close the screen.
     */
    private float mSensor_LastX=0.0F;
    private float mSensor_LastY=0.0F;
    private float mSensor_LastZ=0.0F;
    private String mRootResourceDirectory;
    private String mParentAppID;
    private String mParentAppName;
    /**
     * Starts at 0. setActionBarBackgroundColor skips any color equal to the stored one, so a first
     * request for color 0 changes nothing.
     */
    private int mActionBarBackgroundColor=0;
    /**
     * Read from "mAllowBack" in the launch or saved bundle. Only when it is true are the
     * accelerometer service and sensor looked up and registered.
     */
    public boolean mShouldAllowBackWithShake=false;
    private EAVirtualApp mVirtualApp;
    private Tracker mGoogleTracker;
    private Tracker mClientTracker;
    /**
     * Static, so every instance shares it once it is known. Only the response callback in
     * getClientAnalyticsID sets it.
     */
    private static String sClientAnalyticsID;
    // Drawer
    private Drawer customDrawer;

    /**
     * Looked up in onCreate after setContentView. The title and logo methods below dereference
     * them without checks, so they must not run before that point.
     */
    Toolbar toolbar;
    ImageView toolbarLogo;
    TextView toolbarTitle;
    /**
     * Returns the cached client analytics ID. While the field is null, each call submits a new
     * request for the app details and returns the field as it stands, which stays null until a
     * response has been parsed and stored.
     */
    public String getClientAnalyticsID() {
        if ( sClientAnalyticsID == null ) {
            try {
                // For physical app ID "2669", the request path ends in "/2/app/2669".
                String apiProxyAppUrl = EAUtils.getBaseAPIProxyUrl(this) + "/2/app/" + getPhysicalAppID();
                EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
                    @Override
                    public void receivedPostResponseAsString(String responseAsJsonString) {
                        ObjectMapper mapper = new ObjectMapper();
                        try {
                            //noinspection unchecked
                            Map<String,String> appDetails = mapper.readValue(responseAsJsonString,Map.class);
                            // A parse failure is only printed, so the field stays null and the
                            // next call asks again.
                            sClientAnalyticsID = appDetails.get("EAAppGoogleAnalyticsID");
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, apiProxyAppUrl);
            } catch (FailedToResolveSolberenUrlException e) {
                // The request is not sent when the base URL can't be built, and the method returns
                // null.
                Log.w("EA_LOGGING","Failed to build ApiProxy URL for Analytics ID request.");
            }
        }
        return sClientAnalyticsID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initialize crashlytics
        Fabric.with(this, new Crashlytics());
        // On a first launch the five fields come from the "virtualAppBundle" extra of the intent.
        // On re-creation they come from the keys that onSaveInstanceState wrote.
        Bundle savedBundle=savedInstanceState;

        if (savedBundle == null) {
            Bundle b = getIntent().getExtras();
            Bundle virtualAppBundle = b.getBundle("virtualAppBundle");
            if (virtualAppBundle == null) {
                try {
                    throw new EAFatalErrorException("VirtualAppBundle was missing");
                } catch (EAFatalErrorException e) {
                    // super.onCreate must run before returning, because Android throws
                    // SuperNotCalledException when an activity's onCreate skips it.
                    super.onCreate(savedInstanceState);
                    EAExceptionHandler.handleEaException(this,e);
                    return;
                }
            }
            mVirtualApp = virtualAppBundle.getParcelable("mVirtualApp");
            mShouldAllowBackWithShake = virtualAppBundle.getBoolean("mAllowBack");
            mParentAppID = virtualAppBundle.getString("mParentAppID");
            mParentAppName = virtualAppBundle.getString("mParentAppName");
            mRootResourceDirectory = virtualAppBundle.getString("rootDirectoryPath");

        } else {
            mShouldAllowBackWithShake = savedBundle.getBoolean("mAllowBack");
            mVirtualApp = savedBundle.getParcelable("mVirtualApp");
            mParentAppID = savedBundle.getString("mParentAppID");
            mParentAppName = savedBundle.getString("mParentAppName");
            mRootResourceDirectory = savedBundle.getString("rootDirectoryPath");

        }
        // The fragments restored from saved state are created in super.onCreate and ask for the
        // app, so it is called once the fields above are set.
        super.onCreate(savedInstanceState);

        // When any of these three fields is missing, the error goes to the handler and all UI
        // setup below is skipped. The root directory is not part of this check.
        if (mVirtualApp == null || mParentAppID == null || mParentAppName == null) {
            try {
                throw new EAFatalErrorException("Vital data missing from EABaseMain bundle.");
            } catch (EAFatalErrorException e) {
                EAExceptionHandler.handleEaException(this,e);
            }
        } else {

            // if luminance value is over 130, use the light theme

            int themeColor = EAVirtualApp.getColorFromAppSetting(this.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
            // setTheme runs after super.onCreate but before setContentView, so the chosen theme
            // applies to the inflated layout.
            double lum = EAUtils.calculateLuminanceOfAColor(themeColor);
            if (lum > 130.0) {
                Toast.makeText(EABaseMain.this, "Theme: Light", Toast.LENGTH_SHORT);
                this.setTheme(R.style.EATheme_Light);
            } else {
                this.setTheme(R.style.EATheme_Dark);
                Toast.makeText(EABaseMain.this, "Theme: Dark", Toast.LENGTH_SHORT);
            }

            Log.v("EA_LOGGING","Luminence: " + lum);

            setContentView(R.layout.lo_main);

            // Keep the foreground overlay of the content frame fully transparent.
            FrameLayout mainContent = (FrameLayout) findViewById(R.id.main_content);
            if (mainContent != null) {
                mainContent.getForeground().setAlpha(0);
            }

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbarLogo = (ImageView) findViewById(R.id.toolbar_logo);
            toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            // Until this call, getSupportActionBar returns null. The null checks on it elsewhere
            // cover calls made before this point or after a failed setup.
            setSupportActionBar(toolbar);

            if (this.getPhysicalAppID().equals("2669")) {
                // The drawer has a compact header and ten items with identifiers 0 to 9. None of
                // them is selectable, and withSelectedItem(-1) starts with nothing selected, so no
                // item stays highlighted. A click passes the item's identifier to
                // openBinnysDrawerItem, and returning false lets the drawer close itself after the
                // click.
                AccountHeader customDrawerHeader = new AccountHeaderBuilder()
                        .withActivity(this)
                        .withDividerBelowHeader(true).withAccountHeader(R.layout.binnys_custom_drawer_header)
                        .withHeightDp(70)
                        .withCompactStyle(true)
                        .withTranslucentStatusBar(true)
                        .build();

                // Create Drawer Items
                PrimaryDrawerItem binnysDrawerItem0 = new PrimaryDrawerItem().withIdentifier(0)
                        .withName(R.string.binnysHamburgerStoreLocater).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem1 = new PrimaryDrawerItem().withIdentifier(1)
                        .withName(R.string.binnysHamburgerScanBarcode)
                        .withIcon(R.drawable.binnys_search_barcode).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem2 = new PrimaryDrawerItem().withIdentifier(2)
                        .withName(R.string.binnysHamburgerMyAccount).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem3 = new PrimaryDrawerItem().withIdentifier(3)
                        .withName(R.string.binnysHamburgerRecentOrders).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem4 = new PrimaryDrawerItem().withIdentifier(4)
                        .withName(R.string.binnysHamburgerMessages).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem5 = new PrimaryDrawerItem().withIdentifier(5)
                        .withName(R.string.binnysHamburgerPrivacy).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem6 = new PrimaryDrawerItem().withIdentifier(6)
                        .withName(R.string.binnysHamburgerWhiskeyHotline).withIcon(R.drawable.binnys_white_phone).withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem7 = new PrimaryDrawerItem().withIdentifier(7)
                        .withName(R.string.binnysHamburgerWineHotline)
                        .withIcon(R.drawable.binnys_white_phone)
                        .withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem8 = new PrimaryDrawerItem().withIdentifier(8)
                        .withName(R.string.binnysHamburgerPartyPlanning)
                        .withIcon(R.drawable.binnys_mail_white)
                        .withSelectable(false);
                PrimaryDrawerItem binnysDrawerItem9 = new PrimaryDrawerItem().withIdentifier(9)
                        .withName(R.string.binnysHamburgerLeaveFeedback)
                        .withIcon(R.drawable.binnys_mail_white)
                        .withSelectable(false);


                customDrawer = new DrawerBuilder()
                        .withAccountHeader(customDrawerHeader)
                        .withActivity(this)
                        .withToolbar(toolbar)
                        .withSelectedItem(-1)
                        .addDrawerItems(binnysDrawerItem0,binnysDrawerItem1,binnysDrawerItem2,binnysDrawerItem3,binnysDrawerItem4,binnysDrawerItem5,binnysDrawerItem6,binnysDrawerItem7,binnysDrawerItem8,binnysDrawerItem9)
                        .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                openBinnysDrawerItem(drawerItem.getIdentifier());
                                return false;
                            }
                        })
                        .build();
                // The up arrow is hidden and the drawer toggle is shown, the same pair of steps
                // that homeButtonHideArrow performs for this app.
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                customDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

            }


            mEANotificationManager = new EANotificationManager(this);

            if (savedBundle != null) {
                int color = savedBundle.getInt(PARCEL_ABS_BACKGROUND_COLOR);
                // The color is restored before the logo because setActionBarLogo reads
                // mActionBarBackgroundColor to choose a dark or white up arrow.
                this.setActionBarBackgroundColor(color);
                this.setActionBarLogo(savedBundle.getString(PARCEL_ABS_LOGO));
            }

            Bundle b = getIntent().getExtras();
            Bundle notificationBundle = b.getBundle("notification_bundle");

            if (notificationBundle != null) {

                // The extra is removed so that a re-creation from the same intent does not handle
                // the notification again.
                getIntent().removeExtra("notification_bundle");

                String messageWidgetTypeId = notificationBundle.getString("msg_widgettype");
                String messageWidgetTraitId = notificationBundle.getString("msg_widgetid");

                mEANotificationManager.putMessage(messageWidgetTypeId, messageWidgetTraitId);

                this.sendPushEvent(messageWidgetTypeId, messageWidgetTraitId);
                // Finds the first module bundle whose "moduleID" equals the notification's widget
                // type. On a match, the intent extras are cleared, that module's fragment replaces
                // the content frame and onCreate returns at once. This skips the root fragment,
                // push registration, the shake listener and the location client setup.
                for (int i = 0; i < this.mVirtualApp.getBundleArray().size(); i++) {
                    Bundle b1 = this.mVirtualApp.getBundleArray().get(i);
                    String moduleId = b1.getString("moduleID");

                    if (moduleId != null && moduleId.equals(messageWidgetTypeId)) {
                        b.clear();
                        getIntent().replaceExtras(b); // Clear the bundle so we don't reuse it
                        b1.putBoolean("mShouldUpdateAbsStyle", true);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        String fragmentClassName = b1.getString("moduleClassName");
                        // The fragment class name is built from the module's class name. For
                        // example, "EASettingsModule" becomes
                        // "com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment".
                        fragmentClassName = "com.solberen.android.easyapp.modules.fragments." + fragmentClassName + "Fragment";
                            Fragment frag = Fragment.instantiate(this, fragmentClassName , b1);
                        ft.replace(R.id.main_content, frag);
                        ft.commit();
                        return;
                    }
                }

                // No module matched, so the trackers are fetched, a toast is shown and the normal
                // root fragment load below still runs.
                EABaseApplication extendedApp = (EABaseApplication) getApplication();
                mClientTracker = extendedApp.getTracker(
                        EABaseApplication.TrackerName.CLIENT_TRACKER,getClientAnalyticsID());
                mGoogleTracker = extendedApp.getTracker(
                        EABaseApplication.TrackerName.EASYAPP_TRACKER,"");

                Toast.makeText(getApplicationContext(), "Malformed message notification received. Remaining in previous tab", Toast.LENGTH_LONG).show();
            }

            // The root fragment is added on first creation only. After re-creation the fragment
            // manager restores whatever fragment was showing, so adding it again would put a
            // second root over it.
            if (savedBundle == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                String fragmentName = "com.solberen.android.easyapp.base.app.EABaseFragment";
                Fragment frag = Fragment.instantiate(this, fragmentName);

                if (this.getPhysicalAppID().equals("2669")) {
                    fragmentName = "com.solberen.android.easyapp.base.app.EABinnysFragment";
                    frag = Fragment.instantiate(this, fragmentName);
                }


                ft.replace(R.id.main_content, frag, null);
                ft.commit();
            }

            // Push registration also runs on first creation only. A failure in either the device
            // check or the manifest check is logged, and registration is skipped.
            if (savedBundle == null) {
                try {
                    GCMRegistrar.checkDevice(EABaseMain.this);

                    GCMRegistrar.checkManifest(this);

                    String registeredVersion = EAUtils.getRegisteredAppVersion(this);
                    // When the stored registered app version differs from the current version, the
                    // device is unregistered first. An empty registration ID leads to a new
                    // registration request. An existing ID is passed to EANotificationManager for
                    // server registration.
                    if (registeredVersion != null && !registeredVersion.equalsIgnoreCase(EAUtils.getCurrentAppVersion(this))) {
                        Log.i("EA_LOGGING", "Forced update of registration id because registered version != current version.");
                        GCMRegistrar.unregister(this);
                    }
                    final String regId = GCMRegistrar.getRegistrationId(this);
                    if (regId.equals("")) {
                        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                    } else {
                        Log.v("EA_LOGGING", "Already registered with GCM");

                        EANotificationManager.registerWithSolberenServer(EABaseMain.this, regId);
                    }
                } catch (UnsupportedOperationException e) {
                    Log.v("EA_LOGGING", "GCM not setup properly in the manifest.");
                } catch (IllegalStateException e) {
                    Log.v("EA_LOGGING", "Device does not contain GCM dependencies.");
                }
            }

            if (mShouldAllowBackWithShake) {
                // The listener is registered here and again in each onResume. onPause removes it.
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSensorManager.registerListener(EABaseMain.this, mSensor, SensorManager.SENSOR_DELAY_UI);
            }

            // After re-creation, the back arrow is shown when the restored fragment is not the
            // root fragment for this app.
            if (savedInstanceState != null) {
                // Get reference to the current fragment
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_content);

                // Check to see if its a root view
                if ((!this.getPhysicalAppID().equals("2669") && !(frag instanceof EABaseFragment)) ||
                        (this.getPhysicalAppID().equals("2669") && !(frag instanceof EABinnysFragment))) {
                    this.homeButtonShowArrow();
                }
            }

            // The location client exists only for "2669". It is connected in onStart and onResume,
            // and disconnected in onStop, and also in onPause when it is connected.
            if (this.getPhysicalAppID().equals("2669")) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();

            }

        }
    }
    /**
     * Stays null unless the physical app ID is "2669". onConnectionSuspended and
     * startLocationUpdates use it without a check, and they run only from callbacks of an existing
     * client.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered on each resume and removed in onPause, so the two calls stay
        // paired. Registration and unregistration broadcasts reach mReceiver only while the screen
        // is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EA_GCM_REGISTER_EVENT");
        intentFilter.addAction("EA_GCM_UNREGISTER_EVENT");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mReceiver, intentFilter);

        // Register for motion sensor
        if (mShouldAllowBackWithShake && mSensorManager != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }

        // onPause disconnects the location client, and a pause need not be followed by a stop. It
        // reconnects here once the permission is granted, so a denial is not asked again at once.
        if (mGoogleApiClient != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStart() {
        // The location client is also connected in onResume. GoogleApiClient.connect does nothing
        // while the client is already connected or connecting, so the repeated call is harmless.
        super.onStart();

        if (this.getPhysicalAppID().equals("2669") && mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.getPhysicalAppID().equals("2669") && mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

    }

    /**
     * Shows the screen of a drawer item: the store locator and the scan from the current store
     * page (the first one when another page shows), the account, Messages and About Us pages.
     * Recent orders, the hotlines, party planning and feedback have no screen.
     */
    private void openBinnysDrawerItem(long identifier) {
        // Acts only when the alternate root fragment fills the frame and its pager exists.
        // Identifier 3 and identifiers above 5 do nothing.
        Fragment root = getSupportFragmentManager().findFragmentById(R.id.main_content);
        ViewPager pager = (ViewPager) findViewById(R.id.tablayout_viewpager);
        if (!(root instanceof EABinnysFragment) || pager == null || identifier == 3 || identifier > 5) {
            return;
        }
        // Maps identifier 2 to page 4, 4 to page 5 and 5 to page 6. For identifiers 0 and 1 the
        // current page is kept when it is below 4, and page 0 is used otherwise. Example: on page
        // 2, item 0 stays on page 2. On page 5, it moves to page 0.
        int page = identifier == 2 ? 4 : identifier == 4 ? 5 : identifier == 5 ? 6 : (pager.getCurrentItem() < 4 ? pager.getCurrentItem() : 0);
        ((EABinnysFragment) root).setCurrentPageToPosition(page);
        // FragmentPagerAdapter tags the pages it creates "android:switcher:<pager id>:<position>",
        // so this lookup finds the fragment the pager made for that page. For identifiers 0 and 1
        // that fragment is cast to the store module fragment.
        Fragment storePage = root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + page);
        if (identifier == 0) {
            ((EABinnysStoreModuleFragment) storePage).openStoreLocator();
        } else if (identifier == 1) {
            ((EABinnysStoreModuleFragment) storePage).scanFromFragment();
        }
    }

    @Override
    public Drawer getCustomDrawer() {
        return customDrawer;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is dropped when the settings fragment is not showing. Any action other
            // than the register event is treated as an unregister.
            EASettingsModuleFragment settingsFrag = (EASettingsModuleFragment) getSupportFragmentManager().findFragmentByTag(EA_SETTINGS_FRAGMENT_TAG);
            if (settingsFrag != null) {
                if (intent.getAction().equals("EA_GCM_REGISTER_EVENT")) {
                    settingsFrag.didRegister();
                } else {
                    settingsFrag.didUnregister();
                }
            }
        }
    };



    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws when the receiver is not registered. mSensorManager is null
        // when shake-to-close is off. Both exceptions end up in this one catch, and because the
        // receiver call comes first, it is always attempted.
        try {
            unregisterReceiver(mReceiver);
            mSensorManager.unregisterListener(this);
        } catch (Exception e) {
            // already unregistered
        }

        // The client is disconnected only when connected. onResume reconnects it, and onStop also
        // disconnects it.
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreate's saved-state branch. Renaming one here
        // without changing it there would make re-creation fail the vital-data check.
        outState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);

        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
    }

    @Override
    public void removeHamburgerMenuItem(boolean hideDrawer) {
        // Only the drawer app ("2669") is affected. true shows the drawer toggle and hides the up
        // arrow, and false does the reverse, so exactly one of the two is visible.
        if (this.getPhysicalAppID().equals("2669")&& getSupportActionBar() != null) {
            if (hideDrawer) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                customDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            } else {
                customDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public EAVirtualApp getCurrentVirtualApp() {
        return mVirtualApp;
    }

    @Override
    public ArrayList<Bundle> getModuleBundles() {
        return mVirtualApp.getBundleArray();
    }

    public EAVirtualApp.UITextFont getModuleFontSetting(String moduleID, String fontSetting) {
        return mVirtualApp.getModuleFontSetting(moduleID, fontSetting);
    }

    public String getModuleSetting(String viewController, String module, String setting) {
        return mVirtualApp.getModuleAppSetting(viewController, module, setting);
    }

    @Override
    public EAAssetManager getAssetManager() {
        // The asset and networking managers come from the application object and are shared by
        // every activity. The notification manager belongs to this activity and is created in
        // onCreate.
        EABaseApplication extendedApp = ((EABaseApplication) getApplication());
        return extendedApp.getAssetManager();
    }

    @Override
    public EANetworkingManager getNetworkingManager() {
        EABaseApplication extendedApp = ((EABaseApplication) getApplication());
        return extendedApp.getNetworkingManager();
    }

    @Override
    public EANotificationManager getNotificationManager() {
        return mEANotificationManager;
    }

    @Override
    public String getPhysicalAppID() {
        return mParentAppID;
    }

    @Override
    public String getRootResourceDirectory() {
        return mRootResourceDirectory;
    }

    public String getVirtualAppIDAsString() {
        return mVirtualApp.getVirtualAppID();
    }

    @Override
    public void homeButtonHideArrow() {
        if (this.getSupportActionBar() != null) {
            // For the drawer app, customDrawer is built in onCreate, so the toggle and the up
            // arrow are swapped together. Other apps only hide the up arrow.
            if(this.getPhysicalAppID().equals("2669")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                customDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void homeButtonShowArrow() {
        if (this.getSupportActionBar() != null) {
            // The mirror image of homeButtonHideArrow: the drawer toggle is hidden and the up
            // arrow is shown.
            if(this.getPhysicalAppID().equals("2669")) {
                customDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void loadFragment(final EAUIFragment sender, final String toLoadFragmentClassName, final String toCloseFragmentClassName, Bundle b, int enterAnimationId, int exitAnimationId, final boolean addToBackStack) {

        // The arrow is shown before the class check, so it stays shown even when the class is
        // unknown and no fragment loads.
        this.homeButtonShowArrow();

        try {
            // Make sure the fragment class exists before building the transaction
            Class.forName(toLoadFragmentClassName);

            final FragmentManager fm = EABaseMain.this.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment frag = fm.findFragmentByTag(toLoadFragmentClassName);
            if (frag != null) {
                ft.remove(frag);
            }

            if (toCloseFragmentClassName != null) {
                ft.setCustomAnimations(enterAnimationId, exitAnimationId);
            }

            // The bundle must be non-null. Its "fragmentPath" becomes the analytics screen name
            // for this load.
            String path = b.getString("fragmentPath");
            this.sendTrackerScreen(path);

            frag = Fragment.instantiate(this, toLoadFragmentClassName, b);

            ft.replace(R.id.main_content, frag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Without a closing fragment name, the load is always pushed as an unnamed entry. With
            // one, it is pushed under that class name only when addToBackStack is set. onKeyDown
            // and the home button compare the top entry's name against the native product fragment
            // class.
            if (toCloseFragmentClassName == null) {
                ft.addToBackStack(null);
            } else if (addToBackStack) {
                ft.addToBackStack(toCloseFragmentClassName);
            }

            // commitAllowingStateLoss lets a load run after onSaveInstanceState without an
            // IllegalStateException. The transaction can be lost if the activity is then
            // re-created.
            ft.commitAllowingStateLoss();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void loadDialogFragment(final EAUIDialogFragment sender, final String toLoadFragmentClassName, final String toCloseFragmentClassName, Bundle b, int enterAnimationId, int exitAnimationId, final boolean addToBackStack) {

        // Runs the same steps as loadFragment: a class check, removal of an existing fragment by
        // tag, optional animations, a screen hit, a replace in the content frame, the same back
        // stack rule and a commit allowing state loss.
        this.homeButtonShowArrow();

        try {
            // Make sure the fragment class exists before building the transaction
            Class.forName(toLoadFragmentClassName);

            final FragmentManager fm = EABaseMain.this.getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment frag = fm.findFragmentByTag(toLoadFragmentClassName);
            if (frag != null) {
                ft.remove(frag);
            }

            if (toCloseFragmentClassName != null) {
                ft.setCustomAnimations(enterAnimationId, exitAnimationId);
            }


            String path = b.getString("fragmentPath");
            this.sendTrackerScreen(path);

            frag = Fragment.instantiate(this, toLoadFragmentClassName, b);

            ft.replace(R.id.main_content, frag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (toCloseFragmentClassName == null) {
                ft.addToBackStack(null);
            } else if (addToBackStack) {
                ft.addToBackStack(toCloseFragmentClassName);
            }

            ft.commitAllowingStateLoss();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void loadSettingsFragment(Bundle b) {
        // The fragment is always pushed onto the back stack under the settings tag, so mReceiver
        // can find it. It uses commit(), which throws if called after the activity state has been
        // saved.
        this.homeButtonShowArrow();
        String toLoadFragmentClassName = "com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment";

        FragmentManager fm = EABaseMain.this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag(toLoadFragmentClassName);
        if (frag != null) {
            ft.remove(frag);
        }

        frag = Fragment.instantiate(this, toLoadFragmentClassName, b);

        ft.replace(R.id.main_content, frag, EA_SETTINGS_FRAGMENT_TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back push
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is ignored while the Shopify receipt is shown
            Fragment currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (currentFragment instanceof EAShopifyStoreNativeReceiptModuleFragment) {
                return false;
            }

            // Support case where we're using ShopifySDK
            String curFragName = "";
            // The name of the top back stack entry is the closing class name that loadFragment
            // pushed it under. For unnamed entries it is null.
            if(this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry backEntry=this.getSupportFragmentManager().getBackStackEntryAt(this.getSupportFragmentManager().getBackStackEntryCount()-1);
                curFragName = backEntry.getName();
            }

            if (curFragName != null && curFragName.length() > 0 && curFragName.equals(EAShopifyStoreNativeProductModuleFragment.class.getName())) {
                // After this pop, control falls through to the super.onKeyDown call at the end of
                // the method.
                this.getSupportFragmentManager().popBackStack();
            } else {
                if (currentFragment instanceof EAOnBackOnHomeButtonListener) {
                    // A listener that returns true has consumed the key. A listener that returns
                    // false leaves it to the default handling.
                    boolean result = ((EAOnBackOnHomeButtonListener) currentFragment).onBackButtonPressed();
                    if (!result) {
                        return super.onKeyDown(keyCode, event);
                    } else {
                        // fragment handled custom logic
                        return true;
                    }
                }
            }

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every prepare so that items added by earlier fragments don't pile
        // up. The fragment now in the frame then adds its own.
        menu.clear();
        Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // For the root fragment, let it prepare the menu itself
        if ((!this.getPhysicalAppID().equals("2669") && frag instanceof EABaseFragment) ||
                (this.getPhysicalAppID().equals("2669") && frag instanceof EABinnysFragment)) {
            frag.onPrepareOptionsMenu(menu);
            // Otherwise, if its an EAUIFragment, call addOptionsMenuItems so it can add its menu items
        } else if (frag instanceof EAUIFragment) {
            ((EAUIFragment)frag).addOptionsMenuItems(menu, EAVirtualApp.getColorFromAppSetting(this.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor")));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item other than home, and also for home in the drawer app. The
        // return value of a root fragment's handler is not used.
        boolean shouldWorkOnMenuPress = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:

                // Open the drawer for the custom app, otherwise pop the back stack and
                // tell the now current fragment that the home button was pressed

                if (this.getPhysicalAppID().equals("2669")) {
                    // In the drawer app, the home button only opens the drawer. No back stack
                    // entry is popped.
                    customDrawer.openDrawer();
                    break;
                } else {
                    this.homeButtonHideArrow();

                    // One back stack entry is popped, or two when the top entry is named after the
                    // native product fragment class.
                    if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        FragmentManager.BackStackEntry backEntry=this.getSupportFragmentManager().getBackStackEntryAt(this.getSupportFragmentManager().getBackStackEntryCount()-1);
                        String curFragName = backEntry.getName();
                        if (curFragName != null && curFragName.equals(EAShopifyStoreNativeProductModuleFragment.class.getName())) {
                            this.getSupportFragmentManager().popBackStack();
                        }
                        this.getSupportFragmentManager().popBackStack();
                    }

                    Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.main_content);
                    if (frag instanceof EAOnBackOnHomeButtonListener) {
                        EAOnBackOnHomeButtonListener receiver = (EAOnBackOnHomeButtonListener) frag;
                        // A fragment that implements the listener decides the return value.
                        // Otherwise the default handling does.
                        shouldWorkOnMenuPress = receiver.onHomeButtonPressed();
                    } else {
                        shouldWorkOnMenuPress = super.onOptionsItemSelected(item);
                    }
                    break;
                }
            default:
                Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.main_content);
                if ((!this.getPhysicalAppID().equals("2669") && frag instanceof EABaseFragment) ||
                        (this.getPhysicalAppID().equals("2669") && frag instanceof EABinnysFragment)) {
                    frag.onOptionsItemSelected(item);
                }
                break;
        }
        return shouldWorkOnMenuPress;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor == mSensor) {
            // Example: a previous reading of (0, 9.8, 0) and a new one of (12, 20, 4) give changes
            // of 12, 10.2 and 4. Their sum is 26.2, which is above 25, so the activity finishes.
            float x = sensorEvent.values[0] - mSensor_LastX;
            float y = sensorEvent.values[1] - mSensor_LastY;
            float z = sensorEvent.values[2] - mSensor_LastZ;

            float speed = Math.abs(x+y+z);
            mSensor_LastX = sensorEvent.values[0];
            mSensor_LastY = sensorEvent.values[1];
            mSensor_LastZ = sensorEvent.values[2];

            if (speed > SHAKE_THRESHOLD) {
                // The listener is removed before finish so that further readings in the same burst
                // can't call finish again.
                mSensorManager.unregisterListener(this);
                finish();
            }
        }
    }

    @Override
    public void sendTrackerScreen(String screenName) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Hits are sent only with a connected network and are dropped otherwise. Both trackers are
        // fetched again on every call. When the client tracker comes back null, for example before
        // its ID is known, only the shared tracker gets the hit.
        if (connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
            EABaseApplication extendedApp = (EABaseApplication) getApplication();
            mClientTracker = extendedApp.getTracker(
                    EABaseApplication.TrackerName.CLIENT_TRACKER,getClientAnalyticsID());
            mGoogleTracker = extendedApp.getTracker(
                    EABaseApplication.TrackerName.EASYAPP_TRACKER,"");
            if (mClientTracker != null) {
                mClientTracker.setScreenName(screenName);
                mClientTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, mParentAppID).setCustomDimension(2, CUSTOM_DIMENSION_INDEX_2_VALUE).build());
            }

            mGoogleTracker.setScreenName(screenName);
            mGoogleTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, mParentAppID).setCustomDimension(2, CUSTOM_DIMENSION_INDEX_2_VALUE).build());
            Log.i("EA_LOGGING","Sent tracking screen: " + screenName);

        } else {
            Log.i("EA_LOGGING","Could not send tracking screen: " + screenName + "; could not connect");
        }
    }

    private String generateTransactionIdentifier() {
        // Joins the device's ANDROID_ID and the current time in whole seconds with "+". For
        // example, ID "abc123" at 1000 seconds gives "abc123+1000".
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        long secondsSinceEpoch = System.currentTimeMillis()/1000;
        return androidId + "+" + secondsSinceEpoch;
    }

    @Override
    public void sendDetailedEcommerceTrackingEvent(ArrayList<Product> products) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {

            EABaseApplication extendedApp = (EABaseApplication) getApplication();

            // Unlike sendTrackerScreen, each tracker is fetched only when the field is still null.
            if (mClientTracker == null) {
                mClientTracker = extendedApp.getTracker(
                        EABaseApplication.TrackerName.CLIENT_TRACKER,getClientAnalyticsID());
            }

            if (mGoogleTracker == null) {
                mGoogleTracker = extendedApp.getTracker(
                        EABaseApplication.TrackerName.EASYAPP_TRACKER,"");
            }

            // All products go into one screen view named "transaction", with no product action or
            // custom dimensions. The builder is built once for each tracker.
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

            // Add the products to builder.
            for ( Product product : products )
                builder.addProduct(product);

            mGoogleTracker.setScreenName("transaction");
            mGoogleTracker.send(builder.build());
            if (mClientTracker != null) {
                mClientTracker.setScreenName("transaction");
                mClientTracker.send(builder.build());
            }


        }
    }

    @Override
    public void sendECommerceTrackingEvent(String totalAmount, EAStore storeInfo) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {

            String transactionTotal = totalAmount;
            try {

                transactionTotal = transactionTotal.replace(storeInfo.getThousands_seperator(), "");
                if (!storeInfo.getDecimal_mark().equals(".")) {
                    transactionTotal = transactionTotal.replace(storeInfo.getDecimal_mark(),".");
                }
                transactionTotal = transactionTotal.replace(storeInfo.getCurrency().getSymbol(), "");
                transactionTotal = transactionTotal.trim();

                // The cleanup order matters. The thousands separator is removed before the decimal
                // mark is turned into ".", otherwise a "," decimal with "." thousands would lose
                // its decimal point. Example with "," thousands, "." decimal and "$": "$1,234.50"
                // becomes "$1234.50", then "1234.50", which parses to 1234.5. Enhanced e-commerce
                // takes amounts in currency units (micro-units belong to the older transaction
                // hits), so the amount is sent as it is.
                double amount = Double.parseDouble(transactionTotal);
                EABaseApplication extendedApp = (EABaseApplication)getApplication();
                if (mClientTracker == null) {
                    mClientTracker = extendedApp.getTracker(
                            EABaseApplication.TrackerName.CLIENT_TRACKER,getClientAnalyticsID());
                }
                if (mGoogleTracker == null) {
                    mGoogleTracker = extendedApp.getTracker(
                            EABaseApplication.TrackerName.EASYAPP_TRACKER,"");
                }

                // A purchase with the cleaned total as revenue, zero tax and zero shipping, and a
                // single product priced at the whole total.
                ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                        .setTransactionAffiliation("Android app")
                        .setTransactionRevenue(amount)
                        .setTransactionTax(0d)
                        .setTransactionShipping(0d);

                Product product = new Product().setPrice(amount);

                HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                        .addProduct(product)
                        .setProductAction(productAction);

                mGoogleTracker.setScreenName("transaction");
                mGoogleTracker.send(builder.build());
                if (mClientTracker != null) {
                    mClientTracker.setScreenName("transaction");
                    mClientTracker.send(builder.build());
                }

                Log.i("EA_LOGGING", "Sent eCommerce event with " + amount + " and currency code " + storeInfo.getCurrency().getDesignator());
            } catch (NumberFormatException e) {
                Log.w("EA_LOGGING", "Failed to parse " + transactionTotal + " for eCommerce event");
            } catch (Exception e) {
                // Any other failure while cleaning the total or sending, such as a missing store
                // field, is logged, and the event is dropped.
                Log.w("EA_LOGGING","Failed to send eCommerce event.");
            }
        }
    }

    public void sendPushEvent(String messageWidgetTypeId, String messageWidgetTraitId) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo()!=null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {

            // Only the shared tracker receives this event, with value 0 and the same two custom
            // dimensions as the screen hits. Nothing is sent while offline.
            String actionLabel = String.format(PUSH_EVENT_LABEL_FORMAT,messageWidgetTypeId,messageWidgetTraitId);
            Log.i("EA_LOGGING","Tracked push event - " + actionLabel);

            EABaseApplication extendedApp = (EABaseApplication) getApplication();
            if (mGoogleTracker == null) {
                mGoogleTracker = extendedApp.getTracker(
                        EABaseApplication.TrackerName.EASYAPP_TRACKER,"");
            }

            mGoogleTracker.send(new HitBuilders.EventBuilder().setCustomDimension(1, mParentAppID).setCustomDimension(2, CUSTOM_DIMENSION_INDEX_2_VALUE).setCategory(PUSH_EVENT_CATEGORY).setAction(PUSH_EVENT_ACTION).setLabel(actionLabel).setValue(0).build());


        }
    }

    @Override
    public void setActionBarBackgroundColor(int color) {

        // The color is stored even when there is no action bar. It is saved in the instance state,
        // and setActionBarLogo uses it to choose the up arrow.
        if (color != mActionBarBackgroundColor) {
            Drawable colorDrawable = new ColorDrawable(color);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(colorDrawable);
            }

            mActionBarBackgroundColor = color;
        }
    }

    @Override
    public void setActionBarTitleColor(int color) {
        toolbarTitle.setTextColor(color);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Android calls this only for configuration changes the activity is declared to handle.
        // Other changes re-create the activity through onSaveInstanceState and onCreate.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBarWidth = getResources().getDisplayMetrics().heightPixels;
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            actionBarWidth = getResources().getDisplayMetrics().widthPixels;
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }

        super.onConfigurationChanged(newConfig);
    }

    int actionBarWidth;

    @Override
    public void setActionBarLogo(String filePath) {

        // The path is stored first so that onSaveInstanceState can restore the logo even if
        // loading it fails later on.
        mActionBarLogoFilepath = filePath;

        Bitmap logoBitmap = this.getAssetManager().getImageFileAsBitmap(this, this.getRootResourceDirectory(),
                filePath, this.getCurrentVirtualApp().getVirtualAppID());

        BitmapDrawable forgroundLogo = new BitmapDrawable(logoBitmap);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setToolbarLogo(forgroundLogo);
        toolbarLogo.setAdjustViewBounds(true);

        // Enable the image with out custom view
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Set the up indicator drawable to match the action bar background
        if (!this.getPhysicalAppID().equals("2669")) {
            // A background luminance above 130 gets the black arrow, and darker colors get the
            // white one. This is the same threshold onCreate uses to pick the theme.
            double lum = EAUtils.calculateLuminanceOfAColor(mActionBarBackgroundColor);
            if (lum > 130.0) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_000000_24);
            } else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_ffffff_24);
            }
        }
    }

    @Override
    public void setToolbarLogo(Drawable drawable)
    {
        // The logo and the custom title view are mutually exclusive. The action bar's built-in
        // title stays hidden because a custom TextView is used instead.
        toolbarTitle.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        toolbarLogo.setVisibility(View.VISIBLE);
        toolbarLogo.setImageDrawable(drawable);
    }

    @Override
    public void setToolbarTitle(String title){
        // The reverse of setToolbarLogo: the logo is hidden and the custom title view is shown
        // with the given text.
        toolbarLogo.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }
        toolbarTitle.setText(title);
        toolbarTitle.setVisibility(View.VISIBLE);

    }

    @Override
    public void setBinnysToolbarTitle(String title){
        // Shows a white, normal-weight title and makes the arrow image visible. The arrow view
        // must exist in the current layout.
        this.hideToolbarLogo();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(false);
        }
        toolbarTitle.setText(title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setTextColor(Color.WHITE);
        toolbarTitle.setTypeface(null, Typeface.NORMAL);

        ImageView binnysArrow = (ImageView) findViewById(R.id.binnys_arrow);

        binnysArrow.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolbarLogo()
    {
        toolbarLogo.setVisibility(View.GONE);
    }

    @Override
    public void hideToolbarTitle(){
        toolbarTitle.setVisibility(View.GONE);
    }


    @Override
    public void onConnected(Bundle bundle) {


        // Without the location permission, it is requested, and updates start in
        // onRequestPermissionsResult. With the permission, updates start, and the last known
        // location is read into mLocation.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Ask for the location permission; updates start in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        } else {

            startLocationUpdates();

            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation == null) {
                startLocationUpdates();
            }


        }

    }

    protected void startLocationUpdates() {
        // Low-power updates at most every 60,000 ms (1 × 60 × 1000) and nominally every 360,000 ms
        // (6 × 60 × 1000). onRequestPermissionsResult starts them through here once permission is
        // granted.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setFastestInterval(1 * 60 * 1000)
                .setInterval(6 * 60 * 1000);

        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.i("EA_LOGGING", "Connection Suspended");
        // The client reconnects at once, which leads back to onConnected.
        mGoogleApiClient.connect();
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i("EA_LOGGING", "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    /**
     * Assigned only in onConnected from the last known location. onLocationChanged does not change
     * it.
     */
    private Location mLocation;
    @Override
    public void onLocationChanged(Location location) {
    }



    @Override
    public double getUserLatitude() {
            // Returns -1 while no location is known. The longitude getter does the same.
            return (mLocation!=null) ? mLocation.getLatitude() : -1;
    }

    @Override
    public double getUserLongitude() {
        return (mLocation!=null) ? mLocation.getLongitude() : -1;
    }
    private LocationRequest mLocationRequest;
    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // The camera result goes to every non-null top-level fragment. Child fragments are
                // reached only if their parent passes it on.
                List<Fragment> frags = getSupportFragmentManager().getFragments();
                if (frags != null) {
                    for (Fragment frag : frags) {
                        if (frag != null) {
                            frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    }
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Updates start here only when the client is already connected. Otherwise the
                    // next connection reaches onConnected, which starts them itself now that the
                    // permission is granted.
                    if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) && mGoogleApiClient!=null && mGoogleApiClient.isConnected())
                        startLocationUpdates();

                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

}
