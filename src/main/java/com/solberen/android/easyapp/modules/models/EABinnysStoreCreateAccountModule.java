package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The store module's data as the create and edit account screen reads it: the store server's base URL.
 */
public class EABinnysStoreCreateAccountModule extends EAWidget {
    private String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }
}
