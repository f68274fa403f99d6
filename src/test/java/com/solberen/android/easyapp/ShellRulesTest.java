/*
 * Robolectric tests of the app shell. The first two tests work in memory. They round-trip a
 * virtual app and a module's child items through a Parcel, then check how a setting is looked up
 * by module title, module identifier and app, and how setting strings become colors. The remaining
 * tests start EABaseMain and check what it shows. One gets no virtual app, one gets a module whose
 * data cannot be loaded, and one gets a shop module placed first. The last test downloads an
 * image. The test backend, launch and waitUntil come from AppTestSupport.
 */
package com.solberen.android.easyapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseApplication;
import com.solberen.android.easyapp.base.app.EABaseMain;
import com.solberen.android.easyapp.base.managers.EANetworkingManager;
import com.solberen.android.easyapp.base.managers.EAVirtualApp;
import com.solberen.android.easyapp.base.managers.ImageDownloader;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;
import com.solberen.android.easyapp.modules.models.EAMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The launch tests build their own app on disk. They write bootstrap.json and apps/1002 under the
 * temporary folder, then pass that root to the main screen as rootDirectoryPath.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest extends AppTestSupport {
    /**
     * One virtual app, 1002, with a single menu module. EANavigationBarTintColor is set at three
     * levels with three values: app-wide, under the identifier EAMenuModule21, and under the title
     * Menu. The value a lookup returns therefore shows which level won. EATableCellBackgroundColor
     * is set app-wide only.
     */
    private static final String CONFIG = "{\"virtualAppID\": \"1002\", \"virtualAppName\": \"Pier Cafe\","
            + " \"settings\": {\"app\": {\"EANavigationBarTintColor\": \"#FF0000\", \"EATableCellBackgroundColor\": \"#00FF00\"},"
            + " \"EAMenuModule21\": {\"EANavigationBarTintColor\": \"#0000FF\"}, \"Menu\": {\"EANavigationBarTintColor\": \"#000000\"}},"
            + " \"modules\": [{\"moduleClassName\": \"EAMenuModule\", \"moduleID\": \"2\", \"moduleTitle\": \"Menu\", \"moduleIcon\": \"menu.png\","
            + " \"moduleIdentifier\": \"EAMenuModule21\", \"moduleNetworkCacheEnabled\": false}]}";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so no test sees files
     * another test wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void virtualAppSurvivesAParcelAndLooksSettingsUpFromTheNarrowestOwner() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new EAVirtualApp(CONFIG), 0);
        // Writing leaves the parcel's position at the end of its data. It has to be moved back to
        // 0, or the read finds nothing to read.
        parcel.setDataPosition(0);
        EAVirtualApp app = parcel.readParcelable(EAVirtualApp.class.getClassLoader());

        assertEquals("1002", app.getVirtualAppID());
        assertEquals("Pier Cafe", app.getVirtualAppName());
        Bundle menu = app.getBundleArray().get(0);
        assertEquals("Menu", menu.getString("fragmentPath"));
        // The order is stored as a string. The only module gets "0".
        assertEquals("0", menu.getString("EAModuleOrder"));
        // The default passed here is true, so the assertion holds only if false was actually
        // stored for the module.
        assertEquals(false, menu.getBoolean("moduleNetworkCacheEnabled", true));

        // Title beats identifier. With both given, "Menu" finds #000000 before EAMenuModule21's
        // #0000FF or the app's #FF0000 are looked at.
        assertEquals("#000000", app.getModuleAppSetting("Menu", "EAMenuModule21", "EANavigationBarTintColor"));
        // Without a title, the identifier's #0000FF wins over the app-wide #FF0000.
        assertEquals("#0000FF", app.getModuleAppSetting(null, "EAMenuModule21", "EANavigationBarTintColor"));
        assertEquals("#FF0000", app.getModuleAppSetting(null, null, "EANavigationBarTintColor"));
        // Neither the title nor the identifier has this key, so the lookup falls through to the
        // app-wide #00FF00.
        assertEquals("#00FF00", app.getModuleAppSetting("Menu", "EAMenuModule21", "EATableCellBackgroundColor"));
        // A key that no level sets gives null rather than a default.
        assertNull(app.getModuleAppSetting(null, null, "EANavigationBarButtonColor"));

        assertEquals(Color.BLUE, EAVirtualApp.getColorFromAppSetting("#0000FF"));
        // Both a null and an unparseable string fall back to white.
        assertEquals(Color.WHITE, EAVirtualApp.getColorFromAppSetting(null));
        assertEquals(Color.WHITE, EAVirtualApp.getColorFromAppSetting("blueish"));
    }

    @Test
    public void moduleItemsKeepTheirClassThroughAParcel() throws Exception {
        // The module class name is passed with the JSON. The child that names itemClass EAMenuItem
        // should become an EAMenuItem with its price. The child without itemClass is expected to
        // stay a plain EAObject.
        EAWidget widget = EAWidget.fromJson("{\"children\": [{\"itemClass\": \"EAMenuItem\", \"objectName\": \"Tea\", \"price\": \"$2\"},"
                + " {\"objectName\": \"Plain\"}]}", "EAMenuModule");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(widget.getChildren().get(0), 0);
        parcel.writeParcelable(widget.getChildren().get(1), 0);
        parcel.setDataPosition(0);
        // Parcelables must be read in the order they were written. Both reads use EAObject's class
        // loader; the class actually created comes from what was written.
        EAMenuItem tea = parcel.readParcelable(EAObject.class.getClassLoader());
        EAObject plain = parcel.readParcelable(EAObject.class.getClassLoader());

        assertEquals("Tea", tea.getObjectName());
        assertEquals("$2", tea.getPrice());
        assertEquals(EAObject.class, plain.getClass());
    }

    @Test
    public void mainScreenWithoutItsVirtualAppClosesWithAMessage() {
        // The only extra is "other", so the intent carries extras but no virtual app bundle.
        // Creating the activity is enough for it to notice this.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EABaseMain.class).putExtra("other", true);
        EABaseMain main = Robolectric.buildActivity(EABaseMain.class, intent).create().get();

        assertTrue(main.isFinishing());
        assertEquals("VirtualAppBundle was missing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moduleWhoseDataCannotBeLoadedSaysSo() throws Exception {
        File root = folder.getRoot();
        // bootstrap.json names the physical app 1002. The config is then read from
        // apps/1002/config.json under the same root.
        Files.write(new File(root, "bootstrap.json").toPath(), "{\"physicalAppId\": \"1002\", \"appLayout\": \"physical\"}".getBytes());
        File app = new File(root, "apps/1002");
        assertTrue(app.mkdirs());
        Files.write(new File(app, "config.json").toPath(), CONFIG.getBytes());
        assertTrue(new File(app, "icons").mkdirs());
        // The relative path resolves from the test's working directory. The icon is reused from
        // the bundled app 1001's assets.
        Files.copy(new File("src/main/assets/apps/1001/icons/menu.png").toPath(), new File(app, "icons/menu.png").toPath());

        // The root is passed with a trailing slash; the files above are then found under root +
        // "/".
        EABaseMain main = launch(new Intent().putExtra("rootDirectoryPath", root.getPath() + "/"), EABaseMain.class);

        // The menu module has moduleNetworkCacheEnabled false. The test expects the screen to
        // report that its data could not be retrieved, naming the module by its title.
        waitUntil("the failure message", () -> ShadowToast.showedToast("Failed to retrieve Menu data."));
        // After the failure the menu list is left with no rows.
        assertEquals(0, ((android.widget.ListView) main.findViewById(R.id.ea_list_view)).getAdapter().getCount());
    }

    @Test
    public void aShopModuleThatComesFirstKeepsItsTab() throws Exception {
        File app = new File(folder.getRoot(), "apps/1002/icons");
        assertTrue(app.mkdirs());
        Files.write(new File(folder.getRoot(), "bootstrap.json").toPath(), "{\"physicalAppId\": \"1002\", \"appLayout\": \"physical\"}".getBytes());
        // The replace inserts a Shop module at the front of the modules array, ahead of Menu. Its
        // icon "Shop" has no file in the icons folder; only menu.png is copied.
        Files.write(new File(app.getParentFile(), "config.json").toPath(), CONFIG.replace("\"modules\": [", "\"modules\": [{\"moduleClassName\":"
                + " \"EAShopifyStoreModule\", \"moduleID\": \"61\", \"moduleTitle\": \"Shop\", \"moduleIcon\": \"Shop\"}, ").getBytes());
        Files.copy(new File("src/main/assets/apps/1001/icons/menu.png").toPath(), new File(app, "menu.png").toPath());

        EABaseMain main = launch(new Intent().putExtra("rootDirectoryPath", folder.getRoot().getPath() + "/"), EABaseMain.class);

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        // Tabs follow the config's order: Shop, which came first, at 0 and Menu at 1.
        assertEquals("Shop", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        assertEquals("Menu", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_text)).getText().toString());
    }

    @Test
    public void imageDownloadWithoutARowPositionShowsTheImage() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        EANetworkingManager networking = ((EABaseApplication) RuntimeEnvironment.getApplication()).getNetworkingManager();
        // No row position is passed, so nothing ties the download to a list row. The image is
        // expected to land in this view directly.
        new ImageDownloader().download("photo", backend.getBaseUrl() + "/images/photo.png", view, networking);
        // The bitmap is cached in memory under the key "photo" given above. Its arrival there
        // marks the download as done.
        waitUntil("the image", () -> networking.getImageMemoryCache().get("photo") != null);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }
}
