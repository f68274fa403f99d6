/*
 * Adds a "Cart" action item whose action view is a custom layout holding a cart image and a
 * quantity badge; taps on the image go to the supplied listener. The constructor creates the item
 * that setQuantity later reads, so it must run first.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

public class BinnysShoppingCartMenuItem {

    private MenuItem item;
    private static final String TITLE = "Cart";

    /**
     * onClick is empty, so taps on the cart image do nothing unless a subclass overrides it.
     */
    public static class BinnysShoppingCartMenuItemListener implements View.OnClickListener{
        public interface BinnysShoppingCartMenuItemClickHandler{
            EAStore getStore();
        }

        @Override
        public void onClick(View v) {
        }
    }

    public BinnysShoppingCartMenuItem(BinnysShoppingCartMenuItemListener handler, Menu menu){
        item = menu.add(0, 0, 0, TITLE);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setActionView(R.layout.binnys_shopping_cart_menu_item);
        item.getActionView().findViewById(R.id.binnysCartImage).setOnClickListener(handler);
    }

    public void setQuantity(int qty){
        RelativeLayout badgeLayout = (RelativeLayout) item.getActionView();
        TextView tv = (TextView) badgeLayout.findViewById(R.id.binnysQtyCircle);

        tv.setText(String.valueOf(qty));
        // A zero quantity hides the badge with INVISIBLE, which keeps the badge's space in the
        // layout, so the cart image does not shift when the count changes.
        if(qty == 0){
            tv.setVisibility(View.INVISIBLE);
        }else{
            tv.setVisibility(View.VISIBLE);
        }
    }
}
