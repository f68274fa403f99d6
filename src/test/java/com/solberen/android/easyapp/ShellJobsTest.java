/*
 * Tests the shell around the modules: the More list, the push switch in settings and GCM
 * registration, push notifications, the shake gesture, analytics hits, and restoring after the
 * process ends or the activity is recreated. Robolectric only records started services, so
 * runPushService replays each recorded intent into a GCMIntentService built on the spot. appFolder
 * builds app folders from copies of app 1001, so tests can launch apps 1003 or a virtual layout.
 */
package com.solberen.android.easyapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.Tracker;
import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.app.EABaseSplash;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;
import com.solberen.android.easyapp.modules.fragments.EAMessagesModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EAMoreModuleFragment;
import com.solberen.android.easyapp.modules.fragments.EASettingsModuleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends AppTestSupport {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Unlike the null-checking page helper elsewhere, this one expects mainContent to be present.
     */
    private static Fragment page(EABaseMain main, int position) {
        return mainContent(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tablayout_viewpager + ":" + position);
    }

    /** Runs the push service as the system would for what GCM delivered. */
    private static void runPushService() {
        waitUntil("GCM's delivery", () -> true);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        }
    }

    /**
     * Collects one parameter from each hit sent so far, working on a copy of the list. Examples
     * are "&cd" for the screen name, "&el" for the event label and "&tid" for the tracking id.
     * Hits without that parameter give null.
     */
    private static List<String> hitsOf(Tracker tracker, String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> hit : new ArrayList<>(tracker.getSentHits())) {
            values.add(hit.get(key));
        }
        return values;
    }

    /**
     * Page 4 holds the More list, which names the modules after the fifth, twelve in this app. A
     * chosen module replaces the list on page 4. Both back and the toolbar's home item bring the
     * list back.
     */
    @Test
    public void moreListsTheModulesPastTheFifthAndBackOrHomeReturnsToTheList() {
        EABaseMain main = launchApp();
        pager(main).setCurrentItem(4, false);
        ListView more = shownList(main);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            titles.add(more.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Team", "Treatments", "Attorneys", "Messages", "Accident Center", "Venue Map", "Contact", "Deals", "Events", "Lb/Kilo", "Connect", "Social"), titles);

        tapRow(more, 3);
        waitUntil("the chosen module", () -> page(main, 4) instanceof EAMessagesModuleFragment);
        pressBack(main);
        assertTrue(page(main, 4) instanceof EAMoreModuleFragment);

        tapRow(shownList(main), 0);
        waitUntil("the chosen module", () -> !(page(main, 4) instanceof EAMoreModuleFragment));
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitUntil("the More list", () -> page(main, 4) instanceof EAMoreModuleFragment);
    }

    /**
     * Launch registers with GCM. After the service runs, the back end receives one register
     * request carrying that registration id, and app version "1.0" is stored. Turning the switch
     * off sends unregister and clears both the id and the version. A registration made outside
     * settings turns the switch back on.
     */
    @Test
    public void settingsTurnsPushOffAndOnAndFollowsGcmsAnswers() {
        EABaseMain main = launchApp();
        runPushService();
        waitUntil("the registration to reach the back end", () -> backend.pushRequests.size() == 1);
        assertTrue(backend.pushRequests.get(0).startsWith("/1/push/register {\"registrationId\":\"" + GCMRegistrar.getRegistrationId(main)));
        assertEquals("1.0", EAUtils.getRegisteredAppVersion(main));

        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        // The settings item has id 1 in the menu that onPrepareOptionsMenu fills.
        MenuItem settingsItem = menu.findItem(1);
        assertEquals("Settings", settingsItem.getTitle().toString());
        main.onOptionsItemSelected(settingsItem);
        waitUntil("the settings", () -> mainContent(main) instanceof EASettingsModuleFragment);
        CompoundButton push = (CompoundButton) main.findViewById(R.id.ea_settings_push);
        assertTrue(push.isChecked());

        push.performClick();
        runPushService();
        waitUntil("the unregistration to reach the back end", () -> backend.pushRequests.size() == 2);
        assertTrue(backend.pushRequests.get(1).startsWith("/1/push/unregister"));
        assertEquals("", GCMRegistrar.getRegistrationId(main));
        assertEquals(null, EAUtils.getRegisteredAppVersion(main));

        GCMRegistrar.register(main, "YOUR_GCM_SENDER_ID");
        runPushService();
        waitUntil("the switch to follow the registration", push::isChecked);
    }

    /**
     * App 1003 is the physical app. Two pushes differ only in widget type, so each becomes its own
     * notification. Their open intents are sorted by the type kept in "notification_bundle". Type
     * 7 opens the Messages module and logs the event label "Viewed 7 with id 71". Type 999 leaves
     * the tabs shown and shows the malformed-message toast.
     */
    @Test
    public void pushMessageOpensItsModuleAndAMalformedOneStaysOnTheTabs() throws Exception {
        launch(new Intent().putExtra("rootDirectoryPath", appFolder("physical", "1003")), EABaseMain.class);
        Context app = RuntimeEnvironment.getApplication();
        for (String type : new String[]{"7", "999"}) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("msg_widgettype", type).putExtra("msg_widgetid", "71").putExtra("message", "Flu shots are here"));
        }
        runPushService();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the notifications", () -> shadowOf(manager).getAllNotifications().size() == 2);
        Intent[] opens = new Intent[2];
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            assertEquals("Flu shots are here", shadowOf(notification).getContentText().toString());
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            opens["7".equals(open.getBundleExtra("notification_bundle").getString("msg_widgettype")) ? 0 : 1] = open;
        }

        EABaseMain opened = Robolectric.buildActivity(EABaseMain.class, opens[0]).setup().get();
        assertTrue(mainContent(opened) instanceof EAMessagesModuleFragment);
        assertEquals("the app that was started", "1003", opened.getCurrentVirtualApp().getVirtualAppID());
        Tracker easyApp = ((EABaseApplication) opened.getApplication()).getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER, "");
        assertTrue(hitsOf(easyApp, "&el").contains("Viewed 7 with id 71"));

        EABaseMain malformed = Robolectric.buildActivity(EABaseMain.class, opens[1]).setup().get();
        assertTrue(mainContent(malformed) instanceof EABaseFragment);
        assertTrue(ShadowToast.showedToast("Malformed message notification received. Remaining in previous tab"));
    }

    /** An app folder with copies of app 1001 under those ids, the first one the physical app. */
    private String appFolder(String layout, String... ids) throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "bootstrap.json").toPath(), ("{\"physicalAppId\": \"" + ids[0] + "\", \"appLayout\": \"" + layout + "\"}").getBytes());
        for (String id : ids) {
            File icons = new File(root, "apps/" + id + "/icons");
            assertTrue(icons.mkdirs());
            String config = new String(Files.readAllBytes(new File("src/main/assets/apps/1001/config.json").toPath()));
            Files.write(new File(root, "apps/" + id + "/config.json").toPath(), config.replace("\"1001\"", "\"" + id + "\"").getBytes());
            for (File icon : new File("src/main/assets/apps/1001/icons").listFiles()) {
                Files.copy(icon.toPath(), new File(icons, icon.getName()).toPath());
            }
        }
        return root.getPath() + "/";
    }

    /**
     * In the virtual layout with 1001 and 1003, app 1003 opens. An event with only gravity on y
     * leaves it open. The stronger reading of 20 and 25 on x and y makes it finish.
     */
    @Test
    public void aShakeLeavesAnAppOpenedFromTheVirtualLayout() throws Exception {
        String root = appFolder("virtual", "1001", "1003");
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        EABaseMain main = launch(new Intent().putExtra("rootDirectoryPath", root), EABaseMain.class);
        assertEquals("1003", main.getCurrentVirtualApp().getVirtualAppID());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 9.8f, 0f}).build());
        assertFalse(main.isFinishing());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{20f, 25f, 0f}).build());
        assertTrue(main.isFinishing());
    }

    /**
     * The client tracker exists only once the client's analytics id is known. Flipping between
     * tabs 2 and 3 on each poll keeps the app busy until getTracker stops returning null. Screen
     * names are tab titles. The app's own tracker adds app id 1001 as custom dimension 1 and names
     * detail pages as "module/item".
     */
    @Test
    public void tabChangesAndOpenedPagesAreSentAsScreenHitsWithTheClientsTrackerOnceItsIdIsKnown() {
        EABaseMain main = launchApp();
        EABaseApplication app = (EABaseApplication) main.getApplication();
        pager(main).setCurrentItem(2, false);
        waitUntil("the client's analytics id", () -> {
            pager(main).setCurrentItem(pager(main).getCurrentItem() == 2 ? 3 : 2, false);
            return app.getTracker(EABaseApplication.TrackerName.CLIENT_TRACKER, null) != null;
        });
        pager(main).setCurrentItem(3, false);
        waitUntil("the tab", () -> true);
        pager(main).setCurrentItem(2, false);
        waitUntil("the tab", () -> true);
        Tracker client = app.getTracker(EABaseApplication.TrackerName.CLIENT_TRACKER, null);
        Tracker easyApp = app.getTracker(EABaseApplication.TrackerName.EASYAPP_TRACKER, "");
        assertEquals("UA-1001-1", client.getSentHits().get(0).get("&tid"));
        assertTrue(hitsOf(client, "&cd").contains("Menu"));
        assertTrue(hitsOf(easyApp, "&cd").containsAll(Arrays.asList("Menu", "Agenda")));
        assertEquals("1001", easyApp.getSentHits().get(0).get("&cd1"));

        tapRowForDetailPage(main, shownList(main), 0);
        assertTrue(hitsOf(easyApp, "&cd").contains("Menu/Green Smoothie"));
    }

    /** The launcher's intent for the main screen, which a test may start more than once. */
    private Intent mainIntent() {
        pointAppAtBackend();
        return shadowOf(Robolectric.buildActivity(EABaseSplash.class, new Intent()).create().get()).getNextStartedActivity();
    }

    /**
     * The saved state goes through a Parcel and is read back with this class loader, as after the
     * system ends the process. The rebuilt screen must again show page 4 and the twelve-row More
     * list.
     */
    @Test
    public void theTabsAndTheMoreListComeBackAfterTheSystemEndedTheApp() {
        Intent intent = mainIntent();
        ActivityController<EABaseMain> first = Robolectric.buildActivity(EABaseMain.class, intent).setup();
        pager(first.get()).setCurrentItem(4, false);
        shownList(first.get());
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);

        EABaseMain main = Robolectric.buildActivity(EABaseMain.class, intent).setup(parcel.readBundle(getClass().getClassLoader())).get();
        assertEquals(4, pager(main).getCurrentItem());
        assertEquals(12, shownList(main).getAdapter().getCount());
    }

    /**
     * After recreate, controller.get() is the new activity. Settings must open in that activity's
     * content.
     */
    @Test
    public void settingsOpenOnTheScreenThatAConfigurationChangeRebuilt() {
        ActivityController<EABaseMain> controller = Robolectric.buildActivity(EABaseMain.class, mainIntent()).setup();
        controller.recreate();
        EABaseMain main = controller.get();
        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(1));
        waitUntil("the settings", () -> mainContent(main) instanceof EASettingsModuleFragment);
    }
}
