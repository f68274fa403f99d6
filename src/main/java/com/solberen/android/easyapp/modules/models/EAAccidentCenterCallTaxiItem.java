package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The Accident Center row that dials a taxi.
 */
public class EAAccidentCenterCallTaxiItem extends EAObject {
    private String taxiPhoneNumber;

    public String getTaxiPhoneNumber() {
        return taxiPhoneNumber;
    }
}
