/*
 * Hosts a seven-page tab bar whose pages are module fragments built from Bundles. On creation it
 * copies the saved home store preferences into "current store" keys, which onDestroy removes
 * again. It then passes either the activity's module bundles or the bundles restored from saved
 * state to the inner TabLayoutPagerAdapter's setTabs. setTabs takes out the settings module,
 * builds five fixed store and account pages, and appends the messages and about bundles. The
 * adapter creates each page by reflection from its "moduleClassName" and swaps each tab between
 * its gray and active icon as the primary page changes. Back, home, options menu and camera
 * permission events are passed to whichever child fragment the pager currently shows, found by the
 * pager's fragment tag.
 */
package com.solberen.android.easyapp.base.app;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.fragments.helpers.NonSwipeableViewPager;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.fragments.EABinnysAccountModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EABinnysStoreModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Retained host fragment; it answers back and home presses by asking the page currently shown, and
 * returns false when that page does not listen.
 */
public class EABinnysFragment extends Fragment implements EAOnBackOnHomeButtonListener {

    /**
     * Saved-state keys; each page bundle is stored under this prefix plus its index, so page 3
     * goes under "binnyBundlesList3", and the count goes under the LENGTH key.
     */
    private static final String PARCEL_BASE_FRAGMENT_BINNY_BUNDLES = "binnyBundlesList";
    private static final String PARCEL_BASE_FRAGMENT_BINNY_BUNDLES_LENGTH = "binnyBundlesListSize";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES = "bundlesList";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH = "bundlesListSize";
    private static final String PARCEL_BASE_FRAGMENT_INDEX = "basefragindex";
    private static final String PARCEL_SETTINGS_MODULE = "settings";
    private static final int OPTIONS_SETTINGS_ID = 1;
    private EABaseActivityInterface mBaseActivityProvider;
    private NonSwipeableViewPager mViewPager;
    private TabLayoutPagerAdapter tabLayoutPagerAdapter;
    private TabLayout tabLayout;
    /**
     * Settings module bundle that setTabs takes out of the page list; it is saved and restored
     * with the instance state, and when it is null onOptionsItemSelected builds a default one.
     */
    private Bundle mSettingsBundle;
    /**
     * The last bundle in the module list whose class name matches the messages or about module;
     * setTabs appends them as pages 5 and 6.
     */
    private Bundle messagesBundle;
    private Bundle aboutBundle;
    /**
     * Icons keyed by page position 0 to 5 and filled by setTabs; the icon loops run up to this
     * map's size, so position 6 never gets an icon from them.
     */
    private HashMap<Integer, BitmapDrawable> tabIcons = new HashMap<>();
    private HashMap<Integer, BitmapDrawable> tabIconsActive = new HashMap<>();
    /**
     * Read in onCreateView and passed to the current page when it adds its options menu items.
     */
    private int navbarTintColor = 0;

    public EABinnysFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its adapter, icon maps and bundles across a configuration
        // change, so onCreate runs again only when the fragment is recreated, which is when the
        // saved-state branch below applies.
        setRetainInstance(true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing home values default to null strings and an id of -1; these are copied unchanged
        // into the current-store keys.
        String homeStoreName = sp.getString("binnysHomeStoreName",null);
        int homeStoreId = sp.getInt("binnysHomeStoreId",-1);
        String homePhone = sp.getString("binnysHomeStorePhone",null);
        String homeZip = sp.getString("binnysHomeStoreZip",null);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("binnysCurrentStoreId",homeStoreId);
        editor.putString("binnysCurrentStoreName",homeStoreName);
        editor.putString("binnysCurrentStorePhone",homePhone);
        editor.putString("binnysCurrentStoreZip",homeZip);
        // apply() writes asynchronously; the in-memory values are visible to later reads straight
        // away.
        editor.apply();

        // Throws ClassCastException if the host activity does not implement
        // EABaseActivityInterface.
        mBaseActivityProvider = ((EABaseActivityInterface) getActivity());

        // allow to receive the onCreateOptions into the fragment.
        setHasOptionsMenu(true);
        tabLayoutPagerAdapter = new TabLayoutPagerAdapter(getChildFragmentManager());

        if (savedInstanceState == null) {
            //only do this if no saved instance state exits.
            //get the module bundles, and update the adapter
            ArrayList<Bundle> tabModules = mBaseActivityProvider.getModuleBundles();

            // setTabs changes the list it is given, removing the settings bundle from the
            // activity's list.
            tabLayoutPagerAdapter.setTabs(tabModules);

        } else {
            //if the instance state is not null
            //restore any saved items
            //only need to add to bundle list of the page adapter

            int binnyBundleSize = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES_LENGTH);
            ArrayList<Bundle> bundles = new ArrayList<>();
            for (int i = 0; i < binnyBundleSize; i++) {
                Bundle b = savedInstanceState.getParcelable(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES + String.valueOf(i));
                bundles.add(b);
            }

            tabLayoutPagerAdapter.setTabs(bundles);

            //restore the settings
            mSettingsBundle = savedInstanceState.getBundle(PARCEL_SETTINGS_MODULE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained instance outlives its activity, so the new one is taken whenever the view is.
        mBaseActivityProvider = ((EABaseActivityInterface) getActivity());

        // Both colors come from the current virtual app's settings, looked up with null module
        // arguments.
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null,null,"EANavigationBarTintColor"));
        int tableCellBackgroundColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null,null,"EATableCellBackgroundColor"));

        View v = inflater.inflate(R.layout.binnys_fragment_tablayout, container, false);

        mViewPager = (NonSwipeableViewPager) v.findViewById(R.id.tablayout_viewpager);
        // Keeps pages within five positions of the current one attached, so most pages stay alive
        // while the user switches tabs.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(tabLayoutPagerAdapter);

        tabLayout = (TabLayout) v.findViewById(R.id.tablayout_widget);
        tabLayout.setBackgroundResource(R.drawable.tablayout_border_top);
        // Unselected tab text is gray; the selected tab text uses the table cell background color.
        tabLayout.setTabTextColors(Color.parseColor("#696969"),tableCellBackgroundColor);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so icons and custom
        // views must be set after this call.
        tabLayout.setupWithViewPager(mViewPager);

        // Icons for positions 0 to 5 are set here; setPrimaryItem later swaps in the active icon
        // for the current page.
        tabLayoutPagerAdapter.notifyDataSetChanged();
        for (int i = 0; i < tabIcons.size(); i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons.get(i));
        }

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        View customView = LayoutInflater.from(getContext()).inflate(R.layout.binnys_last_tab,null);
        // Tabs 5 and 6, the messages and about pages, drop their title and show the
        // binnys_last_tab layout instead.
        tabLayout.getTabAt(5).setText("").setCustomView(customView);
        tabLayout.getTabAt(6).setText("").setCustomView(customView);

        // push the last tabs off the right edge of the screen
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
        // The multiplication happens before the division, so a 1080-pixel-wide screen gives
        // -2*1080/5 = -432 pixels of right margin.
        params.rightMargin = -2*width/5;
        tabLayout.setLayoutParams(params);



        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the page saved in onSaveInstanceState; getInt falls back to page 0 if the key
        // is absent.
        if (savedInstanceState != null) {
            // set the viewpager item in the fragment to the same item that was previously displayed
            int previousPage = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_INDEX);
            mViewPager.setCurrentItem(previousPage);
        }

        int mGoToPageWhenViewCreates = 0;
        if (mGoToPageWhenViewCreates > 0) {
            mViewPager.setCurrentItem(mGoToPageWhenViewCreates);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //detect when page has been swiped
        //make changes to menu
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Invalidating the menu makes onPrepareOptionsMenu run again, so the menu is
                // rebuilt for the new page.
                getActivity().supportInvalidateOptionsMenu();


                // FragmentPagerAdapter tags each page "android:switcher:<view id>:<item id>", and
                // the item id defaults to the position, so this finds the fragment of the selected
                // page.
                EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());

                //let the fragment know that its being displayed
                currentFragment.onPageSelected();

                // Icons change only for pages whose bundle gave a non-empty fragmentPath.
                if (currentFragment.getFragmentPath() != null && currentFragment.getFragmentPath().length() > 0) {
                    //highlight the selected tab icon, grey out the others
                    tabLayout.getTabAt(position).setIcon(tabIconsActive.get(position));
                    for (int i = 0; i < tabIcons.size(); i++) {
                        if(i != position){
                            tabLayout.getTabAt(i).setIcon(tabIcons.get(i));
                        }
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything stored here is read back in onCreate and onViewCreated when the fragment is
        // recreated.
        super.onSaveInstanceState(outState);

        //save the settings module
        outState.putBundle(PARCEL_SETTINGS_MODULE, mSettingsBundle);

        //get the current index of the viewpager and store it as an integer
        if (mViewPager != null) {
            //save the current viewpager item if it exists.
            outState.putInt(PARCEL_BASE_FRAGMENT_INDEX, mViewPager.getCurrentItem());
        }

        //need to save the 'binnyBundles' for the adapter of the viewpager
        //this data was retrieved on creation and passed to the adapter
        outState.putInt(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES_LENGTH, tabLayoutPagerAdapter.binnyBundles.size());
        // With seven pages the keys run from "binnyBundlesList0" to "binnyBundlesList6", and the
        // length key is 7.
        for (int i = 0; i < tabLayoutPagerAdapter.binnyBundles.size(); i++) {
            outState.putParcelable(PARCEL_BASE_FRAGMENT_BINNY_BUNDLES + String.valueOf(i), tabLayoutPagerAdapter.binnyBundles.get(i));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current store id, name and phone keys are removed; the home store keys written
        // elsewhere stay.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("binnysCurrentStoreId");
        editor.remove("binnysCurrentStoreName");
        editor.remove("binnysCurrentStorePhone");
        editor.apply();
    }

    @Override
    public boolean onBackButtonPressed() {
        //check to see what fragment is currently active
        if(mViewPager != null){
            // The instanceof test is also false for null, so a page that is not attached yet makes
            // the method return false.
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            if(currentFragment instanceof EAOnBackOnHomeButtonListener){
                return ((EAOnBackOnHomeButtonListener) currentFragment).onBackButtonPressed();
            }
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //remove all the items that are currently in the list
        //tell the current fragment to add its options menu
        super.onPrepareOptionsMenu(menu);
        // Clearing removes every item, including any the activity added, so the menu holds only
        // what the current page adds.
        menu.clear();
        if(mViewPager != null){
            //let the current fragment add its items to the menu
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            if(currentFragment != null){
                // The page gets navbarTintColor so it can tint its own menu items.
                currentFragment.addOptionsMenuItems(menu,navbarTintColor);
            }
        }
    }

    @Override
    public boolean onHomeButtonPressed() {
        //check to see what fragment is currently active
        if(mViewPager != null){
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            if(currentFragment instanceof EAOnBackOnHomeButtonListener){
                return ((EAOnBackOnHomeButtonListener) currentFragment).onHomeButtonPressed();
            }
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //should always be a settings options
        if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase("Settings")) {
            //check for optional settings bundle
            if (mSettingsBundle != null) {

                mBaseActivityProvider.loadSettingsFragment(mSettingsBundle);
            } else {
                //create a new settings bundle file
                Bundle module = new Bundle();
                module.putString("fragmentPath", "Settings");
                module.putString("moduleClassName", "EASettingsModule");
                module.putString("moduleIdentifier", "EASettingsModule509999");
                module.putString("moduleID", "50");
                module.putString("moduleTitle", "Settings");
                mBaseActivityProvider.loadSettingsFragment(module);
            }
        }
        return true;
    }

    /**
     * Inner non-static class, so it reads and fills the fragment's tabLayout, icon maps and the
     * messages and about bundles.
     */
    public class TabLayoutPagerAdapter extends FragmentPagerAdapter {

        /**
         * The seven page bundles in page order, built by setTabs: wine, spirits, beer, extras,
         * account, messages, about.
         */
        private ArrayList<Bundle> binnyBundles = new ArrayList<>();
        /**
         * Pages currently created by the pager, keyed by position; instantiateItem adds them and
         * destroyItem removes them.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        private TabLayoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public TabLayout getTablayout(){
            return tabLayout;
        }

        @Override
        public int getCount() {
            // The page count is fixed at seven, so binnyBundles must hold seven entries before the
            // pager asks for titles or pages.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // The title is the bundle's moduleTitle string; for example page 3 shows "extras".
            return binnyBundles != null ? binnyBundles.get(position).getString("moduleTitle") : "No Title";
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            if (binnyBundles != null) {
                Bundle currentBundle = binnyBundles.get(position);
                //create the fragment

                if (currentBundle != null) {
                    // The fragment class name is built from the module name. For example,
                    // "EABinnysStoreModule" becomes
                    // com.solberen.android.easyapp.modules.fragments.EABinnysStoreModuleFragment,
                    // and the bundle becomes its arguments. A null bundle yields no fragment.
                    String className = "com.solberen.android.easyapp.modules.fragments." + currentBundle.getString("moduleClassName") + "Fragment";

                    // Fragment.instantiate creates the class by reflection and sets the bundle as
                    // its arguments; it throws a runtime exception if the class cannot be found or
                    // created.
                    frag = Fragment.instantiate(getActivity(), className, currentBundle);
                }

            }

            return frag;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment already in the FragmentManager under this page's
            // tag, and calls getItem only when none exists.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            registeredFragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);

        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so each page is destroyed and created again and picks up
            // current data.
            return FragmentPagerAdapter.POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this on every update, so the icons follow the current page even when
            // no page-selected event fires, for example after the saved page is restored.
            tabLayout.getTabAt(position).setIcon(tabIconsActive.get(position));
            for (int i = 0; i < tabIcons.size(); i++) {
                if(i != position){
                    tabLayout.getTabAt(i).setIcon(tabIcons.get(i));
                }
            }
        }

        /**
         * Needs an attached context, because it decodes icons through getContext. Worked example:
         * for modules [X, EASettingsModule, EAMessagesModule, EAAboutUsModule] the settings bundle
         * moves to mSettingsBundle, X is not used, and the pages become wine, spirits, beer,
         * extras, account, messages and about.
         */
        private void setTabs(ArrayList<Bundle> bundleList) {
            //pick out the settings, messages and about modules
            Bundle settings = null;
            for(Bundle b : bundleList){
                String moduleName = b.getString("moduleClassName");
                // Class names are compared ignoring case; when a module appears more than once,
                // the last match wins.
                if(moduleName != null && moduleName.equalsIgnoreCase("EASettingsModule")){
                    settings = b;
                } else if(moduleName != null && moduleName.equalsIgnoreCase("EAMessagesModule")){
                    messagesBundle = b;
                } else if(moduleName != null && moduleName.equalsIgnoreCase("EAAboutUsModule")){
                    aboutBundle = b;
                }
            }

            if (settings != null) {
                // Removes the bundle from the caller's list, so the activity's module list loses
                // its settings entry.
                bundleList.remove(settings);
                mSettingsBundle = settings;
            }

            Bundle wine = new Bundle();
            Bundle beer = new Bundle();
            Bundle spirits = new Bundle();
            Bundle cigars = new Bundle();
            Bundle account = new Bundle();

            wine.putString("moduleClassName","EABinnysStoreModule");
            spirits.putString("moduleClassName","EABinnysStoreModule");
            beer.putString("moduleClassName","EABinnysStoreModule");
            cigars.putString("moduleClassName","EABinnysStoreModule");
            account.putString("moduleClassName","EABinnysAccountModule");

            wine.putString("moduleIdentifier","EABinnysStoreModule930");
            spirits.putString("moduleIdentifier","EABinnysStoreModule931");
            beer.putString("moduleIdentifier","EABinnysStoreModule932");
            cigars.putString("moduleIdentifier","EABinnysStoreModule933");
            account.putString("moduleIdentifier","EABinnysAccountModule954");

            // The four store pages share moduleID "93" and differ only in moduleIdentifier and
            // title.
            wine.putString("moduleID","93");
            spirits.putString("moduleID","93");
            beer.putString("moduleID","93");
            cigars.putString("moduleID","93");
            account.putString("moduleID","95");

            wine.putString("moduleTitle","wine");
            spirits.putString("moduleTitle","spirits");
            beer.putString("moduleTitle","beer");
            cigars.putString("moduleTitle","extras");
            account.putString("moduleTitle","account");

            wine.putString("fragmentPath","BinnysStore");
            spirits.putString("fragmentPath","BinnysStore");
            beer.putString("fragmentPath","BinnysStore");
            cigars.putString("fragmentPath","BinnysStore");
            account.putString("fragmentPath","BinnysAccount");

            // The order values 0 to 4 match the positions at which the bundles are added below.
            wine.putString("EAModuleOrder",String.valueOf(0));
            spirits.putString("EAModuleOrder",String.valueOf(1));
            beer.putString("EAModuleOrder",String.valueOf(2));
            cigars.putString("EAModuleOrder",String.valueOf(3));
            account.putString("EAModuleOrder",String.valueOf(4));

            binnyBundles.add(wine);
            binnyBundles.add(spirits);
            binnyBundles.add(beer);
            binnyBundles.add(cigars);
            binnyBundles.add(account);
            binnyBundles.add(messagesBundle);
            binnyBundles.add(aboutBundle);

            if(binnyBundles.size() > 0){
                // The flag goes into the wine page's bundle, which also becomes that page's
                // fragment arguments in getItem.
                binnyBundles.get(0).putBoolean("mShouldUpdateAbsStyle",true);
            }

            // The gray and active sets are decoded again on each setTabs call; position 5 uses the
            // same tiny image in both sets, so the messages tab looks the same whether selected or
            // not.
            tabIcons.put(0,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.wine_gray)));
            tabIcons.put(1,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.spirits_gray)));
            tabIcons.put(2,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.beer_gray)));
            tabIcons.put(3,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cigar_gray)));
            tabIcons.put(4,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.account_gray)));
            tabIcons.put(5,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tiny)));

            tabIconsActive.put(0,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.wine_red)));
            tabIconsActive.put(1,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.spirits_red)));
            tabIconsActive.put(2,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.beer_red)));
            tabIconsActive.put(3,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cigar_red)));
            tabIconsActive.put(4,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.account_red)));
            tabIconsActive.put(5,new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.tiny)));

        }
    }

    public void setCurrentPageToPosition(int pos) {
        if (mViewPager != null) {
            // Jumps without the scroll animation; the call does nothing while there is no view.
            mViewPager.setCurrentItem(pos, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // This handles only the camera request code. Results for other codes are ignored.
            case EABaseMain.MY_PERMISSIONS_REQUEST_CAMERA: {
                //Permission that was asked for
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission was granted, start the scan in the current page
                    Fragment currFrag = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
                    // Page 4 holds the account module according to setTabs; a page at any other
                    // position is treated as a store page.
                    if(mViewPager.getCurrentItem() == 4 && currFrag != null){
                        ((EABinnysAccountModuleFragment) currFrag).scanFromFragment();
                    } else if(currFrag != null){
                        EABinnysStoreModuleFragment frag = (EABinnysStoreModuleFragment)currFrag;
                        frag.scanFromFragment();
                    }
                }
                break;
            }
        }
    }
}
