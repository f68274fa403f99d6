/*
 * Collects account details (first and last name, phone, postal code, email, password and birth
 * date), checks them on the device, and creates the account through three chained POST requests.
 * onCreate first builds the virtual-app list from bootstrap.json, then restores the virtual app
 * and parent IDs from the launching bundle or saved state, picks a light or dark theme, and wires
 * listeners to every field. Each text change reruns preValidate, which caches trimmed values and
 * enables the submit button only while the whole form passes. Tapping it posts the birth date to
 * /user/checkAge; at age 21 or over it then posts to /user/saveUser, and then to
 * /locations/getNearbyLocations with the postal code the server returned. The email, the token and
 * the nearest store are written to default SharedPreferences before the main screen opens, and a
 * failed step hides the progress dialog.
 */
package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ScrollView;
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
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the strings cached from them for the requests, and the virtual-app state.
 * Both navigation methods pass that state on in a bundle nested under "virtualAppBundle", which is
 * the same shape onCreate expects to receive.
 */
public class EABinnysCreateAccountActivity extends Activity {
	/**
	 * @var mShouldAllowBackWithShake A Boolean indicating if the Shake
	 *      Back functionality is enabled
	 */
	public boolean mShouldAllowBackWithShake = false;

	// ----------------------------------------(Constants)-------------------------
	private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
	/**
	 * Bundle key under which onSaveInstanceState stores the action bar logo path. The background
	 * color key above is written the same way.
	 */
	private static final String PARCEL_ABS_LOGO = "absLogo";

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "("
                    + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}"
                    + ")+"
                    );


	// -----------------------------------(Variables)-----------------------------------

	/*********
	 * Local variables
	 *********/
	/**
	 * Root directory of external resources, taken from the launching intent.
	 * NULL when the resources are read from the APK assets.
	 */
	private String	rootResourceDirectory	= null;

	/**
	 * Root directory path as passed in the virtual app bundle or saved state
	 */
	private String	mRootResourceDirectory;
	
	/**
	 * Defines if the application layout is physical (true) or
	 * virtual (false, when bootstrap.json sets "appLayout" to "virtual").
	 */
	private boolean	mLayoutStylePhysical	= true;

	/**
	 * Virtual app passed in by the launching activity
	 */
	private EAVirtualApp	mVirtualApp;

	/**
	 * The parent app ID as defined in the bootstrap.json file
	 */
	private String	mParentAppID;

	/**
	 * The parent app name as defined in the bootstrap.json file
	 */
	private String	mParentAppName;

	/**
	 * List of all possible virtual apps inside this resource construct
	 */
	private ArrayList<EAVirtualApp>	mVirtualAppList;

	/**
	 * IDs of the virtual apps to be displayed
	 */
	private ArrayList<String>	mVirtualAppDisplayIDs;
	/**
	 * The progress view shown while the account is being created.
	 */
	private EAProgressViewController mProgressViewController;

	/**
	 * Background color for the Action Bar
	 */
	private int				mActionBarBackgroundColor			= 0;

	/**
	 * Filepath for the Action Bar logo
	 */
	private String			mActionBarLogoFilepath;

	// ----------------------------------(Main Code)----------------------------------
    private TextInputEditText phoneInput;

    private TextInputEditText zipInput;

    private TextInputEditText emailInput;

    private TextView emailError;

    private TextView passwordError;

    private TextView retypePasswordError;

    private TextView ageTooYoungError;

    private TextView firstNameError;

    private TextView lastNameError;

    private TextView phoneError;

    private TextView zipcodeError;

    private TextView genericError;

    private DatePicker datePicker;

    private TextInputEditText firstNameInput;

    private TextInputEditText lastNameInput;

    private TextInputEditText passwordInput;

    private TextInputEditText retypePasswordInput;

    /**
     * The trimmed strings below are written by preValidate only while the whole form is valid.
     * SaveUser reads them on its background thread to build the request body. passwordString is
     * set separately in getAge, just before SaveUser starts.
     */
    private String emailString;

    private String firstNameString;

    private String lastNameString;

    private String postalCodeString;

    private String phoneString;

    private String passwordString;

    /**
     * Month, day and year are kept as plain decimal strings with no padding. The picker's month is
     * zero-based, so a month index of 2 is stored as "3".
     */
    private String monthString;

    private String dayString;

    private String yearString;

    /**
     * Stays -1 until getAge reads "age" from the checkAge response.
     */
    int userAge = -1;

    private Button loginButton;

    /**
     * SystemClock.elapsedRealtime() value of the last accepted submit tap, used to drop fast
     * repeat taps. It starts at 0.
     */
    private long mLastClickTime;

    /**
     * Only onTextChanged does anything. Every keystroke in any of the seven inputs reruns
     * preValidate, so the submit button follows the form state without waiting for a focus change.
     */
    private TextWatcher textWatcher = new TextWatcher() {

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    		preValidate();
    	}
    	
    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	}
    	
    	@Override
    	public void afterTextChanged(Editable s) {
    	}
    };

    // -----------------------------------(Activity Lifecycle)-------------------------------

    /**
	 * This is the Activity startup execution function.
	 * 
	 * @param savedInstanceState
	 *            Saved data from prior appearance
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass call comes first, as the Activity lifecycle requires, before any views or
		// the theme are touched.
		super.onCreate(savedInstanceState);

		// When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes at once
		// and skips all setup below.
		if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {

            Intent intent = getIntent();
            if ( intent != null )
            {
                // A null or empty path leaves rootResourceDirectory null, and that makes both the
                // app listing and bootStrap read from the APK assets.
                String tempRootDirectory = EAUtils.getRootDirectoryPath(intent);
                if ( (tempRootDirectory != null) && (tempRootDirectory.length() > 0) )
                {
                    rootResourceDirectory = tempRootDirectory;
                }
            }
			// Bootstrap to get virtual app listing
			String[] virtualAppList = null;

			if ( rootResourceDirectory == null )
			{
				//Read from APK assets
				try 
				{
					// Lists the entries under the assets "apps" folder, one per virtual app. An
					// IOException leaves the list null, and bootStrap treats that as no apps.
					virtualAppList = getBaseContext().getAssets().list("apps");
				} 
				catch (IOException e1) {e1.printStackTrace();}
			}
			else
			{
				//Read from Unzipped External Directory
				virtualAppList = new File( rootResourceDirectory + "apps" ).list();
			}	

			// Must be created before bootStrap runs, because bootStrap appends the displayed app
			// IDs to this list.
			mVirtualAppDisplayIDs	= new ArrayList<String>();
			try {
				// bootStrap also sets mParentAppID and mParentAppName. The bundle or saved-state
				// reads below assign both again, so those values are the ones used. An IOException
				// here leaves mVirtualAppList null.
				mVirtualAppList = bootStrap(virtualAppList);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// On start
			if (savedInstanceState == null) 
			{
				// The launcher nests the app state under "virtualAppBundle". loadEABaseMain and
				// goBackToCardCheckActivity build this same shape when they leave the screen.
				Bundle bundleFromEABaseSplash = getIntent().getExtras();
				Bundle appBundle = bundleFromEABaseSplash
						.getBundle("virtualAppBundle");

				// Fail if we did not get the bundle
				if (appBundle == null) 
				{
					// The exception is thrown and caught at once so that the failure goes through
					// the shared handler. The return that follows keeps the rest of onCreate from
					// running, so no layout is set.
					try { throw new EAFatalErrorException("VirtualAppBundle was missing"); } 
					catch (EAFatalErrorException e) { EAExceptionHandler.handleEaException(this, e); }
                    return;
				}

				// Read the app state from the bundle
				mVirtualApp = (EAVirtualApp) appBundle.getParcelable("mVirtualApp");
				// These keys match the ones onSaveInstanceState writes, so the restart branch
				// below can read the same values back.
				mShouldAllowBackWithShake = appBundle.getBoolean("mAllowBack");
				mParentAppID = appBundle.getString("mParentAppID");
				mParentAppName = appBundle.getString("mParentAppName");
				mRootResourceDirectory = appBundle.getString( "rootDirectoryPath" );
			} 
			else 
			{
				// On rotation or other automated restart
				mShouldAllowBackWithShake = savedInstanceState
						.getBoolean("mAllowBack");
				mVirtualApp = (EAVirtualApp) savedInstanceState
						.getParcelable("mVirtualApp");
				mParentAppID = savedInstanceState.getString("mParentAppID");
				mParentAppName = savedInstanceState.getString("mParentAppName");
				mRootResourceDirectory = savedInstanceState.getString( "rootDirectoryPath" );
			}
			
			// The form is built only when the app and both parent values are present. Otherwise
			// the else branch at the end reports a fatal error.
			if ( (mVirtualApp != null) && (mParentAppID != null) && (mParentAppName != null) )
			{
				// Try to populate theme colors

				String tintColor = mVirtualApp.getModuleAppSetting(null, null,
						"EANavigationBarTintColor");

				// The tint comes from the module's "EANavigationBarTintColor" setting. A luminance
				// above 130 picks the light theme, and 130 or below picks the dark one.
				int rgbTintColor = EAVirtualApp.getColorFromAppSetting(tintColor);
				double luminance = EAUtils
						.calculateLuminanceOfAColor(rgbTintColor);

				if (luminance > 130)
                {
					// setTheme runs before setContentView, because a theme set on an Activity only
					// applies to views inflated after it.
					setTheme(R.style.EATheme_Light);
                }
                else
                {
					setTheme(R.style.EATheme_Dark);
                }
				setContentView(R.layout.binnys_register_card);
				Log.v("EA_LOGGING", "Luminence: " + luminance);

                TextView screenTitle = (TextView) findViewById(R.id.screen_title);

                screenTitle.setText(getString(R.string.binnysOpeningCreateAccountScreenTitle));

                firstNameInput = (TextInputEditText) findViewById(R.id.binnys_firstname_input);
                lastNameInput = (TextInputEditText) findViewById(R.id.binnys_lastname_input);
                phoneInput = (TextInputEditText) findViewById(R.id.binnys_phone_input);
                datePicker = (DatePicker) findViewById(R.id.birthday_date_picker);
                emailInput = (TextInputEditText) findViewById(R.id.binnys_email_input);
                passwordInput = (TextInputEditText) findViewById(R.id.binnys_password_input);
                retypePasswordInput = (TextInputEditText) findViewById(R.id.binnys_retypepassword_input);
                zipInput = (TextInputEditText) findViewById(R.id.binnys_zipcode_input);
                emailError = (TextView) findViewById(R.id.binnys_email_input_error);
                passwordError = (TextView) findViewById(R.id.binnys_password_input_error);
                retypePasswordError = (TextView) findViewById(R.id.binnys_retype_password_input_error);
                ageTooYoungError = (TextView) findViewById(R.id.binnys_age_too_young_input_error);
                firstNameError = (TextView) findViewById(R.id.binnys_first_name_input_error);
                lastNameError = (TextView) findViewById(R.id.binnys_last_name_input_error);
                phoneError = (TextView) findViewById(R.id.binnys_phone_input_error);
                zipcodeError = (TextView) findViewById(R.id.binnys_zip_input_error);
                genericError = (TextView) findViewById(R.id.binnys_generic_error);
                
                // One shared watcher is attached to all seven inputs, so a change in any of them
                // rechecks the whole form.
                firstNameInput.addTextChangedListener(textWatcher);
                lastNameInput.addTextChangedListener(textWatcher);
                phoneInput.addTextChangedListener(textWatcher);
                emailInput.addTextChangedListener(textWatcher);
                passwordInput.addTextChangedListener(textWatcher);
                retypePasswordInput.addTextChangedListener(textWatcher);
                zipInput.addTextChangedListener(textWatcher);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());

                // The picker opens on today's date. Changing the date updates the three cached
                // strings and hides the age error, because the new date has not been checked yet.
                datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        int tempMonth = month + 1;
                        monthString = Integer.toString(tempMonth);
                        yearString = Integer.toString(year);
                        dayString = Integer.toString(dayOfMonth);

                        ageTooYoungError.setVisibility(View.GONE);

                    }
                });

                // The listener fires only on a change. These lines seed the strings from the
                // initial date; without them, submitting an untouched picker would build the date
                // string "null/null/null".
                int tempMonth = datePicker.getMonth() + 1;
                monthString = Integer.toString(tempMonth);
                yearString = Integer.toString(datePicker.getYear());
                dayString = Integer.toString(datePicker.getDayOfMonth());

                // The email format is checked only when focus leaves the field. This sets the
                // error view only; the submit button is gated separately by preValidate.
                emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            if(em.getText().toString().length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(em.getText().toString()).matches()) {
                                emailError.setVisibility(View.GONE);
                            }
                            else {
                                emailError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            // The error hides only for six or more characters: "abcde" shows it
                            // and "abcdef" hides it. The text is not trimmed, so spaces count.
                            if(em.getText().toString().length() > 5) {
                                passwordError.setVisibility(View.GONE);
                            }
                            else {
                                passwordError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                retypePasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            // There are three outcomes. If both fields match and have more than
                            // five characters, the error is hidden. If the password is non-empty
                            // and differs, the error is shown. Otherwise, for example when both
                            // fields hold "abc" or the password is empty, the error keeps its
                            // current visibility.
                            if (em.getText().toString().length() > 5 && em.getText().toString().equals(passwordInput.getText().toString())) {
                                retypePasswordError.setVisibility(View.GONE);
                            }
                            else if(passwordInput.getText().length() >  0 && !passwordInput.getText().toString().equals(em.getText().toString())) {
                                retypePasswordError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            // Only a non-empty check is made, without trimming, so "   " counts as
                            // a name. The last name, phone and postal code listeners below follow
                            // the same rule and do no format checks.
                            if(em.getText().toString().length() > 0) {
                                firstNameError.setVisibility(View.GONE);
                            }
                            else {
                                firstNameError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            if(em.getText().toString().length() > 0) {
                                lastNameError.setVisibility(View.GONE);
                            }
                            else {
                                lastNameError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            if(em.getText().toString().length() > 0) {
                                phoneError.setVisibility(View.GONE);
                            }
                            else {
                                phoneError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v,boolean focused){
                        TextInputEditText em = ((TextInputEditText)v);

                        if(!focused) {
                            if(em.getText().toString().length() > 0) {
                                zipcodeError.setVisibility(View.GONE);
                            }
                            else {
                                zipcodeError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                final Button showPasswordButton = (Button) findViewById(R.id.binnys_show_password_button);

                showPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's own label tells which state it is in; it is compared in
                        // lower case to "show". Both password inputs are switched together, so
                        // either button affects both fields, but each button changes only its own
                        // label.
                        if(showPasswordButton.getText().toString().toLowerCase().equals("show"))
                        {
                            showPasswordButton.setText(getString(R.string.binnysLoginHidePassword));

                            // The visible-password variation is combined with the text class.
                            // setSelection then puts the cursor back at the end of the existing
                            // text.
                            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordInput.setSelection(passwordInput.getText().length());

                            retypePasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                        }
                        else
                        {
                            showPasswordButton.setText(getString(R.string.binnysLoginShowPassword));

                            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordInput.setSelection(passwordInput.getText().length());

                            retypePasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                        }
                    }
                });

                // This button does the same toggle as the one above, on the same two inputs, and
                // it too relabels only itself.
                final Button showRetypePasswordButton = (Button) findViewById(R.id.binnys_show_retypepassword_button);

                showRetypePasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(showRetypePasswordButton.getText().toString().toLowerCase().equals("show"))
                        {
                            showRetypePasswordButton.setText(getString(R.string.binnysLoginHidePassword));

                            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordInput.setSelection(passwordInput.getText().length());

                            retypePasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                        }
                        else
                        {
                            showRetypePasswordButton.setText(getString(R.string.binnysLoginShowPassword));

                            passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordInput.setSelection(passwordInput.getText().length());

                            retypePasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                        }
                    }
                });

                TextView backLink = (TextView) findViewById(R.id.back_link);

                // OR-ing in the underline flag keeps the paint flags the view already has.
                backLink.setPaintFlags(backLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                backLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBackToCardCheckActivity();
                    }
                });

                loginButton = (Button) findViewById(R.id.binnys_login_button);
                // The button starts disabled and is enabled only by preValidate, once every field
                // passes its check.
                loginButton.setEnabled(false);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignore repeated taps within one second
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){ return; }
                        // Only accepted taps update the stamp. With an accepted tap at 5000 ms, a
                        // tap at 5600 is dropped (600 < 1000), and one at 6100 goes through.
                        mLastClickTime = SystemClock.elapsedRealtime();

                        // The keyboard is closed before the progress dialog appears, so it does
                        // not cover the dialog or the form.
                        EABinnysCreateAccountActivity.this.closeKeyboard();

                        // Starts the request chain. The next steps run from the AsyncTask
                        // callbacks, not from this handler.
                        preValidateAge();
                    }
                });
			}
			else
			{
				// Reached when the virtual app or either parent value is null after the restore;
				// the form is never built.
				try { throw new EAFatalErrorException("Vital data missing from EABaseMain bundle."); } 
				catch (EAFatalErrorException e) { EAExceptionHandler.handleEaException(this, e); }
			}
		}
	}

	/**
	 * This function saves pertinent app data on rotation so this activity
	 * can be re-created from it
	 * 
	 * @param savedInstanceState
	 *            savedInstanceState from screen rotation
	 */
	@Override
	protected void onSaveInstanceState( Bundle savedInstanceState )
	{
		// The superclass saves the view state. The keys written after it are the ones onCreate
		// reads back after a rotation.
		super.onSaveInstanceState(savedInstanceState);

		// Save state variables
		savedInstanceState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
		savedInstanceState.putParcelable("mVirtualApp", mVirtualApp);
		savedInstanceState.putString("mParentAppID", mParentAppID);
		savedInstanceState.putString("mParentAppName", mParentAppName);
		savedInstanceState.putString( "rootDirectoryPath", mRootResourceDirectory );
		savedInstanceState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
		savedInstanceState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
	}

	// ------------------------------(Helper data manipulation code)-----------------

	/**
	 * Read data from bootstrap.json to generate list of virtual apps and
	 * their associated attributes, loading each virtual app from its
	 * config.json file.
	 * 
	 * @param virtualAppList
	 *            The virtual app listing
	 * @return ArrayList containing the virtual apps and their data
	 * @throws IOException
	 */
	private ArrayList<EAVirtualApp> bootStrap(String[] virtualAppList)
			throws IOException {
		// Get the bootstrap.json file


		String bootstrap = EAAssetManager.getTextAsString(this,
                rootResourceDirectory, "bootstrap.json");

		// Jackson mapper loading the file
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> userData;

		try {
			// bootstrap.json is parsed as an untyped map, and "physicalAppId" and "appLayout" are
			// cast to String. Any layout value other than "virtual", including a missing one,
			// keeps the physical style. Parse and mapping errors are only logged, and the loop
			// below still runs with those defaults.
			userData = mapper.readValue(bootstrap, Map.class);

			// Find referenced id for one of the virtual apps
			mParentAppID = (String) userData.get("physicalAppId");

			String appLayout = (String) userData.get("appLayout");

			// Check layout is supported
			if ("virtual".equals(appLayout)) {
				// Update the layout style
				mLayoutStylePhysical = false;
			} 

		} catch (JsonParseException e) {
			Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
		} catch (JsonMappingException e) {
			Log.e("EA_LOGGING", "Error mapping bootstrap.json");
		} catch (IOException e) {
			Log.e("EA_LOGGING",
					"Error reading data from bootstrap.json. Check to make sure it exists");
		}

		// Create a list of virtual apps
		ArrayList<EAVirtualApp> virtualApps = new ArrayList<EAVirtualApp>();

		// A null listing is replaced by an empty array, so the method then returns an empty list.
		for (String vAppFilepath : virtualAppList == null ? new String[0] : virtualAppList) {
			// Make a virtual app
			EAVirtualApp vApp = new EAVirtualApp(
					EAAssetManager.getTextAsString(this,
                            rootResourceDirectory,
							"apps/" + vAppFilepath + "/config.json"));

			// Add the app to the return list
			virtualApps.add(vApp);

			// Set if the current App is the parent app
			if (vApp.getVirtualAppID().equals(mParentAppID)) {
				// The app whose ID equals "physicalAppId" supplies the parent name.
				mParentAppName = vApp.getVirtualAppName();
			}

			// Add the app to the display list. If physical style,
			// everything goes. If virtual style, the set only goes if
			// the application is not the reference physical app
			if (mLayoutStylePhysical || !vApp.getVirtualAppID().equals(mParentAppID)) {
				// With apps A and B and parent A, the physical style lists both A and B, while the
				// virtual style lists only B.
				mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
			}
		}

		return virtualApps;
	}

    private void preValidateAge() {
        // A new progress controller is created for each submit and shown before the first request
        // starts. The later steps hide it when they stop or finish.
        mProgressViewController = new EAProgressViewController(EABinnysCreateAccountActivity.this);
        mProgressViewController.setText("Creating your account...");
        mProgressViewController.show();

        // Builds the date as "M/D/YYYY" from the cached strings. A month of "3" and a day of "7"
        // give "3/7/" followed by the year.
        String dateString = this.monthString + "/" + this.dayString + "/" + this.yearString;

        // CheckAge receives the URL as params[0] and the date string as params[1].
        new CheckAge().execute(EAUtils.getStoreServerUrl(EABinnysCreateAccountActivity.this) + "/user/checkAge", dateString);
    }

    private void getAge(JSONObject resp) {
        try {
            // A missing or non-numeric "age" throws here, and the catch below shows the generic
            // error. An age of 20 stops with the age error, while 21 goes on to SaveUser with the
            // progress dialog still showing.
            this.userAge = resp.getInt("age");

            if(this.userAge < 21) {
                ageTooYoungError.setVisibility(View.VISIBLE);

                final ScrollView createAccountScrollView = (ScrollView)findViewById(R.id.binnys_create_account_scrollview);

                // The scroll is posted to run on the view's message queue, so it is not done
                // inline. It then brings the date picker's top edge into view.
                createAccountScrollView.post(new Runnable() {
                    public void run() {
                        createAccountScrollView.scrollTo(0, datePicker.getTop());
                    }
                });

                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
            else {
                // The password is read and trimmed only here, so leading and trailing spaces are
                // dropped from the value that is sent.
                passwordString = passwordInput.getText().toString().trim();
                new SaveUser().execute(EAUtils.getStoreServerUrl(EABinnysCreateAccountActivity.this) + "/user/saveUser");
            }
        } catch (JSONException e1) {
            Log.e("ERROR", e1.getMessage());
            showGenericErrorMessage(resp);
        }

    }

    private boolean preValidateEmail() {
        String emailText = emailInput.getText().toString();
        return emailText.length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches() ;

    }

    private boolean preValidatePassword() {
        String passwordText = passwordInput.getText().toString();
        String retypePasswordText = retypePasswordInput.getText().toString();

        // Only requires both fields to be non-empty and equal. The six-character rule of the focus
        // listener is not part of this check, so "abc" typed twice enables the button.
        return passwordText.length() > 0 && retypePasswordText.length() > 0 && passwordText.equals(retypePasswordText);
    }

    private boolean preValidateContactInfo() {
        // Each of the four fields only has to be non-empty.
        return firstNameInput.getText().length() > 0 && lastNameInput.getText().length() > 0 && phoneInput.getText().length() > 0 && zipInput.getText().length() > 0;
    }

    private void preValidate() {
        if(preValidateEmail() && preValidatePassword() && preValidateContactInfo()) {
            // The values are cached only on success. After an invalid edit the fields keep their
            // last valid values, but the button is disabled, so those values are not sent.
            emailString = emailInput.getText().toString().trim();
            firstNameString = firstNameInput.getText().toString().trim();
            lastNameString = lastNameInput.getText().toString().trim();
            postalCodeString = zipInput.getText().toString().trim();
            phoneString = phoneInput.getText().toString().trim();

            genericError.setVisibility(View.GONE);

            loginButton.setEnabled(true);
        }
        else {
            loginButton.setEnabled(false);
        }
    }

    /**
     * Runs on a background thread and returns the body of the age-check response, or null on any
     * failure.
     */
    private class CheckAge extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // For any setup you want to do before executing.
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // Create URL
                URL url = new URL(params[0]);
                // The date is sent as the body {"dob": "M/D/YYYY"}.
                String dob = params[1];

                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                // setDoOutput allows a request body. Writing to getOutputStream already opens the
                // connection, so the later connect() call has no further effect.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                //Create JSONObject here
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("dob", dob);
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();
                urlConnection.connect();

                try {
                    // Get Response
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line is joined with "\n", so the body ends in a newline; JSONObject
                        // accepts the trailing whitespace.
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    result = stringBuilder.toString();
                } finally {
                    // In the finally block, disconnect runs even when reading the response fails.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // On a null result only the progress dialog is hidden. No message is shown, and the
            // button stays enabled so the user can try again.
            if(response == null) {
                Log.i("ERROR", "THERE WAS AN ERROR");
                if (mProgressViewController != null && mProgressViewController.isVisible()) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                }
            }
            else {
                Log.i("INFO", response);
                try {
                    // A body that is not JSON hides the progress dialog and is logged. A parsed
                    // body goes on to getAge.
                    JSONObject resp = new JSONObject(response);
                    getAge(resp);
                } catch (JSONException e) {
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                    Log.e("ERROR", e.toString());
                }
            }
        }
    }


    /**
     * Posts the account details and returns the response body, whatever its status, or null on an
     * exception.
     */
    private class SaveUser extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // For any setup you want to do before executing.
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // Create URL
                URL url = new URL(params[0]);

                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                //Create JSONObject here
                JSONObject jsonParam = new JSONObject();
                // The body is {"action":"create","userName":email,"user":{...},"password":...}.
                // The user object holds the email address, the names, an address object, and the
                // month, day and year strings.
                jsonParam.put("action", "create");
                jsonParam.put("userName", emailString);

                // User object
                JSONObject user = new JSONObject();
                user.put("emailAddress", emailString);
                user.put("firstName", firstNameString);
                user.put("lastName", lastNameString);

                // Address object
                JSONObject address = new JSONObject();
                address.put("postalCode", postalCodeString);
                // The country code is always "US". The phone number is nested inside the address
                // object, not the user object.
                address.put("countryCode","US");
                address.put("phoneNumber", phoneString);
                user.put("address", address);

                // Birthdate values
                user.put("month", monthString);
                user.put("day", dayString);
                user.put("year", yearString);

                // Add user object to parent object
                jsonParam.put("user", user);

                // Add password
                jsonParam.put("password", passwordString);

                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();
                urlConnection.connect();

                try {
                    // Get Response
                    InputStream inputStream;
                    // Only a 200 status reads the normal stream. Any other status reads the error
                    // stream, so the server's error body reaches onPostExecute. A null error
                    // stream makes InputStreamReader throw, and that ends in the catch with a null
                    // result.
                    if(urlConnection.getResponseCode() == 200) {
                        inputStream = urlConnection.getInputStream();
                    } else {
                        inputStream = urlConnection.getErrorStream();
                    }
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    result = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response == null) {
                // An empty object has no "message", so the generic error view becomes visible with
                // whatever text it already had.
                showGenericErrorMessage(new JSONObject());
                Log.i("INFO", "THERE WAS AN ERROR");
            }
            else {
                // The response carries the account token, so it is not logged
                Log.i("INFO from saveUser", "Response received");
                try {
                    JSONObject resp = new JSONObject(response);
                    // A body with both "status" and "message" is treated as an error and shown to
                    // the user. Any other body, whatever its HTTP status, goes to
                    // loginUserAndContinue.
                    if(resp.has("status") && resp.has("message")) {
                        showGenericErrorMessage(resp);
                    }
                    else {
                        loginUserAndContinue(resp);
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                    // The null and isVisible checks guard the hide, so a dialog that was never
                    // shown or is already hidden is left alone.
                    if (mProgressViewController != null && mProgressViewController.isVisible()) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }
                }
            }
        }
    }

    /**
     * Called on most failures of the create-account steps; it hides the progress dialog and shows
     * the generic error view.
     */
    private void showGenericErrorMessage(JSONObject resp) {
        String message = "";

        try {
            // Hide the view controller if it is visible
            if (mProgressViewController != null && mProgressViewController.isVisible()) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }

            // The text is replaced only when "message" is present. Otherwise the view keeps its
            // earlier or layout text.
            if(resp.has("message")) {
                message = resp.getString("message");
                genericError.setText(message);
            }

            genericError.setVisibility(View.VISIBLE);

            final ScrollView createAccountScrollView = (ScrollView)findViewById(R.id.binnys_create_account_scrollview);

            // Scrolls the form back to the top.
            createAccountScrollView.scrollTo(0,0);

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Stores the email address and token from the response before reading the address. A response
     * with no "address" therefore still leaves the credentials saved, but stops here with the
     * generic error and without navigating.
     */
    private void loginUserAndContinue(JSONObject resp) {
        try {

            // The response must hold user.emailAddress and user.token; if either is missing, the
            // catch shows the generic error.
            JSONObject user = resp.getJSONObject("user");
            String emailAddress = user.getString("emailAddress");
            String token = user.getString("token");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("binnysAccountEmailAddress", emailAddress);
            editor.putString("binnysAccountToken", token);
            editor.apply();

            JSONObject address = user.getJSONObject("address");
            String postalCode = address.getString("postalCode");

            // executeOnExecutor puts this task on the thread pool, not on the default serial
            // executor of execute(). It sends the postal code the server returned, not the value
            // typed into the form.
            new GetNearbyLocations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EAUtils.getStoreServerUrl(EABinnysCreateAccountActivity.this) + "/locations/getNearbyLocations", postalCode);
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            showGenericErrorMessage(resp);
        }
    }

    /**
     * Posts {"address": postalCode} and returns the response body, or null on any exception. A
     * null result shows the generic error.
     */
    private class GetNearbyLocations extends AsyncTask<String, Void, String> {
        /**
         * Holds the postal code from params[1] that is sent as the request's "address" value.
         */
        private String address;

        @Override
        protected void onPreExecute() {
            // For any setup you want to do before executing.
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // Create URL
                URL url = new URL(params[0]);
                address = params[1];

                // Create connection
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                //Create JSONObject here
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("address", address);
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();
                urlConnection.connect();

                try {
                    // Get Response
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();
                    result = stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response == null) {
                showGenericErrorMessage(new JSONObject());
                Log.i("INFO", "THERE WAS AN ERROR");
            }
            else {
                Log.i("INFO", response);
                try {
                    // A body that is not JSON is only logged. A parsed body goes to setHomeStore.
                    JSONObject resp = new JSONObject(response);
                    setHomeStore(resp);
                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }
        }
    }

    private void closeKeyboard() {
        View v = this.getCurrentFocus();

        // When no view has focus there is no window token to pass, so nothing is done.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void setHomeStore(JSONObject resp) {
        try {
            // The first entry in "stores" is taken as the home store. An empty array throws a
            // JSONException here, which is logged and shows the generic error, and the next
            // screen is not opened.
            JSONArray stores = resp.getJSONArray("stores");

            JSONObject closest = stores.getJSONObject(0);

            // The nearest store's "address" object supplies its name, phone number and postal
            // code.
            JSONObject address = closest.getJSONObject("address");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();

            // The store ID arrives as a string and is trimmed and then parsed, so " 42 " is stored
            // as the int 42.
            editor.putInt("binnysHomeStoreId", Integer.parseInt(closest.getString("id").trim()));
            editor.putString("binnysHomeStoreName", address.getString("name").trim());
            editor.putString("binnysHomeStorePhone", address.getString("phoneNumber").trim());
            editor.putString("binnysHomeStoreZip", address.getString("postalCode").trim());

            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background, so the next screen can read the new values.
            editor.apply();

            // Reached only after every value above has been read without an exception.
            loadEABaseMain();

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            showGenericErrorMessage(resp);
        }
    }

    /**
     * Last step of a successful sign-up. It hides the progress dialog and hands the virtual-app
     * state on to the main screen.
     */
    private void loadEABaseMain()
    {
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        Bundle wrapperBundle = new Bundle();

        // Go to the activity
        Intent intent = new Intent(this, EABaseMain.class);

        // Passes on the app this screen received.
        EAVirtualApp virtualApp = mVirtualApp;

        Bundle appBundle = new Bundle();
        // The next screen gets mAllowBack false, whatever value this screen received.
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", virtualApp);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        // The path sent is the one read from this screen's intent at startup. It is null when
        // resources came from the APK assets.
        appBundle.putString("rootDirectoryPath",rootResourceDirectory);

        wrapperBundle.putBundle("virtualAppBundle", appBundle);

        // replaceExtras leaves only the wrapper bundle, so no other extras are passed on.
        intent.replaceExtras(wrapperBundle);

        startActivity(intent);

        // finish removes this screen, so Back from the main screen does not return to the form.
        finish();
    }

    /**
     * Opens the card-check screen with the same bundle shape and finishes this one. Nothing typed
     * into the form is passed on.
     */
    private void goBackToCardCheckActivity() {
        Intent intent = new Intent(this, EABinnysCardCheckActivity.class);

        Bundle wrapperBundle = new Bundle();

        EAVirtualApp virtualApp = mVirtualApp;

        Bundle appBundle = new Bundle();
        // As in loadEABaseMain, mAllowBack is always sent as false.
        appBundle.putBoolean("mAllowBack", false);
        appBundle.putParcelable("mVirtualApp", virtualApp);
        appBundle.putString("mParentAppID", mParentAppID);
        appBundle.putString("mParentAppName", mParentAppName);
        appBundle.putString("rootDirectoryPath",rootResourceDirectory);

        wrapperBundle.putBundle("virtualAppBundle", appBundle);

        intent.replaceExtras(wrapperBundle);

        startActivity(intent);

        finish();
    }
}
