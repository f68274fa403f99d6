/*
 * Wraps one ProgressDialog that shows an indeterminate spinner with a message, which starts as
 * "Loading...", and that the user cannot cancel. hide keeps the dialog so that show can bring it
 * back, while dismissDialog removes it.
 */
package com.solberen.android.easyapp.base.managers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a line of text over the screen while something loads.
 */
public class EAProgressViewController {
    private final ProgressDialog mDialog;

    public EAProgressViewController(Context context) {
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.setMessage("Loading...");
    }

    public void setText(String text) {
        mDialog.setMessage(text);
    }

    public void show() {
        mDialog.show();
    }

    public void hide() {
        mDialog.hide();
    }

    public void dismissDialog() {
        mDialog.dismiss();
    }

    public boolean isVisible() {
        return mDialog.isShowing();
    }
}
