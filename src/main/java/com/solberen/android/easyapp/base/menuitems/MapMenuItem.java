/*
 * Adds a "Map" action item only when the handler supplies at least one marker object and the
 * EAUtils services check passes. Tapping it packs the markers and a derived fragment path into a
 * Bundle and asks the hosting activity, through EABaseActivityInterface, to load the fragment
 * class held in mMap. The markers are read once to decide visibility and again at click time.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.util.ArrayList;

public class MapMenuItem extends EAOptionsMenuBaseItem{

    private static final String TITLE = "Map";

    public static class MapMenuClickListener implements MenuItem.OnMenuItemClickListener{
        public interface MapMenuItemOnMenuItemClickHandler{
            ArrayList<? extends EAObject> getMapMarkerObjects();
        }

        private MapMenuItemOnMenuItemClickHandler mHandler;
        /**
         * Fragment class whose name is handed to loadFragment.
         */
        private Class mMap;
        private EAUIFragment mParent;

        public MapMenuClickListener(MapMenuItemOnMenuItemClickHandler handler, Class map, EAUIFragment parent){
            mHandler = handler;
            mMap = map;
            mParent = parent;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Bundle args = new Bundle();
            // The markers are stored under "data"; this compiles only because EAObject is
            // Parcelable.
            args.putParcelableArrayList("data",mHandler.getMapMarkerObjects());
            // For example, a parent path "/Home/Stores" gives "/Home/Stores/MapView".
            args.putString("fragmentPath", mParent.getFragmentPath() + "/MapView");

            // If the activity does not implement EABaseActivityInterface, the cast throws. The
            // broad catch logs that failure, along with any error from loadFragment.
            try {
                ((EABaseActivityInterface)mParent.getActivity()).loadFragment(mParent, mMap.getName(), null, args,0,0, true);
            }catch (Exception e){
                Log.e("EA_LOGGING", "Could not create MapView Fragment with class path" + args.getString("fragmentPath") + "/MapView");
            }

            // Returns true whether or not the fragment was loaded.
            return true;
        }
    }

    public MapMenuItem(int backgroundColor, Context context, MapMenuClickListener handler, Menu menu){
        EAOptionsMenuItemIcon sIcon = new EAOptionsMenuItemIcon(context, R.drawable.icon_location_map_dark, R.drawable.icon_location_map_light);

        if(isValidForDisplay(handler)) {
            MenuItem item = menu.add(0, 0, 0, TITLE);
            item.setIcon(sIcon.getIconAgainstBackground(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(handler);
        }
    }

    private static boolean isValidForDisplay(MapMenuClickListener handler){
        // The null and empty checks short-circuit, so the services check runs only when there are
        // markers to show.
        return  (handler.mHandler.getMapMarkerObjects() != null &&
                handler.mHandler.getMapMarkerObjects().size() > 0) &&
                EAUtils.isGooglePlayServicesInstalled(handler.mParent.getActivity());
    }
}
