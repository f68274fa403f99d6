package com.solberen.android.easyapp.base.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solberen.android.easyapp.base.exceptions.FailedToResolveSolberenUrlException;
import com.solberen.android.easyapp.base.interfaces.EANetworkingManagerPostCallback;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Push messages: the device's registration with the API proxy, and the messages received.
 */
public class EANotificationManager {
    static final String PREF_MESSAGES = "eaPushMessages";

    private final Context mContext;

    public EANotificationManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps a received message, as its module type and item id, for the Messages module.
     */
    public void putMessage(String widgetTypeId, String widgetTraitId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Set<String> messages = new HashSet<>(prefs.getStringSet(PREF_MESSAGES, new HashSet<String>()));
        messages.add(widgetTypeId + ":" + widgetTraitId);
        prefs.edit().putStringSet(PREF_MESSAGES, messages).apply();
    }

    /**
     * Sends the device's push registration id to the API proxy.
     */
    public static void registerWithSolberenServer(Context context, String gcmRegId) {
        tellServer(context, "/1/push/register", gcmRegId);
    }

    /**
     * Tells the API proxy that the device no longer takes push messages under that id.
     */
    public static void unregisterWithSolberenServer(Context context, String gcmRegId) {
        tellServer(context, "/1/push/unregister", gcmRegId);
    }

    private static void tellServer(Context context, final String path, final String gcmRegId) {
        try {
            JSONObject body = new JSONObject();
            body.put("registrationId", gcmRegId);
            body.put("platform", "android");
            body.put("packageName", context.getPackageName());
            body.put("appVersion", EAUtils.getCurrentAppVersion(context));
            EANetworkingManager.submitRequest(new EANetworkingManagerPostCallback() {
                @Override
                public void receivedPostResponseAsString(String response) {
                    Log.i("EA_LOGGING", "Sent " + path + " for " + gcmRegId + " to the API proxy");
                }
            }, EAUtils.getBaseAPIProxyUrl(context) + path, body.toString(), null);
        } catch (FailedToResolveSolberenUrlException | JSONException e) {
            Log.w("EA_LOGGING", "Could not send " + path, e);
        }
    }
}
