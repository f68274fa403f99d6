/*
 * Walks each way into the store app, from the card check screen to the main screen, and the errors
 * along each path. Card scans are simulated by granting the camera and answering the scanner's
 * launch with a result. Typed cards, logins, new accounts and address searches go through the
 * activities each screen starts, taken in turn with next(). Several tests write unreachable or
 * fieldless store-server URLs into preferences, or hand-built root folders into intent extras, and
 * then expect either an error view with the latest dialog hidden or the next screen still open. A
 * completed path ends when the main screen shows the store fragment with the expected home store
 * in preferences.
 */
package com.solberen.android.easyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.app.EABaseSplash;
import com.solberen.android.easyapp.base.app.EABinnysBarcodeManualInputActivity;
import com.solberen.android.easyapp.base.app.EABinnysCardCheckActivity;
import com.solberen.android.easyapp.base.app.EABinnysConfirmAccountActivity;
import com.solberen.android.easyapp.base.app.EABinnysCreateAccountActivity;
import com.solberen.android.easyapp.base.app.EABinnysFragment;
import com.solberen.android.easyapp.base.app.EABinnysLocation2Activity;
import com.solberen.android.easyapp.base.app.EABinnysLocationActivity;
import com.solberen.android.easyapp.base.app.EABinnysLoginActivity;
import com.solberen.android.easyapp.base.app.EABinnysRegisterActivity;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store app's sign-up paths, from the launcher into the main screen, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class BinnysSignUpTest extends BinnysTestSupport {

    /** Taps "yes, I have a card" with the camera allowed and hands the scanner's answer back. */
    private static void scan(EABinnysCardCheckActivity check, String contents) {
        // With the camera already granted, the yes button goes to the scanner instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(check, R.id.yes_button);
        Intent scanner = shadowOf(check).getNextStartedActivityForResult().intent;
        // The same launch is also taken off the plain started-activity queue, so it does not
        // linger there ahead of the screen that follows.
        shadowOf(check).getNextStartedActivity();
        // Only the class name of the launched scanner is checked.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        // A null contents stands for a cancelled scan, sent back as RESULT_CANCELED with no data;
        // otherwise RESULT_OK carries the contents under SCAN_RESULT.
        shadowOf(check).receiveResult(scanner, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents));
    }

    private static void assertMainWithHomeStore(Activity last, String store) {
        EABaseMain main = next(last, EABaseMain.class);
        // Waits until the main content is the store fragment, then checks the home store name
        // saved in preferences.
        waitUntil("the store app's main screen", () -> mainContent(main) instanceof EABinnysFragment);
        assertEquals(store, pref("binnysHomeStoreName"));
        // the app's folder and the app itself come all the way
        assertEquals(STORE_APP, main.getRootResourceDirectory());
        // 2669 is the same physical app id that the test folders below name in their
        // bootstrap.json.
        assertEquals("2669", main.getCurrentVirtualApp().getVirtualAppID());
    }

    @Test
    public void scannedCardWithoutAccountRegistersIntoTheMainScreen() {
        EABinnysCardCheckActivity check = launchStoreApp();
        scan(check, "%B41000000011?");
        EABinnysRegisterActivity register = next(check, EABinnysRegisterActivity.class);
        // the account's name and birthday are filled in; its missing e-mail is left to type
        TextView email = (TextView) register.findViewById(R.id.binnys_email_input);
        assertEquals("Dana", ((TextView) register.findViewById(R.id.binnys_firstname_input)).getText().toString());
        assertTrue(email.isEnabled() && email.getText().length() == 0);
        // signUp sends the form with this e-mail and birth year 1990, and the account ends with
        // Lakeview as its home store.
        signUp(register, "sam.k@example.com", 1990);
        assertMainWithHomeStore(register, "Lakeview");
        assertEquals("sam.k@example.com", pref("binnysAccountEmailAddress"));
    }

    @Test
    public void typedCardOfAnAccountConfirmsItAndLogsIn() {
        EABinnysCardCheckActivity check = launchStoreApp();
        tap(check, R.id.yes_button);
        // The camera is not granted here; a denied permission result is fed straight to the
        // activity, which sends the user to type the card.
        check.onRequestPermissionsResult(EABinnysCardCheckActivity.MY_PERMISSIONS_REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        EABinnysBarcodeManualInputActivity input = next(check, EABinnysBarcodeManualInputActivity.class);
        type(input, R.id.binnys_cardnumber_input, "41000000022");
        tap(input, R.id.binnys_login_button);
        EABinnysConfirmAccountActivity confirm = next(input, EABinnysConfirmAccountActivity.class);
        assertTrue(((TextView) confirm.findViewById(R.id.binnys_confirm_account_text)).getText().toString().contains("m***@example.com"));
        tap(confirm, R.id.binnys_continue_button);
        EABinnysLoginActivity login = next(confirm, EABinnysLoginActivity.class);
        type(login, R.id.binnys_email_input, "maria.lopez@example.com");
        type(login, R.id.binnys_password_input, "secret12");
        tap(login, R.id.binnys_login_button);
        // Logging in leads to the store list, whose first row must be Evanston, and Evanston
        // becomes the home store.
        EABinnysLocation2Activity stores = next(login, EABinnysLocation2Activity.class);
        assertMainWithHomeStore(chooseStore(stores, 0, "Evanston"), "Evanston");
        // Only the token's presence is checked, not its value.
        assertTrue(pref("binnysAccountToken") != null);
    }

    @Test
    public void newAccountIsCreatedIntoTheMainScreen() {
        EABinnysCardCheckActivity check = launchStoreApp();
        // The create-account link skips the card entirely.
        tap(check, R.id.create_account_link);
        EABinnysCreateAccountActivity create = next(check, EABinnysCreateAccountActivity.class);
        signUp(create, "new.user@example.com", 1985);
        assertMainWithHomeStore(create, "Lakeview");
        assertEquals("new.user@example.com", pref("binnysAccountEmailAddress"));
    }

    @Test
    public void skipLeadsToTheStoreChoiceByAddress() {
        EABinnysCardCheckActivity check = launchStoreApp();
        tap(check, R.id.skip_and_shop);
        EABinnysLocationActivity location = next(check, EABinnysLocationActivity.class);
        TextView search = (TextView) location.findViewById(R.id.binnys_location_search);
        search.setText("oak park");
        // Firing the search action on the box, as the keyboard would, starts the address search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        EABinnysLocation2Activity stores = next(location, EABinnysLocation2Activity.class);
        assertMainWithHomeStore(chooseStore(stores, 0, "Oak Park"), "Oak Park");
    }

    private static Activity chooseStore(EABinnysLocation2Activity stores, int position, String name) {
        ListView list = (ListView) stores.findViewById(R.id.binnys_store_list);
        // Waits for a non-empty list, checks that the row's text starts with the expected store
        // name, taps it and returns the list activity, since that activity starts the main screen.
        waitUntil("the stores", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter().getItem(position).toString().startsWith(name));
        tapRow(list, position);
        return stores;
    }

    @Test
    public void underTwentyOneIsRefusedAndATakenEmailIsShown() {
        EABinnysCardCheckActivity check = launchStoreApp();
        tap(check, R.id.create_account_link);
        EABinnysCreateAccountActivity create = next(check, EABinnysCreateAccountActivity.class);
        // A 2012 birth year is turned away by the age check with its own error view.
        signUp(create, "young@example.com", 2012);
        View tooYoung = create.findViewById(R.id.binnys_age_too_young_input_error);
        waitUntil("the age check", () -> tooYoung.getVisibility() == View.VISIBLE);

        // The same form is sent again with an adult year but an e-mail that already has an
        // account; the server's message shows in the generic error and no screen is started.
        signUp(create, "maria.lopez@example.com", 1980);
        TextView error = (TextView) create.findViewById(R.id.binnys_generic_error);
        waitUntil("the save", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("An account with this e-mail address already exists.", error.getText().toString());
        assertEquals(null, shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void unknownCardAndCancelledScanLeadToTypingTheCard() {
        EABinnysCardCheckActivity check = launchStoreApp();
        // A cancelled scan goes straight to typing the card.
        scan(check, null);
        EABinnysBarcodeManualInputActivity input = next(check, EABinnysBarcodeManualInputActivity.class);
        // 12345 matches no card, so the lookup shows the inline error and the screen stays open.
        type(input, R.id.binnys_cardnumber_input, "12345");
        tap(input, R.id.binnys_login_button);
        View error = input.findViewById(R.id.binnys_manual_input_error);
        waitUntil("the card lookup", () -> error.getVisibility() == View.VISIBLE);

        check = launchStoreApp();
        // A scanned card that is not found also lands on typing the card.
        scan(check, "%B99999999999?");
        next(check, EABinnysBarcodeManualInputActivity.class);
    }

    /** A server that cannot be reached. */
    private static final String CLOSED_PORT = "http://127.0.0.1:1";

    /** The store's server for the requests from now on. */
    private static void storeServerAt(String url) {
        // commit() is synchronous, and the tests rely on requests made after this point reading
        // the new URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(EAUtils.PREF_STORE_SERVER_URL, url).commit();
    }

    /**
     * The stand-in's push registration, which answers any POST with {"status":"ok"}: a reply
     * without the fields asked for.
     */
    private static String answerWithoutFields() {
        return backend.getBaseUrl() + "/1/push";
    }

    /** The error shows and the progress view is gone. */
    private static void assertErrorShown(Activity screen, int errorId) {
        View error = screen.findViewById(errorId);
        // Waits for the error view, then checks that the latest dialog is hidden; this assumes
        // some dialog was shown earlier in the test.
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The registration form of a card, opened without an incomplete user: the whole form. */
    private EABinnysRegisterActivity registerCard() {
        // The intent is the one the card check screen was launched with, plus a card number. The
        // form is built straight from it, so no card lookup runs and no incomplete user comes
        // along.
        Intent intent = launchStoreApp().getIntent().putExtra("cardNumber", "41000000099");
        return Robolectric.buildActivity(EABinnysRegisterActivity.class, intent).setup().get();
    }

    /**
     * Sends the form; the form's values go out when the age check answers, so the zip typed then,
     * a digit short (no store near it), is the one saved.
     */
    private static void signUpWithoutAStoreNear(Activity form, String email) {
        signUp(form, email, 1985);
        type(form, R.id.binnys_zipcode_input, "6065");
        assertErrorShown(form, R.id.binnys_generic_error);
    }

    @Test
    public void theDarkBarGivesTheCardScreensTheDarkTheme() {
        // the store app's bar (#B71C1C) is dark, so the text is light
        EABinnysCardCheckActivity check = launchStoreApp();
        // A red channel above 0x80 stands for light text on the dark bar; the title here and the
        // manual input's return link are both checked.
        assertTrue(Color.red(((TextView) check.findViewById(R.id.screen_title)).getCurrentTextColor()) > 0x80);
        scan(check, null);
        EABinnysBarcodeManualInputActivity input = next(check, EABinnysBarcodeManualInputActivity.class);
        assertTrue(Color.red(((TextView) input.findViewById(R.id.return_link)).getCurrentTextColor()) > 0x80);
    }

    @Test
    public void aFolderWithoutItsAppsStillOpensTheCardInput() throws Exception {
        File root = Files.createTempDirectory("noapps").toFile();
        // The folder holds only a bootstrap.json naming app 2669 with the physical layout, and no
        // apps folder.
        Files.write(new File(root, "bootstrap.json").toPath(), "{\"physicalAppId\":\"2669\",\"appLayout\":\"physical\"}".getBytes("UTF-8"));
        Intent intent = launchStoreApp().getIntent().putExtra("rootDirectoryPath", root + "/");
        // The manual input screen must still open and not finish at once.
        assertFalse(Robolectric.buildActivity(EABinnysBarcodeManualInputActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void aBootstrapWithoutItsLayoutOpensTheSignUp() throws Exception {
        File root = Files.createTempDirectory("nolayout").toFile();
        // Here the bootstrap names no appLayout, and apps is a symbolic link to the test store
        // app's apps folder.
        Files.write(new File(root, "bootstrap.json").toPath(), "{\"physicalAppId\":\"2669\"}".getBytes("UTF-8"));
        Files.createSymbolicLink(new File(root, "apps").toPath(), new File(STORE_APP, "apps").getAbsoluteFile().toPath());
        // The card check screen is launched on this folder through its root path extra.
        EABinnysCardCheckActivity check = launch(new Intent().putExtra("rootDirectoryPath", root + "/"), EABinnysCardCheckActivity.class);
        tap(check, R.id.create_account_link);
        assertFalse(next(check, EABinnysCreateAccountActivity.class).isFinishing());
    }

    @Test
    public void aCardWithoutAnIncompleteUserOpensTheWholeForm() {
        EABinnysRegisterActivity register = registerCard();
        // Without an incomplete user, the password field is part of the form too.
        assertEquals(View.VISIBLE, register.findViewById(R.id.binnys_password_container).getVisibility());
    }

    @Test
    public void aFailedOrFieldlessAgeCheckShowsTheError() {
        EABinnysRegisterActivity register = registerCard();
        // First, the age check cannot reach the server at all.
        storeServerAt(CLOSED_PORT);
        signUp(register, "card.holder@example.com", 1990);
        assertErrorShown(register, R.id.binnys_generic_error);

        // Then a fresh form gets a reply that lacks the expected fields; both cases must end in
        // the generic error.
        register = registerCard();
        storeServerAt(answerWithoutFields());
        signUp(register, "card.holder@example.com", 1990);
        assertErrorShown(register, R.id.binnys_generic_error);
    }

    @Test
    public void aZipWithoutAStoreShowsTheErrorAfterTheAccountIsSaved() {
        // A zip with no store near it is tried once from a card's registration form and once from
        // account creation.
        signUpWithoutAStoreNear(registerCard(), "card.typo@example.com");
        EABinnysCardCheckActivity check = launchStoreApp();
        tap(check, R.id.create_account_link);
        signUpWithoutAStoreNear(next(check, EABinnysCreateAccountActivity.class), "new.typo@example.com");
    }

    @Test
    public void cardLookupsThatFailLeadToTypingTheCardOrShowItsError() {
        EABinnysCardCheckActivity check = launchStoreApp();
        // A lookup that cannot reach the server falls back to typing the card.
        storeServerAt(CLOSED_PORT);
        scan(check, "%B41000000022?");
        next(check, EABinnysBarcodeManualInputActivity.class);

        check = launchStoreApp();
        // A reply without the fields also falls back after a scan, and typing the same card then
        // shows the inline error.
        storeServerAt(answerWithoutFields());
        scan(check, "%B41000000022?");
        EABinnysBarcodeManualInputActivity input = next(check, EABinnysBarcodeManualInputActivity.class);
        type(input, R.id.binnys_cardnumber_input, "41000000022");
        tap(input, R.id.binnys_login_button);
        assertErrorShown(input, R.id.binnys_manual_input_error);
    }

    @Test
    public void theLocationScreenTakesTheAppsDarkThemeAndOpensWithABootstrapThatNamesNoLayout() throws Exception {
        // The folder is made under target in the working directory, which must already exist.
        Path root = Files.createTempDirectory(Paths.get("target"), "store");
        // The bootstrap names app 2669 without a layout, and only that app's config.json is copied
        // over.
        Files.write(root.resolve("bootstrap.json"), "{\"physicalAppId\": \"2669\"}".getBytes());
        Files.createDirectories(root.resolve("apps/2669"));
        Files.copy(Paths.get(STORE_APP, "apps/2669/config.json"), root.resolve("apps/2669/config.json"));
        String path = root + "/";
        // The virtual app bundle is read from the new folder and passed to the location screen
        // together with the folder's path.
        Intent intent = new Intent().putExtra("rootDirectoryPath", path)
                .putExtra("virtualAppBundle", EABaseSplash.readVirtualAppBundle(RuntimeEnvironment.getApplication(), path));

        EABinnysLocationActivity location = Robolectric.buildActivity(EABinnysLocationActivity.class, intent).setup().get();
        // The search box's text is plain white under the dark theme.
        assertEquals(Color.WHITE, ((TextView) location.findViewById(R.id.binnys_location_search)).getCurrentTextColor());
    }
}
