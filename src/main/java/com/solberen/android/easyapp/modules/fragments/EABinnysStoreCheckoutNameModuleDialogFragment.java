/*
 * Collects a guest's full name, email and phone number in a full-screen dialog, then hands them to
 * the checkout confirmation dialog. onCreateView inflates the layout and reads two colors from the
 * module's app settings. It then builds a toolbar that sits in place of the activity's own and
 * wires each input to a focus listener and one shared text watcher. On blur, each focus listener
 * restyles its own row as complete or incomplete and shows or hides its error text. On each
 * keystroke, the watcher re-runs checkoutNamePreValidate, which enables the continue button only
 * when all three fields pass. The colors and the root view must be set before setupToolbar runs
 * and before any listener fires.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class EABinnysStoreCheckoutNameModuleDialogFragment extends EASingleSectionListViewDialogFragment {

    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * Root inflated in onCreateView; setupToolbar looks up its toolbar views through this, so it
     * must be assigned first.
     */
    private View view;
    private TextInputEditText checkoutNameFullNameInput, checkoutNameEmailInput, checkoutNamePhoneInput;
    private TextView checkoutNameFullNameError, checkoutNameEmailError, checkoutNamePhoneError;
    private Button checkoutNameContinueButton;
    /**
     * Both stay 0 until onCreateView reads them from the app settings.
     */
    private int navbarTintColor = 0, tableCellBackgroundColor = 0;
    /**
     * Shared by the continue and back buttons, so a tap on either one ignores taps on both for the
     * next 1000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * Attached to all three inputs; only onTextChanged acts, so every edit in any field re-checks
     * the whole form.
     */
    private TextWatcher checkoutNameFilterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            checkoutNamePreValidate();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container; the returned view becomes the dialog's
        // content.
        view = inflater.inflate(getLayoutId(), container, false);

        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mParentActivity
                .getCurrentVirtualApp().getModuleAppSetting(null, null,
                        "EANavigationBarTintColor"));
        tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mParentActivity
                .getCurrentVirtualApp().getModuleAppSetting(null, null,
                        "EATableCellBackgroundColor"));

        // Hides a keyboard left open by whatever view in the activity still has focus.
        closeKeyboard();
        mParentActivity.sendTrackerScreen("Binnys_FullNameEmailNumber");
        // Relies on view and navbarTintColor having been set just above.
        setupToolbar();

        checkoutNameFullNameInput = (TextInputEditText) view
                .findViewById(R.id.binnys_full_name_input);
        checkoutNameEmailInput = (TextInputEditText) view
                .findViewById(R.id.binnys_email_input);
        checkoutNamePhoneInput = (TextInputEditText) view
                .findViewById(R.id.binnys_phone_input);
        checkoutNameFullNameError = (TextView) view
                .findViewById(R.id.binnys_full_name_input_error);
        checkoutNameEmailError = (TextView) view
                .findViewById(R.id.binnys_email_input_error);
        checkoutNamePhoneError = (TextView) view
                .findViewById(R.id.binnys_phone_input_error);

        checkoutNameEmailInput
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {
                            TextInputEditText editText = (TextInputEditText) v;
                            // The edit text's accessibility parent is treated as its
                            // TextInputLayout, and that layout's parent as the row container whose
                            // background shows the field state.
                            LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                            if (container != null) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_active);
                                // While focused, the label takes the table cell color; on blur it
                                // becomes black or a fixed color depending on validity.
                                setInputTextLayoutColor(editText, tableCellBackgroundColor);
                            }
                        } else {
                            TextInputEditText editText = (TextInputEditText) v;
                            LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                            if (container != null) {
                                // On blur, the email counts as complete only if it matches the
                                // pattern. An empty field also gets the plain style and a visible
                                // error.
                                if (editText.getText().toString().length() > 0
                                        && EMAIL_ADDRESS_PATTERN.matcher(editText.getText().toString()).matches()) {
                                    container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                    setInputTextLayoutColor(editText, Color.BLACK);
                                    checkoutNameEmailError.setVisibility(View.GONE);
                                } else {
                                    container.setBackgroundResource(R.drawable.binnys_input_item);
                                    setInputTextLayoutColor(editText, Color.parseColor("#b3b3b3"));
                                    checkoutNameEmailError.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

        checkoutNameEmailInput.addTextChangedListener(checkoutNameFilterTextWatcher);

        checkoutNameFullNameInput
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {
                            // Only the name field changes the soft input mode, so the mode it sets
                            // on blur stays in force while the other fields are focused.
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            TextInputEditText editText = (TextInputEditText) v;
                            LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                            if (container != null) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_active);
                                setInputTextLayoutColor(editText, tableCellBackgroundColor);
                            }
                        } else {
                            getActivity().getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                            TextInputEditText editText = (TextInputEditText) v;
                            LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                            if (container != null) {
                                // A full name must contain a space. For example, "Ann Lee" hides
                                // the error, while "Ann" shows it.
                                if (editText.getText().toString().length() > 0
                                        && editText.getText().toString().contains(" ")) {
                                    checkoutNameFullNameError.setVisibility(View.GONE);
                                    container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                    setInputTextLayoutColor(editText, Color.BLACK);
                                } else {
                                    container.setBackgroundResource(R.drawable.binnys_input_item);
                                    checkoutNameFullNameError.setVisibility(View.VISIBLE);
                                    setInputTextLayoutColor(editText, Color.parseColor("#b3b3b3"));
                                }
                            }
                        }
                    }
                });

        checkoutNameFullNameInput.addTextChangedListener(checkoutNameFilterTextWatcher);

        checkoutNamePhoneInput
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {
                            TextInputEditText editText = (TextInputEditText) v;
                            LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                            if (container != null) {
                                container.setBackgroundResource(R.drawable.binnys_input_item_active);
                                setInputTextLayoutColor(editText, tableCellBackgroundColor);
                            }
                        } else {
                            TextInputEditText editText = (TextInputEditText) v;
                            LinearLayout container = (LinearLayout) v.getParentForAccessibility().getParent();
                            if (container != null) {
                                // The phone number is only checked for being non-empty; no format
                                // is enforced.
                                if (editText.getText().toString().length() > 0) {
                                    container.setBackgroundResource(R.drawable.binnys_input_item_complete);
                                    setInputTextLayoutColor(editText, Color.BLACK);
                                    checkoutNamePhoneError.setVisibility(View.GONE);
                                } else {
                                    container.setBackgroundResource(R.drawable.binnys_input_item);
                                    setInputTextLayoutColor(editText, Color.parseColor("#b3b3b3"));
                                    checkoutNamePhoneError.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

        checkoutNamePhoneInput.addTextChangedListener(checkoutNameFilterTextWatcher);

        checkoutNameContinueButton = (Button) view.findViewById(R.id.binnys_name_continue_button);

        // The button starts disabled with a fixed color and 10 dp corners; checkoutNamePreValidate
        // swaps this background on every edit.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(10));
        shape.setColor(Color.parseColor("#696969"));
        checkoutNameContinueButton.setBackground(shape);
        checkoutNameContinueButton.setEnabled(false);
        checkoutNameContinueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // prevent multiple clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Passes the raw field text, untrimmed, as typed.
                openCheckoutConfirmDialogFragment(checkoutNameFullNameInput.getText().toString(),
                        checkoutNameEmailInput.getText().toString(),
                        checkoutNamePhoneInput.getText().toString());
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        // Assigned before super.onStart so both values are already set when the superclass's
        // onStart runs.
        mModuleID = "93";
        mModuleClassName = "EABinnysStoreCheckoutNameModule";
        super.onStart();
    }

    @Override
    public void dataReceived(EAWidget widget) {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty layout is only a placeholder; DialogFragment later sets the view returned by
        // onCreateView as the content.
        RelativeLayout view = new RelativeLayout(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.YELLOW));
            // Sizing the window to match its parent makes the dialog cover the screen; the
            // animation style applies when it shows and hides.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }
        return dialog;
    }

    public static EABinnysStoreCheckoutNameModuleDialogFragment newInstance(Bundle args) {
        EABinnysStoreCheckoutNameModuleDialogFragment fragment = new EABinnysStoreCheckoutNameModuleDialogFragment();
        // Arguments set through setArguments are restored by the fragment manager if the fragment
        // is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String toHTML(EAObject dataObject) {
        return null;
    }

    private void checkoutNamePreValidate() {
        String emailText = checkoutNameEmailInput.getText().toString();
        if (emailText.length() > 0 && EMAIL_ADDRESS_PATTERN.matcher(emailText).matches() &&
                checkoutNameFullNameInput.getText().length() > 0 && checkoutNameFullNameInput.getText().toString().contains(" ") &&
                checkoutNamePhoneInput.getText().length() > 0) {
            checkoutNameContinueButton.setEnabled(true);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dpToPx(10));
            shape.setColor(tableCellBackgroundColor);
            checkoutNameContinueButton.setBackground(shape);
        } else {
            checkoutNameContinueButton.setEnabled(false);
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(dpToPx(10));
            shape.setColor(Color.parseColor("#696969"));
            checkoutNameContinueButton.setBackground(shape);
        }
    }

    private void closeKeyboard() {
        // Close keyboard
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupToolbar() {
        //Display the fake toolbar on top of whatever is already displaying
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Copies the activity toolbar's current height so the fake toolbar lines up with it.
        int toolbarHeight = toolbar.getHeight();
        RelativeLayout fakeToolbar = (RelativeLayout) view.findViewById(R.id.binnys_fake_toolbar);
        fakeToolbar.setBackgroundColor(navbarTintColor);
        // The cast assumes the fake toolbar sits inside a LinearLayout in the inflated layout.
        LinearLayout.LayoutParams fakeToolbarParams = (LinearLayout.LayoutParams) fakeToolbar.getLayoutParams();
        fakeToolbarParams.height = toolbarHeight;
        fakeToolbar.setLayoutParams(fakeToolbarParams);

        //Back button
        LinearLayout fakeBackButton = (LinearLayout) view.findViewById(R.id.binnys_fake_back_button);
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prevent multiple clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Go back
                closeKeyboard();
                // The keyboard is closed first so it does not stay open after the dialog goes
                // away.
                dismiss();
            }
        });

        //Toolbar title
        TextView fakeToolbarTitle = (TextView) view.findViewById(R.id.binnys_fake_toolbar_title);
        // If no store name was ever saved under this key, null is passed into the title format.
        String currentStoreName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysCurrentStoreName", null);
        fakeToolbarTitle.setText(getString(R.string.binnysStoreCheckout, currentStoreName));
    }

    @Override
    public int getLayoutId() {

        return R.layout.binnys_guest_checkout_name;
    }

    /**
     * Hacks it to change the TextInputEditText label text color.
     */
    private void setInputTextLayoutColor(TextInputEditText textInputEditText, @ColorInt int color) {
        // Sets the private focused-label color on the runtime class of the TextInputLayout. The
        // single empty state set matches every view state, so one color applies throughout.
        // updateLabelState(true) then redraws the label. If the field or method is not declared on
        // that exact class, the exception is printed and the label keeps its old color.
        try {
            TextInputLayout textInputLayout = (TextInputLayout) textInputEditText.getParentForAccessibility();
            Field field = textInputLayout.getClass().getDeclaredField("mFocusedTextColor");
            field.setAccessible(true);
            int[][] states = new int[][] { new int[0] };
            int[] colors = new int[] { color };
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
     * pixels = dps * (metrics.xdpi / 160f)
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Uses the horizontal physical dpi rather than the density bucket. For example, with an
        // xdpi of 320, 10 dp becomes 10 × (320 / 160) = 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // open checkout confirm dialog fragment
    private void openCheckoutConfirmDialogFragment(String fullname, String email, String phone){
        Bundle bundle = new Bundle();
        // These three keys are how the confirmation dialog receives the entered values.
        bundle.putString("ccFullName", fullname);
        bundle.putString("ccEmail", email);
        bundle.putString("ccPhoneNumber", phone);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        EABinnysStoreCheckoutConfirmModuleDialogFragment binnysStoreCheckoutConfirmModuleDialogFragment =
                EABinnysStoreCheckoutConfirmModuleDialogFragment.newInstance(bundle);
        // With this fragment as target and request code 1, the confirmation dialog can reach back
        // to this screen. This dialog is not dismissed, so it remains underneath.
        binnysStoreCheckoutConfirmModuleDialogFragment.setTargetFragment(this, 1);
        binnysStoreCheckoutConfirmModuleDialogFragment.show(fragmentManager, "checkoutconfirm");
    }
}
