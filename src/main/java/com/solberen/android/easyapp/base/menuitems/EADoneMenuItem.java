/*
 * Adds a text-only "Done" item that is always shown in the action bar and routes clicks to the
 * given listener.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.view.Menu;
import android.view.MenuItem;

public class EADoneMenuItem extends EAOptionsMenuBaseItem{
    private static final String TITLE = "Done";
    private EAOptionsMenuItemIcon sIcon;

    public EADoneMenuItem(EADoneMenuItemClickListener handler, Menu menu){
        MenuItem item = menu.add(0, 0, 0, TITLE);
        item.setTitle(TITLE);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(handler);
    }

    public static class EADoneMenuItemClickListener implements MenuItem.OnMenuItemClickListener{

        public interface EADoneMenuItemClickHandler{
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The base listener only consumes the click and takes no action; a subclass must
            // override this method to do something.
            return true;
        }
    }
}
