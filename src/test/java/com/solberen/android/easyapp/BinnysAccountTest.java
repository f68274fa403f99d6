/*
 * Checks the store's account page on the fifth page of the main screen. It covers creating an
 * account, signing in, editing the account, and the errors shown when a request to the store
 * server fails. Each test enters the store, switches to page 4, and works the signed-out or
 * signed-in views and the CreateAccount dialog through their fields and buttons. The waits stop
 * when the shown name or an error view changes. Some tests store an e-mail and a token in the
 * shared preferences first, so the app starts with an account. Others set backend.failNext to a
 * server path just before the action that calls it.
 */
package com.solberen.android.easyapp;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.modules.fragments.EABinnysStoreCreateAccountModuleDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The account page and the account form of the store app's main screen. */
@RunWith(RobolectricTestRunner.class)
public class BinnysAccountTest extends BinnysTestSupport {

    /**
     * Position 4 is the account page. The page is read right after switching, without a wait.
     */
    private static View accountPage(EABaseMain main) {
        pager(main).setCurrentItem(4, false);
        return page(main, 4).getView();
    }

    /**
     * Reads the text of any TextView and is used for labels and input fields alike.
     */
    private static String shown(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the account form's fields (id, text pairs) and sends it. */
    private static void sendAccountForm(View form, Object... fieldsAndTexts) {
        // Steps by two: even entries are view ids and odd entries their text. An odd-length list
        // throws ArrayIndexOutOfBoundsException on its last id.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            ((TextView) form.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
        }
        pause();
        form.findViewById(R.id.binnys_create_account_button).performClick();
    }

    /** Opens the create-account form from the signed-out account page, with a birthday over 21. */
    private static EABinnysStoreCreateAccountModuleDialogFragment openCreateAccountForm(EABaseMain main, View account) {
        // The create link is tapped only once the signed-out container is visible.
        waitUntil("the signed-out page", () -> account.findViewById(R.id.binnys_signed_out_container).getVisibility() == View.VISIBLE);
        account.findViewById(R.id.binnys_create_account_link).performClick();
        // The form is found by its fragment tag; the birthday set next is what lets the form pass
        // the over-21 check.
        EABinnysStoreCreateAccountModuleDialogFragment create = dialog(main, "CreateAccount");
        ((DatePicker) create.getView().findViewById(R.id.birthday_date_picker)).updateDate(1979, 5, 1);
        return create;
    }

    @Test
    public void newUserCreatesAnAccountFromTheAccountPageAndEditsIt() {
        EABaseMain main = enterStore("lakeview");
        View account = accountPage(main);
        EABinnysStoreCreateAccountModuleDialogFragment create = openCreateAccountForm(main, account);
        // Every field the form takes is filled, with matching e-mail and password pairs. No
        // country is picked, so the spinner keeps its first entry.
        sendAccountForm(create.getView(), R.id.binnys_email_input, "ann.lee@example.com", R.id.binnys_retype_email_input, "ann.lee@example.com",
                R.id.binnys_password_input, "secret12", R.id.binnys_retype_password_input, "secret12",
                R.id.binnys_first_name_input, "Ann", R.id.binnys_last_name_input, "Lee", R.id.binnys_phone_input, "312-555-0100",
                R.id.binnys_street_input, "1 Main St", R.id.binnys_city_input, "Chicago", R.id.binnys_zipcode_input, "60601");
        // The page counts as signed in once it shows the first and last name joined by a space.
        waitUntil("the signed-in page", () -> "Ann Lee".equals(shown(account, R.id.binnys_account_name)));
        // After sign-up, the entered e-mail sits in the preferences under that key.
        assertEquals("ann.lee@example.com", pref("binnysAccountEmailAddress"));

        // Editing reuses the dialog tagged CreateAccount, now filled with the user fetched from
        // the server.
        account.findViewById(R.id.binnys_edit_account_button).performClick();
        EABinnysStoreCreateAccountModuleDialogFragment edit = dialog(main, "CreateAccount");
        // The fields fill only after the user has been fetched, not as soon as the dialog opens,
        // so the test waits for them.
        waitUntil("the user's data", () -> "Lee".equals(shown(edit.getView(), R.id.binnys_last_name_input)));
        assertEquals("Chicago", shown(edit.getView(), R.id.binnys_city_input));
        // Only the last name is typed; the other fields keep what was loaded, and the account
        // page's name follows the edit.
        sendAccountForm(edit.getView(), R.id.binnys_last_name_input, "Lee-Park");
        waitUntil("the edited user", () -> "Ann Lee-Park".equals(shown(account, R.id.binnys_account_name)));
    }

    @Test
    public void anAccountWhoseDataCannotBeHadIsOfferedLogIn() {
        // A stored e-mail with a token the back end rejects leaves the page signed out, which the
        // test waits for before logging in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("binnysAccountEmailAddress", "maria.lopez@example.com")
                .putString("binnysAccountToken", "expired").commit();
        EABaseMain main = enterStore("lakeview");
        View account = accountPage(main);
        waitUntil("the signed-out page", () -> account.findViewById(R.id.binnys_signed_out_container).getVisibility() == View.VISIBLE);
        ((TextView) account.findViewById(R.id.binnys_email_input)).setText("maria.lopez@example.com");
        ((TextView) account.findViewById(R.id.binnys_password_input)).setText("secret12");
        // A login with e-mail and password then shows the name the server holds for that e-mail.
        account.findViewById(R.id.binnys_login_button).performClick();
        waitUntil("the signed-in page", () -> "Maria Lopez".equals(shown(account, R.id.binnys_account_name)));
    }

    @Test
    public void anAccountOutsideTheUsKeepsItsCountryAndRegion() {
        EABaseMain main = enterStore("lakeview");
        View account = accountPage(main);
        EABinnysStoreCreateAccountModuleDialogFragment create = openCreateAccountForm(main, account);
        ((Spinner) create.getView().findViewById(R.id.binnys_country_input)).setSelection(1);
        // Index 1 of the country spinner is chosen just before, and the region is typed as free
        // text into the state or province field.
        sendAccountForm(create.getView(), R.id.binnys_email_input, "jo.roy@example.com", R.id.binnys_retype_email_input, "jo.roy@example.com",
                R.id.binnys_password_input, "secret12", R.id.binnys_retype_password_input, "secret12",
                R.id.binnys_first_name_input, "Jo", R.id.binnys_last_name_input, "Roy", R.id.binnys_phone_input, "416-555-0100",
                R.id.binnys_street_input, "1 King St", R.id.binnys_city_input, "Toronto", R.id.binnys_zipcode_input, "M5H 1A1",
                R.id.binnys_stateprov_input, "ON");
        waitUntil("the signed-in page", () -> "Jo Roy".equals(shown(account, R.id.binnys_account_name)));

        account.findViewById(R.id.binnys_edit_account_button).performClick();
        EABinnysStoreCreateAccountModuleDialogFragment edit = dialog(main, "CreateAccount");
        waitUntil("the user's data", () -> "Roy".equals(shown(edit.getView(), R.id.binnys_last_name_input)));
        // The edit form must get back the country picked by index 1, by its name, together with
        // the typed region.
        assertEquals("Canada", ((Spinner) edit.getView().findViewById(R.id.binnys_country_input)).getSelectedItem());
        assertEquals("ON", shown(edit.getView(), R.id.binnys_stateprov_input));
    }

    @Test
    public void anAccountThatCannotBeLoadedForEditingSaysSo() {
        // The test starts with a stored e-mail and a token the back end accepts, so the page shows
        // the name without a login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("binnysAccountEmailAddress", "lee.chan@example.com")
                .putString("binnysAccountToken", "t-100033").commit();
        EABaseMain main = enterStore("lakeview");
        View account = accountPage(main);
        waitUntil("the signed-in page", () -> "Lee Chan".equals(shown(account, R.id.binnys_account_name)));
        // Set only after the page is signed in, so the failure hits the user fetch that the edit
        // button starts, not the page's own load.
        backend.failNext = "/user/getUser";
        account.findViewById(R.id.binnys_edit_account_button).performClick();
        EABinnysStoreCreateAccountModuleDialogFragment edit = dialog(main, "CreateAccount");
        waitUntil("the error", () -> edit.getView().findViewById(R.id.binnys_generic_error).getVisibility() == View.VISIBLE);
        // ShadowDialog.getLatestDialog gives the last platform dialog shown; it must be closed
        // again once the error appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAgeCheckThatFailsSaysSo() {
        EABaseMain main = enterStore("lakeview");
        View account = accountPage(main);
        EABinnysStoreCreateAccountModuleDialogFragment create = openCreateAccountForm(main, account);
        // Set after the form is open, so the failure hits the age check that sending the form
        // starts.
        backend.failNext = "/user/checkAge";
        sendAccountForm(create.getView(), R.id.binnys_email_input, "kim.ng@example.com", R.id.binnys_retype_email_input, "kim.ng@example.com",
                R.id.binnys_password_input, "secret12", R.id.binnys_retype_password_input, "secret12",
                R.id.binnys_first_name_input, "Kim", R.id.binnys_last_name_input, "Ng", R.id.binnys_phone_input, "312-555-0101",
                R.id.binnys_street_input, "2 Main St", R.id.binnys_city_input, "Chicago", R.id.binnys_zipcode_input, "60601");
        waitUntil("the error", () -> create.getView().findViewById(R.id.binnys_generic_error).getVisibility() == View.VISIBLE);
        // As with the edit failure, the error shows inside the form and the latest dialog must no
        // longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
