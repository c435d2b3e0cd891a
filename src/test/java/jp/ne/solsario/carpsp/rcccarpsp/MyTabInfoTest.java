/*
 * Tests MyTabInfo's static parsing against the bottom navigation menu resource. applySiteJson
 * applies a site JSON, makeTabArray derives the tabs, and the assertions read the static
 * mDataArray and mTabArray that these fill.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTabInfoTest {
    private Menu menu;

    @Before
    public void setUp() {
        // A PopupMenu inflates the bottom navigation resource into a Menu without needing an
        // activity.
        PopupMenu popup = new PopupMenu(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()));
        popup.inflate(R.menu.bottom_navigation_item);
        menu = popup.getMenu();
        // MyTabInfo keeps its lists in static fields, so each test first runs createFromJson
        // before applying its own input.
        MyTabInfo.createFromJson("");
    }

    private static String tab(int id, String type, String extra) {
        return "{\"id\":" + id + ",\"title\":\"t" + id + "\",\"type\":\"" + type + "\",\"default\":2" + extra
                + ",\"items\":[{\"id\":1,\"url\":\"https://portal.example/" + id + "/1\"},"
                + "{\"id\":2,\"url\":\"https://portal.example/" + id + "/2\"}]}";
    }

    @Test
    public void tabsFollowTheMenuOrderAndLeaveOutDisabledAndNonMenuEntries() {
        String json = "{\"items\":[" + tab(1500, "menu", "") + "," + tab(1100, "top_menu", "") + ","
                + tab(1300, "link", "") + "," + tab(1400, "menu", ",\"enabled\":false") + ","
                + tab(1100, "menu", ",\"enabled\":false") + "," + tab(1200, "menu", ",\"enabled\":true") + "]}";
        // Six entries, with id 1100 given twice, give five data entries and three tabs.
        assertTrue(MyTabInfo.applySiteJson(json, menu));
        MyTabInfo.makeTabArray();

        assertEquals(5, MyTabInfo.mDataArray.size());
        assertEquals(3, MyTabInfo.mTabArray.size());
        // Tabs come out as 1100, 1200, 1500, not in JSON order; the disabled 1400 and the link
        // 1300 are absent, and 1500 lands on nav_data.
        MyTabInfo home = MyTabInfo.mTabArray.get(0);
        assertEquals(1100, (int) home.mId);
        assertEquals("t1100", home.mTitle);
        assertEquals("https://portal.example/1100/2", home.mUrl);
        assertEquals(R.id.nav_home, (int) home.mMenuId);
        assertEquals(1200, (int) MyTabInfo.mTabArray.get(1).mId);
        assertEquals(1500, (int) MyTabInfo.mTabArray.get(2).mId);
        assertEquals(R.id.nav_data, (int) MyTabInfo.mTabArray.get(2).mMenuId);
        assertEquals("", MyTabInfo.mDataArray.get(2).mUrl);
    }

    @Test
    public void brokenJsonGivesNoTabs() {
        // An entry missing its other fields and a body that is not JSON both fail, and no tabs are
        // made.
        assertFalse(MyTabInfo.applySiteJson("{\"items\":[{\"id\":1100}]}", menu));
        assertFalse(MyTabInfo.applySiteJson("<html>", menu));
        MyTabInfo.makeTabArray();
        assertEquals(0, MyTabInfo.mTabArray.size());
    }
}
