/*
 * Drives the account tab: it inflates the layout, wires the login, create and edit actions, and
 * switches between the signed-out and signed-in containers. dataReceived must run first, because
 * it sets the API base URL and stores the countries and states. It then looks up the user with the
 * email and token kept in the default preferences. Every server call goes through AccountCall,
 * whose result feeds showUser.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.app.EABinnysFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysAccountModule;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * The account page: signed out, it offers logging in and creating an account; signed in, it shows
 * the user from /user/getUser and offers editing. It also writes the countries and states of its
 * module's data for the account form (preferences binnysCountries and binnysStates).
 */
public class EABinnysAccountModuleFragment extends EAUIFragment {
    /**
     * Base URL taken from the module data; until dataReceived sets it, user lookups show the
     * signed-out view.
     */
    private String apiUrl;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the listeners, showUser and AccountCall all look up views in it.
        view = inflater.inflate(R.layout.binnys_account, container, false);
        view.findViewById(R.id.binnys_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any earlier login error before a new attempt.
                view.findViewById(R.id.binnys_generic_error).setVisibility(View.GONE);
                try {
                    // The email is trimmed, but the password is sent exactly as typed.
                    new AccountCall("/user/login").execute(new JSONObject()
                            .put("userName", ((TextInputEditText) view.findViewById(R.id.binnys_email_input)).getText().toString().trim())
                            .put("password", ((TextInputEditText) view.findViewById(R.id.binnys_password_input)).getText().toString()));
                } catch (JSONException e) {
                    Log.e("ERROR", e.getMessage());
                }
            }
        });
        view.findViewById(R.id.binnys_create_account_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountForm(false);
            }
        });
        view.findViewById(R.id.binnys_edit_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountForm(true);
            }
        });
        return view;
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // The cast assumes the module's data was read as EABinnysAccountModule; any other widget
        // class throws here.
        EABinnysAccountModule module = (EABinnysAccountModule) widget;
        apiUrl = module.getApiUrl();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored as Gson JSON strings under binnysCountries and binnysStates for the account form
        // to read.
        settings.edit().putString("binnysCountries", new Gson().toJson(module.getCountries()))
                .putString("binnysStates", new Gson().toJson(module.getStates())).apply();
        // Uses the credentials saved by an earlier successful login; with none stored, the
        // signed-out view is shown.
        callGetUserFromDialogFragment(settings.getString("binnysAccountEmailAddress", null),
                settings.getString("binnysAccountToken", null), false);
    }

    private void openAccountForm(boolean isEditing) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEditing", isEditing);
        // The isEditing flag is true for the edit button and false for the create-account link.
        EABinnysStoreCreateAccountModuleDialogFragment form = EABinnysStoreCreateAccountModuleDialogFragment.newInstance(bundle);
        // Setting this fragment as the target, with request code 1, lets the dialog reach back to
        // it.
        form.setTargetFragment(this, 1);
        form.show(getFragmentManager(), "CreateAccount");
    }

    /**
     * Shows the signed-in user, or the signed-out choices when there are no credentials.
     */
    public void callGetUserFromDialogFragment(String emailAddress, String token, boolean isEditing) {
        // Any missing credential, or an API URL that is not yet set, shows the signed-out view
        // without a network call.
        if (emailAddress == null || token == null || apiUrl == null) {
            showUser(null);
            return;
        }
        try {
            // The request runs in the background; the answer reaches showUser through
            // AccountCall.onPostExecute.
            new AccountCall("/user/getUser").execute(new JSONObject().put("userName", emailAddress).put("token", token));
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    private void showUser(JSONObject user) {
        // Exactly one of the two containers is visible: the signed-out one for null, the signed-in
        // one otherwise.
        view.findViewById(R.id.binnys_signed_out_container).setVisibility(user == null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.binnys_signed_in_container).setVisibility(user == null ? View.GONE : View.VISIBLE);
        // optString yields an empty string for a missing key, so a user with no names shows a
        // single space.
        if (user != null) {
            ((TextView) view.findViewById(R.id.binnys_account_name)).setText(
                    user.optString("firstName") + " " + user.optString("lastName"));
            ((TextView) view.findViewById(R.id.binnys_account_email)).setText(user.optString("emailAddress"));
            ((TextView) view.findViewById(R.id.binnys_account_card)).setText(
                    getString(R.string.binnysAccountCard, user.optString("cardNumber")));
        }
    }

    /**
     * Scans from the first store page, which finds the product.
     */
    public void scanFromFragment() {
        EABinnysFragment binnysFragment = (EABinnysFragment) getParentFragment();
        // Switches the pager to the first page before looking that page up.
        binnysFragment.setCurrentPageToPosition(0);
        // This is the tag FragmentPagerAdapter gives the page at position 0. The store page must
        // already be created, or the lookup returns null.
        Fragment storePage = binnysFragment.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":0");
        ((EABinnysStoreModuleFragment) storePage).scanFromFragment();
    }

    private class AccountCall extends AsyncTask<JSONObject, Void, String> {
        /**
         * Selects both the endpoint and how onPostExecute treats the reply.
         */
        private final String path;

        AccountCall(String path) {
            this.path = path;
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            // apiUrl is read when the task runs and joined with the path, and the request JSON is
            // posted off the main thread.
            return EANetworkingManager.postJson(apiUrl + path, params[0].toString());
        }

        @Override
        protected void onPostExecute(String response) {
            // A fragment that is no longer attached has no activity for preferences or views, so
            // the reply is dropped.
            if (!isAdded()) {
                return;
            }
            JSONObject user = null;
            try {
                // A null reply, bad JSON, or a reply without a user object all leave user as null.
                user = response == null ? null : new JSONObject(response).getJSONObject("user");
            } catch (JSONException e) {
                Log.e("ERROR", e.toString());
            }
            // A successful login saves the email and token, which dataReceived reads on later
            // loads.
            if (path.equals("/user/login") && user != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("binnysAccountEmailAddress", user.optString("emailAddress"))
                        .putString("binnysAccountToken", user.optString("token")).apply();
            } else if (path.equals("/user/login")) {
                // A failed login shows the error, while a failed getUser only shows the signed-out
                // view.
                view.findViewById(R.id.binnys_generic_error).setVisibility(View.VISIBLE);
            }
            // Every reply ends here, so the page reflects the latest result.
            showUser(user);
        }
    }
}
