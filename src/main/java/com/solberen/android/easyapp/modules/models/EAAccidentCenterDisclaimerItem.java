package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The Accident Center row that shows the disclaimer.
 */
public class EAAccidentCenterDisclaimerItem extends EAObject {
    private String disclaimerText;

    public String getDisclaimerText() {
        return disclaimerText;
    }
}
