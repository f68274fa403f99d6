/*
 * Shows one switch whose state mirrors GCM registration. onCreateView starts it from whether a
 * registration ID is stored, and a user toggle asks GCM to register or unregister. The host then
 * calls didRegister or didUnregister with GCM's answer. showPushState sets the switch with its
 * listener detached, so these updates do not start another registration request.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.gcm.GCMRegistrar;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * Settings: whether the device takes push messages. Turning it on or off asks GCM; the switch
 * follows GCM's answer, which the host passes on through didRegister and didUnregister.
 */
public class EASettingsModuleFragment extends EAUIFragment implements CompoundButton.OnCheckedChangeListener {
    private CompoundButton mPushSwitch;

    public EASettingsModuleFragment() {
        mDataOverride = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ea_settings, container, false);
        mPushSwitch = (CompoundButton) view.findViewById(R.id.ea_settings_push);
        // An empty registration ID means the device is not registered, so the switch starts off.
        showPushState(GCMRegistrar.getRegistrationId(getActivity()).length() > 0);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
        } else {
            GCMRegistrar.unregister(getActivity());
        }
    }

    private void showPushState(boolean registered) {
        // mPushSwitch is null before onCreateView, so an answer from GCM that comes earlier
        // changes nothing on screen.
        if (mPushSwitch != null) {
            mPushSwitch.setOnCheckedChangeListener(null);
            mPushSwitch.setChecked(registered);
            mPushSwitch.setOnCheckedChangeListener(this);
        }
    }

    public void didRegister() {
        showPushState(true);
    }

    public void didUnregister() {
        showPushState(false);
    }

    @Override
    public void dataReceived(EAWidget widget) {
    }
}
