/*
 * Robolectric tests covering four things: the notification topic subscriptions, the notification
 * settings screen, posting a notification from a data message, and the permission prompt on first
 * start. A topic sync is checked by running the started RegistrationIntentService by hand. The
 * test then reads the topic queue kept in the "com.google.android.gms.appid" preferences. In the
 * expected strings, S! entries line up with topics that should be on and U! entries with topics
 * that should be off. Firebase is started before each test because the service and the messaging
 * service depend on it.
 */
package jp.ne.solsario.carpsp.rcccarpsp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.ne.solsario.carpsp.rcccarpsp.AppStart;
import jp.ne.solsario.carpsp.rcccarpsp.MainActivity;
import jp.ne.solsario.carpsp.rcccarpsp.PortalTest;
import jp.ne.solsario.carpsp.rcccarpsp.setting.SettingNotifyActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends PortalTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppStart.startFirebase();
    }

    /** Runs the started RegistrationIntentService as the system would; returns what it queued for Firebase. */
    private String runTopicSync() throws InterruptedException {
        // Precondition: the app has already started the registration service. Any other service
        // taking the next place fails the test here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        SharedPreferences queue = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        // The queue is emptied first, so the result holds only this run's operations.
        queue.edit().clear().commit();
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        // The queue starts with a comma, so a full run of nine topics splits into 10 parts: an
        // empty one plus nine entries. Only then is the count above 9.
        AppStart.idleUntil(() -> queue.getString("topic_operation_queue", "").split(",").length > 9, 10000);
        return queue.getString("topic_operation_queue", "");
    }

    @Test
    public void fetchSyncsTheFreeTopicsForNonPayingUsers() throws Exception {
        // Seeds topics 03 to 05 as on. For a non-paying user, the expected queue keeps topic03
        // subscribed but unsubscribes 04 and 05, and the stored topic04 switch is turned off.
        prefs.edit().putBoolean("topic03", true).putBoolean("topic04", true).putBoolean("topic05", true).commit();
        AppStart.startApp();
        assertFalse(prefs.getBoolean("topic04", true));
        assertEquals(",S!topic01,S!topic02,S!topic03,U!topic04,U!topic05,U!topic06,U!topic07,S!topic08,U!topic09",
                runTopicSync());
    }

    @Test
    public void notificationSettingsSwitchesAreExclusiveAndResyncOnLeaving() throws Exception {
        // Seeded off, so its switch should show off even though the other switches show their
        // defaults.
        prefs.edit().putBoolean("topic06", false).commit();
        MainActivity main = AppStart.startApp().get();
        // Clears the services started at launch, so runTopicSync picks up the sync started when
        // the settings screen is left.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        MainActivity.mWebViewClient.shouldOverrideUrlLoading(AppStart.currentWebView(main), "carp://NOTIFICATION-SETTINGS");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The notification settings screen is started for a result with request code 3.
        assertEquals(3, started.requestCode);
        ActivityController<SettingNotifyActivity> controller =
                Robolectric.buildActivity(SettingNotifyActivity.class, started.intent).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (int i = 0; i < FcmConstants.TOPICS.length; i++) {
            SwitchPreference s = fragment.findPreference(FcmConstants.TOPICS[i]);
            // Every switch should match FcmConstants.DEFAULT except index 5, which must show off.
            assertEquals(FcmConstants.TOPICS[i], i != 5 && FcmConstants.DEFAULT[i], s.isChecked());
        }
        SwitchPreference topic03 = fragment.findPreference("topic03");
        SwitchPreference topic04 = fragment.findPreference("topic04");
        // Turning topic04 on turns topic03 off, both on screen and in storage. Clicking topic03
        // then turns topic04 off, so at most one of the pair is on.
        topic04.performClick();
        assertTrue(prefs.getBoolean("topic04", false));
        assertFalse(topic03.isChecked());
        assertFalse(prefs.getBoolean("topic03", true));
        topic03.performClick();
        assertFalse(topic04.isChecked());
        // Back to topic04 on and topic03 off, which the final queue reflects as U!topic03 and
        // S!topic04.
        topic04.performClick();
        fragment.<SwitchPreference>findPreference("topic09").performClick();

        // Leaving the screen is what starts the resync read below.
        controller.pause().stop().destroy();
        assertEquals(",S!topic01,S!topic02,U!topic03,S!topic04,S!topic05,U!topic06,S!topic07,S!topic08,U!topic09",
                runTopicSync());
    }

    @Test
    public void dataMessagePostsANotificationThatOpensItsUrl() {
        Bundle data = new Bundle();
        data.putString("title", "試合開始");
        data.putString("message", "まもなく試合開始です");
        data.putString("ticker", "試合開始のお知らせ");
        data.putString("url", "https://portal.example/game/1");
        // The expected notification id 0x1234 is the low 32 bits of this sent time, so an id taken
        // from it as an int matches.
        data.putLong("google.sent_time", 0x100001234L);
        Robolectric.buildService(MyMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(0x1234);
        assertNotNull(n);
        assertEquals("channel_id_sample", n.getChannelId());
        assertEquals("試合開始", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("まもなく試合開始です", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("試合開始のお知らせ", n.tickerText.toString());
        // Tapping the notification must open MainActivity with the message's url as an extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://portal.example/game/1", tap.getStringExtra("url"));
    }

    /**
     * Returns null when the latest dialog is not an AlertDialog or there is none, which the last
     * check relies on.
     */
    private static AlertDialog permissionDialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void firstStartAsksForTheNotificationPermissionUntilAnswered() throws Exception {
        AppStart.launch();
        // Declining leaves the initial-permission flag false, so the next launch asks again.
        permissionDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle(50);
        assertFalse(prefs.getBoolean("pref.notification_permission_initial", false));

        // Reset so permissionDialog sees only the dialog from the next launch.
        ShadowDialog.reset();
        MainActivity main = AppStart.<MainActivity>launch().get();
        // Accepting stores the flag and requests POST_NOTIFICATIONS from the system.
        permissionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(50);
        assertTrue(prefs.getBoolean("pref.notification_permission_initial", false));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Clearing preferences removes the flag. With the permission already granted, the launch
        // must still show no dialog.
        prefs.edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowDialog.reset();
        AppStart.launch();
        assertEquals(null, permissionDialog());
    }
}
