package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * Declared for the store app's tab bar, which names it; its screen comes with its own issue.
 */
public class EABinnysAccountModuleFragment extends EAUIFragment {
    public EABinnysAccountModuleFragment() {
        mDataOverride = true;
    }

    @Override
    public void dataReceived(EAWidget widget) {
    }

    public void scanFromFragment() {
    }
}
