package com.solberen.android.easyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.app.EABaseSplash;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(EAUtils.PREF_API_PROXY_URL, backend.getBaseUrl()).commit();
    }

    /** Runs the launcher and returns the activity that it starts, set up and showing. */
    protected <T extends Activity> T launch(Intent launcherIntent, Class<T> expected) {
        pointAppAtBackend();
        Activity splash = Robolectric.buildActivity(EABaseSplash.class, launcherIntent).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the launcher started nothing", next);
        try {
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
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
        } catch (Exception e) {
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
            Fragment page = root.getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.tablayout_viewpager + ":" + pager(main).getCurrentItem());
            list[0] = page == null || page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.ea_list_view);
            return list[0] != null && list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
