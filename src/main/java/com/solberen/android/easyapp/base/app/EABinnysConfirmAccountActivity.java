/*
 * A sign-up step that fills its text from the "emailAddress" extra and, on Continue, moves to
 * EABinnysLoginActivity through goOn. goOn closes this screen and hands the same virtual app
 * bundle on.
 */
package com.solberen.android.easyapp.base.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberen.android.easyapp.R;

import org.json.JSONObject;

/**
 * The scanned or typed card belongs to an account: shows its masked e-mail address (the
 * "emailAddress" extra) and goes on to log in.
 */
public class EABinnysConfirmAccountActivity extends EABinnysSignUpStepActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binnys_confirm_account);
        // False means the fatal-error handler has already finished this screen, so no views are
        // wired.
        if (!readVirtualAppBundle(savedInstanceState)) {
            return;
        }
        // A missing extra fills the text's placeholder with an empty string.
        String emailAddress = getIntent().getStringExtra("emailAddress");
        ((TextView) findViewById(R.id.binnys_confirm_account_text)).setText(
                getString(R.string.binnysConfirmAccountText, emailAddress == null ? "" : emailAddress));
        findViewById(R.id.binnys_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goOn(EABinnysLoginActivity.class, new Bundle());
            }
        });
    }

    /**
     * This step sends nothing to the store server, so no answer ever arrives here.
     */
    @Override
    protected void onStoreServerResponse(String path, JSONObject response) {
    }
}
