/*
 * Base for Robolectric tests that run the app against a local test back end. The back end is
 * started once per test class and stopped after it. launch writes the back end's URL into the
 * shared preferences for the API proxy, the Shopify shop domain and the store server, then creates
 * the splash activity and builds whatever activity it started. The other helpers drive the main
 * screen as a user would: switching tabs, tapping rows and pressing back. Waiting works by
 * stepping the main looper until a condition holds or fifteen seconds pass.
 */
package com.solberen.android.easyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.app.EABaseSplash;
import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInBackend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in back end for a test class, points the app at it, and starts the app from
 * its launcher as a user would.
 */
public abstract class AppTestSupport {
    /**
     * Shared by all tests of a class: startBackend sets it, and pointAppAtBackend and the
     * subclasses read it.
     */
    protected static StandInBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StandInBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    protected void pointAppAtBackend() {
        // commit writes at once rather than in the background, so the URLs are stored before the
        // splash activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(EAUtils.PREF_API_PROXY_URL, backend.getBaseUrl())
                .putString(EAUtils.PREF_SHOPIFY_SHOP_DOMAIN, backend.getBaseUrl())
                .putString(EAUtils.PREF_STORE_SERVER_URL, backend.getBaseUrl() + "/store-server").commit();
    }

    /** Runs the launcher and returns the activity that it starts, set up and showing. */
    protected <T extends Activity> T launch(Intent launcherIntent, Class<T> expected) {
        pointAppAtBackend();
        // The splash is only created; Robolectric records the activity it asks to start instead of
        // running it.
        Activity splash = Robolectric.buildActivity(EABaseSplash.class, launcherIntent).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the launcher started nothing", next);
        try {
            // asSubclass throws ClassCastException when the started activity is not a T.
            Class<? extends T> started = Class.forName(next.getComponent().getClassName()).asSubclass(expected);
            return Robolectric.buildActivity(started, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected EABaseMain launchApp() {
        return launch(new Intent(), EABaseMain.class);
    }

    /** Lets the app's looper and its requests run until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        // The limit is 15000 ms from the first step. The condition is checked only after one
        // looper step has run.
        long end = System.currentTimeMillis() + 15000;
        try {
            do {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // Advances the main looper's clock by 20 ms, running the tasks that fall due, then
                // sleeps 10 ms of real time so work on other threads can finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            } while (!Boolean.TRUE.equals(condition.call()));
        } catch (Exception e) {
            // Any exception, including one from the condition, becomes an AssertionError. The
            // AssertionError from fail is not an Exception, so it passes through unchanged.
            throw new AssertionError(e);
        }
    }

    protected static Fragment mainContent(EABaseMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    protected static ViewPager pager(EABaseMain main) {
        return (ViewPager) main.findViewById(R.id.tablayout_viewpager);
    }

    /** The list of the page that the tab bar shows, once its rows have come. */
    protected static ListView shownList(final EABaseMain main) {
        final ListView[] list = new ListView[1];
        waitUntil("the page's rows", () -> {
            Fragment root = mainContent(main);
            // The pager's adapter tags each page fragment as "android:switcher:<pager
            // id>:<position>", so the current page is found by that tag in the root's child
            // fragment manager.
            Fragment page = root.getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.tablayout_viewpager + ":" + pager(main).getCurrentItem());
            // A page that is not attached yet, or has no view, gives null, and the wait goes on.
            list[0] = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.ea_list_view);
            // Waits for at least one row in the adapter, not just for the list to exist.
            return list[0] != null && list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    protected static void tapRow(ListView list, int position) {
        // Builds the row's view from the adapter and passes the position as both the position and
        // the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the row and returns the HTML of the detail page that it opens. */
    protected static String tapRowForDetailPage(EABaseMain main, ListView list, int position) {
        tapRow(list, position);
        // Waits both for the detail fragment to replace the main content and for its WebView to
        // have been given data.
        waitUntil("the detail page", () -> mainContent(main) instanceof EAChildWebViewFragment
                && shadowOf((WebView) mainContent(main).getView()).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) mainContent(main).getView()).getLastLoadDataWithBaseURL().data;
    }

    protected static void pressBack(EABaseMain main) {
        // A down event followed by an up event makes one press; the wait after it, whose condition
        // is always true, runs the looper for exactly one step.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil("the back step", () -> true);
    }

    /** Shows the module of that title: its tab, or its row in the More tab. */
    protected static void openModule(EABaseMain main, String title) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab text, a CharSequence, character by character with the
            // title.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                pager(main).setCurrentItem(i, false);
                waitUntil("the tab", () -> true);
                return;
            }
        }
        // The title matched no tab, so the module is looked for on position 4, which is taken to
        // be the More tab.
        pager(main).setCurrentItem(4, false);
        waitUntil("the More tab", () -> true);
        // If the fragment tagged for position 4 is not the More list, one back press is used to
        // return to it.
        if (!(mainContent(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":4") instanceof EAMoreModuleFragment)) {
            pressBack(main);
        }
        ListView more = shownList(main);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            // Only an adapter item equal to the title string matches.
            if (title.equals(more.getAdapter().getItem(i))) {
                tapRow(more, i);
                waitUntil("the module from More", () -> true);
                return;
            }
        }
        // Reached when neither a tab nor a row of the More list carries the title.
        fail("no module " + title);
    }
}
