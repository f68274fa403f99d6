/*
 * Adds a "Share" action item only when both the subject and the text are non-empty. Tapping it
 * builds an ACTION_SEND intent carrying them as EXTRA_SUBJECT and EXTRA_TEXT and shows a chooser
 * from the parent fragment's activity.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;

public class ShareMenuItem extends EAOptionsMenuBaseItem {
    /**
     * The same string serves as the menu item title and the chooser title.
     */
    private static final String SHARE = "Share";

    public static class ShareMenuClickListener implements MenuItem.OnMenuItemClickListener{
        public interface ShareMenuItemOnMenuItemClickHandler {
            String getSubjectEmail();
            String getSubjectText();
        }
        private ShareMenuItemOnMenuItemClickHandler mHandler;
        private EAUIFragment mParent;

        public ShareMenuClickListener(ShareMenuItemOnMenuItemClickHandler handler, EAUIFragment parent){
            mHandler = handler;
            mParent = parent;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The "text/html" MIME type decides which apps are offered in the chooser.
            sharingIntent.setType("text/html");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mHandler.getSubjectEmail());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mHandler.getSubjectText());
            // createChooser shows the picker on every tap rather than going straight to a default
            // app.
            mParent.getActivity().startActivity(Intent.createChooser(sharingIntent, SHARE));
            return true;
        }
    }

    public ShareMenuItem(int backgroundColor, Context context, ShareMenuClickListener handler, Menu menu){
        EAOptionsMenuItemIcon sIcon = new EAOptionsMenuItemIcon(context, R.drawable.icon_social_share_dark, R.drawable.icon_social_share_light);

        if(isValidForDisplay(handler)) {
            MenuItem item = menu.add(0, 0, 0, SHARE);
            item.setIcon(sIcon.getIconAgainstBackground(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(handler);
        }
    }

    private static boolean isValidForDisplay(ShareMenuClickListener handler){
        // The && chain stops at a null result before length() is called. For example, an empty
        // subject "" hides the item even when the text is set.
        return  handler.mHandler.getSubjectEmail() != null &&
                handler.mHandler.getSubjectEmail().length() > 0 &&
                handler.mHandler.getSubjectText() != null &&
                handler.mHandler.getSubjectText().length() > 0;
    }
}
