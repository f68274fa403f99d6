package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * A group of attributes of a module's data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EATrait {
    private ArrayList<EAAttribute> attributes = new ArrayList<>();

    public ArrayList<EAAttribute> getAttributes() {
        return attributes;
    }
}
