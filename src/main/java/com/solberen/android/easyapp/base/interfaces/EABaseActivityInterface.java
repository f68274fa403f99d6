/*
 * Contract the host activity implements for the fragments of a virtual app. EAUIFragment and
 * EAUIDialogFragment cast their context to it in onAttach, so any activity hosting them must
 * implement it or attachment fails. In the shown code, EAUIFragment calls getCurrentVirtualApp,
 * the action-bar colour, logo and title setters, and the home-arrow methods.
 */
package com.solberen.android.easyapp.base.interfaces;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.gms.analytics.ecommerce.Product;
import com.mikepenz.materialdrawer.Drawer;
import com.solberen.android.easyapp.base.fragments.EAUIDialogFragment;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.managers.EAAssetManager;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EANotificationManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.models.apiproxy.EAStore;

import java.util.ArrayList;

/**
 * What the host activity offers the fragments of a virtual app.
 */
public interface EABaseActivityInterface {
    Drawer getCustomDrawer();

    void removeHamburgerMenuItem(boolean hideDrawer);

    /**
     * EAUIFragment.updateToolbar treats a null result as having nothing to style.
     */
    EAVirtualApp getCurrentVirtualApp();

    ArrayList<Bundle> getModuleBundles();

    EAAssetManager getAssetManager();

    EANetworkingManager getNetworkingManager();

    EANotificationManager getNotificationManager();

    String getPhysicalAppID();

    String getRootResourceDirectory();

    void homeButtonHideArrow();

    void homeButtonShowArrow();

    void loadFragment(EAUIFragment sender, String toLoadFragmentClassName, String toCloseFragmentClassName, Bundle b, int enterAnimationId, int exitAnimationId, boolean addToBackStack);

    void loadDialogFragment(EAUIDialogFragment sender, String toLoadFragmentClassName, String toCloseFragmentClassName, Bundle b, int enterAnimationId, int exitAnimationId, boolean addToBackStack);

    void loadSettingsFragment(Bundle b);

    void sendTrackerScreen(String screenName);

    void sendDetailedEcommerceTrackingEvent(ArrayList<Product> products);

    void sendECommerceTrackingEvent(String totalAmount, EAStore storeInfo);

    /**
     * Takes a packed colour int, such as the one EAVirtualApp.getColorFromAppSetting returns.
     */
    void setActionBarBackgroundColor(int color);

    void setActionBarTitleColor(int color);

    /**
     * EAUIFragment passes the module's "EANavigationBarLogo" setting unchanged as filePath.
     */
    void setActionBarLogo(String filePath);

    void setToolbarLogo(Drawable drawable);

    void setToolbarTitle(String title);

    void setBinnysToolbarTitle(String title);

    void hideToolbarLogo();

    void hideToolbarTitle();

    double getUserLatitude();

    double getUserLongitude();
}
