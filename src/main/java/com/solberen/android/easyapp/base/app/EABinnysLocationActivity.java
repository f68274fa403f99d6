/*
 * Shows a screen that gets the user's location, either as typed search text or from the device's
 * fused location, and hands it to EABinnysLocation2Activity. onCreate reads bootstrap.json and
 * each app's config.json, then restores the virtual app, parent ID and name from the intent's
 * "virtualAppBundle" or from saved state. It then themes and colours the views and connects a
 * GoogleApiClient. Once the client connects, onConnected either requests coarse location
 * permission or reads a location; onRequestPermissionsResult and onLocationChanged lead to the
 * same step. A non-empty search or a location whose coordinates are not -1 calls goToNextActivity,
 * which disconnects the client, passes the state on and finishes this screen.
 */
package com.solberen.android.easyapp.base.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class EABinnysLocationActivity extends Activity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

  // VARIABLES
  // *************************** VARIABLES **************************

  public boolean mShouldAllowBackWithShake = false;

  /**
   * Required: onCreate reports a fatal error and stops setup when it is null after restoring.
   */
  private EAVirtualApp mVirtualApp;
  /**
   * bootStrap first sets this from bootstrap.json, but onCreate then overwrites it with the value
   * from the bundle or saved state.
   */
  private String mParentAppID;
  /**
   * bootStrap sets this from the config whose ID matches the parent, and onCreate then overwrites
   * it the same way as the parent ID.
   */
  private String mParentAppName;
  /**
   * Null means files come from the bundled assets; otherwise it is a filesystem path joined to
   * "apps" with no separator, so it must end in one, e.g. "/data/ea/" gives "/data/ea/apps". This
   * value, not mRootResourceDirectory, is passed to the next screen.
   */
  private String rootResourceDirectory = null;
  private ArrayList<EAVirtualApp> mVirtualAppList;
  /**
   * IDs of the apps to show; which ones are listed depends on mLayoutStylePhysical.
   */
  private ArrayList<String> mVirtualAppDisplayIDs;
  /**
   * Stays true unless bootstrap.json sets "appLayout" to "virtual", in which case the parent app
   * is left out of mVirtualAppDisplayIDs.
   */
  private boolean mLayoutStylePhysical = true;
  /**
   * Read from the bundle or saved state and saved again; kept apart from rootResourceDirectory,
   * which comes from the intent override.
   */
  private String mRootResourceDirectory;
  private String mActionBarLogoFilepath;

  private GoogleApiClient mGoogleApiClient;
  /**
   * Latest known location; null until the last-known lookup or an update supplies one, which the
   * getters report as -1.
   */
  private Location mLocation;
  /**
   * Request code that onRequestPermissionsResult matches to recognise its own permission answer.
   */
  public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

  // CONSTANTS
  // *************************** CONSTANTS **************************

  private static final String PARCEL_ABS_LOGO = "absLogo";
  private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";

  // Reference to the current view
  private View view;

  // LIFECYCLE FUNCTIONS
  // *************************** LIFECYCLE FUNCTIONS **************************

  public EABinnysLocationActivity() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the launching intent only brought an existing task to the front, this instance finishes
    // at once and skips all setup.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
      this.finish();
    } else {
      // Take an overriding root directory from the intent, if given
      Intent intent = getIntent();
      if (intent != null) {
        String rootDirectory = EAUtils.getRootDirectoryPath(intent);
        if (rootDirectory != null && rootDirectory.length() > 0) {
          rootResourceDirectory = rootDirectory;
        }
      }

      // If there is an override for the root directory, fetch the top level
      // file list from there
      String[] appsFilepathsWithSuffix = null;
      // With no override, the app folders are listed from the bundled "apps" asset folder; an
      // IOException is only printed, leaving the list null, which bootStrap treats as no apps.
      if(rootResourceDirectory == null) {
        try {
          appsFilepathsWithSuffix = getBaseContext().getAssets().list("apps");
        }
        catch(IOException e) {
          e.printStackTrace();
        }
      }
      else {
        File configDir = new File(rootResourceDirectory + "apps");
        // File.list returns null when the path is not a readable directory, which bootStrap also
        // handles as an empty list.
        appsFilepathsWithSuffix = configDir.list();
      }
      // Must exist before bootStrap runs, because bootStrap adds display IDs to it.
      mVirtualAppDisplayIDs = new ArrayList<>();
      try {
        mVirtualAppList = bootStrap(appsFilepathsWithSuffix);
      }
      catch(IOException e) {
        e.printStackTrace();
      }

      // A first launch reads the values from the intent's "virtualAppBundle"; a recreation reads
      // the same keys that onSaveInstanceState wrote.
      if (savedInstanceState == null) {

        Bundle intentExtras = getIntent().getExtras();
        Bundle appBundle = intentExtras.getBundle("virtualAppBundle");

        if (appBundle == null) {
          EAExceptionHandler.handleEaException(this, new EAFatalErrorException("VirtualAppBundle was missing"));
          return;
        }
        mVirtualApp = appBundle.getParcelable("mVirtualApp");
        mShouldAllowBackWithShake = appBundle.getBoolean("mAllowBack");
        mParentAppID = appBundle.getString("mParentAppID");
        mParentAppName = appBundle.getString("mParentAppName");
        mRootResourceDirectory = appBundle.getString("rootDirectoryPath");

      } else {
        mShouldAllowBackWithShake = savedInstanceState.getBoolean("mAllowBack");

        mVirtualApp = savedInstanceState.getParcelable("mVirtualApp");
        mParentAppID = savedInstanceState.getString("mParentAppID");
        mParentAppName = savedInstanceState.getString("mParentAppName");
        mRootResourceDirectory = savedInstanceState.getString("rootDirectoryPath");
      }

      // The return leaves the screen without its layout or location client.
      if (mVirtualApp == null || mParentAppID == null || mParentAppName == null) {
        EAExceptionHandler.handleEaException(this, new EAFatalErrorException("Vital data missing from EABaseMain bundle."));
        return;
      }

      // Set theme based on navigation bar tint color
      int NavigationBarTintColor = EAVirtualApp.getColorFromAppSetting(
          mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
      double backgroundColorLum = EAUtils.calculateLuminanceOfAColor(NavigationBarTintColor);

      // Above 130 the tint counts as bright and the light theme is used; 130 or less, including
      // exactly 130, gives the dark theme.
      if (backgroundColorLum > 130) {
        setTheme(R.style.EATheme_Light);
      } else {
        setTheme(R.style.EATheme_Dark);
      }
      Log.v("EA_LOGGING", "Luminence: " + backgroundColorLum);
      // The theme applies only to views inflated after it is set.
      setContentView(R.layout.binnys_input_location);

      // Grab colors, and update the views
      NavigationBarTintColor = EAVirtualApp.getColorFromAppSetting(
          mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));

      int TableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(
          mVirtualApp.getModuleAppSetting(null, null, "EATableCellBackgroundColor"));

      view = findViewById(android.R.id.content);

      // Set red background color
      LinearLayout redPart = (LinearLayout) view.findViewById(R.id.red_part);
      redPart.setBackgroundColor(NavigationBarTintColor);

      final LinearLayout searchContainer = (LinearLayout) view.findViewById(R.id.binnys_search_image_container);
      TextInputEditText searchEditText = (TextInputEditText) view.findViewById(R.id.binnys_location_search);
      // Makes the keyboard show a search key, which produces the IME_ACTION_SEARCH action the
      // listener below accepts.
      searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      LinearLayout searchRight = (LinearLayout) view.findViewById(R.id.binnys_search_barcode_container);


      searchContainer.setBackgroundColor(TableCellBackgroundColor);
      searchEditText.setBackgroundColor(TableCellBackgroundColor);
      searchRight.setBackgroundColor(TableCellBackgroundColor);

      // Event Listeners
      searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Accepts the search or done action, or a hardware Enter key press, on its own
          // ACTION_DOWN event. Empty text only hides the keyboard. Returning false lets the view's
          // default handling run as well.
          if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
              || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            String theText = v.getText().toString();
            System.out.println("Search terms are " + theText);
            if (theText.length() > 0) {
              // The 0, 0 coordinates are ignored, because a non-null address makes
              // goToNextActivity send only the address.
              goToNextActivity(theText, 0, 0);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          }
          return false;
        }
      });

      // Build Google Api Client
      mGoogleApiClient = new GoogleApiClient.Builder(this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
      // Connecting leads to onConnected on success or onConnectionFailed otherwise.
      mGoogleApiClient.connect();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStop disconnects the client, so it connects again when the screen comes back.
    mGoogleApiClient.connect();
  }

  @Override
  public void onStop() {
    super.onStop();
    mGoogleApiClient.disconnect();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // These keys match the ones onCreate reads back when the activity is recreated.
    savedInstanceState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
    savedInstanceState.putParcelable("mVirtualApp", mVirtualApp);
    savedInstanceState.putString("mParentAppID", mParentAppID);
    savedInstanceState.putString("mParentAppName", mParentAppName);
    savedInstanceState.putString("rootDirectoryPath", mRootResourceDirectory);
    savedInstanceState.putInt(PARCEL_ABS_BACKGROUND_COLOR, 0);
    savedInstanceState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
  }

  /**
   * Reads bootstrap.json for the parent app ID and layout style, then builds one EAVirtualApp per
   * folder. JSON and read errors are only logged, and the folder loop still runs. A null
   * depListWithSuffix (no apps folder) builds no apps.
   */
  private ArrayList<EAVirtualApp> bootStrap(String[] depListWithSuffix) throws IOException {
    // Reads bootstrap.json for the physical app ID and the layout style.
    String jsonString = EAAssetManager.getTextAsString(this,
        rootResourceDirectory, "bootstrap.json");
    // Any parse, mapping or read error is only logged, so the defaults remain: mParentAppID as it
    // was and a physical layout.
    ObjectMapper bootstrapMap = new ObjectMapper();
    try {
      Map<String, Object> UserData = bootstrapMap.readValue(jsonString, Map.class);
      // A missing "physicalAppId" key leaves the parent ID null, so no app matches it in the loop
      // below.
      mParentAppID = (String) UserData.get("physicalAppId");
      if ("virtual".equals(UserData.get("appLayout"))) {
        mLayoutStylePhysical = false;
      }
    } catch (JsonParseException e) {
      Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
    } catch (JsonMappingException e) {
      Log.e("EA_LOGGING", "Error mapping bootstrap.json");
    } catch (IOException e) {
      Log.e("EA_LOGGING", "Error reading data from bootstrap.json. Check to make sure it exists");
    }
    // Grabs the list of apps from the depListWithSuffix and makes EAVirtualApps from them.
    ArrayList<EAVirtualApp> tmpArrayList = new ArrayList<>();
    // A null folder list becomes an empty array, so no apps are built.
    for (String vappFilepath : depListWithSuffix == null ? new String[0] : depListWithSuffix) {
      EAVirtualApp vApp = new EAVirtualApp(
          EAAssetManager.getTextAsString(this, rootResourceDirectory, "apps/" + vappFilepath + "/config.json"));
      tmpArrayList.add(vApp);
      if (vApp.getVirtualAppID().equals(mParentAppID)) {
        mParentAppName = vApp.getVirtualAppName();
      }
      // Example: apps A (the parent) and B give [A, B] in the physical layout and [B] in the
      // virtual layout.
      if (mLayoutStylePhysical || !vApp.getVirtualAppID().equals(mParentAppID)) {
        mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
      }
    }
    return tmpArrayList;
  }

  /**
   * Sends only "address" when one is given; with a null address it sends "latitude" and
   * "longitude" instead.
   */
  private void goToNextActivity(String address, double lat, double lon) {
    // Disconnecting here means the client is not left connected once this screen finishes below.
    mGoogleApiClient.disconnect();

    Bundle b = new Bundle();
    if (address != null) {
      b.putString("address", address);
    }
    else {
      b.putDouble("latitude",lat);
      b.putDouble("longitude",lon);
    }

    // Go to the next activity
    Intent mIntent = new Intent(this, EABinnysLocation2Activity.class);
    // The received app is the one passed on.
    EAVirtualApp vApp = mVirtualApp;
    Bundle mBundle = new Bundle();
    // The next screen always gets false, whatever this screen received.
    mBundle.putBoolean("mAllowBack", false);
    mBundle.putParcelable("mVirtualApp", vApp);
    mBundle.putString("mParentAppID", mParentAppID);
    mBundle.putString("mParentAppName", mParentAppName);
    mBundle.putString("rootDirectoryPath", rootResourceDirectory);

    b.putBundle("virtualAppBundle", mBundle);
    // The next activity finds its values under "virtualAppBundle", the same key this activity
    // reads in onCreate.
    mIntent.replaceExtras(b);
    startActivity(mIntent);
    // Finishing removes this screen from the back stack, so Back from the next screen does not
    // return here.
    finish();
  }

  /**
   * Without permission it asks and waits for onRequestPermissionsResult. With permission it starts
   * updates and tries the last known location, moving on at once if one exists; otherwise
   * onLocationChanged moves on later.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
    // Request the location permission if it has not been granted yet
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
    }
    else {
      startLocationUpdates();

      mLocation = LocationServices.FusedLocationApi
          .getLastLocation(mGoogleApiClient);
      if (mLocation == null) {
        startLocationUpdates();
      }
      if (mLocation != null) {
        double lat = getUserLatitude();
        double lon = getUserLongitude();
        // -1 is what the getters return when no location is stored.
        if(lat != -1 && lon != -1) {
          goToNextActivity(null,lat,lon);
        }
      }
    }
  }


  protected void startLocationUpdates() {

    // Low-power updates every 3 minutes, and never faster than once per minute.
    LocationRequest mLocationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_LOW_POWER)
        .setFastestInterval(1 * 60 * 1000) // 1 minute, in milliseconds
        .setInterval(3 * 60 * 1000); // 3 minutes, in milliseconds

    // requestLocationUpdates is called only while coarse location permission is granted.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      LocationServices.FusedLocationApi.requestLocationUpdates(
          mGoogleApiClient, mLocationRequest, this);
    }

  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.i("EA_LOGGING", "Connection Suspended");
    // Reconnects at once, which leads to onConnected again.
    mGoogleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult result) {
    // A failed connection is only logged; the user can still type a search.
    Log.i("EA_LOGGING", "Connection failed. Error: " + result.getErrorCode());
  }

  @Override
  public void onLocationChanged(Location location) {
    // Each update replaces the stored location, and the first one with coordinates other than -1
    // moves on to the next screen.
    mLocation = location;
    double lat = getUserLatitude();
    double lon = getUserLongitude();
    if(lat != -1 && lon != -1) {
      goToNextActivity(null,lat,lon);
    }
  }

  /**
   * Returns -1 when no location has been stored yet; getUserLongitude does the same.
   */
  public double getUserLatitude() {
    return (mLocation != null) ? mLocation.getLatitude() : -1;
  }

  public double getUserLongitude() {
    return (mLocation != null) ? mLocation.getLongitude() : -1;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults) {
    // Only this screen's request code is handled. An empty result means the request was cancelled,
    // and a denial leaves the screen waiting for typed input.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_LOCATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // Checks the permission again before the location calls, then takes the same path as
          // onConnected.
          if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.ACCESS_COARSE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {

            startLocationUpdates();

            mLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);
            if (mLocation == null) {
              startLocationUpdates();
            }
            if (mLocation != null) {
              double lat = getUserLatitude();
              double lon = getUserLongitude();
              if(lat != -1 && lon != -1) {
                goToNextActivity(null,lat,lon);
              }
            }

          }

        }
        return;
      }
    }
  }

}
