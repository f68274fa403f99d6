package com.solberen.android.easyapp.base.utilities.general;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;

/**
 * Small helpers shared by the activities and fragments.
 */
public class EAUtils {
    /**
     * Preference that overrides the shipped API proxy URL (R.string.ea_api_proxy_url).
     */
    public static final String PREF_API_PROXY_URL = "eaApiProxyUrl";
    /**
     * Preference that overrides the Shopify shops' domain (R.string.ea_shopify_shop_domain); a
     * value with a scheme, such as "http://127.0.0.1:8080", is used as it is.
     */
    public static final String PREF_SHOPIFY_SHOP_DOMAIN = "eaShopifyShopDomain";
    /**
     * Preference that overrides the shipped store server URL (R.string.binnys_store_server_url).
     */
    public static final String PREF_STORE_SERVER_URL = "binnysStoreServerUrl";
    private static final String PREF_REGISTERED_APP_VERSION = "eaRegisteredAppVersion";
    private static final String PREF_ROOT_DIRECTORY_PATH = "eaRootDirectoryPath";

    /**
     * The API proxy's base URL without a trailing slash.
     */
    public static String getBaseAPIProxyUrl(Context context) throws FailedToResolveSolberenUrlException {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_API_PROXY_URL, context.getString(R.string.ea_api_proxy_url));
        if (url == null || url.trim().length() == 0) {
            throw new FailedToResolveSolberenUrlException("No API proxy URL is set");
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The domain of the Shopify shop of that name, for its Buy client.
     */
    public static String getShopifyShopDomain(Context context, String shop) {
        String domain = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SHOPIFY_SHOP_DOMAIN, null);
        return domain != null && domain.trim().length() > 0 ? domain.trim() : context.getString(R.string.ea_shopify_shop_domain, shop);
    }

    /**
     * The store server's base URL, without a trailing slash.
     */
    public static String getStoreServerUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_STORE_SERVER_URL, context.getString(R.string.binnys_store_server_url)).trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The "rootDirectoryPath" extra: the top-level one, else the one inside "virtualAppBundle".
     */
    public static String getRootDirectoryPath(Intent intent) {
        Bundle appBundle = intent.getBundleExtra("virtualAppBundle");
        String path = intent.getStringExtra("rootDirectoryPath");
        return path == null && appBundle != null ? appBundle.getString("rootDirectoryPath") : path;
    }

    /**
     * Perceived brightness of a colour on a 0-255 scale.
     */
    public static double calculateLuminanceOfAColor(int color) {
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    }

    /**
     * The app version that the push registration was made with, or null when none was made.
     */
    public static String getRegisteredAppVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_REGISTERED_APP_VERSION, null);
    }

    /**
     * Records the app version that the push registration was made with; null forgets it.
     */
    public static void setRegisteredAppVersion(Context context, String version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_REGISTERED_APP_VERSION, version).apply();
    }

    /**
     * The folder that the launcher last started the app from, or null for the assets.
     */
    public static String getStartedRootDirectoryPath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ROOT_DIRECTORY_PATH, null);
    }

    public static void setStartedRootDirectoryPath(Context context, String rootDirectoryPath) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ROOT_DIRECTORY_PATH, rootDirectoryPath).apply();
    }

    public static boolean isGoogleMapsInstalled(Context context) {
        return isInstalled(context, "com.google.android.apps.maps");
    }

    public static boolean isGooglePlayServicesInstalled(Context context) {
        return isInstalled(context, "com.google.android.gms");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
