/*
 * Runs a sign-up form that collects name, email, phone, postal code, birth date and password,
 * checks them locally, then makes three chained server calls before opening EABaseMain. onCreate
 * loads app metadata, restores the virtual-app bundle from the intent or saved state, picks a
 * theme and wires the listeners. A shared text watcher reruns preValidate, which keeps the submit
 * button enabled only while the form passes and copies trimmed field values into snapshot fields.
 * A submit runs preValidateAge, CheckAge, getAge, SaveUser, loginUserAndContinue,
 * GetNearbyLocations, setHomeStore and loadEABaseMain in that order; each network step is an
 * AsyncTask, and a failure ends in showGenericErrorMessage or a log line. When the intent carries
 * incomplete user JSON, the form is prefilled and the password rows are hidden.
 */
package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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
import android.widget.LinearLayout;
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
 * The inner AsyncTask classes read this activity's snapshot fields directly and call its methods
 * from onPostExecute, so all request state for the chain lives here rather than in the tasks.
 */
public class EABinnysRegisterActivity extends Activity {

    /**
     * Bundle keys that onSaveInstanceState uses for the action bar background color and logo path.
     */
    private static final String PARCEL_ABS_BACKGROUND_COLOR = "absBackgroundColor";
    private static final String PARCEL_ABS_LOGO = "absLogo";

    /* name of the app that represents the app collection */
    private String mParentAppName;

    /* ID of the app that represents the app collection */
    private String mParentAppID;

    /* IDs of the Virtual Apps that are displayed in this screen. */
    private ArrayList<String> mVirtualAppDisplayIDs;

    /* List of all Virtual Apps in this app collection. */
    private ArrayList<EAVirtualApp> mVirtualAppList;

    /* Virtual App that this activity needs in order to load information and themes for user. */
    private EAVirtualApp mVirtualApp;

    /* URI of resource directory. */
    private String mRootResourceDirectory;

    /* Should the app allow back. */
    public boolean mShouldAllowBackWithShake = false;

    /**
     * A new controller is created on each submit in preValidateAge and is null until the first
     * submit, which is why the shared error paths test it for null before hiding it.
     */
    private EAProgressViewController mProgressViewController;

    private TextInputEditText firstNameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText emailInput;
    private TextInputEditText phoneInput;
    private TextInputEditText zipInput;
    private TextInputEditText passwordInput;
    private TextInputEditText retypePasswordInput;
    private DatePicker datePicker;

    private TextView emailError;
    private TextView phoneError;
    private TextView zipcodeError;
    private TextView passwordError;
    private TextView retypePasswordError;
    private TextView lastNameError;
    private TextView firstNameError;
    private TextView ageTooYoungError;
    private TextView genericError;

    /**
     * Trimmed copies taken by preValidate each time the form passes. SaveUser sends these rather
     * than reading the views, so they hold the field values from the last time the form passed.
     */
    private String emailString;
    private String firstNameString;
    private String lastNameString;
    private String postalCodeString;
    private String passwordString;
    private String phoneString;
    /**
     * Birth date parts as decimal strings with a 1-based month, e.g. March 7 2000 gives "3", "7"
     * and "2000". The picker listener sets them, onCreate seeds them, and prefill mode copies them
     * from the stored user data.
     */
    private String monthString;
    private String yearString;
    private String dayString;
    /**
     * Parsed from the cardNumber intent extra on first creation only and sent as a JSON number in
     * the saveUser body. It stays 0 when the activity is recreated from saved state.
     */
    private long cardNumber;
    /**
     * Non-null only when the launching intent held parseable JSON. Its presence switches the
     * screen to prefill mode and lets preValidate skip the password pair.
     */
    private JSONObject incompleteUserInfo;
    /**
     * Submit button. It starts disabled, and only preValidate turns it on or off.
     */
    private Button loginButton;

    private View view;
    /**
     * Set only from the intent's root directory path. While it is null, onCreate lists app ids
     * from the packaged assets. It is also the path forwarded to EABaseMain.
     */
    private String rootResourceDirectory = null;
    /**
     * bootStrap clears this when bootstrap.json sets appLayout to "virtual". While it is true
     * every app id goes into the display list; otherwise the parent app is left out.
     */
    private boolean mLayoutStylePhysical = true;
    private int mActionBarBackgroundColor = 0;
    private String mActionBarLogoFilepath;
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");
    /**
     * Age from the checkAge reply, -1 until a reply arrives. getAge compares it with 21.
     */
    int userAge = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the rooDirectory path from the Intent if it is there.
        Intent intent = getIntent();
        if (intent != null) {
            String path = EAUtils.getRootDirectoryPath(intent);
            // An empty path is treated like no path, so rootResourceDirectory stays null.
            if (path != null && path.length() > 0) {
                rootResourceDirectory = path;
            }
        }

        // If not a local resource path.
        String[] appIDs = null;
        if (rootResourceDirectory == null) {
            AssetManager assetManager = getBaseContext().getAssets();
            try {
                // Each entry under the assets folder "apps" is used as an app id by bootStrap. On
                // IOException appIDs stays null, and bootStrap then builds no apps.
                appIDs = assetManager.list("apps");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {  // If a local resource path
            // The root path is joined to "apps" with no separator, so it must already end with
            // one. File.list returns null when the folder is missing or unreadable, and bootStrap
            // treats that as an empty list.
            appIDs = new File(rootResourceDirectory + "apps").list();
        }

        // This list must exist before bootStrap runs, because bootStrap appends display ids to it
        // while it loops over the apps.
        mVirtualAppDisplayIDs = new ArrayList<>();
        try {
            // bootStrap also assigns mParentAppID and mParentAppName, but the bundle read below
            // overwrites both on every path that goes on to build the layout. If bootStrap throws,
            // the error is printed and mVirtualAppList stays null.
            mVirtualAppList = bootStrap(appIDs);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null saved state means first creation, so the card number, incomplete user data and
        // virtual app bundle all come from the intent extras. On recreation only the five bundle
        // values are restored.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // getExtras must not be null here, and cardNumber must be a decimal string.
            // Long.parseLong throws NumberFormatException for null or non-numeric text; "12345"
            // parses to 12345L.
            String incompleteUserInfoString = extras.getString("incompleteUserInfo", null);
            String cardNumberString = extras.getString("cardNumber", null);
            cardNumber = Long.parseLong(cardNumberString);
            try {
                // A launch without the extra and malformed JSON (which is logged) both leave
                // incompleteUserInfo null, which keeps the screen in registration mode.
                if (incompleteUserInfoString != null) {
                    this.incompleteUserInfo = new JSONObject(incompleteUserInfoString);
                }
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }
            Bundle virtualAppBundle =
                    extras.getBundle("virtualAppBundle");
            if (virtualAppBundle == null) {
                try {
                    // The exception is thrown and caught at once so that a fatal error reaches
                    // EAExceptionHandler. Returning before setContentView leaves the activity
                    // without its layout or listeners.
                    throw new EAFatalErrorException("VirtualAppBundle was missing");
                } catch (EAFatalErrorException e) {
                    EAExceptionHandler.handleEaException(this, e);
                }
                return;
            }
            // These keys are the ones loadEABaseMain writes and onSaveInstanceState saves, so the
            // same bundle shape passes between these screens.
            mVirtualApp = virtualAppBundle.getParcelable("mVirtualApp");
            mShouldAllowBackWithShake = virtualAppBundle.getBoolean("mAllowBack");
            mParentAppID = virtualAppBundle.getString("mParentAppID");
            mParentAppName = virtualAppBundle.getString("mParentAppName");
            mRootResourceDirectory =
                    virtualAppBundle.getString("rootDirectoryPath");
        } else {
            mShouldAllowBackWithShake = savedInstanceState.getBoolean("mAllowBack");
            mVirtualApp = savedInstanceState.getParcelable("mVirtualApp");
            mParentAppID = savedInstanceState.getString("mParentAppID");
            mParentAppName = savedInstanceState.getString("mParentAppName");
            mRootResourceDirectory =
                    savedInstanceState.getString("rootDirectoryPath");
        }

        // Checked after both branches because either source can lack these values. The theme code
        // below dereferences mVirtualApp, so the method stops here instead.
        if (mVirtualApp == null || mParentAppID == null || mParentAppName == null) {
            try {
                throw new EAFatalErrorException("Vital data missing from EABaseMain bundle.");
            } catch (EAFatalErrorException e) {
                EAExceptionHandler.handleEaException(this, e);
            }
            return;
        }

        // pick a light or dark theme from the navigation bar color
        int c = EAVirtualApp.getColorFromAppSetting
                (mVirtualApp.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        // The luminance of the navigation bar tint decides the theme: above 130 gives the light
        // theme, and 130 or below gives the dark one. setTheme has to run before setContentView so
        // the inflated views pick up the theme.
        double lum = EAUtils.calculateLuminanceOfAColor(c);
        if (lum > 130) {
            setTheme(R.style.EATheme_Light);
        } else {
            setTheme(R.style.EATheme_Dark);
        }
        setContentView(R.layout.binnys_register_card);
        view = findViewById(android.R.id.content);
        Log.v("EA_LOGGING", "Luminence: " + lum);

        TextView screen_title = (TextView) findViewById(R.id.screen_title);
        // This registration title is the default; populateIncompleteUserInfo replaces it in
        // prefill mode.
        screen_title.setText(getString(R.string.binnysRegisterCardTitle));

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
        retypePasswordError =
                (TextView) findViewById(R.id.binnys_retype_password_input_error);
        ageTooYoungError =
                (TextView) findViewById(R.id.binnys_age_too_young_input_error);

        firstNameError = (TextView) findViewById(R.id.binnys_first_name_input_error);
        lastNameError = (TextView) findViewById(R.id.binnys_last_name_input_error);
        phoneError = (TextView) findViewById(R.id.binnys_phone_input_error);
        zipcodeError = (TextView) findViewById(R.id.binnys_zip_input_error);
        genericError = (TextView) findViewById(R.id.binnys_generic_error);

        //add tracking on change
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameInput.addTextChangedListener(textWatcher);
        phoneInput.addTextChangedListener(textWatcher);

        // One watcher instance serves every text field, so any edit in any of them reruns
        // preValidate. The date picker is not watched, so a date change alone does not rerun
        // preValidate.
        emailInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        retypePasswordInput.addTextChangedListener(textWatcher);
        zipInput.addTextChangedListener(textWatcher);

        //create our onChange listeners so we can keep track of all changes
        Calendar calendar = Calendar.getInstance();
        // The picker starts at the current date in the device's default time zone.
        calendar.setTimeInMillis(System.currentTimeMillis());
        DatePicker.OnDateChangedListener onDateChangedListener =
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker,
                                              int year,
                                              int monthOfYear,
                                              int dayOfMonth) {
                        // DatePicker months are 0-based, so the listener stores month plus one; a
                        // picker month of 2 is saved as "3" for March. A date change also hides
                        // the under-age error.
                        int tempMonth = monthOfYear + 1;
                        monthString = Integer.toString(tempMonth);
                        yearString = Integer.toString(year);
                        dayString = Integer.toString(dayOfMonth);
                        ageTooYoungError.setVisibility(View.GONE);
                    }
                };
        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
        // Seeds the date strings from the picker so they hold today's date even if the user never
        // touches it. Without this they would be null, and preValidateAge would post
        // "null/null/null".
        int tempMonth = datePicker.getMonth() + 1;
        monthString = Integer.toString(tempMonth);
        yearString = Integer.toString(datePicker.getYear());
        dayString = Integer.toString(datePicker.getDayOfMonth());

        // Each focus listener validates only when its field loses focus and toggles only its own
        // error label. The submit button is governed separately by preValidate.
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View view, boolean hasFocus) {
                                                    TextInputEditText em = (TextInputEditText) view;
                                                    if (!hasFocus) {
                                                        // Same test as preValidateEmail: the text must be
                                                        // non-empty and match the whole pattern.
                                                        if (em.getText().toString().length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(em.getText().toString()).matches()) {
                                                            emailError.setVisibility(View.GONE);
                                                        } else {
                                                            emailError.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                            }
        );

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                   @Override
                                                   public void onFocusChange
                                                           (View view, boolean hasFocus) {
                                                       TextInputEditText em = (TextInputEditText) view;
                                                       if (!hasFocus) {
                                                           // Needs at least 6 characters: "abcde" shows the
                                                           // error and "abcdef" hides it. This listener only
                                                           // sets the label; preValidate applies its own
                                                           // password rule for the button.
                                                           if (em.getText().toString().length() > 5) {
                                                               passwordError.setVisibility(View.GONE);
                                                           } else {
                                                               passwordError.setVisibility(View.VISIBLE);
                                                           }
                                                       }
                                                   }
                                               }
        );

        retypePasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                         @Override
                                                         public void onFocusChange(View view, boolean hasFocus) {
                                                             TextInputEditText em = (TextInputEditText) view;
                                                             if (!hasFocus) {
                                                                 // There are three outcomes. Equal and longer than 5
                                                                 // characters hides the error; a non-empty password
                                                                 // that differs shows it; anything else, such as both
                                                                 // fields holding "abc", leaves the label as it was.
                                                                 if (em.getText().toString().length() > 5 &&
                                                                         em.getText().toString().equals(passwordInput.getText().toString())) {
                                                                     retypePasswordError.setVisibility(View.GONE);
                                                                 } else if (passwordInput.getText().length() > 0 &&
                                                                         !passwordInput.getText().toString().equals(em.getText().toString())) {
                                                                     retypePasswordError.setVisibility(View.VISIBLE);
                                                                 }
                                                             }
                                                         }
                                                     }
        );

        firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                    @Override
                                                    public void onFocusChange(View view, boolean hasFocus) {
                                                        TextInputEditText em = (TextInputEditText) view;
                                                        if (!hasFocus) {
                                                            // The field counts as blank only at length 0. A name
                                                            // made only of spaces passes here and in
                                                            // preValidateContactInfo, and preValidate trims it
                                                            // only when it takes the snapshot.
                                                            if (em.getText().toString().length() > 0) {
                                                                firstNameError.setVisibility(View.GONE);
                                                            } else {
                                                                firstNameError.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                                }
        );

        lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                   @Override
                                                   public void onFocusChange(View view, boolean hasFocus) {
                                                       TextInputEditText em = (TextInputEditText) view;
                                                       if (!hasFocus) {
                                                           if (em.getText().toString().length() > 0) {
                                                               lastNameError.setVisibility(View.GONE);
                                                           } else {
                                                               lastNameError.setVisibility(View.VISIBLE);
                                                           }
                                                       }
                                                   }
                                               }
        );

        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                @Override
                                                public void onFocusChange(View view, boolean hasFocus) {
                                                    TextInputEditText em = (TextInputEditText) view;
                                                    if (!hasFocus) {
                                                        if (em.getText().toString().length() > 0) {
                                                            phoneError.setVisibility(View.GONE);
                                                        } else {
                                                            phoneError.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                            }
        );

        zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                              @Override
                                              public void onFocusChange(View view, boolean hasFocus) {
                                                  TextInputEditText em = (TextInputEditText) view;
                                                  if (!hasFocus) {
                                                      if (em.getText().toString().length() > 0) {
                                                          zipcodeError.setVisibility(View.GONE);
                                                      } else {
                                                          zipcodeError.setVisibility(View.VISIBLE);
                                                      }
                                                  }
                                              }
                                          }
        );

        // The toggle reads the button's current label. If the label equals "show" ignoring case,
        // both password fields switch to visible text; otherwise both switch back to masked input.
        // setSelection then puts each cursor back at the end of its text.
        final Button showPasswordButton = (Button) findViewById(R.id.binnys_show_password_button);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPasswordButton.getText().toString().toLowerCase().equals("show")) {
                    showPasswordButton.setText(getString(R.string.binnysLoginHidePassword));
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());
                    retypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                } else {
                    showPasswordButton.setText(getString(R.string.binnysLoginShowPassword));
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());
                    retypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                }
            }


        });

        // Switches both password fields in the same way as the other toggle but relabels only
        // itself, so after use the two buttons' labels can differ.
        final Button showRetypePasswordButton = (Button) findViewById(R.id.binnys_show_retypepassword_button);
        showRetypePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showRetypePasswordButton.getText().toString().toLowerCase().equals("show")) {
                    showRetypePasswordButton.setText(getString(R.string.binnysLoginHidePassword));
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());
                    retypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                } else {
                    showRetypePasswordButton.setText(getString(R.string.binnysLoginShowPassword));
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());
                    retypePasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    retypePasswordInput.setSelection(retypePasswordInput.getText().length());
                }
            }


        });

        TextView backLink = (TextView) findViewById(R.id.back_link);
        backLink.setVisibility(View.GONE);

        loginButton = (Button) findViewById(R.id.binnys_login_button);
        // The button stays disabled until preValidate finds a passing form.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Hides the soft keyboard first; preValidateAge then shows progress and starts the
                // network chain.
                closeKeyboard();
                preValidateAge();
            }
        });
        // Prefill runs last because setText fires the shared text watcher, and preValidate needs
        // loginButton and every input to be assigned already.
        if(this.incompleteUserInfo != null) {
            populateIncompleteUserInfo();
        }

    }

    /**
     * Elapsed realtime of the last accepted submit tap, 0 until the first one.
     */
    private long mLastClickTime;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the keys that onCreate restores from saved state, plus the action bar color and
        // logo path.
        outState.putBoolean("mAllowBack", mShouldAllowBackWithShake);
        outState.putParcelable("mVirtualApp", mVirtualApp);
        outState.putString("mParentAppID", mParentAppID);
        outState.putString("mParentAppName", mParentAppName);
        outState.putString("rootDirectoryPath", mRootResourceDirectory);
        outState.putInt(PARCEL_ABS_BACKGROUND_COLOR, mActionBarBackgroundColor);
        outState.putString(PARCEL_ABS_LOGO, mActionBarLogoFilepath);
    }

    /**
     * The title, blurb and button text are set before any parsing, so the screen shows completion
     * mode even if the JSON below turns out to be incomplete.
     */
    private void populateIncompleteUserInfo() {
        TextView screen_title = (TextView) findViewById(R.id.screen_title);
        screen_title.setText(R.string.binnysIncompleteUserTitle);
        TextView incompleteUserBlurb = (TextView) findViewById(R.id.incomplete_user_info_blurb);
        incompleteUserBlurb.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.binnysIncompleteUserButton));
        try {
            // Each get call throws JSONException on a missing key, which ends the method at that
            // point. Fields after the failing key stay empty and the password rows stay visible.
            JSONObject user = this.incompleteUserInfo.getJSONObject("user");
            JSONObject address;
            String postalCode;
            String month;
            String day;
            String year;
            // For a JSON null, getString returns the text "null", which is why the email is later
            // checked with isNull before it is trusted.
            String emailAddress = user.getString("emailAddress");
            String firstName = user.getString("firstName");
            String lastName = user.getString("lastName");
            address = user.getJSONObject("address");
            postalCode = address.getString("postalCode");
            month = user.getString("month");
            day = user.getString("day");
            year = user.getString("year");
            // Hiding the password rows matches preValidate, which skips the password check while
            // incompleteUserInfo is set.
            LinearLayout passwordContainer = (LinearLayout) findViewById(R.id.binnys_password_container);
            LinearLayout retypePasswordContainer = (LinearLayout) findViewById(R.id.binnys_retypepassword_container);
            passwordContainer.setVisibility(View.GONE);
            retypePasswordContainer.setVisibility(View.GONE);
            // A stored email is shown but cannot be edited, so the account is saved under the
            // stored address; an account without one types it.
            if (!user.isNull("emailAddress") && emailAddress.trim().length() > 0) {
                emailInput.setEnabled(false);
                emailInput.setText(emailAddress);
            }
            firstNameInput.setText(firstName);
            lastNameInput.setText(lastName);
            zipInput.setText(postalCode);
            // The stored month is 1-based and updateDate wants 0-based, so "4" becomes 3 for
            // April. Integer.parseInt throws NumberFormatException on non-numeric parts, and this
            // catch handles only JSONException.
            datePicker.updateDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));

            // The raw stored strings replace whatever the picker listener wrote, so a stored "04"
            // is sent back as "04" rather than "4".
            monthString = month;
            dayString = day;
            yearString = year;
        } catch (
                    JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Reads bootstrap.json for the parent app id and layout style, then builds one EAVirtualApp
     * per id from apps/<id>/config.json. If bootstrap.json fails to parse, the error is logged,
     * mParentAppID stays null and the layout stays physical. A null id list (no apps folder)
     * builds no apps.
     */
    private ArrayList<EAVirtualApp> bootStrap(String[] virtualAppIDList)
            throws IOException {
        // Any IOException raised in this method propagates to onCreate, which prints it and leaves
        // mVirtualAppList null.
        String bootstrapString = EAAssetManager
                .getTextAsString(this, rootResourceDirectory, "bootstrap.json");

        ObjectMapper mapper = new ObjectMapper();
        try {
            // The file is parsed as a raw Map. A missing physicalAppId leaves mParentAppID null,
            // and any appLayout other than "virtual" keeps the physical style.
            Map<String, Object> userData = mapper.readValue(bootstrapString, Map.class);
            mParentAppID = (String) userData.get("physicalAppId");
            if ("virtual".equals(userData.get("appLayout"))) {
                mLayoutStylePhysical = false;
            }
        } catch (JsonParseException e) {
            Log.e("EA_LOGGING", "Error reading bootstrap.json JSON data");
        } catch (JsonMappingException e) {
            Log.e("EA_LOGGING", "Error mapping bootstrap.json");
        } catch (IOException e) {
            Log.e("EA_LOGGING", "Error reading data from bootstrap.json. Check to make sure it exists");
        }

        ArrayList<EAVirtualApp> virtualAppList = new ArrayList<>();

        for (String vAppFilepath : virtualAppIDList == null ? new String[0] : virtualAppIDList) {
            EAVirtualApp vApp = new EAVirtualApp
                    (EAAssetManager.getTextAsString(this, rootResourceDirectory, "apps/" + vAppFilepath + "/config.json"));
            virtualAppList.add(vApp);

            // The app's id is the receiver of equals, so a null mParentAppID never matches and
            // mParentAppName stays unset.
            if (vApp.getVirtualAppID().equals(mParentAppID)) {
                mParentAppName = vApp.getVirtualAppName();
            }

            // If this is a Physical app collection OR this virtual app is not the parent, add it to the list for display.
            if (mLayoutStylePhysical || !vApp.getVirtualAppID().equals(mParentAppID)) {
                mVirtualAppDisplayIDs.add(vApp.getVirtualAppID());
            }
        }

        return virtualAppList;
    }

    /**
     * Posts the birth date as month/day/year, e.g. "3/7/2000", with no zero padding unless the
     * stored strings carry it.
     */
    private void preValidateAge() {
        mProgressViewController = new EAProgressViewController(this);
        mProgressViewController.setText("Updating your account...");
        mProgressViewController.show();
        String dateString = monthString +"/"+dayString  +"/"+yearString;
        // execute runs CheckAge on AsyncTask's default executor. Its onPostExecute passes the
        // parsed reply to getAge on the main thread.
        new CheckAge().execute(
                EAUtils.getStoreServerUrl(EABinnysRegisterActivity.this) + "/user/checkAge", dateString
        );

    }

    private void getAge(JSONObject resp) {
        try {
            // An age below 21 stops the chain: 20 shows the under-age error and 21 goes on to
            // saveUser. A missing or non-integer age throws JSONException, which shows the generic
            // error instead.
            userAge = resp.getInt("age");
            if (userAge < 21) {
                ageTooYoungError.setVisibility(View.VISIBLE);
                final ScrollView createAccountScrollView = (ScrollView) findViewById(R.id.binnys_create_account_scrollview);
                // The scroll is posted to the view's message queue rather than run inline, so it
                // happens after the newly visible error label is handled, and it brings the date
                // picker into view.
                createAccountScrollView.post(new Runnable() {
                    public void run() {
                        createAccountScrollView.scrollTo(0, datePicker.getTop());
                    }
                });
                // Closing the progress view lets the user change the date and submit again.
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            } else {
                // The password is read here rather than in preValidate, and it is trimmed, so
                // leading and trailing spaces are not sent.
                passwordString = passwordInput.getText().toString().trim();
                new SaveUser().execute(
                        EAUtils.getStoreServerUrl(EABinnysRegisterActivity.this) + "/user/saveUser"
                );
            }
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            showGenericErrorMessage(resp);
        }
    }

    private boolean preValidateEmail() {

        String emailText = emailInput.getText().toString();

        return (emailText.length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches());
    }

    /**
     * Both fields must be non-empty and exactly equal. Unlike the focus listener, this check sets
     * no minimum length.
     */
    private boolean preValidatePassword() {
        String passwordText = passwordInput.getText().toString();
        String retypePasswordText = retypePasswordInput.getText().toString();

        return (passwordText.length() > 0 && retypePasswordText.length() > 0 && passwordText.equals(retypePasswordText));
    }

    private boolean preValidateContactInfo() {

        // Uses raw lengths, not trimmed ones, so a field holding only spaces counts as filled.
        return (firstNameInput.getText().length() > 0 && //firstname
                lastNameInput.getText().length() > 0 && //lastname
                phoneInput.getText().length() > 0 && //phone number
                zipInput.length() > 0);
    }

    /**
     * Only onTextChanged does work. It fires on every edit of any watched field, including the
     * setText calls made by populateIncompleteUserInfo.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            preValidate();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Enables the button only when email, contact fields and, outside prefill mode, the password
     * pair all pass. On success it also copies the trimmed values that SaveUser sends; on failure
     * it leaves the earlier copies unchanged.
     */
    private void preValidate() {
        if (preValidateEmail() && /* Email */
                preValidateContactInfo()) { /* Name, Phone Number, Zipcode */
            if (incompleteUserInfo != null || preValidatePassword()) { //password
                emailString = emailInput.getText().toString().trim();
                firstNameString = firstNameInput.getText().toString().trim();
                lastNameString = lastNameInput.getText().toString().trim();
                postalCodeString = zipInput.getText().toString().trim();
                phoneString = phoneInput.getText().toString().trim();
                // Once the form passes again, any earlier server error is hidden.
                genericError.setVisibility(View.GONE);
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        } else {
            loginButton.setEnabled(false);
        }

    }

    /**
     * Posts the account to the saveUser URL in params[0] and returns the reply body, or null when
     * any exception occurs.
     */
    private class SaveUser extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            String response = null;
            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Body shape: action "create", and the email as both userName and
                // user.emailAddress. The user object holds the names, an address with postal code,
                // fixed country "US" and phone, the birth date strings and the card number; the
                // password sits at the top level.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "create");
                jsonObject.put("userName", emailString);
                JSONObject user = new JSONObject();
                user.put("emailAddress", emailString);
                user.put("firstName", firstNameString);
                user.put("lastName", lastNameString);
                JSONObject address = new JSONObject();
                address.put("postalCode", postalCodeString);
                address.put("countryCode", "US");
                address.put("phoneNumber", phoneString);
                user.put("address", address);
                user.put("month", monthString);
                user.put("day", dayString);
                user.put("year", yearString);
                user.put("cardNumber", cardNumber);
                jsonObject.put("password", passwordString);
                jsonObject.put("user", user);

                // Writing the body before connect works because getOutputStream opens the
                // connection itself; the later connect call then has no further effect.
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();

                // read the response
                urlConnection.connect();
                try {
                    InputStream in;
                    // Only status 200 reads the normal stream. Any other status reads the error
                    // stream, so a server error body carrying status and message still reaches
                    // onPostExecute.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = urlConnection.getInputStream();
                    } else {
                        in = urlConnection.getErrorStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line gets a trailing newline, so the body ends with one; JSONObject
                        // parsing ignores that whitespace.
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    in.close();

                    response = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {

                // A bad URL, a network error or a failed JSON put all end here and return null,
                // which onPostExecute shows as the generic error.
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                showGenericErrorMessage(new JSONObject());
                Log.i("INFO", "THERE WAS AN ERROR");
            } else {
                // the response carries the account token, so its body is not logged
                Log.i("INFO from saveUser", "Response received");
                try {
                    JSONObject resp = new JSONObject(response);
                    // A reply that has both status and message is treated as a server-side error
                    // and its message is shown. Any other JSON object goes on to
                    // loginUserAndContinue.
                    if (resp.has("status") && resp.has("message")) {
                        showGenericErrorMessage(resp);
                    } else {
                        loginUserAndContinue(resp);
                    }

                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                    // A reply that is not JSON only closes the progress view; no error text is
                    // shown.
                    if (mProgressViewController != null && mProgressViewController.isVisible()) {
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                    }

                }
            }
        }
    }



    /**
     * Posts {"dob": params[1]} to params[0]. Only getInputStream is read, and HttpURLConnection
     * throws there for 4xx and 5xx statuses, so such replies fall into the catch and return null.
     */
    private class CheckAge extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            String response = null;
            try {
                URL url = new URL(urlString);
                String dob = params[1]; // data to post
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dob", dob);
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();
                // read the response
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

                    response = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {

                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                showGenericErrorMessage(new JSONObject());
                Log.i("ERROR", "THERE WAS AN ERROR");
            } else {
                Log.i("INFO", response);
                JSONObject resp;
                try {
                    resp = new JSONObject(response);
                    getAge(resp);
                } catch (JSONException e) {
                    // mProgressViewController here is the one preValidateAge just created, so it
                    // is not null on this path.
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                    Log.e("ERROR", e.toString());
                }
            }

        }
    }

    /**
     * Expects user.address.postalCode, user.emailAddress and user.token in the saveUser reply. A
     * missing key shows the generic error, using the reply's message if it has one.
     */
    private void loginUserAndContinue(JSONObject resp) {
        try {
            JSONObject user = resp.getJSONObject("user");
            JSONObject address = user.getJSONObject("address");
            String postalCode = address.getString("postalCode");
            String emailAddress = user.getString("emailAddress");
            String token = user.getString("token");
            // apply writes to disk in the background, but the values are in memory at once, so
            // later reads of these preferences in this process see them.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("binnysAccountEmailAddress", emailAddress);
            editor.putString("binnysAccountToken", token);
            editor.apply();

            // The postal code sent here comes from the server's reply, not from the zip field.
            // This task alone runs on THREAD_POOL_EXECUTOR, so it does not wait in the serial
            // queue used by execute.
            new GetNearbyLocations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    EAUtils.getStoreServerUrl(EABinnysRegisterActivity.this) + "/locations/getNearbyLocations",
                    postalCode
            );

        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            showGenericErrorMessage(resp);
        }
    }

    /**
     * The first entry of "stores" becomes the home store. An empty array throws JSONException,
     * which is logged and shows the generic error. The id is a string parsed to int; a non-numeric
     * id throws NumberFormatException, which is not caught here.
     */
    private void setHomeStore(JSONObject resp) {
        try {
            JSONArray locations = resp.getJSONArray("stores");
            JSONObject closest = locations.getJSONObject(0);
            JSONObject address = closest.getJSONObject("address");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();

            // The store id comes back as a string and is trimmed before parsing, so " 12 " is
            // stored as 12.
            editor.putInt("binnysHomeStoreId", Integer.parseInt(closest.getString("id").trim()));
            editor.putString("binnysHomeStoreName", address.getString("name").trim());
            editor.putString("binnysHomeStorePhone", address.getString("phoneNumber").trim());
            editor.putString("binnysHomeStoreZip", address.getString("postalCode").trim());
            editor.apply();
            // Leaves this screen only after every home store value has been put into the editor
            // and applied.
            loadEABaseMain();
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
            showGenericErrorMessage(resp);
        }
    }

    /**
     * Closes any progress view, then starts EABaseMain with a virtualAppBundle of the shape
     * onCreate reads, and finishes this screen so Back does not return to it.
     */
    private void loadEABaseMain() {
        // make sure progress is hidden and dialog is dismissed
        if (mProgressViewController != null) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }

        // Pass the virtualApps data into the EABaseMain
        Bundle wrapperBundle = new Bundle();
        Intent intent = new Intent(this, EABaseMain.class);

        // Put the VirtualApp data into the bundle and add as an extra in the intent
        EAVirtualApp app = mVirtualApp;
        Bundle virtualAppBundle = new Bundle();
        // mAllowBack is always false for the next screen, whatever value this screen received.
        virtualAppBundle.putBoolean("mAllowBack", false);
        virtualAppBundle.putParcelable("mVirtualApp", app);
        virtualAppBundle.putString("mParentAppID", mParentAppID);
        virtualAppBundle.putString("mParentAppName", mParentAppName);
        // Forwards rootResourceDirectory, the value read from this intent's root path, rather than
        // mRootResourceDirectory from the bundle.
        virtualAppBundle.putString("rootDirectoryPath", rootResourceDirectory);

        wrapperBundle.putBundle("virtualAppBundle", virtualAppBundle);
        intent.replaceExtras(wrapperBundle);

        startActivity(intent);
        finish();
    }

    /**
     * Shared failure path. It closes a visible progress view, replaces the label text with the
     * reply's message when there is one, shows the label and scrolls to the top. Network failures
     * pass an empty JSONObject, so the label keeps whatever text it already holds.
     */
    private void showGenericErrorMessage(JSONObject resp) {
        try {
            if (mProgressViewController != null && mProgressViewController.isVisible()) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
            if (resp.has("message")) {
                String message = resp.getString("message");
                genericError.setText(message);
            }
            genericError.setVisibility(View.VISIBLE);
            final ScrollView createAccountScrollView = (ScrollView) findViewById(R.id.binnys_create_account_scrollview);
            createAccountScrollView.scrollTo(0, 0); // value is x,y
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    private void closeKeyboard()
    {
		/*	Close keyboard	*/
        View v = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Posts {"address": postal code} and returns the body. Only the success stream is read, so a
     * failure or a non-2xx reply yields null, which shows the generic error.
     */
    private class GetNearbyLocations extends AsyncTask<String, Void, String> {
        /**
         * Postal code taken from params[1] in doInBackground and posted under the key "address".
         */
        private String address;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            String response = null;
            try {
                URL url = new URL(urlString);
                address = params[1];
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("address", address);
                OutputStream os = urlConnection.getOutputStream();
                os.write(jsonObject.toString().getBytes("UTF-8"));
                os.close();
                // read the response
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

                    response = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {

                Log.e("ERROR", e.getMessage(), e);
                return null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response ) {
            if (response == null) {
                showGenericErrorMessage(new JSONObject());
                Log.i("INFO", "THERE WAS AN ERROR");
            } else {
                Log.i("INFO", response);
                try {
                    JSONObject resp = new JSONObject(response);
                    // setHomeStore shows the generic error for a reply with no stores, while a
                    // body that is not JSON at all is only logged in the catch below.
                    setHomeStore(resp);

                } catch (JSONException e) {
                    Log.e("ERROR", e.toString());
                }
            }

        }
    }

}
