/*
 * Receives GCM push callbacks. Registration stores the current app version as the registered one,
 * reports the registration id to the app's server, and broadcasts EA_GCM_REGISTER_EVENT within
 * this package. Unregistration clears that version, reports the removal and broadcasts
 * EA_GCM_UNREGISTER_EVENT. A message becomes a notification. Tapping it opens EABaseMain with two
 * things: the virtual app bundle that EABaseSplash.readVirtualAppBundle builds from the folder the
 * launcher last recorded, and the message's widget type and id. Errors are only logged.
 */
package com.solberen.android.easyapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.app.EABaseSplash;
import com.solberen.android.easyapp.base.managers.EANotificationManager;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

/**
 * The app's push receiver: records and reports its registration, tells the open screens, and
 * shows each message as a notification that opens the message's module.
 */
public class GCMIntentService extends GCMBaseIntentService {
    private static final String CHANNEL_ID = "messages";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        EAUtils.setRegisteredAppVersion(context, EAUtils.getCurrentAppVersion(context));
        EANotificationManager.registerWithSolberenServer(context, registrationId);
        // setPackage limits the broadcast to receivers of this app.
        context.sendBroadcast(new Intent("EA_GCM_REGISTER_EVENT").addCategory(Intent.CATEGORY_DEFAULT).setPackage(context.getPackageName()));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // A null version undoes the value stored in onRegistered.
        EAUtils.setRegisteredAppVersion(context, null);
        EANotificationManager.unregisterWithSolberenServer(context, registrationId);
        context.sendBroadcast(new Intent("EA_GCM_UNREGISTER_EVENT").addCategory(Intent.CATEGORY_DEFAULT).setPackage(context.getPackageName()));
    }

    @Override
    protected void onMessage(Context context, Intent message) {
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString("msg_widgettype", message.getStringExtra("msg_widgettype"));
        notificationBundle.putString("msg_widgetid", message.getStringExtra("msg_widgetid"));
        Bundle extras = new Bundle();
        try {
            // This builds the same bundle the launcher would, from the root folder it recorded
            // with setStartedRootDirectoryPath. If that read fails, the message is dropped and no
            // notification is shown.
            extras.putBundle("virtualAppBundle", EABaseSplash.readVirtualAppBundle(context, EAUtils.getStartedRootDirectoryPath(context)));
        } catch (Exception e) {
            Log.e("EA_LOGGING", "Cannot open the app for a push message", e);
            return;
        }
        extras.putBundle("notification_bundle", notificationBundle);
        Intent open = new Intent(context, EABaseMain.class).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // one notification per message item
        int notificationId = (notificationBundle.getString("msg_widgettype") + ":" + notificationBundle.getString("msg_widgetid")).hashCode();
        // The notification id doubles as the request code, so each item gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel. Creating one that already exists does not
        // reset it, so this runs again for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(notificationId, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.getStringExtra("message"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    protected void onError(Context context, String errorId) {
        // Only logged; nothing here retries registration.
        Log.w("EA_LOGGING", "Push registration failed: " + errorId);
    }
}
