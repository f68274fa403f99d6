/*
 * Shows a screen where the user types a card number, looks that number up on the store server, and
 * sends the user to the next screen based on the reply. onCreate reads the bootstrap and per-app
 * config files, then restores the app, parent ID, parent name and directory, either from the
 * launching intent or from saved state. It picks a light or dark theme and wires the links, the
 * input and the login button. The login button starts a background POST whose reply goes through
 * parseUserInformation to the confirm-account or register screen, or to an inline error. Every
 * navigation method passes the same nested "virtualAppBundle" that onCreate expects, then finishes
 * this activity.
 */
package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

/**
 * Screen that takes a typed card number; it is left only through the navigation helpers below,
 * each of which finishes it.
 */
public class EABinnysBarcodeManualInputActivity extends Activity {
    private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
    private static final String PARCEL_ABS_LOGO = "absLogo";

    /**
     * Only written to saved state under PARCEL_ABS_LOGO; nothing in this class assigns it.
     */
    private String mActionBarLogoFilepath;

    // Activity parcel variables
    public boolean mShouldAllowBackWithShake = false;
    private EAVirtualApp mVirtualApp;
    private String mParentAppID;
    private String mParentAppName;
    /**
     * Filled by bootStrap, one entry per app folder; stays null if bootStrap throws.
     */
    private ArrayList<EAVirtualApp> mVirtualAppList;
    /**
     * IDs of the apps to list; which ones are added depends on mLayoutStylePhysical and
     * mParentAppID as set in bootStrap.
     */
    private ArrayList<String> mVirtualAppDisplayIDs;
    /**
     * Directory taken from the launching intent; null means the file reads use the path given to
     * EAAssetManager with a null root.
     */
    private String rootResourceDirectory = null;
    /**
     * Cleared only when bootstrap.json has appLayout set to "virtual".
     */
    private boolean mLayoutStylePhysical = true;
    /**
     * Directory read from the bundle or saved state and written back in onSaveInstanceState; the
     * navigation helpers pass rootResourceDirectory instead.
     */
    private String mRootResourceDirectory;
    /**
     * Created fresh for each lookup in checkCardNumber; the result handlers check it for null
     * before hiding it.
     */
    private EAProgressViewController mProgressViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Prevent duplicate activities from being created.
         */
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            String rootDirPath = EAUtils.getRootDirectoryPath(intent);
            if (rootDirPath != null && rootDirPath.length() > 0) {
                this.rootResourceDirectory = rootDirPath;
            }
        }

        String vAppList[] = null;
        if (this.rootResourceDirectory == null) {
            try {
                vAppList = getBaseContext().getAssets().list("apps");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The root path is joined to "apps" with no separator added, so it must already end
            // with one, e.g. "/data/x/" gives "/data/x/apps".
            File appsDir = new File(this.rootResourceDirectory + "apps");
            vAppList = appsDir.list();
        }

        // Must be created before bootStrap runs, because bootStrap adds display IDs to this list.
        this.mVirtualAppDisplayIDs = new ArrayList<>();
        try {
            // Any parent ID and name that bootStrap sets are replaced below by the values from the
            // bundle or saved state.
            mVirtualAppList = bootStrap(vAppList);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null saved state means a fresh start, so the values come from the intent's nested
        // bundle; otherwise they come from the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            // grab the available virtual apps as well as other inputs
            Bundle extras = getIntent().getExtras();
            Bundle virtualAppBundle = extras.getBundle("virtualAppBundle");

            // Without the nested bundle nothing below can run, so the fatal handler is called and
            // onCreate returns at once.
            if (virtualAppBundle == null) {
                try {
                    throw new EAFatalErrorException("VirtualAppBundle was missing");
                } catch (EAFatalErrorException e) {
                    EAExceptionHandler.handleEaException(this, e);
                    return;
                }
            }

            mVirtualApp = virtualAppBundle.getParcelable("mVirtualApp");
            mShouldAllowBackWithShake = virtualAppBundle.getBoolean("mAllowBack");
            mParentAppID = virtualAppBundle.getString("mParentAppID");
            mParentAppName = virtualAppBundle.getString("mParentAppName");
            mRootResourceDirectory = virtualAppBundle.getString("rootDirectoryPath");

        } else {
            mShouldAllowBackWithShake = savedInstanceState.getBoolean("mAllowBack");
            mVirtualApp = savedInstanceState.getParcelable("mVirtualApp");
            mParentAppID = savedInstanceState.getString("mParentAppID");
            mParentAppName = savedInstanceState.getString("mParentAppName");
            mRootResourceDirectory = savedInstanceState.getString("rootDirectoryPath");
        }

        // Checked after both branches, so a fresh start and a restore must both supply the app,
        // the parent ID and the parent name.
        if (mVirtualApp == null || mParentAppID == null || mParentAppName == null) {
            try {
                throw new EAFatalErrorException("Vital data missing from EABaseMain bundle.");
            } catch (EAFatalErrorException e) {
                EAExceptionHandler.handleEaException(this, e);
                return;
            }
        }
        int actionBarTintColor = EAVirtualApp.getColorFromAppSetting(mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        double luminescence = EAUtils.calculateLuminanceOfAColor(actionBarTintColor);

        // A tint luminance above 130 picks the light theme, e.g. 200 gives light and exactly 130
        // gives dark; the theme has to be set before setContentView inflates the layout.
        if (luminescence > 130) {
            this.setTheme(R.style.EATheme_Light);
        } else {
            this.setTheme(R.style.EATheme_Dark);
        }
        setContentView(R.layout.binnys_barcode_manual_input);

        Log.v("EA_LOGGING", "Luminence: " + luminescence);

        // Grab links from this
        final TextView returnLink = (TextView) findViewById(R.id.return_link);
        final TextView skipAndShop = (TextView) findViewById(R.id.skip_and_shop);
        final TextInputEditText cardNumberInput = (TextInputEditText) findViewById(R.id.binnys_cardnumber_input);
        final Button loginButton = (Button) findViewById(R.id.binnys_login_button);

        // Set the link underline programmatically
        returnLink.setPaintFlags(returnLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        skipAndShop.setPaintFlags(skipAndShop.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Attach onClickListeners for each
        returnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EABinnysBarcodeManualInputActivity.this.goBackToCardCheckActivity();
            }
        });

        skipAndShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EABinnysBarcodeManualInputActivity.this.goToLocationActivity();
            }
        });

        // The button starts disabled and the watcher below turns it on only while the field holds
        // text, so a lookup never sends an empty number.
        loginButton.setEnabled(false);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Do a lookup for the user account by the input
                    String cardNumber = cardNumberInput.getText().toString();
                    EABinnysBarcodeManualInputActivity.this.checkCardNumber(cardNumber);
                }
            });

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit: typing "1" enables the button, and deleting back to empty
                // disables it again.
                if (cardNumberInput.getText().toString().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These five keys match the ones read in the restore branch of onCreate.
        outState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);


        // Default action bar background color
        int mActionBarBackgroundColor = 0;

        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
    }

    /**
     * Reads bootstrap.json for the parent app ID and layout style, then loads each app folder's
     * config.json into an EAVirtualApp. A JSON error is only logged, leaving mParentAppID and
     * mLayoutStylePhysical unchanged. For example, with folders A, B, C, parent B and layout
     * "virtual", all three apps are returned and the display IDs become [A, C].
     */
    private ArrayList<EAVirtualApp> bootStrap(String[] virtualAppList) throws IOException {
        String bootstrapFile = EAAssetManager.getTextAsString(this, rootResourceDirectory, "bootstrap.json");
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Jackson's JsonParseException and JsonMappingException are both subclasses of
            // IOException, so they must be caught before the IOException catch below.
            Map<String, Object> userData = mapper.readValue(bootstrapFile, Map.class);

            // Get the parent app ID
            mParentAppID = (String) userData.get("physicalAppId");

            // Get the layout style
            if("virtual".equals(userData.get("appLayout"))) {
                mLayoutStylePhysical = false;
            }
        }
        catch(JsonParseException e) {
            Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
        }
        catch(JsonMappingException e) {
            Log.e("EA_LOGGING", "Error mapping bootstrap.json");
        }
        catch(IOException e) {
            Log.e("EA_LOGGING", "Error reading data from bootstrap.json. Check to make sure it exists");
        }

        ArrayList<EAVirtualApp> virtualApps = new ArrayList<EAVirtualApp>();

        // A null folder list, as left by a failed asset listing in onCreate, is treated as empty,
        // so the method returns an empty list.
        for(String vAppFilepath : virtualAppList == null ? new String[0] : virtualAppList) {
            EAVirtualApp vApp = new EAVirtualApp(EAAssetManager.getTextAsString(this, rootResourceDirectory, "apps/" + vAppFilepath + "/config.json"));
            virtualApps.add(vApp);

            // If bootstrap parsing failed and mParentAppID is null, this never matches, so the
            // name is left alone and every app is listed.
            if(vApp.getVirtualAppID().equals(mParentAppID)) {
                mParentAppName = vApp.getVirtualAppName();
            }

            // Evaluate if we should add this to the list of apps we show
            if(mLayoutStylePhysical == true || !vApp.getVirtualAppID().equals(mParentAppID)) {
                this.mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
            }
        }

        return virtualApps;
    }


    /**
     * Shows a progress dialog and starts the lookup task; the arguments must stay in
     * URL-then-number order, because doInBackground reads index 0 as the URL and index 1 as the
     * card number.
     */
    private void checkCardNumber(String cardNumber) {
        this.mProgressViewController = new EAProgressViewController(this);
        this.mProgressViewController.setText("Retrieving your account details...");
        this.mProgressViewController.show();

        new GetUserByCardNumber().execute(EAUtils.getStoreServerUrl(EABinnysBarcodeManualInputActivity.this) + "/user/getUserByCardNumber", cardNumber);
    }

    /**
     * Skips the lookup and opens the location screen. Like every helper here, it sends mAllowBack
     * false and the directory from the launching intent, then finishes so this screen leaves the
     * back stack.
     */
    private void goToLocationActivity() {
            Intent binnysLocationIntent = new Intent(this, EABinnysLocationActivity.class);
            Bundle extras = new Bundle();


            // Every transition passes on the app this screen received.
            EAVirtualApp binnysLocationApp = this.mVirtualApp;

            Bundle binnysLocationExtras = new Bundle();
            binnysLocationExtras.putBoolean("mAllowBack", false);
            binnysLocationExtras.putParcelable("mVirtualApp", binnysLocationApp);
            binnysLocationExtras.putString("mParentAppID", this.mParentAppID);
            binnysLocationExtras.putString("mParentAppName", this.mParentAppName);
            binnysLocationExtras.putString("rootDirectoryPath", this.rootResourceDirectory);
            extras.putBundle("virtualAppBundle", binnysLocationExtras);


            binnysLocationIntent.replaceExtras(extras);
            this.startActivity(binnysLocationIntent);
            finish();
    }

    /**
     * Returns to the card-check screen with the same nested bundle, and finishes this one.
     */
    private void goBackToCardCheckActivity() {
        Intent cardCheckIntent = new Intent(this, EABinnysCardCheckActivity.class);
        Bundle extras = new Bundle();


        EAVirtualApp binnysCardCheckApp = this.mVirtualApp;

        Bundle binnysCardCheckExtras = new Bundle();
        binnysCardCheckExtras.putBoolean("mAllowBack", false);
        binnysCardCheckExtras.putParcelable("mVirtualApp", binnysCardCheckApp);
        binnysCardCheckExtras.putString("mParentAppID", this.mParentAppID);
        binnysCardCheckExtras.putString("mParentAppName", this.mParentAppName);
        binnysCardCheckExtras.putString("rootDirectoryPath", this.rootResourceDirectory);
        extras.putBundle("virtualAppBundle", binnysCardCheckExtras);


        cardCheckIntent.replaceExtras(extras);
        this.startActivity(cardCheckIntent);
        finish();
    }

    /**
     * The reply must contain a "user" object with an "emailAddress" field; if either is missing,
     * the JSONException path shows the inline error instead of navigating.
     */
    private void parseUserInformation(JSONObject resp, String cardNumber) {

        try {
            JSONObject user = resp.getJSONObject("user");
            String emailAddress = user.getString("emailAddress");
            // An email that is null, empty or whitespace such as "  " sends the user to
            // registration; any other value goes to account confirmation.
            if (user.isNull("emailAddress") || emailAddress.trim().length() <= 0){
                goToRegisterActivity(resp, cardNumber);
            } else {
                goToConfirmAccountActivity(emailAddress);
            }

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            showErrorMessage();
        }
    }

    private void goToConfirmAccountActivity(String maskedEmailAddress) {
        if (this.mProgressViewController != null && this.mProgressViewController.isVisible()) {
            this.mProgressViewController.hide();
            this.mProgressViewController.dismissDialog();
        }
        Intent confirmAccountIntent = new Intent(this, EABinnysConfirmAccountActivity.class);
        Bundle extras = new Bundle();

        // The email extra is added only when non-empty; the nested bundle is always sent.
        if (maskedEmailAddress.length() > 0) {
            extras.putString("emailAddress", maskedEmailAddress);
        }

        EAVirtualApp binnysConfirmAccountApp = this.mVirtualApp;

        Bundle binnysConfirmAccountExtras = new Bundle();
        binnysConfirmAccountExtras.putBoolean("mAllowBack", false);
        binnysConfirmAccountExtras.putParcelable("mVirtualApp", binnysConfirmAccountApp);
        binnysConfirmAccountExtras.putString("mParentAppID", this.mParentAppID);
        binnysConfirmAccountExtras.putString("mParentAppName", this.mParentAppName);
        binnysConfirmAccountExtras.putString("rootDirectoryPath", this.rootResourceDirectory);
        extras.putBundle("virtualAppBundle", binnysConfirmAccountExtras);


        confirmAccountIntent.replaceExtras(extras);
        this.startActivity(confirmAccountIntent);
        finish();
    }

    private void goToRegisterActivity(JSONObject jsonObject, String cardNumber) {
        // Unlike the other handlers, this one hides the dialog whenever a controller exists,
        // without checking isVisible.
        if (this.mProgressViewController != null) {
            this.mProgressViewController.hide();
            this.mProgressViewController.dismissDialog();
        }
        Intent registerIntent = new Intent(this, EABinnysRegisterActivity.class);
        Bundle extras = new Bundle();

        EAVirtualApp binnysRegisterApp = this.mVirtualApp;

        Bundle binnysRegisterExtras = new Bundle();
        binnysRegisterExtras.putBoolean("mAllowBack", false);
        binnysRegisterExtras.putParcelable("mVirtualApp", binnysRegisterApp);
        binnysRegisterExtras.putString("mParentAppID", this.mParentAppID);
        binnysRegisterExtras.putString("mParentAppName", this.mParentAppName);
        binnysRegisterExtras.putString("rootDirectoryPath", this.rootResourceDirectory);
        extras.putBundle("virtualAppBundle", binnysRegisterExtras);


        // Passes the whole server reply as a string along with the typed card number, so the
        // register screen gets both.
        extras.putString("incompleteUserInfo", jsonObject.toString());
        extras.putString("cardNumber", cardNumber);
        registerIntent.replaceExtras(extras);
        this.startActivity(registerIntent);
        finish();
    }

    /**
     * Hides the progress dialog and reveals the error text but stays on this screen, so the user
     * can edit the number and try again.
     */
    private void showErrorMessage() {
        if (this.mProgressViewController != null && this.mProgressViewController.isVisible()) {
            this.mProgressViewController.hide();
            this.mProgressViewController.dismissDialog();
        }
        TextView errorBox = (TextView) findViewById(R.id.binnys_manual_input_error);
        errorBox.setVisibility(View.VISIBLE);

    }

    /**
     * Runs the POST off the main thread; onPostExecute then runs on the UI thread and calls back
     * into the activity's methods.
     */
    private class GetUserByCardNumber extends AsyncTask<String, Void, String> {
        /**
         * Saved in doInBackground so onPostExecute can hand the same number on to
         * parseUserInformation.
         */
        private String cardNumber;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            try {
                URL url = new URL(strings[0]);
                this.cardNumber = strings[1];
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                JSONObject jsonObject = new JSONObject();
                // The request body is a single-field object; for input "12345" the body is
                // {"cardNumber":"12345"}.
                jsonObject.put("cardNumber", this.cardNumber);

                OutputStream os = urlConnection.getOutputStream();

                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                urlConnection.connect();

                try {
                    InputStream in;
                    // A non-200 reply is read from the error stream, so an error body is still
                    // returned and parsed, not dropped.
                    if (urlConnection.getResponseCode() == 200) {
                        in = urlConnection.getInputStream();
                    } else {
                        in = urlConnection.getErrorStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder out = new StringBuilder();
                    String newLine = "\n";
                    String line;
                    // readLine strips line endings, so a newline is appended after each line; a
                    // one-line reply "{}" becomes "{}\n".
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    reader.close();
                    in.close();
                    response = out.toString();
                } finally {
                    // The connection is released whether reading succeeds or throws.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // On a null response only the dialog is hidden; the error text is not shown.
            if (response == null) {
                Log.i("INFO", "THERE WAS AN ERROR");
                if (EABinnysBarcodeManualInputActivity.this.mProgressViewController != null && EABinnysBarcodeManualInputActivity.this.mProgressViewController.isVisible()) {
                    EABinnysBarcodeManualInputActivity.this.mProgressViewController.hide();
                    EABinnysBarcodeManualInputActivity.this.mProgressViewController.dismissDialog();
                }
            } else {
                Log.i("INFO", response);
                try {
                    JSONObject resp = new JSONObject(response);

                    // A reply carrying both "status" and "message" is treated as an error, e.g.
                    // {"status":404,"message":"x"} shows the inline error; any other object is
                    // passed on as user data.
                    if (resp.has("status") && resp.has("message")) {
                        Log.e("ERROR", resp.toString());
                        EABinnysBarcodeManualInputActivity.this.showErrorMessage();
                    } else {
                        EABinnysBarcodeManualInputActivity.this.parseUserInformation(resp, this.cardNumber);
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object only hides the dialog, with no error text
                    // shown.
                    Log.e("ERROR", e.toString());
                    if (EABinnysBarcodeManualInputActivity.this.mProgressViewController != null && EABinnysBarcodeManualInputActivity.this.mProgressViewController.isVisible()) {
                        EABinnysBarcodeManualInputActivity.this.mProgressViewController.hide();
                        EABinnysBarcodeManualInputActivity.this.mProgressViewController.dismissDialog();
                    }
                }
            }
        }

    }



}
