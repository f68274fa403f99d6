/*
 * Shows an app's modules as tabs: a ViewPager fed by the inner FragmentPagerAdapter is bound to a
 * TabLayout whose custom tab views show a two-tone icon and a title. onCreate builds the tab list
 * either from the activity's module bundles or from what onSaveInstanceState wrote, and setBundles
 * pulls the settings module out, retitles the module before a Shop module to "Home", and when more
 * than five modules remain puts a "More" entry at index 4 and moves the rest into bundlesPast4.
 * When there is a More tab, position 4 can be swapped between the More list and one of those extra
 * modules through setFourthFragment, with fragmentFourString naming which is shown, and back and
 * home presses swap it back. Icons pass through makeBlack and then changeColor to give one
 * inactive and one active drawable per tab position.
 */
package com.solberen.android.easyapp.base.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.interfaces.EAOnBackOnHomeButtonListener;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Base fragment that represents an "App": its modules shown as tabs of a TabLayout.
 */
public class EABaseFragment extends Fragment implements EAOnBackOnHomeButtonListener {
    // static variables
    private static final int OPTIONS_SETTINGS_ID = 1;
    /**
     * Saved-state keys, shared by onSaveInstanceState and the restore branch of onCreate; the
     * bundles key gets the tab index appended, so the third tab is stored under "bundlesList2".
     */
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH = "bundlesListSize";
    private static final String PARCEL_BASE_FRAGMENT_BUNDLES = "bundlesList";
    private static final String PARCEL_BASE_FRAGMENT_MORE_BUNDLES = "moreBundlesList";
    private static final String PARCEL_SETTINGS_MODULE = "settings";
    private static final String PARCEL_BASE_FRAGMENT_INDEX = "basefragindex";

    /**
     * The host activity seen through its interface; it supplies the module bundles, assets, root
     * resource directory, settings loading, home-arrow control and tracker reporting.
     */
    private EABaseActivityInterface mBaseActivityProvider;
    private ViewPager mViewPager;
    /**
     * Settings module bundle kept out of the tab list and opened from the Settings menu item; when
     * it is null, onOptionsItemSelected builds a default one.
     */
    private Bundle mSettingsBundle;
    /**
     * Both colors are 0 until onCreate reads them from the virtual app. The button color paints
     * the selected tab's icon and text, the tint color the tab bar border and the pages' menu
     * items.
     */
    private int navbarButtonColor = 0;
    private int navbarTintColor = 0;
    /**
     * Set by setBundles once it finds a module whose icon and title are both "Shop".
     */
    private boolean hasStore;
    /**
     * True when a More entry sits at position 4; set by setBundles or, on restore, by a non-empty
     * saved More list.
     */
    private boolean hasMore;
    /**
     * Read together with hasStore, except that the More entry's ID comes from
     * bundles.get(Math.max(homeIndex, 0)), so the default 0 picks the first module.
     */
    private int homeIndex;
    private TabLayout tabLayout;
    private TabLayoutPagerAdapter tabLayoutPagerAdapter;
    /**
     * Inactive and active drawables keyed by tab position; a position with no icon has no entry,
     * so get returns null and the ImageView is left empty.
     */
    private HashMap<Integer, BitmapDrawable> tabIcons = new HashMap();
    private HashMap<Integer, BitmapDrawable> tabIconsActive = new HashMap();
    /**
     * Modules beyond the fifth tab, in their list order, handed to the More fragment and searched
     * by setFourthFragment.
     */
    private LinkedList<Bundle> bundlesPast4 = new LinkedList<>();
    /**
     * Class name, without package or "Fragment" suffix, of what position 4 shows when hasMore is
     * set: "EAMoreModule" for the list itself, otherwise a module from bundlesPast4. getItem and
     * getItemPosition both decide from it.
     */
    private String fragmentFourString = "EAMoreModule";

    /**
     * Because the instance is retained, the adapter, icon maps and lists live through
     * configuration changes; the restore branch rebuilds them only when a saved state is passed
     * in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // get access to the activity that this fragment is a part of
        mBaseActivityProvider = (EABaseActivityInterface) getActivity();
        setHasOptionsMenu(true); //upon creation, setHasOptionsMenu to true
        // Must run before setBundles is reached below, which bakes navbarButtonColor into the
        // active tab icons.
        navbarButtonColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarButtonColor"));
        navbarTintColor = EAVirtualApp.getColorFromAppSetting(mBaseActivityProvider.getCurrentVirtualApp().getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        // Pages live in the child fragment manager, which is where every findFragmentByTag lookup
        // in this class searches.
        this.tabLayoutPagerAdapter = new TabLayoutPagerAdapter(getChildFragmentManager());
        // deserialize fragment from a bundle... if savedInstanceState is null, that means we are
        // actually opening up a new app.  Otherwise, we are recreating the same app.
        if(savedInstanceState == null) {
            // deserialize the bundle to instantiate the fragment.
            ArrayList<Bundle> tabModules = mBaseActivityProvider.getModuleBundles();
            // setBundles edits the list it is given (settings removal, More insertion, moves into
            // bundlesPast4) and keeps that same list as mBundles.
            tabLayoutPagerAdapter.setBundles(tabModules);
        } else {
            // Keys and count must match onSaveInstanceState: the size is under "bundlesListSize",
            // and each bundle is under "bundlesList" plus its index. The saved list is the
            // processed tab list, without the settings module, and its More tab's modules are
            // under "moreBundlesList".
            int bundleSize = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH);
            ArrayList<Bundle> bundles = new ArrayList<>();
            for(int i = 0; i<bundleSize; i++) {
                bundles.add((Bundle)savedInstanceState.getParcelable(PARCEL_BASE_FRAGMENT_BUNDLES + i));
            }
            // The restored More modules still carry the "fromMore" marks set before saving.
            bundlesPast4.addAll(savedInstanceState.<Bundle>getParcelableArrayList(PARCEL_BASE_FRAGMENT_MORE_BUNDLES));
            hasMore = !bundlesPast4.isEmpty();
            // The saved list already has its More entry and at most five items, so setBundles
            // inserts no second More entry and moves nothing; it does rebuild both icon maps and
            // the store flags.
            this.tabLayoutPagerAdapter.setBundles(bundles);
            // Read after setBundles, because setBundles only assigns mSettingsBundle when it finds
            // a settings module, and the saved list has none.
            mSettingsBundle = savedInstanceState.getBundle(PARCEL_SETTINGS_MODULE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained instance outlives its activity, so the new one is taken whenever the view is.
        mBaseActivityProvider = (EABaseActivityInterface) getActivity();
        View view = inflater.inflate(R.layout.fragment_tablayout, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.tablayout_viewpager);

        // Keeps one page on each side of the current page alive besides the current one.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(tabLayoutPagerAdapter);

        this.tabLayout = (TabLayout) view.findViewById(R.id.tablayout_widget);

        // get the color of the navigation bar to set border color
        Drawable borderTop = ResourcesCompat.getDrawable(getResources(), R.drawable.tablayout_border_top, null);
        // app 2674 gets a fixed border tint
        if(mBaseActivityProvider.getPhysicalAppID().equals("2674")){
            if(borderTop != null) {
                borderTop.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFE3D8"), PorterDuff.Mode.MULTIPLY));
                tabLayout.setBackground(borderTop);
            }
        } else if (navbarTintColor == Color.WHITE) {
            tabLayout.setBackgroundResource(R.drawable.tablayout_border_top);
        } else {
            if(borderTop != null) {
                borderTop.setColorFilter(new PorterDuffColorFilter(navbarTintColor, PorterDuff.Mode.MULTIPLY));
                tabLayout.setBackground(borderTop);
            }
        }
        // Normal text is gray and selected text takes the button color; the custom views below and
        // setPrimaryItem set their own text colors on top of this.
        tabLayout.setTabTextColors(Color.parseColor("#B6B6B6"), navbarButtonColor);
        // setupWithViewPager fills the tabs from getCount and getPageTitle. TabLayout rebuilds its
        // tabs from the adapter on later data changes, which drops custom views; that is why
        // setFourthFragment calls resetTabIconsAndTitles.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayoutPagerAdapter.notifyDataSetChanged();
        // Each tab gets a freshly inflated view with its module title and inactive icon;
        // setPrimaryItem later gives the current tab the active icon and color.
        for(int i = 0; i < tabLayout.getTabCount(); i++){
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View v = tabLayoutPagerAdapter.getTabView(i);
            ImageView imageView = (ImageView)v.findViewById(R.id.tab_icon);
            imageView.setImageDrawable(tabIcons.get(i));
            TextView tv = (TextView) v.findViewById(R.id.tab_text);
            tv.setTextColor(Color.parseColor("#B6B6B6"));
            if(tab!=null) {
                tab.setCustomView(v);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int mGoToPageWhenViewCreates = 0;
        if(savedInstanceState != null) {
            // set the pager to the last known index
            int previousPage = savedInstanceState.getInt(PARCEL_BASE_FRAGMENT_INDEX);
            mViewPager.setCurrentItem(previousPage);
        }
        if(mGoToPageWhenViewCreates > 0) {
            mViewPager.setCurrentItem(mGoToPageWhenViewCreates);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Each page change runs onPageSelectedStuff; the first page shown gets no call from this
        // listener because nothing changes to it.
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onPageSelectedStuff(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Looks up the current page by the tag FragmentPagerAdapter gives it, "android:switcher:" +
     * pager id + ":" + item id, where the item id is the position since getItemId is not
     * overridden; every page is cast to EAUIFragment. The tab recoloring and tracker report only
     * happen when the page has a non-empty fragment path.
     */
    private void onPageSelectedStuff(int position) {
        // Leads to onPrepareOptionsMenu, which rebuilds the menu with the new page's items.
        getActivity().supportInvalidateOptionsMenu();
        // get a reference to the fragment of the current page
        EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
        currentFragment.onPageSelected();
        // send the tracker with the fragment path.
        if (currentFragment.getFragmentPath() != null && currentFragment.getFragmentPath().length() > 0) {
            // The selected tab takes its active icon from tabIconsActive.
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if(tab != null) {
                View v = tab.getCustomView();
                if(v!=null) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.tab_icon);
                    imageView.setImageDrawable(tabIconsActive.get(position));
                    TextView tv = (TextView) v.findViewById(R.id.tab_text);
                    tv.setTextColor(Color.parseColor("#B6B6B6"));
                }
            }
            for(int i = 0; i < tabIcons.size(); i++){
                if(i != position && tabLayout != null && tabLayout.getTabAt(i) != null){
                    TabLayout.Tab tab1 = tabLayout.getTabAt(i);
                    if(tab1!=null) {
                        View v = tabLayoutPagerAdapter.getTabView(position);
                        if(v!=null) {
                            ImageView imageView = (ImageView) v.findViewById(R.id.tab_icon);
                            imageView.setImageDrawable(tabIcons.get(i));
                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(navbarButtonColor);
                        }
                    }
                }
            }
            // The path goes to the activity's tracker after the tab views are updated.
            mBaseActivityProvider.sendTrackerScreen(currentFragment.getFragmentPath());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // serialize the settings bundle, current page and module bundles
        outState.putBundle(PARCEL_SETTINGS_MODULE, mSettingsBundle);
        // Without a view the index is not written, and onViewCreated then reads 0.
        if (mViewPager != null) {
            outState.putInt(PARCEL_BASE_FRAGMENT_INDEX, mViewPager.getCurrentItem());
        }
        // mBundles is the processed list, with the More entry at 4 and no settings module, which
        // lets onCreate hand it straight back to setBundles.
        outState.putInt(PARCEL_BASE_FRAGMENT_BUNDLES_LENGTH, this.tabLayoutPagerAdapter.mBundles.size());
        for(int i=0; i<this.tabLayoutPagerAdapter.mBundles.size(); i++) {
            outState.putParcelable(PARCEL_BASE_FRAGMENT_BUNDLES + i, this.tabLayoutPagerAdapter.mBundles.get(i));
        }
        // Copied into an ArrayList because putParcelableArrayList requires one.
        outState.putParcelableArrayList(PARCEL_BASE_FRAGMENT_MORE_BUNDLES, new ArrayList<>(bundlesPast4));
    }

    /**
     * Handler for back btn pressed.
     */
    @Override
    public boolean onBackButtonPressed() {
        // if EAMoreModule was, say Shop, and that user clicks Contact in
        // the list in EAMoreModule, after popping the stack, we need to
        // change EAMoreModule to be Shop again
        boolean bRet = false;
        // Returns true only when position 4 is current and shows a module opened from the More
        // list; the More list is then put back. getItem(4) is called here for its result, but it
        // also sets fourthFragment and shows or hides the home arrow. With "EAMoreModule" as
        // fragmentFourString it returns a new EAMoreModuleFragment, so the check reduces to
        // whether fragmentFourString names another module.
        if (hasMore && mViewPager.getCurrentItem() == 4
                && !(tabLayoutPagerAdapter.getItem(4) instanceof EAMoreModuleFragment)) {
            tabLayoutPagerAdapter.setFourthFragment("EAMoreModule");
            bRet = true;
        } else {
            // get a reference to the fragment of the current page
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            if (currentFragment instanceof  EAOnBackOnHomeButtonListener) {
            }
        }
        return bRet;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt on every invalidation, so it is cleared first to avoid piling up
        // items.
        menu.clear(); // remove all previous items

        // onOptionsItemSelected matches this item by its "Settings" title, not by
        // OPTIONS_SETTINGS_ID.
        menu.add(Menu.NONE, OPTIONS_SETTINGS_ID, Menu.NONE, "Settings");

        if (mViewPager != null) {
            // get a reference to the fragment of the current page
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            // Null while the current page has not been created yet.
            if(currentFragment != null) {
                currentFragment.addOptionsMenuItems(menu, navbarTintColor);
            }
        }
    }

    /**
     * Handler for Home btn pressed.
     */
    @Override
    public boolean onHomeButtonPressed() {
        if (mViewPager != null) {
            // Same swap back to the More list as the back button, returning true.
            if (hasMore && mViewPager.getCurrentItem() == 4
                    && !(tabLayoutPagerAdapter.getItem(4) instanceof EAMoreModuleFragment)) {
                tabLayoutPagerAdapter.setFourthFragment("EAMoreModule");
                return true;
            }
            // get a reference to the fragment of the current page
            EAUIFragment currentFragment = (EAUIFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + mViewPager.getCurrentItem());
            // Otherwise the current page decides if it listens for home presses; false means the
            // press was not consumed.
            if (currentFragment instanceof EAOnBackOnHomeButtonListener) {
                // pop fragments here if necessary
                return ((EAOnBackOnHomeButtonListener) currentFragment).onHomeButtonPressed();
            }
        }
        return false;
    }

    /**
     * Matches the Settings item by title, ignoring case, and returns true for every item,
     * including those the pages added.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the general settings button
        if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase("Settings")) {
            // Settings - load the settings fragment module
            if (mSettingsBundle != null) {
                mBaseActivityProvider.loadSettingsFragment(mSettingsBundle);
            } else {
                // Default settings bundle used when the module list had no settings module.
                Bundle settingsBundle = new Bundle();
                settingsBundle.putString("fragmentPath", "Settings");
                settingsBundle.putString("moduleClassName", "EASettingsModule");
                settingsBundle.putString("moduleIdentifier", "EASettingsModule509999");
                settingsBundle.putString("moduleID", "50");
                settingsBundle.putString("moduleTitle", "Settings");
                mBaseActivityProvider.loadSettingsFragment(settingsBundle);
            }
        }
        return true;
    }

    /**
     * Does nothing before the view exists.
     */
    public void setCurrentPageToPosition(int position){
        if (mViewPager != null){
            // jump to the page without smooth scrolling
            mViewPager.setCurrentItem(position, false);
        }
    }

    /**
     * Inner class, so it reads and writes the outer fields directly: tabLayout, mViewPager,
     * hasMore, hasStore, homeIndex, bundlesPast4, fragmentFourString and the icon maps.
     */
    public class TabLayoutPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tab list after setBundles; null before, which makes getCount 0.
         */
        private ArrayList<Bundle> mBundles;
        /**
         * The fragment last built or swapped in for position 4; setFourthFragment needs it set,
         * since it removes it from the child manager first.
         */
        private Fragment fourthFragment;

        private TabLayoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public TabLayout getTablayout(){
            return tabLayout;
        }

        private View getTabView(int position) {
            // Inflated without a parent because TabLayout attaches it as the tab's custom view.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_customview, null);
            TextView tv = (TextView) v.findViewById(R.id.tab_text);
            tv.setText(mBundles.get(position).getString("moduleTitle"));
            return v;
        }

        @Override
        public int getCount() {
            // getPageTitle's "No Title." fallback is never reached through the pager, since
            // getCount is 0 whenever mBundles is null.
            return (mBundles != null) ? mBundles.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (mBundles != null) ? mBundles.get(position).getString("moduleTitle") : "No Title.";
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with the position tag exists
            // in the child manager. A null bundle leaves the result null.
            android.support.v4.app.Fragment fragment = null;

            if (mBundles != null) {
                Bundle bundle = mBundles.get(position);
                String moduleClassName;
                if (bundle != null) {
                    // Position 4 with a More tab shows either the stored fragment for a More-list
                    // module, with the home arrow shown, or a fresh More list, with the arrow
                    // hidden.
                    if(hasMore && position == 4){
                        if(!fragmentFourString.equals("EAMoreModule")){
                            mBaseActivityProvider.homeButtonShowArrow();
                            fragment = fourthFragment;
                        } else {
                            // The More fragment receives the modules beyond the fifth tab. A
                            // parcel writes a List element by element, so the Bundles fit in the
                            // arguments Bundle and come back as an ArrayList.
                            bundle.putSerializable("extraBundles", bundlesPast4);
                            // Class names follow package + moduleClassName + "Fragment", e.g.
                            // "EAMoreModule" becomes
                            // com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment.
                            moduleClassName = "com.solberen.android.easyapp.modules.fragments." + bundle.getString("moduleClassName") + "Fragment";
                            fourthFragment = android.support.v4.app.Fragment.instantiate(getActivity(), moduleClassName, bundle);
                            mBaseActivityProvider.homeButtonHideArrow();
                            fragment = fourthFragment;
                        }
                    } else{
                        // Any other position is built by reflection from its bundle's
                        // moduleClassName, with the bundle as arguments.
                        moduleClassName = "com.solberen.android.easyapp.modules.fragments." + bundle.getString("moduleClassName") + "Fragment";
                        fragment = android.support.v4.app.Fragment.instantiate(getActivity(), moduleClassName, bundle);
                    }
                }
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object){
            int value = POSITION_UNCHANGED;
            for(Bundle b: bundlesPast4){
                if(object instanceof EAMoreModuleFragment && fragmentFourString.equals(b.get("moduleClassName"))){
                    value = POSITION_NONE;
                    return value;
                }
            }
            // On page 4, a non-More page while the string names the More list, or a More page
            // while it names a module, is dropped; every other page stays.
            if((hasMore && mViewPager.getCurrentItem() == 4 && !(object instanceof EAMoreModuleFragment) && fragmentFourString.equals("EAMoreModule"))) {
                value = POSITION_NONE;
            } else if(hasMore && mViewPager.getCurrentItem() == 4 && object instanceof EAMoreModuleFragment && !fragmentFourString.equals("EAMoreModule")){
                value = POSITION_NONE;
            }
            return value;
        }

        /**
         * fourth is a class name without package or suffix: "EAMoreModule" goes back to the list,
         * any other name must match a moduleClassName in bundlesPast4.
         */
        public void setFourthFragment(String fourth){

            fragmentFourString = fourth;
            String moduleClassName = "com.solberen.android.easyapp.modules.fragments." + fragmentFourString + "Fragment";
            //case 1: back to MoreModule
            if(fragmentFourString.equals("EAMoreModule")) {
                //clear more module: reset full list view
                getChildFragmentManager().beginTransaction().remove(fourthFragment).commitNow();
                fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, mBundles.get(4));
                // Triggers getItemPosition, which drops the current page 4 so getItem builds the
                // replacement.
                tabLayoutPagerAdapter.notifyDataSetChanged();
                ((EAUIFragment) fourthFragment).onPageSelected();
                // Rebuilding the tabs left them without custom views, so they are recreated here.
                resetTabIconsAndTitles();
            } else {
                //case 2: from more to module in more list
                for(Bundle b: bundlesPast4){
                    if(b.getString("moduleClassName")!=null) {
                        String bundleClassName = b.getString("moduleClassName");
                        if (bundleClassName.equals(fragmentFourString)) {
                            getChildFragmentManager().beginTransaction().remove(fourthFragment).commitNow();
                            fourthFragment = Fragment.instantiate(getActivity(), moduleClassName, b);
                            tabLayoutPagerAdapter.notifyDataSetChanged();
                            // onPageSelectedStuff is called directly so the new page gets its
                            // selection handling and tracker report even when page 4 was already
                            // current.
                            setCurrentPageToPosition(4);
                            onPageSelectedStuff(4);
                            resetTabIconsAndTitles();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Only tabs that lost their custom view get a new one, with the inactive icon and gray
         * text; tabs that still have one are left as they are.
         */
        private void resetTabIconsAndTitles() {
            // recreate custom tab views that went missing
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab!=null) {
                    View v = tab.getCustomView();
                    if (v == null) {
                        v = LayoutInflater.from(getContext()).inflate(R.layout.tab_customview, null);
                        ImageView imageView = (ImageView) v.findViewById(R.id.tab_icon);
                        imageView.setImageDrawable(tabIcons.get(i));
                        TextView tv = (TextView) v.findViewById(R.id.tab_text);
                        tv.setText(mBundles.get(i).getString("moduleTitle"));
                        tv.setTextColor(Color.parseColor("#B6B6B6"));
                        tab.setCustomView(v);
                    }
                }
            }
        }

        public boolean hasStore(){
            return hasStore;
        }

        private void setBundles(ArrayList<Bundle> bundles) {
            //setup the tabIcons color if there is a custom color

            if (bundles.size() > 0) {
                bundles.get(0).putBoolean("mShouldUpdateAbsStyle", true);
            }
            Bundle settingsModule = null;
            //for every bundle in bundles
            int count = 0;
            // If several bundles are settings modules, the last one is kept and only that one is
            // removed from the list.
            for(Bundle module: bundles){
                String className = module.getString("moduleClassName");
                String moduleTitle = module.getString("moduleTitle");
                String moduleIcon = module.getString("moduleIcon");
                //if the bundle is the settings module
                if (className != null && className.equalsIgnoreCase("EASettingsModule")) {
                    settingsModule = module;
                }
                if( moduleIcon!=null && moduleIcon.equals("Shop") && moduleTitle != null && moduleTitle.equals("Shop")) {
                    hasStore = true;
                    // homeIndex points at the module just before the Shop module. That one is
                    // retitled "Home", and the tab after it gets the bundled shop icon. A Shop
                    // module that comes first leaves it at -1 and retitles nothing.
                    homeIndex = count-1;
                }
                count++;
            }
            if(hasStore && homeIndex >= 0) {//rename home appropriately
                bundles.get(homeIndex).putString("moduleTitle", "Home");

            }
            //if the settings bundle exists
            if (settingsModule != null) {
                //remove the settings bundle from the list of bundles
                bundles.remove(settingsModule);
                //store settings bundle for easy access when pressing the settings btn
                mSettingsBundle = settingsModule;
            }

            // Worked case: eight modules after settings removal become nine with More at index 4,
            // and the loop below moves the four at indices 5 to 8 out, leaving four module tabs
            // plus More. Exactly five modules get no More tab.
            if(bundles.size() > 5){
                hasMore = true;
                //set up remaining in module list
                Bundle more = new Bundle();
                more.putString("moduleClassName", "EAMoreModule");
                // The module at homeIndex (0 when no Shop module was found or it comes first)
                // supplies the ID, and the 4 is appended as text: moduleID "12" gives
                // "EAMoreModule124".
                more.putString("moduleIdentifier", "EAMoreModule" + bundles.get(Math.max(homeIndex, 0)).getString("moduleID")+4);
                more.putString("moduleID", bundles.get(Math.max(homeIndex, 0)).getString("moduleID"));
                more.putString("moduleTitle", "More");
                more.putString("moduleIcon", "More");
                more.putString("fragmentPath", "More");
                more.putString("EAModuleOrder", String.valueOf(4));
                bundles.add(4, more);

            }

            if(hasMore){
                // move every module after the fifth tab into the More list
                for(int i=5; bundles.size()>5; i++){
                    // Both marks are put on each moved bundle before it goes into bundlesPast4.
                    bundles.get(5).putString("fromMore", "true");
                    bundles.get(5).putBoolean("mAlwaysShowHomeArrow", true);
                    bundlesPast4.add(bundles.get(5));
                    bundles.remove(bundles.get(5));
                }
            }
            // The same list object the caller passed in.
            mBundles = bundles;
            for(int i = 0; i < mBundles.size(); i ++){
                //grab img from assets
                if(((hasStore && i != homeIndex+1 && hasMore && i!= 4)) || (hasStore && i!= homeIndex+1 && !hasMore) || ((!hasStore && !hasMore )) || (!hasStore && hasMore && i!= 4)){
                    String smallPng = "icons/" + mBundles.get(i).getString("moduleIcon");
                    String medPng = smallPng.substring(0, smallPng.lastIndexOf(".")) + "@2x.png";
                    String largePng = smallPng.substring(0, smallPng.lastIndexOf(".")) + "@3x.png";
                    Bitmap iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(), largePng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                    if(iconBitmap == null){
                        iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(), medPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                        if(iconBitmap == null)
                            iconBitmap = mBaseActivityProvider.getAssetManager().getImageFileAsBitmap(getActivity(), mBaseActivityProvider.getRootResourceDirectory(), smallPng, mBaseActivityProvider.getCurrentVirtualApp().getVirtualAppID());
                    }
                    // A module with no icon file gets no tab icon.
                    if(iconBitmap == null) continue;
                    // makeBlack is run once per color because changeColor recolors its bitmap in
                    // place; the inactive icon is white and the active one takes the button color.
                    Bitmap grayedBitmap = changeColor(makeBlack(iconBitmap), Color.parseColor("#FFFFFF"));
                    Bitmap coloredBitmap = changeColor(makeBlack(iconBitmap), navbarButtonColor);
                    BitmapDrawable iconBitmapDrawableGray=new BitmapDrawable(getContext().getResources(),grayedBitmap);
                    BitmapDrawable iconBitmapDrawableColored=new BitmapDrawable(getContext().getResources(),coloredBitmap);
                    tabIcons.put(i, iconBitmapDrawableGray);
                    tabIconsActive.put(i, iconBitmapDrawableColored);
                } else if(hasStore && i == homeIndex+1) {
                    // The Shop tab uses the bundled bfshop drawable instead of an asset file.
                    Bitmap iconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bfshop);
                    Bitmap grayedBitmap = changeColor(makeBlack(iconBitmap), Color.parseColor("#FFFFFF"));
                    Bitmap coloredBitmap = changeColor(makeBlack(iconBitmap), navbarButtonColor);
                    BitmapDrawable iconBitmapDrawableGray=new BitmapDrawable(getContext().getResources(),grayedBitmap);
                    BitmapDrawable iconBitmapDrawableColored=new BitmapDrawable(getContext().getResources(),coloredBitmap);
                    tabIcons.put(i, iconBitmapDrawableGray);
                    tabIconsActive.put(i, iconBitmapDrawableColored);
                } else if(hasMore && i == 4) {
                    // The More tab uses the bundled bfmore drawable, recolored the same way.
                    Bitmap iconBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bfmore);
                    Bitmap lightenedBitmap = changeColor(makeBlack(iconBitmap), Color.parseColor("#FFFFFF"));
                    Bitmap darkenedBitmap = changeColor(makeBlack(iconBitmap), navbarButtonColor);
                    BitmapDrawable iconBitmapDrawable=new BitmapDrawable(getContext().getResources(),lightenedBitmap);
                    BitmapDrawable iconBitmapDrawableDark=new BitmapDrawable(getContext().getResources(),darkenedBitmap);
                    tabIcons.put(i, iconBitmapDrawable);
                    tabIconsActive.put(i, iconBitmapDrawableDark);
                }
            }
        }

        /**
         * Called by the ViewPager as the current page settles: the current tab gets its active
         * icon and button-colored text, every other tab its inactive icon and white text. Tabs
         * without a custom view are skipped.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object){
            super.setPrimaryItem(container, position, object);
            for(int i = 0; i < tabLayout.getTabCount(); i++){
                if(i != position) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if(tab!=null) {
                        View v = tab.getCustomView();
                        if(v!=null) {
                            ImageView imageView = (ImageView) v.findViewById(R.id.tab_icon);
                            imageView.setImageDrawable(tabIcons.get(i));
                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }
                } else {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if(tab!=null) {
                        View v = tab.getCustomView();
                        if(v!=null) {
                            ImageView imageView = (ImageView) v.findViewById(R.id.tab_icon);
                            imageView.setImageDrawable(tabIconsActive.get(i));
                            TextView tv = (TextView) v.findViewById(R.id.tab_text);
                            tv.setTextColor(navbarButtonColor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns an icon into a two-tone mask: each pixel with nonzero alpha becomes opaque white when
     * its luminance is above 0.40, otherwise opaque black, and fully transparent pixels stay 0.
     * Partly transparent pixels become fully opaque.
     */
    private Bitmap makeBlack(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] inpixels = new int[width * height];
        int[] oupixels = new int[width * height];
        src.getPixels(inpixels, 0, width, 0, 0, width, height);
        int point = 0;
        for (int pix : inpixels) {
            // The shift is signed, so alpha values of 128 and above give a negative number; only
            // the comparison with zero matters.
            int transparency = (pix & 0xFF000000) >> 24;
            if (transparency != 0) {
                int R = (pix >> 16) & 0xFF;
                int G = (pix >> 8) & 0xFF;
                int B = (pix) & 0xFF;
                // Weights are applied to raw 0-255 channels with no gamma step: pure red gives
                // 0.2126 and turns black, pure green gives 0.7152 and turns white.
                float lum = (0.2126f * R / 255f) + (0.7152f * G / 255f) + (0.0722f * B / 255f);
                if (lum > 0.40)
                    oupixels[point] = 0xFFFFFFFF;
                else
                    oupixels[point] = 0xFF000000;
            }
            point++;
        }

        bmOut.setPixels(oupixels, 0, width, 0, 0, width, height);
        return bmOut;
    }

    private Bitmap changeColor(Bitmap myBitmap, int color) {
        // Pixels are read and written row by row with a stride equal to the width, the same layout
        // makeBlack writes.
        int[] allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];

        myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        for (int i = 0; i < allpixels.length; i++) {
            // Color.BLACK is 0xFF000000, the opaque black that makeBlack writes, so only pixels
            // makeBlack turned black take the new color; white and transparent pixels keep their
            // value. The bitmap is changed in place and the same object is returned.
            if (allpixels[i] == Color.BLACK) {
                allpixels[i] = color;

            }
        }

        myBitmap.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        return myBitmap;
    }

}
