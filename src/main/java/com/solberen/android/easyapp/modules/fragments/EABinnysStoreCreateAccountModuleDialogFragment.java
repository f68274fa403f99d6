/*
 * Runs a full-screen form dialog that creates a store account or, when opened with isEditing,
 * loads and updates the signed-in one. onCreateView reads colors, arguments and saved preferences,
 * then wires every input: a focus change restyles the input's row, and each keystroke reruns
 * preValidate. preValidate enables the submit button and copies the field values into string
 * fields. A tap sends the birth date to the age check, and getAge either shows the under-age error
 * or starts SaveUser with those copied values. In edit mode dataReceived must supply the API base
 * URL first; GetUser then fetches the account and populateUserFields fills the form.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreCreateAccountModule;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on the single-section list dialog base by supplying getLayoutId, dataReceived and toHTML,
 * and sets its module identifiers in onStart; the form itself, its validation and its three
 * network tasks all live in this class.
 */
public class EABinnysStoreCreateAccountModuleDialogFragment extends EASingleSectionListViewDialogFragment {

        /**
         * Root of the inflated form. Every later lookup goes through it: the scroll view, the
         * edit-mode containers, the toolbar row and the popup anchor. It must be set before any
         * other method here runs.
         */
        private View view;
        private TextInputEditText emailInput, retypeEmailInput, passwordInput, retypePasswordInput, firstNameInput, lastNameInput, phoneInput, streetAddressInput, streetAddress2Input, cityInput, stateProvInput, zipInput, cardInput;
        private TextView emailError, retypeEmailError, passwordError, retypePasswordError, ageTooYoungError, firstNameError, lastNameError, phoneError, streetAddressError, cityError, zipcodeError, cardError, genericError;
        private Spinner countrySpinner, stateSpinner;
        private Button createAccountButton;
        private CheckBox cardCheckbox;
        private DatePicker createAccountDatePicker;
        private PopupWindow questionMarkPopupWindow;
        /**
         * Values copied by preValidate each time the form passes validation, plus the birth-date
         * parts kept current by the date picker listener and the password taken in getAge.
         * SaveUser reads these rather than the widgets, so the request carries the last copy that
         * passed.
         */
        private String monthString, yearString, dayString, emailString, firstNameString, lastNameString, phoneString, street1String, street2String, cityString, postalCodeString, stateString, countryCodeString, passwordString;
        /**
         * Card number captured by preValidate; 0 stands for no card, which the create request
         * turns into JSON null.
         */
        private long cardNumberLong;
        /**
         * Elapsed-realtime timestamp of the last accepted submit tap, used to drop repeat taps
         * within one second.
         */
        private long mLastClickTime;
        private EAProgressViewController mProgressViewController;
        /**
         * The saved email and token come from preferences and are replaced after a successful
         * create. The account values are filled by getUserInfo from the GetUser reply and read
         * only by populateUserFields.
         */
        private String savedEmailAddress, savedToken, accountFirstName, accountLastName, accountPhoneNumber, accountStreet1, accountStreet2, accountCity, accountPostalCode, accountCountryCode, accountState, accountBirthDay, accountBirthMonth, accountBirthYear;
        private long accountCardNumber;
        /**
         * Base URL taken from the module data. It stays empty until dataReceived runs, and every
         * request path such as the age check or save endpoint is appended to it.
         */
        private String apiUrl = "";
        private int navbarTintColor = 0;
        private int tableCellBackgroundColor = 0;
        /**
         * Preferred store read from preferences, -1 when none is saved; the create request sends
         * it as preferredStore.
         */
        private int currentStoreId = -1;
        private boolean isEditing, fromCheckout;
        /**
         * Options for the state and country spinners. onCreateView replaces them with lists stored
         * as JSON in preferences, and they stay empty when nothing is stored.
         */
        private ArrayList<String> states = new ArrayList<>();
        private ArrayList<String> countries = new ArrayList<>();
        /**
         * True while a card number is required. The checkbox sets it, and loading an existing
         * account forces it on.
         */
        private boolean hasCard = false;
        /**
         * Age returned by the age check; -1 until a reply arrives.
         */
        private int userAge = -1;
        /**
         * The local part has 1 to 256 letters, digits or + . _ % - characters, followed by an @.
         * The host label starts with a letter or digit and runs up to 65 characters. One or more
         * dot-separated labels of up to 26 characters each must follow. A host with no dot
         * therefore fails, and matches() requires the whole text to fit.
         */
        private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                        "\\@" +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                        "(" +
                        "\\." +
                        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                        ")+"
        );


        /**
         * Builds and wires the whole form. The order matters: arguments are read before
         * setupToolbar and the listeners use isEditing and fromCheckout. The lists are loaded from
         * preferences before the spinner adapters are built from them. The date strings are seeded
         * before any tap can submit.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates without attaching to the container; the DialogFragment places the returned
            // view itself.
            view = inflater.inflate(getLayoutId(), container, false);
            // Both colors come from app settings. The nav bar tint colors the form's toolbar row.
            // The cell background color is reused as the focused label color and as the enabled
            // button color.
            navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
            tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EATableCellBackgroundColor"));
            Bundle args = getArguments();
            // Without arguments both flags stay false, which means create mode outside checkout.
            if (args != null) {
                this.isEditing = args.getBoolean("isEditing", false);
                this.fromCheckout = args.getBoolean("fromCheckout", false);
            }

            // Hides the keyboard for whatever view has focus in the activity before the form takes
            // over.
            closeKeyboard();
            setupToolbar();

            // The email and token are null until a login or a successful create stores them;
            // GetUser sends them as userName and token.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            currentStoreId = settings.getInt("binnysCurrentStoreId", -1);
            savedEmailAddress = settings.getString("binnysAccountEmailAddress", null);
            savedToken = settings.getString("binnysAccountToken", null);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            Gson gson = new Gson();
            Gson gson2 = new Gson();
            // Gson turns a stored JSON array of strings into the list. The empty default skips
            // parsing and keeps the empty list, so the spinners start with no entries.
            String json = sharedPreferences.getString("binnysCountries", "");
            if (json.length() > 0) {
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                countries = gson.fromJson(json, type);
            }
            String json2 = sharedPreferences.getString("binnysStates", "");
            if (json2.length() > 0) {
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                states = gson2.fromJson(json2, type);
            }

            FrameLayout createAccountFrameLayout = (FrameLayout) view.findViewById(R.id.binnys_create_account_frame_layout);
            // The frame's foreground is the dim layer shown behind the help popup. Alpha 0 keeps
            // it invisible until the popup raises it to 180 of 255.
            createAccountFrameLayout.getForeground().setAlpha(0);
            emailInput = (TextInputEditText)view.findViewById(R.id.binnys_email_input);
            retypeEmailInput = (TextInputEditText)view.findViewById(R.id.binnys_retype_email_input);
            passwordInput = (TextInputEditText)view.findViewById(R.id.binnys_password_input);
            retypePasswordInput = (TextInputEditText)view.findViewById(R.id.binnys_retype_password_input);
            firstNameInput = (TextInputEditText)view.findViewById(R.id.binnys_first_name_input);
            lastNameInput = (TextInputEditText)view.findViewById(R.id.binnys_last_name_input);
            phoneInput = (TextInputEditText)view.findViewById(R.id.binnys_phone_input);
            streetAddressInput = (TextInputEditText)view.findViewById(R.id.binnys_street_input);
            streetAddress2Input = (TextInputEditText)view.findViewById(R.id.binnys_street2_input);

            cityInput = (TextInputEditText)view.findViewById(R.id.binnys_city_input);
            stateProvInput = (TextInputEditText)view.findViewById(R.id.binnys_stateprov_input);
            zipInput = (TextInputEditText)view.findViewById(R.id.binnys_zipcode_input);
            cardInput = (TextInputEditText)view.findViewById(R.id.binnys_card_input);

            emailError = (TextView) view.findViewById(R.id.binnys_email_input_error);
            retypeEmailError = (TextView) view.findViewById(R.id.binnys_retype_email_input_error);
            passwordError = (TextView) view.findViewById(R.id.binnys_password_input_error);
            retypePasswordError = (TextView) view.findViewById(R.id.binnys_retype_password_input_error);
            ageTooYoungError = (TextView) view.findViewById(R.id.binnys_age_too_young_input_error);
            firstNameError = (TextView) view.findViewById(R.id.binnys_first_name_input_error);
            lastNameError = (TextView) view.findViewById(R.id.binnys_last_name_input_error);
            phoneError = (TextView) view.findViewById(R.id.binnys_phone_input_error);
            streetAddressError = (TextView) view.findViewById(R.id.binnys_street_input_error);
            cityError = (TextView) view.findViewById(R.id.binnys_city_input_error);
            zipcodeError = (TextView) view.findViewById(R.id.binnys_zip_input_error);
            cardError = (TextView) view.findViewById(R.id.binnys_card_input_error);
            genericError = (TextView) view.findViewById(R.id.binnys_generic_error);

            // Every input row follows this focus pattern. On focus the row gets the active
            // background and the label takes the cell background color. On leaving, the row turns
            // complete with a black label when the field passes its check. When the check fails,
            // the row turns plain with the fixed light label and its error row shown.
            emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        // The input's accessibility parent is taken as its TextInputLayout, and
                        // that layout's parent as the LinearLayout row whose background shows the
                        // field state. The casts depend on that nesting in the layout.
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            // The email is complete only when it is non-empty and the whole text
                            // matches EMAIL_ADDRESS_PATTERN.
                            if (em.getText().toString().length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(em.getText().toString()).matches()) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                setInputTextLayoutColor(em, Color.BLACK);
                                emailError.setVisibility(View.GONE);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                                emailError.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            // The shared watcher reruns preValidate on every text change, so the submit button
            // tracks the form live. The focus listeners only restyle and show errors.
            emailInput.addTextChangedListener(filterTextWatcher);

            retypeEmailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            // The retype is complete only when it is non-empty and equal to the
                            // first email, compared character for character without trimming.
                            if (em.getText().toString().length() > 0 && em.getText().toString().equals(emailInput.getText().toString())) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                retypeEmailError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                // On failure the row always goes plain. The error and light label
                                // appear only when the first email has text, the two differ and
                                // the form is in create mode. An empty first email or edit mode
                                // leaves just the plain background.
                                if (emailInput.getText().length() > 0 && !emailInput.getText().toString().equals(em.getText().toString()) && !isEditing) {
                                    retypeEmailError.setVisibility(View.VISIBLE);
                                    setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                                }
                            }
                        }
                    }
                }
            });
            retypeEmailInput.addTextChangedListener(filterTextWatcher);

            passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else if (!isEditing) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            // More than five characters marks the password complete; five or fewer
                            // shows the password error. For example, six characters pass and five
                            // fail.
                            if (em.getText().toString().length() > 5) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                passwordError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                passwordError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            passwordInput.addTextChangedListener(filterTextWatcher);

            retypePasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            // The retype is complete when it is longer than five characters and
                            // equal to the password. As with the email retype, the error shows
                            // only for a non-empty password that differs, outside edit mode.
                            if (em.getText().toString().length() > 5 && em.getText().toString().equals(passwordInput.getText().toString())) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                retypePasswordError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                if (passwordInput.getText().length() > 0 && !passwordInput.getText().toString().equals(em.getText().toString()) && !isEditing) {
                                    retypePasswordError.setVisibility(View.VISIBLE);
                                    setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                                }
                            }
                        }

                    }
                }
            });
            retypePasswordInput.addTextChangedListener(filterTextWatcher);

            firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            // First name, last name, phone, street, city and zip are each judged
                            // only by being non-empty. Text is not trimmed, so a field holding
                            // only spaces counts as filled.
                            if (em.getText().toString().length() > 0) {
                                firstNameError.setVisibility(View.GONE);
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                firstNameError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            firstNameInput.addTextChangedListener(filterTextWatcher);

            lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                lastNameError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                lastNameError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            lastNameInput.addTextChangedListener(filterTextWatcher);

            phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                phoneError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                phoneError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            phoneInput.addTextChangedListener(filterTextWatcher);

            streetAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                streetAddressError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                streetAddressError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            streetAddressInput.addTextChangedListener(filterTextWatcher);

            // The second street line is optional, with no error row. It is not given the shared
            // watcher, so typing here does not rerun preValidate by itself; its value is picked up
            // at the next revalidation.
            streetAddress2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });

            cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                cityError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                cityError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            cityInput.addTextChangedListener(filterTextWatcher);

            zipInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                zipcodeError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                zipcodeError.setVisibility(View.VISIBLE);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            zipInput.addTextChangedListener(filterTextWatcher);

            // Free-text region, shown in place of the state spinner for non-US countries. It has
            // no error row.
            stateProvInput.addTextChangedListener(filterTextWatcher);
            stateProvInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                            }
                        }
                    }
                }
            });
            // Row holding the typed region input; the country listener swaps it with the state
            // spinner.
            final LinearLayout stateProvContainer = (LinearLayout) view.findViewById(R.id.binnys_stateprov_container);

            final LinearLayout cardInputContainer = (LinearLayout) view.findViewById(R.id.binnys_card_input_container);
            cardCheckbox = (CheckBox) view.findViewById(R.id.binnys_card_checkbox);
            // Ticking the box reveals the card row and makes a card number required. Unticking
            // hides the row, clears the card error and lets the form pass without a card.
            // preValidate runs either way, so the button state follows at once.
            cardCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cardInputContainer.setVisibility(View.VISIBLE);
                        hasCard = true;
                        preValidate();
                    } else {
                        cardInputContainer.setVisibility(View.GONE);
                        hasCard = false;
                        cardError.setVisibility(View.GONE);
                        preValidate();
                    }
                }
            });

            cardInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextInputEditText em = (TextInputEditText) v;
                    if (hasFocus) {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            container.setBackgroundResource(R.drawable.binnys_input_item_active);
                            setInputTextLayoutColor(em, tableCellBackgroundColor);
                        }
                    } else {
                        LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                        if (container != null) {
                            if (em.getText().toString().length() > 0) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                cardError.setVisibility(View.GONE);
                                setInputTextLayoutColor(em, Color.BLACK);
                            } else {
                                container.setBackgroundResource(R.drawable.binnys_input_item);
                                setInputTextLayoutColor(em, Color.parseColor("#b3b3b3"));
                                // An empty card field shows its error only while a card is
                                // required; otherwise only the background and label change.
                                if (hasCard) {
                                    cardError.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            });
            cardInput.addTextChangedListener(filterTextWatcher);

            final Button showPasswordButton = (Button) view.findViewById(R.id.binnys_show_password_button);
            showPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button text drives the toggle. When it reads show, ignoring case, both
                    // password fields switch to visible text and the label becomes the hide
                    // string. Otherwise both switch back to masked. setSelection keeps the caret
                    // at the end of each field after the input type changes.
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

            createAccountDatePicker = (DatePicker) view.findViewById(R.id.birthday_date_picker);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The picker starts at today's date. Its listener converts the 0-based month to
            // 1-based text and clears the under-age error whenever the date moves. For example,
            // picking month index 2, day 5 and year 1990 stores 3, 5 and 1990.
            createAccountDatePicker.init(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            int tempMonth = month + 1;
                            monthString = Integer.toString(tempMonth);
                            yearString = Integer.toString(year);
                            dayString = Integer.toString(dayOfMonth);
                            ageTooYoungError.setVisibility(View.GONE);
                        }
                    });

            // Seeds the date strings from the initial picker value, because the listener fires
            // only on later changes. Without this, a tap before any date change would build the
            // birth date from null parts.
            int tempMonth = createAccountDatePicker.getMonth() + 1;
            monthString = Integer.toString(tempMonth);
            yearString = Integer.toString(createAccountDatePicker.getYear());
            dayString = Integer.toString(createAccountDatePicker.getDayOfMonth());

            countrySpinner = (Spinner) view.findViewById(R.id.binnys_country_input);
            final ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
            countrySpinner.setAdapter(countryAdapter);

            // getPosition looks entries up by display text. The country spinner starts on United
            // States and the state spinner on IL when those entries are in the stored lists.
            String defaultCountry = "United States";
            int countrySpinnerPosition = countryAdapter.getPosition(defaultCountry);
            countrySpinner.setSelection(countrySpinnerPosition);

            stateSpinner = (Spinner) view.findViewById(R.id.binnys_state_input);
            final ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, states);
            stateSpinner.setAdapter(stateAdapter);

            String defaultState = "IL";
            int stateSpinnerPosition = stateAdapter.getPosition(defaultState);
            stateSpinner.setSelection(stateSpinnerPosition);


            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Revalidates first so the captured country and region follow the new choice. It
                // then shows the state spinner for United States, or the free-text region row for
                // any other country. Focus order is rewired so that moving on from the city lands
                // on whichever region control is visible.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    preValidate();
                    String us = "United States";
                    int usPosition = countryAdapter.getPosition(us);

                    if (position == usPosition) {
                        stateProvContainer.setVisibility(View.GONE);
                        stateSpinner.setVisibility(View.VISIBLE);
                        cityInput.setNextFocusForwardId(R.id.binnys_state_input);
                        cityInput.setNextFocusDownId(R.id.binnys_state_input);
                        countrySpinner.setNextFocusLeftId(R.id.binnys_state_input);
                        countrySpinner.setNextFocusUpId(R.id.binnys_state_input);
                    } else {
                        stateSpinner.setVisibility(View.GONE);
                        stateProvContainer.setVisibility(View.VISIBLE);
                        cityInput.setNextFocusForwardId(R.id.binnys_stateprov_input);
                        cityInput.setNextFocusDownId(R.id.binnys_stateprov_input);
                        countrySpinner.setNextFocusLeftId(R.id.binnys_stateprov_input);
                        countrySpinner.setNextFocusUpId(R.id.binnys_stateprov_input);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // A state change needs only revalidation, which recaptures stateString from the
            // spinner when United States is selected.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    preValidate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Spinners are not text inputs, so their backgrounds are set here directly. On
            // leaving, they are always marked complete and the form is revalidated.
            countrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        countrySpinner.setBackgroundResource(R.drawable.binnys_input_item_active);
                    } else {
                        countrySpinner.setBackgroundResource(R.drawable.binnys_input_item_complete);
                        preValidate();
                    }
                }
            });

            stateSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        stateSpinner.setBackgroundResource(R.drawable.binnys_input_item_active);
                    } else {
                        stateSpinner.setBackgroundResource(R.drawable.binnys_input_item_complete);
                        preValidate();
                    }
                }
            });

            createAccountButton = (Button) view.findViewById(R.id.binnys_create_account_button);
            // The button starts disabled with the fixed disabled color. preValidate swaps in the
            // cell background color once every check passes.
            GradientDrawable shape =  new GradientDrawable();
            shape.setCornerRadius( dpToPx(10) );
            shape.setColor(Color.parseColor("#696969"));
            createAccountButton.setBackground(shape);
            createAccountButton.setEnabled(false);

            if (isEditing) {
                createAccountButton.setText(getString(R.string.binnysUpdateAccountToolbarTitle));
            }
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps within 1000 ms of the last accepted one, so a double tap cannot
                    // start two submissions. For example, taps at 5000 and 5600 ms elapsed send
                    // once, and a tap at 6100 ms is accepted again.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // A new progress controller is created for each submission. It stays up until
                    // getAge rejects the age, an error is shown, or SaveUser's reply arrives.
                    mProgressViewController = new EAProgressViewController(getActivity());
                    mProgressViewController.setText("Updating...");
                    mProgressViewController.show();

                    // Submission always starts with the server age check; SaveUser is started only
                    // from getAge.
                    preValidateAge();

                }
            });

            ImageView questionMark = (ImageView) view.findViewById(R.id.binnys_create_account_popup);

            // Edit mode hides the help icon and retitles the form; checkout mode additionally
            // shows an explanation line.
            if (isEditing) {
                questionMark.setVisibility(View.GONE);
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(getString(R.string.binnysUpdateAccountToolbarTitle));
            }
            if (fromCheckout) {
                TextView fromCheckoutExplanation = (TextView) view.findViewById(R.id.from_checkout_explanation);
                fromCheckoutExplanation.setVisibility(View.VISIBLE);
            }
            // Shows the help layout centered over the form and dims the form through the frame
            // foreground. Alpha returns to 0 on any dismissal, whether from the close button or an
            // outside touch.
            questionMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.binnys_create_account_popup, null);

                    // The popup is made outside-touchable and focusable after it is shown, so
                    // update() is called to apply those settings to the window already on screen.
                    questionMarkPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    questionMarkPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

                    questionMarkPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                    questionMarkPopupWindow.setOutsideTouchable(true);
                    questionMarkPopupWindow.setFocusable(true);
                    questionMarkPopupWindow.update();

                    final FrameLayout createAccountContainer = (FrameLayout) view.findViewById(R.id.binnys_create_account_frame_layout);
                    createAccountContainer.getForeground().setAlpha(180);
                    ImageView closeButton = (ImageView) popupView.findViewById(R.id.binnys_create_account_close_popup_button);

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            questionMarkPopupWindow.dismiss();
                        }
                    });

                    questionMarkPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            createAccountContainer.getForeground().setAlpha(0);
                        }
                    });
                }
            });

            return view;
        }

        /**
         * Supplies a title-less dialog that fills the screen and uses its own window animation.
         * The DialogFragment then sets the view returned by onCreateView as its content, replacing
         * the empty layout placed here.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            RelativeLayout layout = new RelativeLayout(getActivity());
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);

            // getWindow may return null, so window styling is guarded.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation2;
            }

            return dialog;
        }

        /**
         * The bundle becomes the fragment arguments. It carries the isEditing and fromCheckout
         * booleans that onCreateView reads; either may be absent and then defaults to false.
         */
        public static EABinnysStoreCreateAccountModuleDialogFragment newInstance(Bundle b) {
            EABinnysStoreCreateAccountModuleDialogFragment frag = new EABinnysStoreCreateAccountModuleDialogFragment();
            frag.setArguments(b);
            return frag;
        }

        @Override
        public void onStart() {
            // The module identifiers are assigned before the superclass's onStart runs, so
            // anything it does with them during start sees these values.
            mModuleID = "93";
            mModuleClassName = "EABinnysStoreCreateAccountModule";
            super.onStart();
        }

        @Override
        public void dataReceived(EAWidget widget) {
            // A null widget leaves apiUrl empty. Any later request then builds a URL with no
            // protocol, URL parsing throws, the task returns null and the generic error shows.
            if (widget != null) {
                EABinnysStoreCreateAccountModule module = (EABinnysStoreCreateAccountModule) widget;
                apiUrl = module.getApiUrl();

                // In edit mode the account is loaded as soon as the URL is known, using the saved
                // email and token under a populating progress dialog.
                if (isEditing) {
                    mProgressViewController = new EAProgressViewController(getActivity());
                    mProgressViewController.setText("Populating user info...");
                    mProgressViewController.show();
                    new GetUser().execute(apiUrl + "/user/getUser", savedEmailAddress, savedToken);
                }
            }
        }

        /**
         * The layout inflated in onCreateView; every view id looked up in this class is expected
         * in it.
         */
        @Override
        public int getLayoutId() {
            return R.layout.binnys_create_account;
        }

        @Override
        public String toHTML(EAObject dataObject) {
            return null;
        }

        /**UTILITY FUNCTIONS**/
        private void closeKeyboard() {
            // Needs a focused view to take a window token from; with nothing focused it does
            // nothing.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Recolors a field's floating label by writing a one-entry ColorStateList into the
         * layout's private focused-color field, then forces a label refresh through its private
         * updateLabelState(boolean). The empty state array matches every state, so the color
         * applies regardless of focus. If the field or method is missing or the cast fails, the
         * exception is printed and the label keeps its color.
         */
        private void setInputTextLayoutColor(TextInputEditText textInputEditText,
                                             @ColorInt int color) {
            try {
                TextInputLayout textInputLayout = (TextInputLayout) textInputEditText.getParentForAccessibility();
                Field field = textInputLayout.getClass().getDeclaredField("mFocusedTextColor");
                field.setAccessible(true);
                int[][] states = new int[][]{ new int[]{} };
                int[] colors = new int[]{ color };
                ColorStateList myList = new ColorStateList(states, colors);
                field.set(textInputLayout, myList);

                Method method = textInputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
                method.setAccessible(true);
                method.invoke(textInputLayout, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Gates the submit button on the email, password and contact checks, and then on a card
         * number when one is required. On success it copies every field into the string fields
         * that SaveUser sends. A failed check leaves the previous copy in place; the disabled
         * button is what keeps those older values from being sent.
         */
        private void preValidate() {
            if (preValidateEmail() && preValidatePassword() && preValidateContactInfo()) {
                // A required card with an empty field keeps the button off, even when every other
                // check passes.
                if (hasCard && cardInput.getText().length() <= 0) {
                    createAccountButton.setEnabled(false);
                    GradientDrawable shape =  new GradientDrawable();
                    shape.setCornerRadius( dpToPx(10) );
                    shape.setColor(Color.parseColor("#696969"));
                    createAccountButton.setBackground(shape);
                } else {
                    // Values are trimmed here, so the request carries no surrounding whitespace
                    // even though the checks counted it.
                    emailString = emailInput.getText().toString().trim();
                    firstNameString = firstNameInput.getText().toString().trim();
                    lastNameString = lastNameInput.getText().toString().trim();
                    street1String = streetAddressInput.getText().toString().trim();
                    street2String = streetAddress2Input.getText().toString().trim();
                    cityString = cityInput.getText().toString().trim();
                    postalCodeString = zipInput.getText().toString().trim();
                    phoneString = phoneInput.getText().toString().trim();
                    // When a card is required the text is parsed as a long. Without one the number
                    // is 0, which the create request sends as JSON null and the update request
                    // sends as zero.
                    if (hasCard) {
                        cardNumberLong = Long.parseLong(cardInput.getText().toString().trim());
                    } else {
                        cardNumberLong = 0;
                    }

                    // The country field sent is the spinner's display label, the same text that
                    // getPosition looks up in populateUserFields. Outside the United States the
                    // region is the typed one.
                    if (countrySpinner.getSelectedItem().toString().equals("United States")) {
                        stateString = stateSpinner.getSelectedItem().toString();
                    } else {
                        stateString = stateProvInput.getText().toString().trim();
                    }
                    countryCodeString = countrySpinner.getSelectedItem().toString();

                    // Passing validation clears any earlier server error and switches the button
                    // to the enabled color.
                    genericError.setVisibility(View.GONE);
                    createAccountButton.setEnabled(true);
                    GradientDrawable shape =  new GradientDrawable();
                    shape.setCornerRadius( dpToPx(10) );
                    shape.setColor(tableCellBackgroundColor);
                    createAccountButton.setBackground(shape);
                }
            } else {
                createAccountButton.setEnabled(false);
                GradientDrawable shape =  new GradientDrawable();
                shape.setCornerRadius( dpToPx(10) );
                shape.setColor(Color.parseColor("#696969"));
                createAccountButton.setBackground(shape);
            }
        }

        /**
         * In edit mode the retype row is hidden, so only the main email must be non-empty and
         * match the pattern. In create mode both entries must be non-empty, equal and matching.
         * The first branch requires isEditing, so a create-mode form cannot pass on the first
         * email alone.
         */
        private boolean preValidateEmail() {
            String emailText = emailInput.getText().toString();
            String retypeEmailText = retypeEmailInput.getText().toString();

            return /*for editing*/ (isEditing && emailText.length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches())
                    ||
                    /** for new user **/(emailText.length() > 0 && retypeEmailText.length() > 0 && emailText.equals(retypeEmailText) && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches() && EMAIL_ADDRESS_PATTERN.matcher(retypeEmailText).matches());
        }

        /**
         * The update request carries no password, so edit mode passes outright. In create mode
         * both fields must be non-empty and identical; this check sets no minimum length.
         */
        private boolean preValidatePassword() {
            /** for editing **/
            if (isEditing) {
                return true;
            }
            String passwordText = passwordInput.getText().toString();
            String retypePasswordText = retypePasswordInput.getText().toString();

            return (passwordText.length() > 0 && retypePasswordText.length() > 0 && passwordText.equals(retypePasswordText));
        }

        /**
         * Requires first and last name, phone, street, city and zip. The second street line, the
         * typed region and the card are not part of this check.
         */
        private boolean preValidateContactInfo() {

            return (firstNameInput.getText().length() > 0 && lastNameInput.getText().length() > 0 && phoneInput.getText().length() > 0 && streetAddressInput.getText().length() > 0 && cityInput.getText().length() > 0 && zipInput.getText().length() > 0);
        }

        /**
         * Builds the birth date as month/day/year without zero padding, for example 3/5/1990, and
         * posts it to the age endpoint; the reply continues in getAge.
         */
        private void preValidateAge() {
            String dateString = monthString + '/' + dayString + '/' + yearString;
            System.out.println("dateString is " + dateString);
            new CheckAge().execute(apiUrl + "/user/checkAge", dateString);
        }

        /**
         * Reads the integer age from the reply. Under 21 shows the age error, scrolls the date
         * picker into view and closes the progress dialog. At 21 or more it captures the trimmed
         * password and starts SaveUser, so a reply of 20 stops here and 21 proceeds. A reply
         * without an integer age throws and reaches the generic error, which also closes the
         * progress dialog.
         */
        private void getAge(JSONObject resp) {
            try {
                userAge = resp.getInt("age");
                if (userAge < 21) {
                    ageTooYoungError.setVisibility(View.VISIBLE);
                    final ScrollView createAccountScrollView = (ScrollView) view.findViewById(R.id.binnys_create_account_scrollview);
                    // The scroll is posted to the view's queue so it runs after the newly shown
                    // error row is laid out, with the picker's top as the target.
                    createAccountScrollView.post(new Runnable() {
                        public void run() {
                            createAccountScrollView.scrollTo(0, createAccountDatePicker.getTop());
                        }
                    });
                    mProgressViewController.hide();
                    mProgressViewController.dismissDialog();
                } else {
                    passwordString = passwordInput.getText().toString().trim();
                    new SaveUser().execute(apiUrl + "/user/saveUser");
                }
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
                showGenericErrorMessage(resp);
            }
        }

        /**
         * Opens the checkout confirmation with empty arguments, this fragment as target under
         * request code 1, and the tag checkoutconfirm. It then hides the keyboard and dismisses
         * this form.
         */
        private void openCheckoutConfirmDialogFragment() {
            Bundle bundle = new Bundle();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            EABinnysStoreCheckoutConfirmModuleDialogFragment binnysStoreCheckoutConfirmModuleDialogFragment = EABinnysStoreCheckoutConfirmModuleDialogFragment.newInstance(bundle);

            binnysStoreCheckoutConfirmModuleDialogFragment.setTargetFragment(this, 1);
            binnysStoreCheckoutConfirmModuleDialogFragment.show(fm, "checkoutconfirm");

            closeKeyboard();
            dismiss();
        }

        /**
         * Runs after a successful save. Create mode persists the returned email and token and
         * adopts them; edit mode keeps the saved ones. If the target fragment is the account
         * screen, it is asked to reload the user with those credentials and the edit flag, then
         * this dialog closes. A reply lacking user, emailAddress or token throws before anything
         * is saved, so the generic error shows and the dialog stays open.
         */
        private void loginUserAndReturnToCorrectPlace(JSONObject resp) {
            try {
                if (!isEditing) {
                    JSONObject user = resp.getJSONObject("user");
                    String emailAddress = user.getString("emailAddress");
                    String token = user.getString("token");
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("binnysAccountEmailAddress", emailAddress);
                    editor.putString("binnysAccountToken", token);
                    // apply writes the preferences asynchronously. The in-memory fields are
                    // updated too, so the reload call below uses the new values immediately.
                    editor.apply();
                    savedEmailAddress = emailAddress;
                    savedToken = token;
                }

                Fragment frag = getTargetFragment();

                if (frag instanceof EABinnysAccountModuleFragment) {
                    EABinnysAccountModuleFragment binnysAccountModuleFragment = (EABinnysAccountModuleFragment) frag;
                    binnysAccountModuleFragment.callGetUserFromDialogFragment(savedEmailAddress, savedToken, isEditing);
                }

                closeKeyboard();
                dismiss();
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
                showGenericErrorMessage(resp);
            }
        }

        /**
         * Closes a visible progress dialog and shows the reply's message when it has one;
         * otherwise the error row keeps its current text. It then scrolls to the top, where the
         * row sits. Callers pass an empty object to show the error without a server message.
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
                ScrollView createAccountSV = (ScrollView) view.findViewById(R.id.binnys_create_account_scrollview);
                createAccountSV.scrollTo(0, 0);
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }
        }

        /**
         * Every key read here must be present. A missing one throws, the error is logged and shown,
         * and population is skipped. An empty reply object also leaves the form unfilled.
         */
        private void getUserInfo(JSONObject response) {
            try {
                if (response.length() > 0) {
                    JSONObject user = response.getJSONObject("user");
                    if (user != null) {
                        // getString turns a JSON null into the text null, which is why
                        // populateUserFields compares the names against that string.
                        accountFirstName = user.getString("firstName");
                        accountLastName = user.getString("lastName");
                        // cardNumber must be numeric. populateUserFields shows it in the disabled
                        // card field.
                        accountCardNumber = user.getLong("cardNumber");
                        accountBirthMonth = user.getString("month");
                        accountBirthDay = user.getString("day");
                        accountBirthYear = user.getString("year");

                        JSONObject address = user.getJSONObject("address");
                        if (address != null) {
                            accountStreet1 = address.getString("street1");
                            accountStreet2 = address.getString("street2");
                            accountCity = address.getString("city");
                            accountCountryCode = address.getString("countryCode");
                            accountPostalCode = address.getString("postalCode");
                            accountState = address.getString("state");
                            accountPhoneNumber = address.getString("phoneNumber");
                        }
                    }

                    // Population starts only after every key has been read, so a reply missing a
                    // key leaves the form untouched.
                    populateUserFields();
                }
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
                showGenericErrorMessage(response);
            }
        }

        /**
         * Switches the form into edit layout and fills it from the account values. It hides the
         * retype email and both password rows, fills each field that has text and marks its row
         * complete, shows the card number read-only, and selects the stored country and state. It
         * ends by closing the progress dialog and revalidating, which captures the loaded values
         * and enables the button.
         */
        private void populateUserFields() {
            // A loaded account is shown with its card number, so a card becomes required and the
            // checkbox is hidden below.
            hasCard = true;
            emailInput.setText(savedEmailAddress);
            LinearLayout retypeEmailContainer = (LinearLayout) view.findViewById(R.id.binnys_retype_email_container);
            retypeEmailContainer.setVisibility(View.GONE);
            LinearLayout passwordContainer = (LinearLayout) view.findViewById(R.id.binnys_password_container);
            passwordContainer.setVisibility(View.GONE);
            LinearLayout retypePasswordContainer = (LinearLayout) view.findViewById(R.id.binnys_retype_password_container);
            retypePasswordContainer.setVisibility(View.GONE);

            // Names are skipped when empty, or when the reply held JSON null and getString
            // returned the text null.
            if (!accountFirstName.equals("null") && accountFirstName.length() > 0) {
                firstNameInput.setText(accountFirstName);
                LinearLayout firstNameContainer = (LinearLayout) firstNameInput.getParentForAccessibility().getParent();
                firstNameContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

            }

            if (!accountLastName.equals("null") && accountLastName.length() > 0) {
                lastNameInput.setText(accountLastName);
                LinearLayout lastNameContainer = (LinearLayout) lastNameInput.getParentForAccessibility().getParent();
                lastNameContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);
            }

            if (accountPhoneNumber.length() > 0) {
                phoneInput.setText(accountPhoneNumber);
                LinearLayout phoneContainer = (LinearLayout) phoneInput.getParentForAccessibility().getParent();
                phoneContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);
            }

            if (accountStreet1.length() > 0) {
                streetAddressInput.setText(accountStreet1);
                LinearLayout street1Container = (LinearLayout) streetAddressInput.getParentForAccessibility().getParent();
                street1Container.setBackgroundResource(R.drawable.binnys_input_item_complete);
            }

            // The second street line is set even when empty, so any earlier text in it is
            // replaced.
            streetAddress2Input.setText(accountStreet2);


            if (accountCity.length() > 0) {
                cityInput.setText(accountCity);
                LinearLayout cityContainer = (LinearLayout) cityInput.getParentForAccessibility().getParent();
                cityContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);
            }

            if (accountPostalCode.length() > 0) {
                zipInput.setText(accountPostalCode);
                LinearLayout zipContainer = (LinearLayout) zipInput.getParentForAccessibility().getParent();
                zipContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);
            }
            // Moves the picker to the stored birth date; the stored month is 1-based, hence the
            // minus one. The init call further down resets the picker to today, so the date is
            // applied again after it.
            createAccountDatePicker.updateDate(Integer.parseInt(accountBirthYear), Integer.parseInt(accountBirthMonth) - 1, Integer.parseInt(accountBirthDay));

            // Hides the card checkbox and its row. With hasCard already true, the card stays
            // required without the box being ticked.
            cardCheckbox = (CheckBox) view.findViewById(R.id.binnys_card_checkbox);
            cardCheckbox.setVisibility(View.GONE);

            LinearLayout checkoutBoxContainer = (LinearLayout) cardCheckbox.getParent();
            if (checkoutBoxContainer != null) {
                checkoutBoxContainer.setVisibility(View.GONE);
            }

            LinearLayout cardInputContainer = (LinearLayout) view.findViewById(R.id.binnys_card_input_container);
            cardInputContainer.setVisibility(View.VISIBLE);
            // The card field is filled but disabled, so the number is shown and cannot be changed.
            cardInput.setText(String.valueOf(accountCardNumber));
            cardInput.setEnabled(false);

            LinearLayout emailContainer = (LinearLayout) emailInput.getParentForAccessibility().getParent();
            emailContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

            LinearLayout cardContainer = (LinearLayout) cardInput.getParentForAccessibility().getParent();
            cardContainer.setBackgroundResource(R.drawable.binnys_input_item_complete);

            // The spinners get fresh adapters over the same lists before the stored values are
            // selected.
            countrySpinner = (Spinner) view.findViewById(R.id.binnys_country_input);
            ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, countries);
            countrySpinner.setAdapter(countryAdapter);

            // The stored country is matched by display text. When it is absent from the list, the
            // spinner falls back to United States.
            int countrySpinnerPosition = countryAdapter.getPosition(accountCountryCode);
            if (countrySpinnerPosition > -1) {
                countrySpinner.setSelection(countrySpinnerPosition);
            } else {
                String defaultCountry = "United States";
                countrySpinnerPosition = countryAdapter.getPosition(defaultCountry);
                countrySpinner.setSelection(countrySpinnerPosition);
            }

            stateSpinner = (Spinner) view.findViewById(R.id.binnys_state_input);
            ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, states);
            stateSpinner.setAdapter(stateAdapter);

            // Likewise, the stored state falls back to IL when it is not in the list.
            int stateSpinnerPosition = stateAdapter.getPosition(accountState);
            if (stateSpinnerPosition > -1) {
                stateSpinner.setSelection(stateSpinnerPosition);
            } else {
                String defaultState = "IL";
                stateSpinnerPosition = stateAdapter.getPosition(defaultState);
                stateSpinner.setSelection(stateSpinnerPosition);
            }

            // A stored country code of US keeps the state spinner and hides the typed region
            // input. Any other value hides the spinner and puts the stored state into the typed
            // input.
            if (accountCountryCode.equals("US")) {
                stateSpinner.setSelection(stateSpinnerPosition);
                stateProvInput.setVisibility(View.GONE);
            } else {
                stateSpinner.setVisibility(View.GONE);
                stateProvInput.setVisibility(View.VISIBLE);
                stateProvInput.setText(accountState);
            }


            // Re-initializing installs a fresh change listener and resets the picker to today. The
            // date strings are then reseeded from the picker before the stored birth date is
            // applied again.
            createAccountDatePicker = (DatePicker) view.findViewById(R.id.birthday_date_picker);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            createAccountDatePicker.init(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                            int tempMonth = month + 1;
                            monthString = Integer.toString(tempMonth);
                            yearString = Integer.toString(year);
                            dayString = Integer.toString(dayOfMonth);
                            ageTooYoungError.setVisibility(View.GONE);
                        }
                    });

            // The strings are read here while the picker shows the date set by init just above.
            int tempMonth = createAccountDatePicker.getMonth() + 1;
            monthString = Integer.toString(tempMonth);
            yearString = Integer.toString(createAccountDatePicker.getYear());
            dayString = Integer.toString(createAccountDatePicker.getDayOfMonth());
            // Applies the stored birth date a second time, after init replaced it with today's
            // date.
            createAccountDatePicker.updateDate(Integer.parseInt(accountBirthYear), Integer.parseInt(accountBirthMonth) - 1, Integer.parseInt(accountBirthDay));

            // The controller is created in dataReceived before GetUser starts; the check guards
            // population reached without it.
            if (mProgressViewController != null) {
                mProgressViewController.hide();
                mProgressViewController.dismissDialog();
            }
            // Revalidation copies the loaded values into the request fields and enables the button
            // if every check passes.
            preValidate();
        }

        /**
         * Styles the form's own toolbar row: it copies the activity toolbar's height as it stands
         * when onCreateView runs, and tints the row with the nav bar color. In edit mode the row
         * is retitled. The back control is wired here.
         */
        private void setupToolbar() {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            int toolbarHeight = toolbar.getHeight();
            RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
            fakeToolbar.setBackgroundColor(navbarTintColor);
            LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
            fakeToolbarParams.height = toolbarHeight;
            fakeToolbar.setLayoutParams(fakeToolbarParams);

            if (isEditing) {
                TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.binnys_fake_toolbar_title);
                fakeToolbarTitle.setText(R.string.binnysUpdateAccountToolbarTitle);
            }

            LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
            fakeBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back closes the keyboard and this dialog. When the form was reached from
                    // checkout, it also dismisses every open cart login dialog in the activity's
                    // fragment manager, allowing state loss so this still runs after state has
                    // been saved.
                    closeKeyboard();
                    dismiss();
                    if (fromCheckout) {
                        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                        if (fragments != null) {
                            for (Fragment fragment : fragments) {
                                if (fragment instanceof EABinnysStoreCartLoginModuleDialogFragment) {
                                    DialogFragment dialogFragment = (DialogFragment) fragment;
                                    dialogFragment.dismissAllowingStateLoss();
                                }
                            }
                        }
                    }
                }
            });
        }

        /**
         * Converts dp to pixels by scaling with the screen's horizontal physical dpi over the 160
         * dpi baseline and rounding. For example, 10 dp on a 320 xdpi screen gives 20 px, and on a
         * 480 xdpi screen 30 px.
         */
        private int dpToPx(int dp) {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        /**
         * Created along with the fragment, before onCreateView attaches it, so one shared watcher
         * serves every wired input; only onTextChanged does work.
         */
        private TextWatcher filterTextWatcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                preValidate();
            }

            public void afterTextChanged(Editable s) {
            }

        };

        /**ASYNC TASKS**/

        //GET USER
        private class GetUser extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
            }

            /**
             * Posts userName and token as JSON and returns the raw body with a newline after each
             * line. It returns null on a 400 reply or on any exception. getResponseCode sends the
             * request; for other error codes getInputStream throws, so those also end as null.
             */
            @Override
            protected String doInBackground(String... params) {
                String data =null;
                try {
                    URL url = new URL(params[0]);
                    // The parameters must be the URL, the user name and the token, in that order.
                    String userName = params[1];
                    String token = params[2];

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // A POST with output enabled carries the JSON body; the declared UTF-8 charset
                    // matches the bytes written below.
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userName", userName);
                    jsonObject.put("token", token);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(jsonObject.toString().getBytes("UTF-8"));
                    os.close();
                    int response = urlConnection.getResponseCode();

                    // Only a 400 is turned away here; other failures surface when the input stream
                    // is opened.
                    if (response != 400) {
                        urlConnection.connect();
                        try {
                            InputStream inputStream;
                            inputStream = urlConnection.getInputStream();

                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                            StringBuilder buffer = new StringBuilder();
                            String line;

                            while ((line = reader.readLine()) != null) {
                                buffer.append(line).append("\n");
                            }

                            reader.close();
                            inputStream.close();
                            data = buffer.toString();
                        } finally {
                            urlConnection.disconnect();
                        }
                    } else {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String response) {
                // A null reply shows the generic error.
                if (response == null) {
                    Log.i("INFO", "THERE WAS AN ERROR GET USER");
                    showGenericErrorMessage(new JSONObject());
                } else {
                    // A parsed reply goes to getUserInfo, which fills the form. A body that is not
                    // JSON is only logged.
                    try {
                        Log.i("INFO from getUser", "response received");
                        final JSONObject resp = new JSONObject(response);
                        getUserInfo(resp);
                    } catch (JSONException e) {
                        Log.e("ERROR", e.toString());
                    }
                }
            }
        }

        private class SaveUser extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
            }

            /**
             * Builds the save request from the copied field values. Update mode sends action
             * update, the saved email as userName, the user object and the saved token. Create
             * mode sends action create, the new email as userName, the user object with
             * preferredStore, and the password. It returns the reply body, or null if anything
             * throws.
             */
            @Override
            protected String doInBackground(String... params) {
                String data = null;
                try {
                    URL url = new URL(params[0]);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    JSONObject jsonObject = new JSONObject();
                    if (isEditing) {
                        jsonObject.put("action", "update");
                        jsonObject.put("userName", savedEmailAddress);

                        final JSONObject user = new JSONObject();
                        user.put("emailAddress", emailString);
                        user.put("firstName", firstNameString);
                        user.put("lastName", lastNameString);

                        final JSONObject address = new JSONObject();
                        address.put("street1", street1String);
                        address.put("street2", street2String);
                        address.put("city", cityString);
                        address.put("state", stateString);
                        address.put("postalCode", postalCodeString);
                        address.put("countryCode", countryCodeString);
                        address.put("phoneNumber", phoneString);

                        user.put("address", address);
                        user.put("month", monthString);
                        user.put("day", dayString);
                        user.put("year", yearString);
                        // The update request sends the card number as it stands, 0 included.
                        user.put("cardNumber", cardNumberLong);

                        jsonObject.put("user", user);

                        jsonObject.put("token", savedToken);
                    } else {
                        jsonObject.put("action", "create");
                        jsonObject.put("userName", emailString);

                        final JSONObject user = new JSONObject();
                        user.put("emailAddress", emailString);
                        user.put("firstName", firstNameString);
                        user.put("lastName", lastNameString);

                        final JSONObject address = new JSONObject();
                        address.put("street1", street1String);
                        address.put("street2", street2String);
                        address.put("city", cityString);
                        address.put("state", stateString);
                        address.put("postalCode", postalCodeString);

                        // Like the update request, the create request sends the spinner's value.
                        address.put("countryCode", countryCodeString);

                        address.put("phoneNumber", phoneString);

                        user.put("address", address);
                        // currentStoreId is -1 when no store was saved in preferences.
                        user.put("preferredStore", currentStoreId);
                        user.put("month", monthString);
                        user.put("day", dayString);
                        user.put("year", yearString);
                        // 0 means no card was entered, and it is sent as JSON null rather than
                        // zero.
                        if (cardNumberLong == 0) {
                            user.put("cardNumber", JSONObject.NULL);
                        } else {
                            user.put("cardNumber", cardNumberLong);
                        }

                        jsonObject.put("user", user);

                        jsonObject.put("password", passwordString);
                    }



                    OutputStream os = urlConnection.getOutputStream();
                    os.write(jsonObject.toString().getBytes("UTF-8"));
                    os.close();

                    urlConnection.connect();
                    try {
                        InputStream inputStream;

                        // A non-200 reply is read from the error stream so the server's message
                        // reaches onPostExecute. When there is no error body, getErrorStream
                        // returns null, the read throws and the task yields null.
                        if (urlConnection.getResponseCode() == 200) {
                            inputStream = urlConnection.getInputStream();
                        } else {
                            inputStream = urlConnection.getErrorStream();
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                        StringBuilder buffer = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }

                        reader.close();
                        inputStream.close();
                        data = buffer.toString();
                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
                return data;
            }

            /**
             * A reply carrying both status and message is a failure, and its message is shown. Any
             * other JSON counts as success: it opens checkout confirmation when the form came from
             * checkout, otherwise it saves the login and returns. Null or non-JSON replies show
             * the generic error. The progress dialog is closed before the success paths run.
             */
            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    showGenericErrorMessage(new JSONObject());
                    Log.i("INFO", "THERE WAS AN ERROR");
                } else {
                    Log.i("INFO from saveUser", "response received");
                    try {
                        if (mProgressViewController != null && mProgressViewController.isVisible()) {
                            mProgressViewController.hide();
                            mProgressViewController.dismissDialog();
                        }
                        final JSONObject resp = new JSONObject(response);
                        if (resp.has("status") && resp.has("message")) {
                            showGenericErrorMessage(resp);
                        } else {
                            if (fromCheckout) {
                                openCheckoutConfirmDialogFragment();
                            } else {
                                loginUserAndReturnToCorrectPlace(resp);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("ERROR", e.toString());
                        showGenericErrorMessage(new JSONObject());
                    }
                }
            }
        }

        private class CheckAge extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {

            }

            /**
             * Posts the date as dob and returns the body. A failing status makes getInputStream
             * throw, so the task returns null and onPostExecute shows the generic error.
             */
            @Override
            protected String doInBackground(String... params) {
                String data = null;
                try {
                    URL url = new URL(params[0]);
                    String dob = params[1];

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("dob", dob);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(jsonObject.toString().getBytes("UTF-8"));
                    os.close();

                    urlConnection.connect();
                    try {
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                        StringBuilder buffer = new StringBuilder();
                        String line;

                        while ((line = reader.readLine()) != null) {
                            buffer.append(line).append("\n");
                        }
                        reader.close();
                        inputStream.close();
                        data = buffer.toString();
                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(String response) {
                if (response == null) {
                    Log.i("ERROR", "THERE WAS AN ERROR");
                    showGenericErrorMessage(new JSONObject());
                } else {
                    Log.i("INFO", response);
                    try {
                        final JSONObject resp = new JSONObject(response);
                        getAge(resp);
                    } catch (JSONException e) {
                        // A body that is not JSON closes the progress dialog and is only logged.
                        // The button remains enabled for another attempt.
                        mProgressViewController.hide();
                        mProgressViewController.dismissDialog();
                        Log.e("ERROR", e.toString());
                    }
                }
            }

        }
    }
