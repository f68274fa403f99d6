package com.solberen.android.easyapp.base.fragments;

import android.support.v4.app.DialogFragment;

/**
 * Base of the module screens that show as dialogs.
 */
public abstract class EAUIDialogFragment extends DialogFragment {
}
