/*
 * Base of module screens, whose lifecycle runs in a fixed order. onAttach takes the host activity
 * as EABaseActivityInterface, and every later step relies on it. onCreate merges the subclass's
 * preset fields with the arguments and restores the time of the last load. onStart styles the
 * toolbar, then either hands the cached widget to dataReceived or requests a fresh one under the
 * progress view. The progress view is hidden on success, on failure and in onStop. Saved state
 * keeps only the load time, not the widget, so a recreated fragment always requests again.
 */
package com.solberen.android.easyapp.base.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.Toast;

import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAProgressViewController;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.models.EAWidget;


/**
 * Base of every module screen. It reads the module's arguments and, on start, loads the module's
 * data from the API proxy (GET /2/app/(virtual app id)/module/(module id)) and hands it to
 * dataReceived; a subclass that fetches its own data sets mDataOverride. With the cache flag on,
 * data loaded less than CACHE_LIFETIME_MS ago is handed on again instead.
 */
public abstract class EAUIFragment extends Fragment implements EAOnBackOnHomeButtonListener {
    /**
     * 15 * 60 * 1000 = 900,000 ms, which is fifteen minutes, compared against differences of
     * SystemClock.elapsedRealtime in cacheExpired.
     */
    static final long CACHE_LIFETIME_MS = 15 * 60 * 1000;
    /**
     * Bundle key under which mDataLoadedTime survives recreation of the fragment.
     */
    private static final String PARCEL_DATA_LOADED_TIME = "mDataLoadedTime";

    protected EABaseActivityInterface mParentActivity;
    protected String mModuleID;
    protected String mModuleClassName;
    protected String mModuleIdentifier;
    protected String mModuleTitle;
    protected String mFragmentPath;
    protected String mViewControllerIdentifier;
    /**
     * Subclasses may set these before super.onCreate; the arguments can only turn the cache off.
     */
    protected boolean mModuleNetworkCacheEnabled = true;
    /**
     * When true, onStart never calls loadModuleData, so dataReceived runs only if the subclass
     * calls it itself.
     */
    protected boolean mDataOverride = false;
    /**
     * OR-ed in onCreate with the "mAlwaysShowHomeArrow" argument, so either source can turn the
     * arrow on and neither can turn it off.
     */
    protected boolean mAlwaysShowHomeArrowOverride = false;
    protected EAProgressViewController mProgressViewController;

    /**
     * Last widget received; held only in memory by this instance, so the cache serves only
     * repeated onStart calls of the same fragment.
     */
    private EAWidget mWidget;
    /**
     * elapsedRealtime of the last successful load; 0 until then, but mWidget is also null then, so
     * the cache check fails regardless.
     */
    private long mDataLoadedTime = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement
        // EABaseActivityInterface.
        mParentActivity = (EABaseActivityInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // A value the subclass set before super.onCreate wins; the argument only fills a null.
        if (mModuleID == null) {
            mModuleID = args.getString("moduleID");
        }
        if (mModuleClassName == null) {
            mModuleClassName = args.getString("moduleClassName");
        }
        mModuleIdentifier = args.getString("moduleIdentifier");
        mModuleTitle = args.getString("moduleTitle");
        mFragmentPath = args.getString("fragmentPath");
        mViewControllerIdentifier = getClass().getSimpleName();
        // AND of both sources: a subclass preset of false or an argument of false disables the
        // cache, and a missing argument counts as true.
        mModuleNetworkCacheEnabled = mModuleNetworkCacheEnabled && args.getBoolean("moduleNetworkCacheEnabled", true);
        mAlwaysShowHomeArrowOverride = mAlwaysShowHomeArrowOverride || args.getBoolean("mAlwaysShowHomeArrow");
        if (savedInstanceState != null) {
            mDataLoadedTime = savedInstanceState.getLong(PARCEL_DATA_LOADED_TIME);
        }
        // Created afresh on each onCreate with the activity current at that moment.
        mProgressViewController = new EAProgressViewController(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(PARCEL_DATA_LOADED_TIME, mDataLoadedTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A tab page that is showing, or a screen of its own, styles the toolbar.
        boolean isPage = getParentFragment() != null;
        // Styles the toolbar when the fragment has no parent fragment, or when it is a visible
        // page whose arguments set "mShouldUpdateAbsStyle"; any other page waits for
        // onPageSelected.
        if (!isPage || (getUserVisibleHint() && getArguments() != null && getArguments().getBoolean("mShouldUpdateAbsStyle"))) {
            updateToolbar();
        }
        if (!mDataOverride) {
            loadModuleData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the indicator from lingering over whatever screen replaces this one.
        hideProgressIndicator();
    }

    /**
     * Called when the fragment's tab becomes the current one.
     */
    public void onPageSelected() {
        updateToolbar();
    }

    private void updateToolbar() {
        // Before attachment or before a virtual app is set, the toolbar is left unchanged.
        if (mParentActivity == null || mParentActivity.getCurrentVirtualApp() == null) {
            return;
        }
        EAVirtualApp app = mParentActivity.getCurrentVirtualApp();
        mParentActivity.setActionBarBackgroundColor(EAVirtualApp.getColorFromAppSetting(
                app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarTintColor")));
        String logo = app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarLogo");
        // A logo setting replaces the title; the title and its colour are set only when no logo is
        // configured.
        if (logo != null) {
            mParentActivity.setActionBarLogo(logo);
        } else {
            mParentActivity.setToolbarTitle(mModuleTitle);
            mParentActivity.setActionBarTitleColor(EAVirtualApp.getColorFromAppSetting(
                    app.getModuleAppSetting(mViewControllerIdentifier, mModuleIdentifier, "EANavigationBarButtonColor")));
        }
        // A top-level screen shows the back arrow; a page hides it unless the override is on.
        if (getParentFragment() == null || mAlwaysShowHomeArrowOverride) {
            mParentActivity.homeButtonShowArrow();
        } else {
            mParentActivity.homeButtonHideArrow();
        }
    }

    private void loadModuleData() {
        // Cache hit example: loaded at elapsedRealtime 100,000 and started again at 800,000, the
        // difference of 700,000 is at most 900,000, so the stored widget is reused without a
        // request or progress view.
        if (mWidget != null && mModuleNetworkCacheEnabled && !cacheExpired()) {
            dataReceived(mWidget);
            return;
        }
        showProgressIndicator();
        EAWidget.request(getActivity(), mParentActivity.getCurrentVirtualApp().getVirtualAppID(), mModuleID, mModuleClassName, new EAWidget.Receiver() {
            @Override
            public void widgetReceived(EAWidget widget) {
                // The answer can arrive after the fragment was removed; it is then dropped.
                if (!isAdded()) {
                    return;
                }
                // On failure the message is toasted and the progress view hidden, and dataReceived
                // is not called.
                if (widget == null) {
                    handleNetworkingException("Failed to retrieve " + mModuleTitle + " data.");
                    return;
                }
                // Storing the widget and the time before dataReceived lets the next onStart reuse
                // it.
                mWidget = widget;
                markDataLoaded();
                hideProgressIndicator();
                dataReceived(widget);
                // a module's menu items may depend on its data
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Receives the module's data.
     */
    public abstract void dataReceived(EAWidget widget);

    protected void markDataLoaded() {
        mDataLoadedTime = SystemClock.elapsedRealtime();
    }

    public boolean cacheExpired() {
        // Strict comparison: exactly 900,000 ms after the load still counts as fresh.
        return SystemClock.elapsedRealtime() - mDataLoadedTime > CACHE_LIFETIME_MS;
    }

    public void showProgressIndicator() {
        if (mProgressViewController != null && !mProgressViewController.isVisible()) {
            mProgressViewController.show();
        }
    }

    protected void hideProgressIndicator() {
        if (mProgressViewController != null && mProgressViewController.isVisible()) {
            mProgressViewController.hide();
        }
    }

    /**
     * Tells the user that the data could not be had.
     */
    public void handleNetworkingException(String message) {
        hideProgressIndicator();
        // getActivity is null once the fragment is detached, so no toast is shown then.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    public String getFragmentPath() {
        return mFragmentPath;
    }

    /**
     * Adds the screen's own items to the options menu; backgroundColor is the toolbar's colour.
     */
    public void addOptionsMenuItems(Menu menu, int backgroundColor) {
    }

    @Override
    public boolean onBackButtonPressed() {
        return false;
    }

    @Override
    public boolean onHomeButtonPressed() {
        return false;
    }
}
