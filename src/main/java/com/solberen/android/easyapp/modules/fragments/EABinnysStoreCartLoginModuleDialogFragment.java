/*
 * Handles checkout for a shopper who is not signed in, using three buttons. The log-in button
 * POSTs the trimmed e-mail and the password to the store server's /user/login path. The answer
 * arrives in onStoreServerResponse, which either shows the generic error or stores the account's
 * e-mail and token in the default shared preferences. The create-account and guest buttons open
 * their own dialogs, each with this fragment as target and request code 1. After a successful
 * log-in the dialog closes and clicks its target fragment's binnys_cart_button, so the opener must
 * be set as target for checkout to go on.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solberen.android.easyapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout while signed out: log in (then the cart's checkout goes on), create an account, or go
 * on as a guest to the name screen.
 */
public class EABinnysStoreCartLoginModuleDialogFragment extends EABinnysStoreDialogFragment {
    /**
     * Kept so the click listeners and the asynchronous server answer can reach the inputs and the
     * error text; it is set in onCreateView before any request can be sent.
     */
    private View view;

    public static EABinnysStoreCartLoginModuleDialogFragment newInstance(Bundle b) {
        EABinnysStoreCartLoginModuleDialogFragment frag = new EABinnysStoreCartLoginModuleDialogFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override
    public int getLayoutId() {
        return R.layout.binnys_cart_login;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getLayoutId(), container, false);
        setupToolbar(view, getString(R.string.binnysStoreCheckout,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString("binnysCurrentStoreName", null)));
        view.findViewById(R.id.binnys_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error left by an earlier failed attempt before the new request goes
                // out.
                view.findViewById(R.id.binnys_generic_error).setVisibility(View.GONE);
                try {
                    // The e-mail is trimmed, but the password is sent exactly as typed, so leading
                    // or trailing spaces in it are kept.
                    postToStoreServer("/user/login", new JSONObject()
                            .put("userName", ((TextInputEditText) view.findViewById(R.id.binnys_email_input)).getText().toString().trim())
                            .put("password", ((TextInputEditText) view.findViewById(R.id.binnys_password_input)).getText().toString()));
                } catch (JSONException e) {
                    // With string values, put cannot hit a bad number, so a JSONException here is
                    // treated as a programming error rather than shown to the user.
                    throw new IllegalStateException(e);
                }
            }
        });
        view.findViewById(R.id.binnys_create_account_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Marks that the create-account dialog was opened from checkout rather than from
                // elsewhere.
                bundle.putBoolean("fromCheckout", true);
                EABinnysStoreCreateAccountModuleDialogFragment form = EABinnysStoreCreateAccountModuleDialogFragment.newInstance(bundle);
                // The target and request code 1 let the new dialog reach back to this one.
                form.setTargetFragment(EABinnysStoreCartLoginModuleDialogFragment.this, 1);
                form.show(getActivity().getSupportFragmentManager(), "CreateAccount");
            }
        });
        view.findViewById(R.id.binnys_guest_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest path goes straight to the name screen with empty arguments; no server
                // call is made here.
                EABinnysStoreCheckoutNameModuleDialogFragment name = EABinnysStoreCheckoutNameModuleDialogFragment.newInstance(new Bundle());
                name.setTargetFragment(EABinnysStoreCartLoginModuleDialogFragment.this, 1);
                name.show(getActivity().getSupportFragmentManager(), "checkoutname");
            }
        });
        return view;
    }

    /**
     * A log-in keeps the account's e-mail and token, closes this screen and checks out again.
     */
    @Override
    protected void onStoreServerResponse(String path, JSONObject response) {
        // A null response counts as a failed log-in, and so does a response without a user object.
        // postToStoreServer gives null both for a failed call and for a body that is not JSON.
        JSONObject user = response == null ? null : response.optJSONObject("user");
        if (user == null) {
            view.findViewById(R.id.binnys_generic_error).setVisibility(View.VISIBLE);
            return;
        }
        // optString gives an empty string for a missing field. commit writes synchronously, so the
        // token is stored before the cart button is clicked below.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("binnysAccountEmailAddress", user.optString("emailAddress"))
                .putString("binnysAccountToken", user.optString("token")).commit();
        dismiss();
        // Clicking the target's cart button runs checkout again now that an account is stored. The
        // null checks skip this when there is no target or its view is gone.
        if (getTargetFragment() != null && getTargetFragment().getView() != null) {
            getTargetFragment().getView().findViewById(R.id.binnys_cart_button).performClick();
        }
    }
}
