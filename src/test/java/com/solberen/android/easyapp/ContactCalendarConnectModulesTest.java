/*
 * Robolectric tests for the contact, deals, calendar, converter and connect modules. Each test
 * drives a module through its toolbar menu, list rows or web view and checks the HTML, intents and
 * URLs that result. Expected URLs start with backend.getBaseUrl(), so they follow the stub back
 * end wherever it runs. Some menu items only appear when certain packages are installed, so
 * install() registers those packages before launch. Two tests use launchApp2670 instead of the
 * bundled app: it writes a one-module app into the temporary folder, so the module is seen with
 * nothing else around it.
 */
package com.solberen.android.easyapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.base.utilities.general.CalendarParser;
import com.solberen.android.easyapp.modules.fragments.EAConnectModuleDetailFragment;
import com.solberen.android.easyapp.modules.fragments.EAContactModuleMapViewFragment;
import com.solberen.android.easyapp.modules.fragments.EAContactModuleWebViewFragment;
import com.solberen.android.easyapp.modules.fragments.EAGoogleCalendarModuleWebViewFragment;
import com.solberen.android.easyapp.modules.models.EAContactItem;
import com.solberen.android.easyapp.modules.models.EAGoogleCalandarItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactCalendarConnectModulesTest extends AppTestSupport {
    /**
     * A new empty folder for each test, removed afterwards. launchApp2670 writes a whole app into
     * it, so tests never see each other's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Registers a PackageInfo that holds only the package name with the shadow package manager,
     * which makes the package count as installed. Tests call it before launch, so every check the
     * app makes already sees these packages.
     */
    private static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** The options menu that the toolbar shows. */
    private static Menu menu(EABaseMain main) {
        // This condition is true at once, so the wait matters only for what waitUntil itself does
        // before it checks. The menu is read from the toolbar afterwards.
        waitUntil("the toolbar", () -> true);
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Finds the item by title and invokes it through MenuItemImpl, so the menu's own dispatch runs
     * as a tap would. contentEquals is needed because getTitle returns a CharSequence. If no title
     * matches, the test fails instead of quietly doing nothing.
     */
    private static void click(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                waitUntil(title, () -> true);
                return;
            }
        }
        fail("no menu item " + title);
    }

    /**
     * Uses the same title match as click but never invokes the item. An empty menu gives false.
     */
    private static boolean hasItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the pager page at that position exists and its view has loaded a URL. The tag
     * "android:switcher:<pager id>:<position>" is the name FragmentPagerAdapter gives its pages.
     * The cast expects the page's view to be a WebView.
     */
    private static WebView shownWebView(EABaseMain main, int page) {
        waitUntil("the page", () -> mainContent(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + page) != null
                && shadowOf((WebView) mainContent(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + page).getView()).getLastLoadedUrl() != null);
        return (WebView) mainContent(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + page).getView();
    }

    /**
     * With both packages installed the Map item appears. Its list labels each marker as "name
     * (lat, lng)", and tapping one starts a geo: intent whose label is URL-encoded, for example a
     * space becomes %20.
     */
    @Test
    public void contactsOpenTheirMapAndAContactsPageSharesAndGivesDirections() {
        install("com.google.android.gms", "com.google.android.apps.maps");
        EABaseMain main = launchApp();
        openModule(main, "Contact");
        ListView rows = shownList(main);

        click(menu(main), "Map");
        assertTrue(mainContent(main) instanceof EAContactModuleMapViewFragment);
        ListView markers = (ListView) main.findViewById(R.id.ea_list_view);
        assertEquals("Harbor Annex (43.6551, -70.2489)", markers.getAdapter().getItem(1));
        tapRow(markers, 1);
        assertEquals("geo:43.6551,-70.2489?q=43.6551,-70.2489(Harbor%20Annex)", shadowOf(main).getNextStartedActivity().getDataString());
        pressBack(main);

        // This contact has no website, so its page must leave out the "View Website" link.
        String annex = tapRowForDetailPage(main, shownList(main), 1);
        assertTrue(annex, annex.contains("<h1>Harbor Annex</h1><div class='locationAddress'><p>3 Pier Road<br/>Portland, ME 04101</p></div>"));
        assertFalse(annex.contains("View Website"));
        Menu detailMenu = menu(main);
        click(detailMenu, "Share");
        // Share starts a chooser, and the send intent sits inside it as EXTRA_INTENT. Its text
        // joins name, address lines and phone with newlines.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbor Annex", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Harbor Annex\n3 Pier Road\nPortland, ME 04101\n207-555-0110", share.getStringExtra(Intent.EXTRA_TEXT));
        click(detailMenu, "Directions");
        assertEquals("geo:0,0?q=43.6551,-70.2489", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Nothing is installed here: the Map item is missing, Share still shows, and Directions is
     * missing.
     */
    @Test
    public void menuItemsNeedTheirAppsAndAPlace() {
        EABaseMain main = launchApp();
        openModule(main, "Contact");
        shownList(main);
        assertFalse("no Play services, no map", hasItem(menu(main), "Map"));
        tapRowForDetailPage(main, shownList(main), 0);
        Menu detailMenu = menu(main);
        assertTrue(hasItem(detailMenu, "Share"));
        assertFalse("no maps app, no directions", hasItem(detailMenu, "Directions"));
    }

    @Test
    public void aContactsPageShowsItsTextAsTextAndKeepsItsLinks() throws Exception {
        EAContactItem contact = (EAContactItem) EAWidget.fromJson("{\"children\": [{\"itemClass\": \"EAContactItem\", \"objectName\":"
                + " \"O'Brien & Sons\", \"website\": \"obrien.example/?a=1&b=2\"}]}", "EAContactModule").getChildren().get(0);
        String page = new EAContactModuleWebViewFragment().toHTML(contact);
        assertTrue(page, page.startsWith("<h1>O&#39;Brien &amp; Sons</h1>"));
        assertTrue(page, page.contains("<a href='http://obrien.example/?a=1&amp;b=2'>View Website</a>"));
    }

    /** Starts app 2670 from a folder of its own holding one module with the given icon. */
    private EABaseMain launchApp2670(String moduleClassName, String moduleId, String moduleTitle, String icon) throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "bootstrap.json").toPath(), "{\"physicalAppId\": \"2670\", \"appLayout\": \"physical\"}".getBytes());
        File icons = new File(root, "apps/2670/icons");
        // The folder is new for each test, so mkdirs returning false means the directory could not
        // be made.
        assertTrue(icons.mkdirs());
        Files.copy(new File("src/main/assets/apps/1001/icons/" + icon + ".png").toPath(), new File(icons, icon + ".png").toPath());
        Files.write(new File(root, "apps/2670/config.json").toPath(), ("{\"virtualAppID\": \"2670\", \"virtualAppName\": \"Tea House\", \"modules\": [{\"moduleClassName\":"
                + " \"" + moduleClassName + "\", \"moduleID\": \"" + moduleId + "\", \"moduleTitle\": \"" + moduleTitle + "\", \"moduleIcon\": \"" + icon + ".png\"}]}").getBytes());
        return launch(new Intent().putExtra("rootDirectoryPath", root.getPath() + "/"), EABaseMain.class);
    }

    /**
     * The maps app is installed, so the missing items can only come from the lack of a contact.
     * The wait ends after the back end has been asked for module 10 of app 2670 and the latest
     * dialog has closed.
     */
    @Test
    public void contactsWithoutAContactOfferNeitherShareNorDirections() throws Exception {
        install("com.google.android.apps.maps");
        EABaseMain main = launchApp2670("EAContactModule", "10", "Contact", "contact");
        waitUntil("no contacts", () -> backend.requests.contains("/2/app/2670/module/10")
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(hasItem(menu(main), "Share"));
        assertFalse(hasItem(menu(main), "Directions"));
    }

    @Test
    public void dealsShowTheirPageWithPriceImageAndTerms() {
        EABaseMain main = launchApp();
        openModule(main, "Deals");
        String deal = tapRowForDetailPage(main, shownList(main), 0);
        assertTrue(deal, deal.contains("<div class='dealImage'><img src='" + backend.getBaseUrl() + "/images/photo.png'"));
        assertTrue(deal, deal.contains("<div class='dealPrice'><span>$0"));
        assertTrue(deal, deal.contains("<p class='small'>One per client.</p>"));
    }

    /**
     * The three events produce three rows. A header shows only on the first row of each week: row
     * 0 shows "Week of …", row 1 is in the same week and hides it, and row 2 starts the next week.
     * A row's detail gives the full weekday, the full month and a two-digit day.
     */
    @Test
    public void calendarGroupsTheFeedsEventsByWeekAndOpensAnEvent() {
        EABaseMain main = launchApp();
        openModule(main, "Events");
        ListView rows = shownList(main);
        assertEquals(3, rows.getAdapter().getCount());
        TextView[] headers = new TextView[3];
        for (int i = 0; i < 3; i++) {
            headers[i] = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.ea_row_header);
        }
        assertEquals(android.view.View.VISIBLE, headers[0].getVisibility());
        assertTrue(headers[0].getText().toString().startsWith("Week of "));
        assertEquals("the same week", android.view.View.GONE, headers[1].getVisibility());
        assertEquals("the next week", android.view.View.VISIBLE, headers[2].getVisibility());
        assertEquals("Thursday, January 07", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.ea_row_detail)).getText().toString());

        String event = tapRowForDetailPage(main, rows, 0);
        // The parser keeps "&amp;" in the event name (see the parser test), and the page shows it
        // once, not escaped a second time.
        assertTrue(event, event.contains("<h1>Blood drive &amp; open day</h1><p>Give blood, meet the team.<br/>Refreshments served.</p>"));
        assertTrue(event, event.contains("<p><b>Where:</b> Main hall</p>"));
    }

    /**
     * With a null end time the page has a Starts line and no Ends line. The expected text uses the
     * same pattern and the default locale, so the check holds under any default locale.
     */
    @Test
    public void anEventWithoutAnEndShowsItsStart() throws Exception {
        java.util.Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2027-01-13 18:00");
        String event = new EAGoogleCalendarModuleWebViewFragment().toHTML(new EAGoogleCalandarItem("Talk", "", start, null, ""));
        assertTrue(event, event.contains("<p><b>Starts:</b> " + new SimpleDateFormat("EEEE, MMMM dd, yyyy - h:mm a", Locale.getDefault()).format(start) + "</p>"));
        assertFalse(event, event.contains("Ends:"));
    }

    /**
     * The first start is compared as an exact instant. The second event is a whole day, and it
     * must equal local midnight of its date, because SimpleDateFormat parses in the default time
     * zone. A missing location reads as "". Any exception counts as refusing input that is no
     * feed.
     */
    @Test
    public void calendarParserReadsInstantsAndWholeDaysAndRefusesWhatIsNoFeed() throws Exception {
        String feed = new String(Files.readAllBytes(new File("stubs/backend/data/calendar/feeds/clinic/public/full").toPath()));
        List<EAGoogleCalandarItem> events = new CalendarParser().parseEvents(feed);
        assertEquals("Blood drive &amp; open day", events.get(0).getObjectName());
        assertEquals(1799161200000L, events.get(0).getStartTime().getTime());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2027-01-07"), events.get(1).getStartTime());
        assertEquals("", events.get(1).getLocation());
        try {
            new CalendarParser().parseEvents("{\"children\": []}");
            fail("a body that is no feed was read");
        } catch (Exception expected) {
            // the module shows its parse error
        }
    }

    /**
     * The converter page URL is /lbtokilo/<app id>/<module id>, here 1001 and 13. The test then
     * fetches that URL from the stub back end, with "\\A" reading the whole body as one token, and
     * looks for the template's marker.
     */
    @Test
    public void converterLoadsItsPageFromTheTemplateFilledWithAppAndModule() throws Exception {
        EABaseMain main = launchApp();
        openModule(main, "Lb/Kilo");
        String url = shadowOf(shownWebView(main, 4)).getLastLoadedUrl();
        assertEquals(backend.getBaseUrl() + "/lbtokilo/1001/13", url);
        try (Scanner page = new Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("lbtokiloTitle"));
        }
    }

    /**
     * Play services are installed, so the Map item appears here too. URLs are fed straight to the
     * page's WebViewClient, as a tap on a link would be.
     */
    @Test
    public void connectPageOpensItsLinksInADetailPageAndCallsByPhone() {
        install("com.google.android.gms");
        EABaseMain main = launchApp();
        openModule(main, "Connect");
        WebView page = shownWebView(main, 4);
        assertEquals(backend.getBaseUrl() + "/connect/1001/14", shadowOf(page).getLastLoadedUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:2075550100");
        // A tel: link starts a chooser that wraps a dial intent.
        Intent call = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertTrue(hasItem(menu(main), "Map"));

        // A link under the back end's connect path opens in the detail fragment, and its WebView
        // loads that same URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, backend.getBaseUrl() + "/connect/1001/facebook");
        waitUntil("the detail page", () -> mainContent(main) instanceof EAConnectModuleDetailFragment);
        assertEquals(backend.getBaseUrl() + "/connect/1001/facebook", shadowOf((WebView) mainContent(main).getView()).getLastLoadedUrl());
    }

    /**
     * App 2670 shows Connect as native buttons, with no list view. Each poll clicks the button
     * again, so the test passes once a click produces a mailto intent to the page's address. The
     * second wait likewise keeps clicking until the detail page opens on app 2670's URL.
     */
    @Test
    public void app2670ShowsItsOwnConnectPage() throws Exception {
        EABaseMain main = launchApp2670("EAConnectModule", "14", "Connect", "connect");
        waitUntil("the native page", () -> main.findViewById(R.id.connect_facebook) != null);
        waitUntil("an e-mail to the page's address", () -> {
            main.findViewById(R.id.connect_email).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            Intent email = chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            return email != null && "mailto".equals(email.getScheme()) && "desk@harborclinic.example".equals(email.getData().getSchemeSpecificPart());
        });
        waitUntil("the page's data", () -> {
            if (mainContent(main) instanceof EAConnectModuleDetailFragment) {
                return true;
            }
            main.findViewById(R.id.connect_facebook).performClick();
            return false;
        });
        assertEquals(backend.getBaseUrl() + "/connect/2670/facebook", shadowOf((WebView) mainContent(main).getView()).getLastLoadedUrl());
        assertNull(main.findViewById(R.id.ea_list_view));
    }
}
