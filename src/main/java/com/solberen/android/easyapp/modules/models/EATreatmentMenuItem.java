package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A treatment of the Treatment Menu module.
 */
public class EATreatmentMenuItem extends EAObject {
    private String price;

    public String getPrice() {
        return price;
    }
}
