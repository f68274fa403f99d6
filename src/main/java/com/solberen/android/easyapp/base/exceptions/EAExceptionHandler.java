package com.solberen.android.easyapp.base.exceptions;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports a fatal error to the user and closes the screen that met it.
 */
public class EAExceptionHandler {
    public static void handleEaException(Activity activity, EAFatalErrorException e) {
        Log.e("EA_LOGGING", "Fatal error: " + e.getMessage(), e);
        Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
