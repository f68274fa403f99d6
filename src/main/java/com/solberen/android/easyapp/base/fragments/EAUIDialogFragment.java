package com.solberen.android.easyapp.base.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * Base of the module screens that show as dialogs. On start it loads the data of the module that
 * mModuleID and mModuleClassName name (a subclass may set them before super.onStart) and hands
 * it to dataReceived, or null when it cannot be had.
 */
public abstract class EAUIDialogFragment extends DialogFragment {
    protected EABaseActivityInterface mParentActivity;
    protected String mModuleID;
    protected String mModuleClassName;
    protected String mModuleIdentifier;
    protected String mViewControllerIdentifier;
    protected boolean mAlwaysShowHomeArrowOverride = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mParentActivity = (EABaseActivityInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (mModuleID == null) {
            mModuleID = args.getString("moduleID");
        }
        if (mModuleClassName == null) {
            mModuleClassName = args.getString("moduleClassName");
        }
        mModuleIdentifier = args.getString("moduleIdentifier");
        mViewControllerIdentifier = getClass().getSimpleName();
        mAlwaysShowHomeArrowOverride = mAlwaysShowHomeArrowOverride || args.getBoolean("mAlwaysShowHomeArrow");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAlwaysShowHomeArrowOverride) {
            mParentActivity.homeButtonShowArrow();
        }
        if (mModuleID != null) {
            EAWidget.request(getActivity(), mParentActivity.getCurrentVirtualApp().getVirtualAppID(), mModuleID, mModuleClassName, new EAWidget.Receiver() {
                @Override
                public void widgetReceived(EAWidget widget) {
                    if (isAdded()) {
                        dataReceived(widget);
                    }
                }
            });
        }
    }

    /**
     * Receives the module's data, or null when it could not be had.
     */
    public abstract void dataReceived(EAWidget widget);

    /**
     * Gives the screen's view the module's background colour.
     */
    public void styleFragment(View view) {
        String background = mParentActivity.getCurrentVirtualApp().getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EATableCellBackgroundColor");
        if (background != null) {
            view.setBackgroundColor(EAVirtualApp.getColorFromAppSetting(background));
        }
    }
}
