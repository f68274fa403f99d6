package com.solberen.android.easyapp.base.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;

import java.util.HashMap;

/**
 * The application: holds the analytics trackers and the managers that every screen shares.
 */
public class EABaseApplication extends Application {

    public enum TrackerName {
        CLIENT_TRACKER,
        EASYAPP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    private final EAAssetManager mAssetManager = new EAAssetManager();
    private final EANetworkingManager mNetworkingManager = new EANetworkingManager();

    /**
     * The tracker of that name, made on first use. The EasyApp tracker has its own property id;
     * the client's tracker needs the client's, and is null until that is known.
     */
    public synchronized Tracker getTracker(TrackerName trackerName, String propertyId) {
        if (!mTrackers.containsKey(trackerName)) {
            if (trackerName == TrackerName.EASYAPP_TRACKER) {
                propertyId = getString(R.string.ea_google_analytics_id);
            }
            if (propertyId == null || propertyId.length() == 0) {
                return null;
            }
            mTrackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(propertyId));
        }
        return mTrackers.get(trackerName);
    }

    public EAAssetManager getAssetManager() {
        return mAssetManager;
    }

    public EANetworkingManager getNetworkingManager() {
        return mNetworkingManager;
    }
}
