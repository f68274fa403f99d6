package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

import java.util.ArrayList;

/**
 * The account module's data: the store server's base URL and the countries and states that the
 * account form offers.
 */
public class EABinnysAccountModule extends EAWidget {
    private String apiUrl;
    private ArrayList<String> countries = new ArrayList<>();
    private ArrayList<String> states = new ArrayList<>();

    public String getApiUrl() {
        return apiUrl;
    }

    public ArrayList<String> getCountries() {
        return countries;
    }

    public ArrayList<String> getStates() {
        return states;
    }
}
