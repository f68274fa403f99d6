/*
 * Adds a "Directions" action item only when the EAUtils install check passes and both coordinates
 * differ from "0.0". Tapping the item sends an ACTION_VIEW intent with a geo: URI for the
 * handler's coordinates, started from the parent fragment's activity. The coordinates are read
 * once when deciding visibility and again at tap time.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

public class EADirectionsMenuItem extends EAOptionsMenuBaseItem {
    private static final String TITLE = "Directions";
    /**
     * The coordinates are compared as text, ignoring case, so only the exact string "0.0" is
     * rejected; "0" or "0.00" count as valid.
     */
    private static final String INVALID_LAT_LNG = "0.0";

    public static class DirectionsMenuClickListener implements MenuItem.OnMenuItemClickListener{
        public interface DirectionsMenuItemOnMenuItemClickHandler {
            String getLatitude();
            String getLongitude();
        }
        private DirectionsMenuItemOnMenuItemClickHandler mHandler;
        private EAUIFragment mParent;

        public DirectionsMenuClickListener(DirectionsMenuItemOnMenuItemClickHandler handler, EAUIFragment parent){
            mHandler = handler;
            mParent = parent;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // For example, latitude "41.9" and longitude "-87.6" give "geo:0,0?q=41.9,-87.6", with
            // the point carried in the q query.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + mHandler.getLatitude() + "," + mHandler.getLongitude());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mParent.getActivity().startActivity(mapIntent);

            // Returning true marks the click as consumed.
            return true;
        }
    }

    public EADirectionsMenuItem(int backgroundColor, Context context, DirectionsMenuClickListener handler, Menu menu){
        EAOptionsMenuItemIcon sIcon = new EAOptionsMenuItemIcon(context, R.drawable.icon_location_directions_dark, R.drawable.icon_location_directions_light);

        if (isValidForDisplay(handler)) {
            MenuItem item = menu.add(0, 0, 0, TITLE);
            item.setIcon(sIcon.getIconAgainstBackground(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(handler);
        }
    }

    /**
     * Neither getter may return null, because equalsIgnoreCase is called on each result.
     */
    private boolean isValidForDisplay(DirectionsMenuClickListener handler){
        return EAUtils.isGoogleMapsInstalled(handler.mParent.getActivity()) &&
                !handler.mHandler.getLatitude().equalsIgnoreCase(INVALID_LAT_LNG) &&
                !handler.mHandler.getLongitude().equalsIgnoreCase(INVALID_LAT_LNG);
    }
}
