package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The store module's data as the store locator reads it: the store server's base URL.
 */
public class EABinnysStoreLocationModule extends EAWidget {
    private String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }
}
