/*
 * Robolectric tests of MainActivity against the portal server process that PortalTest keeps
 * running for the class. Each test launches the app through AppStart until the menu fetch answers.
 * It then drives the app the way the WebView and a user would, through the static mWebViewClient's
 * callbacks, the bottom navigation and the reload button. It checks the tabs, the loaded URLs, the
 * X-CARPAPP-* request headers, toasts and started intents. The reload test swaps the class's
 * portal process and must leave a serving one behind.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import static jp.ne.solsario.carpsp.rcccarpsp.AppStart.currentWebView;
import static jp.ne.solsario.carpsp.rcccarpsp.AppStart.isShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PortalTest {
    private MainActivity activity;

    /**
     * PORTAL_LOG is static and shared, so it is cleared first; otherwise lines from an earlier
     * test's requests could satisfy the checks on the log.
     */
    @Before
    public void start() throws Exception {
        AppStart.PORTAL_LOG.clear();
        activity = AppStart.startApp().get();
    }

    private BottomNavigationView nav() {
        return activity.findViewById(R.id.bottom_navigation);
    }

    /**
     * Returns whether the app's client takes over the URL, as it would for a tapped link on the
     * current tab's page; true means the WebView does not load the URL itself.
     */
    private boolean click(String url) {
        return MainActivity.mWebViewClient.shouldOverrideUrlLoading(currentWebView(activity), url);
    }

    @Test
    public void startShowsTabsFromThePortal() throws Exception {
        // The menu file gives five tabs; home is selected, and its page is requested with the
        // app's type header.
        assertEquals(5, MyTabInfo.mTabArray.size());
        assertTrue(nav().getMenu().findItem(R.id.nav_home).isChecked());
        WebView wv = currentWebView(activity);
        assertEquals("https://portal.example/home/", shadowOf(wv).getLastLoadedUrl());
        assertEquals("Android", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-CARPAPP-TYPE"));
        // the stand-in's output reaches the log line by line, after it has answered
        AppStart.idleUntil(() -> AppStart.PORTAL_LOG.contains("  X-CARPAPP-VERSION: 75"), 5000);
        assertTrue(AppStart.PORTAL_LOG.contains("GET /menu-items.php"));
        assertTrue(AppStart.PORTAL_LOG.contains("  X-CARPAPP-VERSION: 75"));
        // The splash stays up while the first page loads and goes only on onPageFinished, which
        // shows the navigation and no reload panel.
        assertTrue(isShown(activity, R.id.ll_splash));

        MainActivity.mWebViewClient.onPageFinished(wv, "https://portal.example/home/");
        assertFalse(isShown(activity, R.id.ll_splash));
        assertTrue(isShown(activity, R.id.bottom_navigation));
        assertFalse(isShown(activity, R.id.ll_wait));
    }

    @Test
    public void failedFetchShowsReloadPanelAndReloadFetchesAgain() throws Exception {
        // Stops the class's portal so that the new launch below gets no answer and ends on the
        // reload panel.
        AppStart.stopStandIn(portal);
        try {
            activity = AppStart.startApp().get();
            assertTrue(isShown(activity, R.id.ll_wait));
            assertFalse(isShown(activity, R.id.bottom_navigation));
            // the splash still shows: the panel must be drawn over it, a later child of the same frame
            assertTrue(isShown(activity, R.id.ll_splash));
            View panel = activity.findViewById(R.id.ll_wait);
            ViewGroup frame = (ViewGroup) panel.getParent();
            assertTrue(frame.indexOfChild(panel) > frame.indexOfChild(activity.findViewById(R.id.ll_splash)));

            // an HTTP error: the stand-in can't read its menu file
            portal = AppStart.startPortal("target/no-such-menu.json");
            AppStart.PORTAL_LOG.clear();
            // The reload fetches the menu again; the server logs the request but answers with an
            // error, and after a short extra idle the panel is still up and no tab page exists.
            activity.findViewById(R.id.btn_reload).performClick();
            AppStart.idleUntil(() -> AppStart.PORTAL_LOG.contains("GET /menu-items.php"), 10000);
            AppStart.idle(300);
            assertTrue(isShown(activity, R.id.ll_wait));
            assertNull(currentWebView(activity));
            AppStart.stopStandIn(portal);
        } finally {
            // Assigns the shared static field, so the class's @AfterClass stops this process and
            // later tests find a serving portal even if an assertion above failed.
            portal = AppStart.startPortal(AppStart.MENU);
        }
        // With the proper menu back, the same reload button now builds the tabs and loads the home
        // page.
        activity.findViewById(R.id.btn_reload).performClick();
        AppStart.idleUntil(() -> null != currentWebView(activity), 10000);
        assertFalse(isShown(activity, R.id.ll_wait));
        assertEquals("https://portal.example/home/", shadowOf(currentWebView(activity)).getLastLoadedUrl());
        MainActivity.mWebViewClient.onPageFinished(currentWebView(activity), "https://portal.example/home/");
        assertFalse(isShown(activity, R.id.ll_splash));
        assertTrue(isShown(activity, R.id.bottom_navigation));
    }

    @Test
    public void pageErrorsShowReloadPanel() {
        WebView wv = currentWebView(activity);
        MainActivity.mWebViewClient.onPageFinished(wv, "https://portal.example/home/");
        // An unknown-scheme error after the page has finished leaves the panel hidden, while a
        // name-resolution error shows it and hides the navigation.
        MainActivity.mWebViewClient.onReceivedError(wv, -10, "net::ERR_UNKNOWN_URL_SCHEME", "x://y");
        assertFalse(isShown(activity, R.id.ll_wait));

        MainActivity.mWebViewClient.onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", "https://portal.example/");
        assertTrue(isShown(activity, R.id.ll_wait));
        assertFalse(isShown(activity, R.id.bottom_navigation));

        // Reloading brings the navigation back; with no active network, the next onPageStarted
        // shows the panel again.
        activity.findViewById(R.id.btn_reload).performClick();
        assertTrue(isShown(activity, R.id.bottom_navigation));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity.mWebViewClient.onPageStarted(wv, "https://portal.example/home/", null);
        assertTrue(isShown(activity, R.id.ll_wait));
    }

    @Test
    public void navigationSelectsReselectsRefreshesAndGoesBack() throws Exception {
        MyViewPager pager = activity.findViewById(R.id.pager);
        // nav_game is the pager's third page, index 2.
        nav().setSelectedItemId(R.id.nav_game);
        assertEquals(2, pager.getCurrentItem());
        WebView wv = currentWebView(activity);
        assertEquals("https://portal.example/game/", shadowOf(wv).getLastLoadedUrl());

        // reselect: to the top first, then a reload with the spinner
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
        // The second reselect comes at scroll 0 after a fresh load, so it refreshes, sends the
        // version header and stops the spinner on onPageFinished.
        wv.setScrollY(300);
        nav().setSelectedItemId(R.id.nav_game);
        assertEquals(0, wv.getScrollY());
        assertFalse(swipe.isRefreshing());
        wv.loadUrl("https://portal.example/game/");
        nav().setSelectedItemId(R.id.nav_game);
        assertTrue(swipe.isRefreshing());
        assertEquals("75", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-CARPAPP-VERSION"));
        MainActivity.mWebViewClient.onPageFinished(wv, "https://portal.example/game/");
        assertFalse(swipe.isRefreshing());

        // pull to refresh
        wv.loadUrl("https://portal.example/game/");
        // The app's refresh listener is read from the private mListener field to fire a pull
        // without a touch gesture; the page then reloads with the app's headers.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("https://portal.example/game/", shadowOf(wv).getLastLoadedUrl());
        assertEquals("Android", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-CARPAPP-TYPE"));

        // When the WebView can go back, the back key is consumed and sent to it exactly once.
        shadowOf(wv).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
    }

    @Test
    public void moveMenuSelectsTheTabAndLoadsItsUrl() {
        // Ids 1300 and 1400 select game and news, and 1400 loads its url in that tab. 1100 with an
        // outside host selects home and hands the URL to a viewer. An unknown id only shows a
        // toast.
        assertTrue(click("carp://move-menu?id=1300"));
        assertEquals(R.id.nav_game, nav().getSelectedItemId());

        assertTrue(click("carp://move-menu?id=1400&url=https://portal.example/news/123"));
        assertEquals(R.id.nav_news, nav().getSelectedItemId());
        WebView wv = currentWebView(activity);
        assertEquals("https://portal.example/news/123", shadowOf(wv).getLastLoadedUrl());
        assertEquals("Android", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-CARPAPP-TYPE"));

        assertTrue(click("carp://move-menu?id=1100&url=https://elsewhere.example/a"));
        assertEquals(R.id.nav_home, nav().getSelectedItemId());
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://elsewhere.example/a", view.getDataString());

        assertTrue(click("carp://move-menu?id=9999"));
        assertEquals("メニューが見つかりません。", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.nav_home, nav().getSelectedItemId());

        // the options item for live audio looks for tab 10005, which the portal's menu doesn't give
        shadowOf(activity).clickMenuItem(R.id.menu_item_start_live_audio);
        assertEquals("タブが見つかりません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenOutsideOrLoadInPlace() {
        // A TAB-SETTINGS link only shows a toast.
        assertTrue(click("carp://TAB-SETTINGS"));
        assertEquals("「タブ設定」は無効です。", ShadowToast.getTextOfLatestToast());

        // mailto, tel and other hosts each start an outside activity, as SENDTO, DIAL and VIEW.
        assertTrue(click("mailto:info@portal.example"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        assertTrue(click("tel:0000000000"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertTrue(click("https://elsewhere.example/page"));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // loaded once, with the app's headers, and not again by the WebView itself
        assertTrue(click("https://partner.example/page"));
        // No outside activity starts, and X-CARPAPP-FIXED-TAB is among the headers on the in-tab
        // load.
        assertNull(nextStarted());
        WebView wv = currentWebView(activity);
        assertEquals("https://partner.example/page", shadowOf(wv).getLastLoadedUrl());
        assertEquals("yes", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-CARPAPP-FIXED-TAB"));

        // no mail app or dialer on the device: the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that nothing handles; the clicks still return true.
        assertTrue(click("mailto:info@portal.example"));
        assertTrue(click("tel:0000000000"));
    }
}
