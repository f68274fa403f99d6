/*
 * Tests the modules whose content is a list of rows. Each row opens an HTML page, or for Accident
 * Center some rows start the dialer or a map view instead. The venue map test checks the HTML its
 * page loads.
 */
package com.solberen.android.easyapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.modules.fragments.EAAboutUsModuleWebViewFragment;
import com.solberen.android.easyapp.modules.fragments.EAVenueMapModuleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentModulesTest extends AppTestSupport {

    /**
     * Each entry holds the module's tab title, its first row's text and the exact body HTML of
     * that row's page. Image sources include the back end's base URL. pressBack after each module
     * lets the next openModule start from the same place.
     */
    @Test
    public void eachListModuleShowsItsRowsAndATapOpensTheItemsPage() {
        EABaseMain main = launchApp();
        String base = backend.getBaseUrl();
        String[][] modules = {
                {"Home", "Our Story", "<h1>Our Story</h1><p><img src='" + base + "/images/photo.png'/></p><p>A family clinic on Harbor Street since 1998.</p>"},
                {"Menu", "Green Smoothie", "<h1>Green Smoothie - $4.50</h1><p>Spinach, apple and ginger.</p>"},
                {"Agenda", "9:00 - 9:30", "<h1>9:00 - 9:30</h1><h2>Welcome and check-in</h2><p>Coffee in the lobby.</p>"},
                {"Team", "Dr. Ana Reyes", "<h1>Dr. Ana Reyes</h1><img src='" + base + "/images/photo.png' width='100px'/><p>General practitioner.</p>"},
                {"Treatments", "Sports Massage", "<h1>Sports Massage - $60</h1><p>Forty-five minutes.</p>"},
                {"Attorneys", "Lena Fischer", "<h1>Lena Fischer</h1><p>Personal injury claims.</p>"},
                {"Messages", "Flu shots are here", "<h1>Flu shots are here</h1><p>Walk in any weekday morning.</p>"},
        };
        for (String[] module : modules) {
            openModule(main, module[0]);
            ListView rows = shownList(main);
            assertEquals(module[0], module[1], ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.ea_row_text)).getText().toString());
            String page = tapRowForDetailPage(main, rows, 0);
            // Wrapping the expected text in <body> tags makes this an exact match of the whole
            // body, not a substring anywhere in it.
            assertTrue(module[0] + " page: " + page, page.contains("<body>" + module[2] + "</body>"));
            pressBack(main);
        }
        // the About Us page is the module's own
        openModule(main, "Home");
        tapRowForDetailPage(main, shownList(main), 1);
        assertTrue(mainContent(main) instanceof EAAboutUsModuleWebViewFragment);
    }

    /**
     * Rows 1 and 2 start their intents at once. Row 3 only shows a confirmation, and nothing
     * starts until its positive button is pressed. Row 4 is a plain detail page.
     */
    @Test
    public void accidentCenterDialsATaxiAnd911AfterAskingShowsTheHospitalMapAndTheDisclaimer() {
        EABaseMain main = launchApp();
        openModule(main, "Accident Center");
        ListView rows = shownList(main);

        tapRow(rows, 1);
        Intent taxi = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, taxi.getAction());
        assertEquals("tel:5550100", taxi.getDataString());

        tapRow(rows, 2);
        Intent hospital = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, hospital.getAction());
        assertEquals("https://maps.google.com/?q=hospital", hospital.getDataString());

        tapRow(rows, 3);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Call 911?", shadowOf(confirm).getMessage().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the dialer", () -> true);
        assertEquals("tel:911", shadowOf(main).getNextStartedActivity().getDataString());

        String disclaimer = tapRowForDetailPage(main, rows, 4);
        assertTrue(disclaimer, disclaimer.contains("<h1>Disclaimer</h1><p>This guide is no substitute for legal advice.</p>"));
    }

    /**
     * The map page sits at pager position 4. It loads HTML through loadDataWithBaseURL, so the
     * wait polls until that data holds the full-width image from the back end.
     */
    @Test
    public void venueMapShowsTheMapImage() {
        EABaseMain main = launchApp();
        openModule(main, "Venue Map");
        waitUntil("the map", () -> {
            EAVenueMapModuleFragment map = (EAVenueMapModuleFragment) mainContent(main).getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":4");
            return map != null && shadowOf((WebView) map.getView()).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) map.getView()).getLastLoadDataWithBaseURL().data.contains("<img width='100%' src='" + backend.getBaseUrl() + "/images/map.png'>");
        });
    }
}
