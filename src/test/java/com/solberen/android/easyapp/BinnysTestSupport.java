package com.solberen.android.easyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABinnysCardCheckActivity;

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
        waitUntil("the next screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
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
        // the button ignores a second tap within a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tap(form, R.id.binnys_login_button);
    }
}
