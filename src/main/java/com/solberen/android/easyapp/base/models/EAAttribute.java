/*
 * Holds one attribute's name and value as read from JSON; JSON keys other than these two are
 * ignored.
 */
package com.solberen.android.easyapp.base.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One named value of a trait.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EAAttribute {
    private String attributeName;
    private String attributeValue;

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }
}
