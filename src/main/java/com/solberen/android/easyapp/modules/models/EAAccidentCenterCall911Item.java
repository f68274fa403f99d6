package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The Accident Center row that dials the emergency number.
 */
public class EAAccidentCenterCall911Item extends EAObject {
    private String phoneString;

    public String getPhoneString() {
        return phoneString;
    }
}
