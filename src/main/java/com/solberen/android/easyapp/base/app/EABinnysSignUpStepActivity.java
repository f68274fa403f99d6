package com.solberen.android.easyapp.base.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.exceptions.EAExceptionHandler;
import com.solberen.android.easyapp.base.exceptions.EAFatalErrorException;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * The steps of the sign-up flow that come after the card check (confirm account, log in, choose
 * the store): each passes the "virtualAppBundle" it was handed on unchanged, and posts JSON to the
 * store server.
 */
public abstract class EABinnysSignUpStepActivity extends Activity {
    protected Bundle mVirtualAppBundle;
    protected EAProgressViewController mProgressViewController;

    /**
     * Reads the "virtualAppBundle" extra; false (after the fatal error) when it is missing.
     */
    protected boolean readVirtualAppBundle(Bundle savedInstanceState) {
        mVirtualAppBundle = savedInstanceState != null ? savedInstanceState.getBundle("virtualAppBundle")
                : getIntent().getBundleExtra("virtualAppBundle");
        if (mVirtualAppBundle == null || mVirtualAppBundle.getParcelable("mVirtualApp") == null) {
            EAExceptionHandler.handleEaException(this, new EAFatalErrorException("VirtualAppBundle was missing"));
            return false;
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("virtualAppBundle", mVirtualAppBundle);
    }

    /**
     * Opens the next step with these extras and the same "virtualAppBundle", and closes this one.
     */
    protected void goOn(Class<? extends Activity> next, Bundle extras) {
        hideProgress();
        Intent intent = new Intent(this, next);
        extras.putBundle("virtualAppBundle", mVirtualAppBundle);
        intent.replaceExtras(extras);
        startActivity(intent);
        finish();
    }

    protected void hideProgress() {
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
            mProgressViewController.dismissDialog();
        }
    }

    /**
     * POSTs the body to the store server's path under a progress view; the answer (null when the
     * call failed) goes to onStoreServerResponse.
     */
    protected void postToStoreServer(final String path, JSONObject body, String progressText) {
        mProgressViewController = new EAProgressViewController(this);
        mProgressViewController.setText(progressText);
        mProgressViewController.show();
        new StoreServerCall(path).execute(EAUtils.getStoreServerUrl(this) + path, body.toString());
    }

    protected abstract void onStoreServerResponse(String path, JSONObject response);

    private class StoreServerCall extends AsyncTask<String, Void, String> {
        private final String path;

        StoreServerCall(String path) {
            this.path = path;
        }

        @Override
        protected String doInBackground(String... params) {
            return EANetworkingManager.postJson(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String response) {
            hideProgress();
            JSONObject json = null;
            try {
                json = response == null ? null : new JSONObject(response);
            } catch (JSONException e) {
                Log.e("ERROR", e.toString());
            }
            onStoreServerResponse(path, json);
        }
    }
}
