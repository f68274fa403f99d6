package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The Accident Center row that searches the map for a hospital.
 */
public class EAAccidentCenterLocateHospitalItem extends EAObject {
    private String hospitalSearchQuery;

    public String getHospitalSearchQuery() {
        return hospitalSearchQuery;
    }
}
