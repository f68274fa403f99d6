package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;

/**
 * One of the app's social accounts: the network ("facebook", "twitter", "instagram" or "youtube")
 * and the account's name there.
 */
public class EASocialAccount extends EAObject {
    private String accountType;
    private String accountName;

    public String getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }
}
