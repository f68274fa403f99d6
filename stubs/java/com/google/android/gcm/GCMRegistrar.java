/*
 * Stand-in for the GCM client helper (gcm.jar is not served and the GCM service is shut down).
 * The registration id is kept in the app's own preferences. Since no GCM service answers,
 * register and unregister deliver the service's answer to the app themselves, as the
 * REGISTRATION broadcast that GCMBroadcastReceiver passes to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        context.sendBroadcast(registrationAnswer(context).putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    public static void unregister(Context context) {
        context.sendBroadcast(registrationAnswer(context).putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName()));
    }

    private static Intent registrationAnswer(Context context) {
        return new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName());
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
