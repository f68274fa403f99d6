package com.solberen.android.easyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.app.EABinnysCardCheckActivity;
import com.solberen.android.easyapp.base.app.EABinnysLocation2Activity;
import com.solberen.android.easyapp.base.app.EABinnysLocationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the store app ("2669", shipped in src/main/store-app/) from the launcher and follows it
 * from screen to screen.
 */
public abstract class BinnysTestSupport extends AppTestSupport {
    static final String STORE_APP = "src/main/store-app/";

    protected EABinnysCardCheckActivity launchStoreApp() {
        return launch(new Intent().putExtra("rootDirectoryPath", STORE_APP), EABinnysCardCheckActivity.class);
    }

    /** Waits for the activity to start the next screen, checks which, and sets that one up. */
    protected static <T extends Activity> T next(final Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        // (the system's permission request, which has no component, is not a screen of the app)
        waitUntil("the next screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A user's pause: the app's buttons ignore a tap within a second of the last one. */
    protected static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /**
     * A new user skips the sign-up, picks the store that the search finds first, and gets the
     * main screen.
     */
    protected EABaseMain enterStore(String search) {
        EABinnysCardCheckActivity check = launchStoreApp();
        tap(check, R.id.skip_and_shop);
        EABinnysLocationActivity location = next(check, EABinnysLocationActivity.class);
        TextView searchBox = (TextView) location.findViewById(R.id.binnys_location_search);
        searchBox.setText(search);
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        EABinnysLocation2Activity stores = next(location, EABinnysLocation2Activity.class);
        ListView list = (ListView) stores.findViewById(R.id.binnys_store_list);
        waitUntil("the stores", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        tapRow(list, 0);
        EABaseMain main = next(stores, EABaseMain.class);
        waitUntil("the store pages", () -> page(main, 4) != null && page(main, 0).getView() != null);
        return main;
    }

    protected static Fragment page(EABaseMain main, int position) {
        Fragment root = mainContent(main);
        return root == null ? null : root.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.tablayout_viewpager + ":" + position);
    }

    /** The dialog of that tag once it shows (a page's dialogs show beside the pages). */
    protected static <T extends Fragment> T dialog(EABaseMain main, String tag) {
        final Fragment[] found = new Fragment[1];
        waitUntil("the " + tag + " screen", () -> {
            found[0] = main.getSupportFragmentManager().findFragmentByTag(tag);
            if (found[0] == null && mainContent(main) != null) {
                found[0] = mainContent(main).getChildFragmentManager().findFragmentByTag(tag);
            }
            return found[0] != null && found[0].getView() != null;
        });
        @SuppressWarnings("unchecked") T dialog = (T) found[0];
        return dialog;
    }

    /** Fills the sign-up form (Register and Create Account share it) and sends it. */
    protected static void signUp(Activity form, String email, int birthYear) {
        type(form, R.id.binnys_email_input, email);
        type(form, R.id.binnys_password_input, "secret12");
        type(form, R.id.binnys_retypepassword_input, "secret12");
        type(form, R.id.binnys_firstname_input, "Sam");
        type(form, R.id.binnys_lastname_input, "Kowalski");
        type(form, R.id.binnys_phone_input, "312-555-0177");
        type(form, R.id.binnys_zipcode_input, "60657");
        ((DatePicker) form.findViewById(R.id.birthday_date_picker)).updateDate(birthYear, 2, 7);
        pause();
        tap(form, R.id.binnys_login_button);
    }
}
