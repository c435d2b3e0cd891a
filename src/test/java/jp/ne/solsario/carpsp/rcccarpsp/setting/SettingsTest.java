/*
 * Robolectric tests for the screens reached from settings and from the about link. Each test
 * starts the app and follows the real path: the options menu opens SettingActivity for result 1,
 * and a click on a preference starts the next screen. The tab test edits the static MyTabInfo
 * lists, which both the adapter and makeTabArray use. It checks that unchecking a row drops a tab
 * and that a drag moves a row rather than swapping it.
 */
package jp.ne.solsario.carpsp.rcccarpsp.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.ne.solsario.carpsp.rcccarpsp.AboutActivity;
import jp.ne.solsario.carpsp.rcccarpsp.AppStart;
import jp.ne.solsario.carpsp.rcccarpsp.MainActivity;
import jp.ne.solsario.carpsp.rcccarpsp.MyTabInfo;
import jp.ne.solsario.carpsp.rcccarpsp.PortalTest;
import jp.ne.solsario.carpsp.rcccarpsp.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends PortalTest {

    /** Opens the settings screen from the options menu and clicks the entry with that key. */
    private static Intent openFromSettings(int key) throws Exception {
        MainActivity main = AppStart.startApp().get();
        shadowOf(main).clickMenuItem(R.id.menu_item_setting);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The preference key is the string resource's value, so the lookup is by resolved text.
        fragment.findPreference(settings.getString(key)).performClick();
        return nextStarted();
    }

    @Test
    public void settingsOpenTheNotificationSettings() throws Exception {
        Intent intent = openFromSettings(R.string.key_setting_notify);
        assertEquals(SettingNotifyActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tabSettingsEnableAndReorderTheFetchedTabs() throws Exception {
        Intent intent = openFromSettings(R.string.key_setting_tab);
        assertEquals(SettingTabActivity.class.getName(), intent.getComponent().getClassName());
        SettingTabActivity tabs = Robolectric.buildActivity(SettingTabActivity.class, intent).setup().get();
        RecyclerView list = tabs.findViewById(R.id.my_recycler_view);
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // A copy of the fetched order, holding the same objects, so positions can be compared
        // after the move.
        List<MyTabInfo> fetched = new ArrayList<>(MyTabInfo.mDataArray);
        // The fetched data gives five rows, and the second is the movie tab.
        assertEquals(5, list.getAdapter().getItemCount());
        MyRecyclerAdapter.ViewHolder movie = (MyRecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("動画", movie.mItemTextView.getText().toString());

        ((CheckBox) movie.mView.findViewById(R.id.item_check)).performClick();
        // Unchecking writes through to the shared mDataArray entry. Rebuilding the tab array then
        // leaves 5 - 1 = 4 tabs.
        assertFalse(MyTabInfo.mDataArray.get(1).isEnabled());
        MyTabInfo.makeTabArray();
        assertEquals(4, MyTabInfo.mTabArray.size());

        // drag the first row by its handle onto the third: a move, not a swap
        MyRecyclerAdapter.ViewHolder home = (MyRecyclerAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        TextView handle = home.mView.findViewById(R.id.item_handle);
        long now = SystemClock.uptimeMillis();
        // Pressing the handle starts a drag, which shows as the row fading to half alpha.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(0.5f, home.mView.getAlpha(), 0.01f);
        // The helper's callback is reached by reflection and onMove is called directly, instead of
        // driving the whole drag by touch.
        Field ith = SettingTabActivity.class.getDeclaredField("mIth");
        ith.setAccessible(true);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(ith.get(tabs)))
                .onMove(list, home, list.findViewHolderForAdapterPosition(2));
        // Moving row 0 onto row 2 turns [a, b, c, d] into [b, c, a, d]; a swap would have given
        // [c, b, a, d].
        assertEquals(fetched.get(1).mId, MyTabInfo.mDataArray.get(0).mId);
        assertEquals(fetched.get(2).mId, MyTabInfo.mDataArray.get(1).mId);
        assertEquals(fetched.get(0).mId, MyTabInfo.mDataArray.get(2).mId);
        // The row after the moved range is the very same object, untouched.
        assertSame(fetched.get(3), MyTabInfo.mDataArray.get(3));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        MainActivity main = AppStart.startApp().get();
        assertTrue(MainActivity.mWebViewClient.shouldOverrideUrlLoading(AppStart.currentWebView(main), "carp://ABOUT"));
        Intent intent = nextStarted();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals(main.getString(R.string.app_name), ((TextView) about.findViewById(R.id.txtV_name)).getText().toString());
        // The version shown is expected to be exactly "3.3.6".
        assertEquals("3.3.6", ((TextView) about.findViewById(R.id.txtV_version)).getText().toString());
    }
}
