/*
 * Stand-in for the Shopify Buy SDK 2.x (not served): a card to pay with, handed to the shop's card vault.
 * Read and written as the shop's JSON with plain Gson.
 */
package com.shopify.buy.model;

import com.google.gson.annotations.SerializedName;

public class CreditCard {
    private String number;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String month;
    private String year;
    @SerializedName("verification_value")
    private String verificationValue;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setVerificationValue(String verificationValue) {
        this.verificationValue = verificationValue;
    }
}
