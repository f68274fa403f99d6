/*
 * Launches the app and checks its first screen: a base fragment as the main content, one tab per
 * module with the expected titles, two rows in the shown list and Home on the toolbar.
 */
package com.solberen.android.easyapp;

import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.android.easyapp.base.app.EABaseFragment;
import com.solberen.android.easyapp.base.app.EABaseMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherOpensTheAppWithATabPerModuleAndTheFirstModulesRows() {
        EABaseMain main = launchApp();

        assertTrue(mainContent(main) instanceof EABaseFragment);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tablayout_widget);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each title is read from the tab_text view inside the tab's custom view, so a tab
            // without a custom view would throw.
            titles.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        }
        assertEquals(Arrays.asList("Home", "Shop", "Menu", "Agenda", "More"), titles);

        ListView rows = shownList(main);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Home", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
