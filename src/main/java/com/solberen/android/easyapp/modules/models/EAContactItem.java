package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * A location of the Contact module: its address, ways to reach it and where it lies.
 */
public class EAContactItem extends EAObject {
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    private String fax;
    private String hours;
    private String email;
    private String email2;
    private String website;
    private double latitude;
    private double longitude;

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getHours() {
        return hours;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail2() {
        return email2;
    }

    public String getWebsite() {
        return website;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The street on one line and "city, state zip" on the next, as HTML.
     */
    public String getHTMLFormattedAddress() {
        return android.text.TextUtils.htmlEncode(nonNull(address)) + "<br/>"
                + android.text.TextUtils.htmlEncode(cityLine());
    }

    /**
     * The location as a message: its name, address, phone and web site.
     */
    public String shareFormat() {
        StringBuilder text = new StringBuilder(nonNull(objectName)).append("\n").append(nonNull(address)).append("\n").append(cityLine());
        if (phone != null && phone.length() > 0) {
            text.append("\n").append(phone);
        }
        if (website != null && website.length() > 0) {
            text.append("\n").append(website);
        }
        return text.toString();
    }

    private String cityLine() {
        return nonNull(city) + (state == null ? "" : ", " + state) + (zip == null ? "" : " " + zip);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
