/*
 * Checks the Social module against the back end: posts of the first three accounts open detail
 * pages with the expected HTML. The fourth account's posts start the YouTube player or, when none
 * can be started, offer the browser. Feed fetches are counted from the back end's recorded request
 * paths to check caching across a 16-minute clock jump. An emptied API proxy preference must give
 * a failure toast.
 */
package com.solberen.android.easyapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EASocialModuleFacebookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialModulesTest extends AppTestSupport {
    /**
     * The path the back end records for a fetch of the first account's feed; feedRequests counts
     * the entries equal to it.
     */
    private static final String FACEBOOK_FEED = "/1/facebook/harborclinic/feed/";

    private static ListView openFeed(EABaseMain main, int account) {
        openModule(main, "Social");
        ListView accounts = shownList(main);
        assertEquals(4, accounts.getAdapter().getCount());
        tapRow(accounts, account);
        waitUntil("the feed", () -> mainContent(main).getView() != null && mainContent(main).getView().findViewById(R.id.ea_list_view) != null
                && ((ListView) mainContent(main).getView().findViewById(R.id.ea_list_view)).getAdapter().getCount() > 0);
        return (ListView) mainContent(main).getView().findViewById(R.id.ea_list_view);
    }

    private static long feedRequests() {
        return new ArrayList<>(backend.requests).stream().filter(FACEBOOK_FEED::equals).count();
    }

    /**
     * Registers an activity with Robolectric's package manager so that intents matching the filter
     * resolve to it; CATEGORY_DEFAULT is added because startActivity only matches implicit intents
     * to filters that declare it.
     */
    private static void addActivity(String packageName, IntentFilter filter) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void eachFeedShowsItsPostsAndAPostOpensItsPage() {
        EABaseMain main = launchApp();
        // Expected HTML of the first post's detail page for accounts 0 to 2, matched by contains;
        // the first builds its image URL from the back end's base URL.
        String[] pages = {
                "<h1>Flu shots &amp; more</h1><div align='left'><p><a href='https://social.example/harborclinic/posts/1'><img src='"
                        + backend.getBaseUrl() + "/images/photo.png'/></a></p></div><p>Walk in this week.</p><p><a href='https://social.example/harborclinic/posts/1'>by Harbor Street Clinic</a></p>",
                "<h1>Closed on Thursday for staff training.</h1><p><a href='https://social.example/harborclinic/status/7'>Link</a></p>",
                "See on Instagram",
        };
        for (int account = 0; account < pages.length; account++) {
            String page = tapRowForDetailPage(main, openFeed(main, account), 0);
            assertTrue(page, page.contains(pages[account]));
            // One back leaves the detail page, the other leaves the feed.
            pressBack(main);
            pressBack(main);
        }

        // The first row of account 3 is a video, and tapping it starts the YouTube standalone
        // player's intent rather than a detail page.
        tapRow(openFeed(main, 3), 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.youtube.api.StandalonePlayerActivity.START", play.getAction());
        assertEquals("vid-stretch-5", play.getStringExtra("video_id"));
        assertEquals("harbor-demo-key", play.getStringExtra("developer_key"));
    }

    @Test
    public void withoutAYouTubePlayerAVideoOpensInTheBrowserAfterAsking() {
        // An anonymous IntentFilter subclass whose initializer adds the http scheme, so the
        // registered browser answers http VIEW intents.
        addActivity("org.example.browser", new IntentFilter(Intent.ACTION_VIEW) {{
            addDataScheme("http");
        }});
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, so only the browser registered above can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        EABaseMain main = launchApp();
        tapRow(openFeed(main, 3), 1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("YouTube app not found on device or out of date. Do you want to launch in the browser?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the browser", () -> true);
        assertEquals("http://www.youtube.com/watch?v=vid-tour", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFeedIsFetchedAgainOnlyOnceItsCacheHasExpired() {
        EABaseMain main = launchApp();
        ListView posts = openFeed(main, 0);
        assertEquals(1, feedRequests());
        tapRowForDetailPage(main, posts, 1);
        pressBack(main);
        waitUntil("the feed", () -> mainContent(main) instanceof EASocialModuleFacebookFragment);
        // Coming back within the cache time reuses the feed without another request.
        assertEquals("cached", 1, feedRequests());

        tapRowForDetailPage(main, posts, 1);
        // The clock moves 16 minutes on while the detail page is open; the test expects that to
        // pass the feed's cache time, so going back fetches the feed a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        pressBack(main);
        waitUntil("the feed fetched again", () -> feedRequests() == 2);
    }

    @Test
    public void aFeedWithoutAnApiProxySaysItCannotBeHad() {
        EABaseMain main = launchApp();
        openModule(main, "Social");
        ListView accounts = shownList(main);
        // commit writes synchronously, so the empty proxy URL is in place before the tap that
        // fetches the feed.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(EAUtils.PREF_API_PROXY_URL, "").commit();
        tapRow(accounts, 0);
        waitUntil("the message", () -> ShadowToast.showedToast("Failed to retrieve Facebook data."));
    }
}
