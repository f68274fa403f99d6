/*
 * Runs a screen that asks whether the user has a card, then either scans the card's barcode with
 * ZXing or switches to a sign-up prompt, and finally hands off to one of several follow-on
 * activities. onCreate loads bootstrap.json and each app's config.json through bootStrap, then
 * reads the app, parent ID and name from the launching intent or the saved state. It picks a light
 * or dark theme from the navigation bar tint and wires the buttons. A scan goes through
 * checkCameraPermission, scanCard and onActivityResult, which starts GetUserByCardNumber to POST
 * the card number. Its onPostExecute and parseUserInformation route to the confirm, register or
 * manual entry screen, and every goTo method forwards the same virtualAppBundle keys that onCreate
 * reads, then finishes this activity.
 */
package com.solberen.android.easyapp.base.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EABinnysCardCheckActivity extends Activity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 2468;
    /**
     * Root taken from the launching intent; null means the app folders and bootstrap.json come
     * from the packaged assets. The navigation methods forward this value, not
     * mRootResourceDirectory.
     */
    private String rootResourceDirectory = null;
    /**
     * Whether the bootstrap app layout is physical rather than virtual.
     */
    private boolean mLayoutStylePhysical = true;
    /**
     * Parcelable Keys
     */
    private final static String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
    private final static String PARCEL_ABS_LOGO = "absLogo";

    /**
     * The app that the activity is bound to.
     */
    private EAVirtualApp mVirtualApp;

    /**
     * One entry per listed app folder, built by bootStrap; it stays null if bootStrap throws.
     */
    private ArrayList<EAVirtualApp> mVirtualAppList;

    /**
     * List of each virtual app's ids. Note: These are not the display names.
     */
    private ArrayList<String> mVirtualAppDisplayIDs;


    /**
     * First set by bootStrap from the "physicalAppId" key, then overwritten in onCreate from the
     * bundle or saved state, so those values win.
     */
    private String mParentAppID;

    /**
     * bootStrap may set this from the config whose ID matches the parent, but onCreate overwrites
     * it afterwards just like mParentAppID.
     */
    private String mParentAppName;

    /**
     * The view controller for the progress/loading bar.
     */
    private EAProgressViewController mProgressViewController;

    /**
     * Read from and written back to the instance state; kept separate from rootResourceDirectory.
     */
    private String mRootResourceDirectory;
    /**
     * Both buttons are kept as fields because setupSignUpView replaces their listeners after
     * onCreate has set them.
     */
    private Button noButton;
    private Button yesButton;


    /**
     * Whether the user is allowed to go back with a shake gesture.
     */

    public boolean mShouldAllowBackWithShake = false;

    /**
     * Written to the saved state under PARCEL_ABS_LOGO.
     */
    private String mActionBarLogoFilepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent that only brought an existing instance to the front finishes this one at once;
        // all setup runs in the else branch.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=0) {
            finish();
        }
        else {
            Intent updateIntent = getIntent();
            if (updateIntent != null) {
                // Only a non-empty path replaces the null default, so an empty string still means
                // the assets are used.
                String updateRoot = EAUtils.getRootDirectoryPath(updateIntent);
                if (updateRoot != null && updateRoot.length() > 0) {
                    rootResourceDirectory = updateRoot;
                }
            }

            // Set apps folder path for production or test or default to Android assets
            String[] apps = null;
            // With no root the list comes from the assets "apps" folder, and an IOException leaves
            // it null. Otherwise the root is joined to "apps" with no separator, so it must end in
            // one; for example "/data/x/" lists "/data/x/apps". A null list is treated by
            // bootStrap as no apps.
            if (rootResourceDirectory == null) {
                try {
                    // Retrieve all the virtual app directories from the assets directory
                    apps = getBaseContext().getAssets().list("apps");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Retrieve all the virtual app directories from the root resource directory
                apps = new File(rootResourceDirectory + "apps").list();
            }

            // Must exist before bootStrap runs, because bootStrap appends display IDs to it.
            this.mVirtualAppDisplayIDs = new ArrayList<String>();

            try {
                // bootStrap runs before the bundle is read, so the parent ID and name it finds are
                // replaced below. An IOException from reading bootstrap.json or a config is only
                // printed and leaves mVirtualAppList null.
                this.mVirtualAppList = bootStrap(apps);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A fresh launch reads the "virtualAppBundle" extra; a recreated activity reads the
            // keys written by onSaveInstanceState instead.
            if (savedInstanceState == null) {
                // Retrieve the bundle passed by the launching activity
                Bundle appBundle = getIntent().getExtras().getBundle("virtualAppBundle");

                // Without the bundle the error handler takes over and onCreate returns before any
                // layout is set.
                if (appBundle == null) {
                    try {
                        throw new EAFatalErrorException("VirtualAppBundle was missing");
                    } catch (EAFatalErrorException e) {
                        EAExceptionHandler.handleEaException(this, e);
                        return;
                    }
                }

                mVirtualApp = appBundle.getParcelable("mVirtualApp");
                this.mShouldAllowBackWithShake = appBundle.getBoolean("mAllowBack");
                mParentAppID = appBundle.getString("mParentAppID");
                mParentAppName = appBundle.getString("mParentAppName");
                mRootResourceDirectory = appBundle.getString("rootDirectoryPath");

            } else {
                this.mShouldAllowBackWithShake = savedInstanceState.getBoolean("mAllowBack");
                this.mVirtualApp = savedInstanceState.getParcelable("mVirtualApp");
                mParentAppID = savedInstanceState.getString("mParentAppID");
                mParentAppName = savedInstanceState.getString("mParentAppName");
                mRootResourceDirectory = savedInstanceState.getString("rootDirectoryPath");

            }


            // A key missing from the bundle yields null and overwrites what bootStrap found, so
            // this check fails in that case too and again returns before the layout is set.
            if (mVirtualApp == null || mParentAppID == null || mParentAppName == null) {
                try {
                    throw new EAFatalErrorException("Vital data missing from EABaseMain bundle.");
                } catch (EAFatalErrorException e) {
                    EAExceptionHandler.handleEaException(this, e);
                    return;
                }
            }


            // The theme has to be applied before setContentView below for the inflated views to
            // use it. A luminance above 130 selects the light theme, anything else the dark one.
            int backgroundColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
            double luminance = EAUtils.calculateLuminanceOfAColor(backgroundColor);
            if (luminance > 130.0) {
                // Text should be Black
                this.setTheme(R.style.EATheme_Light);
            } else {
                // Text should be White
                this.setTheme(R.style.EATheme_Dark);
            }
            setContentView(R.layout.binnys_card_query);

            Log.v("EA_LOGGING", "Luminence: " + luminance);


            TextView loginBtn = (TextView) findViewById(R.id.login_link);
            TextView newAccountBtn = (TextView) findViewById(R.id.create_account_link);
            TextView skipBtn = (TextView) findViewById(R.id.skip_and_shop);

            // OR-ing the underline flag keeps each view's existing paint flags.
            loginBtn.setPaintFlags(loginBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            newAccountBtn.setPaintFlags(newAccountBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            skipBtn.setPaintFlags(skipBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            noButton = (Button) findViewById(R.id.no_button);
            yesButton = (Button) findViewById(R.id.yes_button);

            // First stage: "no" switches to the sign-up prompt and "yes" starts the camera
            // permission check that leads to the scan.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupSignUpView();
                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermission();
                }
            });


            // These three links keep their targets in both stages, since setupSignUpView only
            // rebinds the two buttons.
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToLoginActivity();
                }
            });

            newAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToCreateAccountActivity();
                }
            });

            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToLocationActivity();
                }
            });

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreate's savedInstanceState branch; renaming one
        // side breaks restoration after the activity is recreated.
        outState.putBoolean("mAllowBack", this.mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", this.mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);

        // The saved background color is always 0.
        int mActionBarBackgroundColor = 0;
        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
    }


    /**
     * Reads bootstrap.json to set mParentAppID and the layout style, then builds an EAVirtualApp
     * from each listed folder's config.json. A malformed bootstrap.json is only logged, leaving
     * the parent ID unchanged and the layout physical. Example: folders a and b, with b as
     * "physicalAppId" and "appLayout" set to "virtual", return both apps, set mParentAppName to
     * b's name and add only a's ID to mVirtualAppDisplayIDs.
     */
    private ArrayList<EAVirtualApp> bootStrap(String[] virtualAppList) throws IOException {
        String bootstrapText = EAAssetManager.getTextAsString(this, rootResourceDirectory, "bootstrap.json");


        ObjectMapper mapper = new ObjectMapper();
        try {
            // Convert JSON string to Object
            Map<String, Object> userData = mapper.readValue(bootstrapText, Map.class);
            mParentAppID = (String) userData.get("physicalAppId");
            String appLayoutStyle = (String) userData.get("appLayout");
            // Any other value, including a missing key, keeps the physical layout.
            if ("virtual".equals(appLayoutStyle)) {
                this.mLayoutStylePhysical = false;
            }
        } catch (JsonParseException jpe) {
            Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
        } catch (JsonMappingException jme) {
            Log.e("EA_LOGGING", "Error mapping bootstrap.json");
        } catch (IOException ioe) {
            Log.e("EA_LOGGING", "Error reading data from bootstrap.json. Check to make sure it exists");
        }


        ArrayList<EAVirtualApp> virtualApps = new ArrayList<EAVirtualApp>();
        // A null folder list runs the loop zero times and returns an empty list.
        for (String vAppFilepath : virtualAppList == null ? new String[0] : virtualAppList) {
            String configFile = EAAssetManager.getTextAsString(this, rootResourceDirectory, "apps/" + vAppFilepath + "/config.json");
            EAVirtualApp vApp = new EAVirtualApp(configFile);
            virtualApps.add(vApp);

            if (vApp.getVirtualAppID().equals(mParentAppID)) {
                this.mParentAppName = vApp.getVirtualAppName();
            }

            // In a virtual layout the parent app stays in the returned list but is left out of the
            // display IDs.
            if (!mLayoutStylePhysical && vApp.getVirtualAppID().equals(mParentAppID)) {
                continue;
            }

            this.mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
        }

        return virtualApps;
    }

    /**
     * Second stage: retitles the screen and shows the explanation container, then rebinds so "yes"
     * goes to account creation and "no" goes to login. Calling it again just reapplies the same
     * state.
     */
    private void setupSignUpView() {
        TextView screenTitleTextView = (TextView) findViewById(R.id.screen_title);
        screenTitleTextView.setText(getString(R.string.binnysSignUpScreenTitle));

        LinearLayout explanationContainer = (LinearLayout) findViewById(R.id.binnys_card_signup_explanation_container);
        explanationContainer.setVisibility(View.VISIBLE);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCreateAccountActivity();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLoginActivity();
            }
        });
    }

    /**
     * Every navigation method passes the received mVirtualApp, with
     * back-by-shake off and the intent's root directory. replaceExtras discards any other extras.
     * finish removes this screen from the back stack.
     */
    private void goToCreateAccountActivity() {
        Intent intent = new Intent(EABinnysCardCheckActivity.this, EABinnysCreateAccountActivity.class);
        Bundle wrappingBundle = new Bundle();
        EAVirtualApp app = mVirtualApp;
        Bundle appBundle = new Bundle();
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", app);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath", rootResourceDirectory);
        wrappingBundle.putBundle("virtualAppBundle", appBundle);
        intent.replaceExtras(wrappingBundle);
        startActivity(intent);
        finish();
    }

    /**
     * Hides the progress view only if it is showing. This is the fallback for a denied permission,
     * a cancelled or unmatched scan, a failed lookup, a server error reply and a malformed user
     * object.
     */
    private void goToManualInputActivity() {
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        Intent intent = new Intent(EABinnysCardCheckActivity.this, EABinnysBarcodeManualInputActivity.class);
        Bundle wrappingBundle = new Bundle();
        EAVirtualApp app = mVirtualApp;
        Bundle appBundle = new Bundle();
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", app);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath", rootResourceDirectory);
        wrappingBundle.putBundle("virtualAppBundle", appBundle);
        intent.replaceExtras(wrappingBundle);
        startActivity(intent);
        finish();
    }

    /**
     * Reached from the skip link; forwards the same virtualAppBundle as the other navigation
     * methods.
     */
    private void goToLocationActivity() {
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        Intent intent = new Intent(EABinnysCardCheckActivity.this, EABinnysLocationActivity.class);
        Bundle wrappingBundle = new Bundle();
        EAVirtualApp app = mVirtualApp;
        Bundle appBundle = new Bundle();
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", app);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath", rootResourceDirectory);
        wrappingBundle.putBundle("virtualAppBundle", appBundle);
        intent.replaceExtras(wrappingBundle);
        startActivity(intent);
        finish();
    }

    private void goToLoginActivity() {
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        Intent intent = new Intent(EABinnysCardCheckActivity.this, EABinnysLoginActivity.class);
        Bundle wrappingBundle = new Bundle();
        EAVirtualApp app = mVirtualApp;
        Bundle appBundle = new Bundle();
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", app);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath", rootResourceDirectory);
        wrappingBundle.putBundle("virtualAppBundle", appBundle);
        intent.replaceExtras(wrappingBundle);
        startActivity(intent);
        finish();
    }

    /**
     * From parseUserInformation the address is always non-blank, so "emailAddress" is set beside
     * virtualAppBundle there; an empty string would leave the key out.
     */
    private void goToConfirmAccountActivity(String emailAddress) {
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        Intent intent = new Intent(EABinnysCardCheckActivity.this, EABinnysConfirmAccountActivity.class);
        Bundle wrappingBundle = new Bundle();
        if(emailAddress.length()>0) {
            wrappingBundle.putString("emailAddress", emailAddress);
        }
        EAVirtualApp app = mVirtualApp;
        Bundle appBundle = new Bundle();
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", app);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath", rootResourceDirectory);
        wrappingBundle.putBundle("virtualAppBundle", appBundle);
        intent.replaceExtras(wrappingBundle);
        startActivity(intent);
        finish();
    }

    /**
     * Hides the progress view without checking visibility, since a lookup always showed it. The
     * full lookup response goes along as text under "incompleteUserInfo", with the stripped card
     * number.
     */
    private void goToRegisterActivity(JSONObject jsonObject, String cardNumber) {
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        Intent intent = new Intent(EABinnysCardCheckActivity.this, EABinnysRegisterActivity.class);
        Bundle wrappingBundle = new Bundle();
        EAVirtualApp app = mVirtualApp;
        Bundle appBundle = new Bundle();
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", app);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath", rootResourceDirectory);
        wrappingBundle.putBundle("virtualAppBundle", appBundle);
        wrappingBundle.putString("incompleteUserInfo",jsonObject.toString());
        wrappingBundle.putString("cardNumber",cardNumber);
        intent.replaceExtras(wrappingBundle);
        startActivity(intent);
        finish();
    }

    /**
     * When permission is missing the request is asynchronous and the scan starts later from
     * onRequestPermissionsResult; otherwise scanning starts now.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }else {
            scanCard();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty results array, as when the request is cancelled, counts as denied and
                // goes to manual input.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanCard();
                } else {
                    goToManualInputActivity();
                }
            }
        }
    }

    /**
     * Restricts the scanner to one-dimensional barcode formats; the result comes back through
     * onActivityResult.
     */
    private void scanCard() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, so any
        // other result, as well as a cancelled scan with null contents, leads to manual entry.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // For a scan of "0012345678" the card number sent is "1234567".
        if (scanningResult != null && scanningResult.getContents() != null) {
            System.out.println("ROBIN card no is " + scanningResult.getContents());
            // Strip the leading two characters and the trailing check character
            String scannedCardNo = scanningResult.getContents().substring(2, scanningResult.getContents().length() - 1);
            String url = EAUtils.getStoreServerUrl(EABinnysCardCheckActivity.this) + "/user/getUserByCardNumber";

            // The progress view is created only here, which is why the navigation methods check it
            // for null; it stays up until a navigation method or the JSON error path hides it.
            mProgressViewController = new EAProgressViewController(this);
            mProgressViewController.setText("Retrieving your account details...");
            mProgressViewController.show();

            // doInBackground reads these arguments by position: URL first, card number second.
            new GetUserByCardNumber().execute(url, scannedCardNo);

        } else {
            // Go to manual entry page
            goToManualInputActivity();
        }
    }

    /**
     * The card number is the stripped one from the scan and is only forwarded to the registration
     * screen.
     */
    private void parseUserInformation(JSONObject response, String cardNumber) {
        try {
            JSONObject userInfo = response.getJSONObject("user");

            String emailAddress = userInfo.getString("emailAddress");

            // Android's org.json getString turns a JSON null into the text "null", so isNull is
            // checked first to send a null address to registration. A missing "user" or
            // "emailAddress" key throws instead, which is logged and leads to manual entry, as a
            // failed lookup does. A blank or whitespace-only address also leads to registration.
            if(userInfo.isNull("emailAddress") || emailAddress.trim().length()<=0){
                goToRegisterActivity(response, cardNumber);
            }else {
                // Pass emailAddress through to confirm screen
                goToConfirmAccountActivity(emailAddress);
            }

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            goToManualInputActivity();
        }
    }

    //region AsyncTask Logic
    private class GetUserByCardNumber extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which is how the card number reaches
         * parseUserInformation.
         */
        private String cardNumber;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            URL url;
            String response = "";
            try {
                url = new URL(params[0]);
                cardNumber = params[1];
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream;

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");


                JSONObject postDataParams = new JSONObject();

                // Insert card info
                postDataParams.put("cardNumber", cardNumber);

                // Get the output stream and write out the OutputStream
                OutputStream os = urlConnection.getOutputStream();

                // getOutputStream already opens the connection, so the body is written here and
                // the later connect call has no further effect.
                os.write(postDataParams.toString().getBytes("UTF-8"));

                os.close();

                urlConnection.connect();

                try {

                    int HttpResult = urlConnection.getResponseCode();
                    // Non-200 replies are read from the error stream, so their JSON body still
                    // reaches onPostExecute and its status check.
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        inputStream = urlConnection.getInputStream();
                    } else {
                        inputStream = urlConnection.getErrorStream();
                    }

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets a trailing newline; the JSON parser ignores the extra
                        // whitespace.
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    response = stringBuilder.toString();
                } finally {
                    // Disconnect runs even when reading fails; the failure still reaches the outer
                    // catch and returns null.
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

            return response;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                Log.i("INFO", "THERE WAS AN ERROR");
                goToManualInputActivity();
            } else {

                Log.i("INFO", response);
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // A body carrying both "status" and "message" is treated as a server error
                    // object and goes to manual entry, whatever its HTTP code was.
                    if (responseJSON.has("status") && responseJSON.has("message")) {
                        Log.e("ERROR", responseJSON.toString());
                        goToManualInputActivity();
                    } else {
                        parseUserInformation(responseJSON, cardNumber);
                    }
                } catch (JSONException e) {
                    // An unparseable body only hides the progress view; the user stays on this
                    // screen with its buttons still active.
                    Log.e("ERROR", e.toString());

                    if (mProgressViewController != null && mProgressViewController.isVisible()) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }

                }
            }
        }
    }
    //endregion

}
