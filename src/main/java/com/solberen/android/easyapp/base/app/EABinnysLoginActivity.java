/*
 * Sends the typed e-mail (trimmed) and password (as typed) to /user/login through
 * postToStoreServer. An answer carrying both "status" and "message" is an error and is shown in
 * the generic error view. Otherwise the user's e-mail address and token go into the default shared
 * preferences, and the account's postal code is handed to EABinnysLocation2Activity as its
 * "address" extra.
 */
package com.solberen.android.easyapp.base.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.TextView;

import com.solberen.android.easyapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with e-mail and password (/user/login); the account's e-mail and token are stored, and
 * the stores near the account's zip code are offered next.
 */
public class EABinnysLoginActivity extends EABinnysSignUpStepActivity {
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binnys_login);
        if (!readVirtualAppBundle(savedInstanceState)) {
            return;
        }
        emailInput = (TextInputEditText) findViewById(R.id.binnys_email_input);
        passwordInput = (TextInputEditText) findViewById(R.id.binnys_password_input);
        findViewById(R.id.binnys_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any error left from an earlier attempt before the new request.
                findViewById(R.id.binnys_generic_error).setVisibility(View.GONE);
                try {
                    postToStoreServer("/user/login", new JSONObject()
                            .put("userName", emailInput.getText().toString().trim())
                            .put("password", passwordInput.getText().toString()), "Logging in...");
                } catch (JSONException e) {
                    // put with literal keys and string values does not throw, so this branch is
                    // not expected.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @Override
    protected void onStoreServerResponse(String path, JSONObject response) {
        TextView error = (TextView) findViewById(R.id.binnys_generic_error);
        try {
            // A null response (failed call or non-JSON text) keeps the error view's current text.
            // An error answer replaces that text with the server's message.
            if (response == null || (response.has("status") && response.has("message"))) {
                if (response != null) {
                    error.setText(response.getString("message"));
                }
                error.setVisibility(View.VISIBLE);
                return;
            }
            // Any missing field of the user object lands in the catch below and shows the error
            // view.
            JSONObject user = response.getJSONObject("user");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("binnysAccountEmailAddress", user.getString("emailAddress"));
            editor.putString("binnysAccountToken", user.getString("token"));
            editor.apply();
            Bundle extras = new Bundle();
            // The zip code becomes the address the next step searches near.
            extras.putString("address", user.getJSONObject("address").getString("postalCode"));
            goOn(EABinnysLocation2Activity.class, extras);
        } catch (JSONException e) {
            error.setVisibility(View.VISIBLE);
        }
    }
}
