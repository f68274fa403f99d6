/*
 * Base for the store's full-screen dialogs. onStart sets the module id and class name before the
 * superclass starts. dataReceived keeps the apiUrl of an EABinnysStoreCartModule widget.
 * onCreateDialog gives a white, untitled, full-screen window. Subclasses inflate their own layout,
 * call setupToolbar, and send requests with postToStoreServer. They receive the parsed answer on
 * the main thread by overriding onStoreServerResponse. A request is only aimed correctly after
 * dataReceived has stored apiUrl.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewDialogFragment;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EABinnysStoreCartModule;

import org.json.JSONObject;


/**
 * The full-screen store dialogs that the cart opens (product page, cart log-in, checkout
 * confirmation): the store module's data (its apiUrl), the fake toolbar with a back button, and
 * POSTs to the store server.
 */
abstract class EABinnysStoreDialogFragment extends EASingleSectionListViewDialogFragment {
    /**
     * Base address of the store server, null until a cart module widget arrives in dataReceived.
     * postToStoreServer appends each path to it.
     */
    protected String apiUrl;

    @Override
    public void onStart() {
        // Set on every start before super.onStart(), so each store dialog reads the same module's
        // data whichever screen opened it.
        mModuleID = "93";
        mModuleClassName = "EABinnysStoreCartModule";
        super.onStart();
    }

    @Override
    public void dataReceived(EAWidget widget) {
        // Other widget types are ignored and leave apiUrl as it was.
        if (widget instanceof EABinnysStoreCartModule) {
            apiUrl = ((EABinnysStoreCartModule) widget).getApiUrl();
        }
    }

    @Override
    public String toHTML(EAObject dataObject) {
        // No HTML form of the data is produced for these dialogs.
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This empty full-size layout is only the initial content; the DialogFragment puts the
        // view returned by onCreateView into the dialog.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature has to come before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // getWindow can be null, hence the check. MATCH_PARENT in both directions with a white
        // background makes the dialog cover the screen like a page.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().getAttributes().windowAnimations = R.style.BinnysPopupAnimation;
        }
        return dialog;
    }

    /**
     * Colours the fake toolbar, gives it the title, and closes the dialog from its back button.
     */
    protected void setupToolbar(View view, String title) {
        // The colour comes from the virtual app's EANavigationBarTintColor setting, read through
        // mParentActivity, which must be set by the time the view is built.
        view.findViewById(R.id.binnys_fake_toolbar).setBackgroundColor(EAVirtualApp.getColorFromAppSetting(
                mParentActivity.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor")));
        ((TextView) view.findViewById(R.id.binnys_fake_toolbar_title)).setText(title);
        view.findViewById(R.id.binnys_fake_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * POSTs the body to apiUrl + path; the answer goes to onStoreServerResponse (null when the
     * call failed).
     */
    protected void postToStoreServer(final String path, JSONObject body) {
        // The request runs on a background thread. onPostExecute runs on the main thread, where
        // views may be touched.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // params[0] is the body's JSON text passed to execute below; path is captured from
                // the final parameter.
                return EANetworkingManager.postJson(apiUrl + path, params[0]);
            }

            @Override
            protected void onPostExecute(String response) {
                // If the fragment was detached while the request ran, the answer is dropped, so
                // subclasses never touch a view or context that is gone.
                if (!isAdded()) {
                    return;
                }
                JSONObject json = null;
                // A body that is not valid JSON is logged and passed on as null, the same as a
                // failed call.
                try {
                    json = response == null ? null : new JSONObject(response);
                } catch (Exception e) {
                    Log.e("ERROR", e.toString());
                }
                onStoreServerResponse(path, json);
            }
        }.execute(body.toString());
    }

    /**
     * Does nothing by default. Subclasses that post override it, and path tells them which request
     * answered.
     */
    protected void onStoreServerResponse(String path, JSONObject response) {
    }

    /**
     * Opens the cart over whatever shows.
     */
    static void openCart(FragmentActivity activity) {
        EABinnysStoreCartModuleDialogFragment.newInstance(new Bundle()).show(activity.getSupportFragmentManager(), "cart");
    }
}
