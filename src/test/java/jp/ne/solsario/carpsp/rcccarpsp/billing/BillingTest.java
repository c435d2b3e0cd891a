/*
 * Robolectric tests that start the app and check how subscription state reaches three places: the
 * headers of the portal fetch, the stored preferences, and the flag on the registration service it
 * starts. Each test starts the app through AppStart. It then either hands purchases to the
 * activity's billing manager or seeds the stored id and tick. It waits on the shared PORTAL_LOG
 * for the expected request lines and reads the last started service intent. Billing is never
 * available here, so the purchase paths show a toast instead.
 */
package jp.ne.solsario.carpsp.rcccarpsp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ne.solsario.carpsp.rcccarpsp.AppStart;
import jp.ne.solsario.carpsp.rcccarpsp.MainActivity;
import jp.ne.solsario.carpsp.rcccarpsp.PortalTest;
import jp.ne.solsario.carpsp.rcccarpsp.R;
import jp.ne.solsario.carpsp.rcccarpsp.fcm.RegistrationIntentService;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends PortalTest {
    /**
     * One day in milliseconds (86,400,000), used to back-date the stored tick.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // PORTAL_LOG is static and outlives each test, so without this clear a wait could match
        // requests logged by an earlier test.
        AppStart.PORTAL_LOG.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Drains Robolectric's queue of started services and returns the last one, or null if none was
     * started. Each call consumes the queue, so the next call sees only services started after it.
     */
    private static Intent lastStartedService() {
        Intent last = null;
        for (Intent i; null != (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); )
            last = i;
        return last;
    }

    /**
     * Builds a purchase whose token is derived from the order id. For example,
     * ("monthly_pass_basic", "GPA.M1") gives token "token-GPA.M1", and the tests then expect the
     * id "Android-GPA.M1".
     */
    private static Purchase purchase(String product, String orderId) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + product + "\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + orderId + "\",\"acknowledged\":true}", "signature");
    }

    /** Waits for a fetch whose request carries these header lines (the stand-in prints them one by one). */
    private static void refetchWith(String... lines) throws InterruptedException {
        List<String> expected = Arrays.asList(lines);
        // The wait and the assertion use the same containsAll test, so a timeout fails with the
        // whole log as the message.
        AppStart.idleUntil(() -> AppStart.PORTAL_LOG.containsAll(expected), 10000);
        assertTrue(AppStart.PORTAL_LOG.toString(), AppStart.PORTAL_LOG.containsAll(expected));
    }

    @Test
    public void unpaidStartToastsFetchesAndSyncsAsNonPaying() throws Exception {
        MainActivity activity = AppStart.startApp().get();
        // With nothing owned and billing unavailable, starting the app shows txt_err_msg_002.
        assertEquals(activity.getString(R.string.txt_err_msg_002), ShadowToast.getTextOfLatestToast());
        refetchWith("GET /menu-items.php", "  X-CARPAPP-TYPE: Android");
        // A non-paying fetch must carry no X-CARPAPP-ID header at all.
        assertFalse(AppStart.PORTAL_LOG.toString().contains("X-CARPAPP-ID"));
        Intent sync = lastStartedService();
        assertEquals(RegistrationIntentService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra(RegistrationIntentService.EXTRA_NON_PAYING, false));
    }

    @Test
    public void ownedSubscriptionsGiveTheIdAndCycleYearlyFirst() throws Exception {
        MainActivity activity = AppStart.startApp().get();
        // Reflection reaches the private billing manager so the test can call its purchase
        // callback directly.
        Field field = MainActivity.class.getDeclaredField("mBillingManager");
        field.setAccessible(true);
        BillingManager billing = (BillingManager) field.get(activity);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Drains the sync started at launch, so the check at the end of the monthly step sees only
        // the sync that follows the purchase.
        lastStartedService();

        // Taken before the purchase so the stored tick can be checked to be no earlier than this.
        long before = System.currentTimeMillis();
        AppStart.PORTAL_LOG.clear();
        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase("monthly_pass_basic", "GPA.M1")));
        refetchWith("  X-CARPAPP-ID: Android-GPA.M1", "  X-CARPAPP-SUBSC-CYCLE: monthly");
        assertEquals("Android-GPA.M1", prefs.getString("pref.subs.id", ""));
        assertEquals("monthly", prefs.getString("pref.subs.cycle", ""));
        assertTrue(before <= prefs.getLong("pref.subs.tick", 0));
        // Gives the app time to start the sync service after the fetch.
        AppStart.idle(300);
        // A paying user's sync carries no non-paying extra at all, rather than one set to false.
        assertFalse(lastStartedService().hasExtra(RegistrationIntentService.EXTRA_NON_PAYING));

        AppStart.PORTAL_LOG.clear();
        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase("yearly_pass_basic", "GPA.Y1")));
        refetchWith("  X-CARPAPP-ID: Android-GPA.Y1", "  X-CARPAPP-SUBSC-CYCLE: yearly");
        assertEquals("yearly", prefs.getString("pref.subs.cycle", ""));
    }

    @Test
    public void storedIdIsKeptForSevenDays() throws Exception {
        long now = System.currentTimeMillis();
        // A tick 8 days old is past the limit. The stored id must not be sent, must be overwritten
        // with "", and the sync must be non-paying.
        prefs.edit().putString("pref.subs.id", "Android-GPA.OLD").putLong("pref.subs.tick", now - 8 * DAY).commit();
        AppStart.startApp();
        assertFalse(AppStart.PORTAL_LOG.toString().contains("X-CARPAPP-ID"));
        // The default here is null, so reading "" proves the id was written empty rather than
        // removed.
        assertEquals("", prefs.getString("pref.subs.id", null));
        // The launch below leaves a new sync that this drain does not see, so the check after it
        // reads that second launch's sync.
        assertTrue(lastStartedService().getBooleanExtra(RegistrationIntentService.EXTRA_NON_PAYING, false));

        // At 6 days the id is still within the limit, so it is sent and the sync is a paying one.
        prefs.edit().putString("pref.subs.id", "Android-GPA.OLD").putLong("pref.subs.tick", now - 6 * DAY).commit();
        AppStart.startApp();
        refetchWith("  X-CARPAPP-ID: Android-GPA.OLD");
        assertFalse(lastStartedService().hasExtra(RegistrationIntentService.EXTRA_NON_PAYING));
    }

    @Test
    public void purchaseWhileBillingIsUnavailableToasts() throws Exception {
        MainActivity activity = AppStart.startApp().get();
        String msg = activity.getString(R.string.txt_err_msg_002);
        // Baseline count, so each path below can be shown to add exactly one toast.
        int shown = ShadowToast.shownToastCount();
        assertTrue(MainActivity.mWebViewClient.shouldOverrideUrlLoading(
                AppStart.currentWebView(activity), "carp://BILLING?cycle=yearly"));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(msg, ShadowToast.getTextOfLatestToast());

        // The subscribe menu item falls into the same unavailable path and shows the same message.
        shadowOf(activity).clickMenuItem(R.id.menu_item_subscribe);
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals(msg, ShadowToast.getTextOfLatestToast());
    }
}
