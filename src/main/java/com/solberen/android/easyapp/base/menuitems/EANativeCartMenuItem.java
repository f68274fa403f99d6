/*
 * Adds a "Cart" action item whose action view is a layout with a cart image and a quantity badge.
 * The image follows the background color's luminance from EAUtils, taps on the image go to the
 * given listener, and setQuantity updates the badge after construction.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

public class EANativeCartMenuItem {

    private MenuItem item;
    private static final String TITLE = "Cart";

    public static class EANativeCartMenuItemListener implements View.OnClickListener{
        public interface EANativeCartMenuItemClickHandler{
            EAStore getStore();
        }

        @Override
        public void onClick(View v) {
        }
    }

    public EANativeCartMenuItem(int backgroundColor, Context context, EANativeCartMenuItemListener handler, Menu menu){
        item = menu.add(0, 0, 0, TITLE);
        item.setIcon(new EAOptionsMenuItemIcon(context, R.drawable.icon_shoppingcart_dark, R.drawable.icon_shoppingcart_light).getIconAgainstBackground(backgroundColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setActionView(R.layout.shopping_cart_menu_item);
        double lum = EAUtils.calculateLuminanceOfAColor(backgroundColor);
        // Uses the same 130 threshold as EAOptionsMenuItemIcon. A luminance of 130 puts the dark
        // icon into the image view, while 131 leaves the layout's own image in place.
        if(lum <= 130){
            RelativeLayout badgeLayout = (RelativeLayout) item.getActionView();
            ImageView iv = (ImageView) badgeLayout.findViewById(R.id.nativeCartImage);
            iv.setImageResource(R.drawable.icon_shoppingcart_dark);
        }
        item.getActionView().findViewById(R.id.nativeCartImage).setOnClickListener(handler);
    }

    public void setQuantity(int qty){
        RelativeLayout badgeLayout = (RelativeLayout) item.getActionView();
        TextView tv = (TextView) badgeLayout.findViewById(R.id.qtyCircle);

        tv.setText(String.valueOf(qty));
        // A zero quantity hides the badge with INVISIBLE, which keeps its space so the cart image
        // stays put.
        if(qty == 0){
            tv.setVisibility(View.INVISIBLE);
        }else{
            tv.setVisibility(View.VISIBLE);
        }
    }
}
