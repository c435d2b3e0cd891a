package jp.ne.solsario.carpsp.rcccarpsp.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.solsario.carpsp.rcccarpsp.AppStart;
import jp.ne.solsario.carpsp.rcccarpsp.MainActivity;
import jp.ne.solsario.carpsp.rcccarpsp.PortalTest;
import jp.ne.solsario.carpsp.rcccarpsp.R;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest extends PortalTest {
    private static Process hls;
    private static String stream;
    private Application app;
    private ActivityController<MainActivity> main;
    /**
     * Every status broadcast in arrival order; tests read either the last entry or the first.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Each startCommand gets the next start ID, numbered the way the system numbers them.
     */
    private int startId = 0;

    @BeforeClass
    public static void startStream() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and the socket is closed again so that the
        // HLS process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        hls = AppStart.startStandIn("stubs/hls/LiveHls.java", String.valueOf(port));
        stream = "http://127.0.0.1:" + port + "/live.m3u8";
    }

    @AfterClass
    public static void stopStream() throws Exception {
        AppStart.stopStandIn(hls);
    }

    @Before
    public void setUp() throws Exception {
        // the device's AAC decoder: Robolectric's codec, taking each input whole
        MediaCodecInfo.CodecProfileLevel lc = new MediaCodecInfo.CodecProfileLevel();
        lc.profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("robolectric.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{lc}).build())
                .build());
        // The decoder consumes each input buffer whole and writes up to 4096 zero bytes of output
        // per call.
        ShadowMediaCodec.addDecoder("robolectric.aac.decoder", new ShadowMediaCodec.CodecConfig(16384, 4096,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(ByteBuffer.allocate(Math.min(4096, out.remaining())));
                }));
        // a new process: no receivers left from the activities and services of earlier tests
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        main = AppStart.startApp();
        // Drops the services recorded during launch, so getNextStartedService sees only the ones
        // the test causes.
        shadowOf(app).clearStartedServices();
        // Registered on the fresh LocalBroadcastManager instance, so the status intents the app
        // sends are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(MainActivity.EXTRA_LIVE_AUDIO_STATUS, -1));
            }
        }, new IntentFilter(MainActivity.ACTION_LIVE_AUDIO_STATUS));
    }

    private Map<String, String> pageHeaders() {
        return shadowOf(AppStart.currentWebView(main.get())).getLastAdditionalHttpHeaders();
    }

    /**
     * True once the app's last page load carried X-CARPAPP-AUDIO: PLAYING.
     */
    private boolean playing() {
        return "PLAYING".equals(pageHeaders().get("X-CARPAPP-AUDIO"));
    }

    private boolean click(String url) {
        return MainActivity.mWebViewClient.shouldOverrideUrlLoading(AppStart.currentWebView(main.get()), url);
    }

    /** The page asks for the stream; the system runs the service the app started. */
    private ServiceController<LiveAudioService> startAudio(String url) {
        // The click must start exactly LiveAudioService, which is then created and given that
        // intent with a new start ID.
        assertTrue(click("carp://start-live-audio?url=" + url));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LiveAudioService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(LiveAudioService.class, intent).create().startCommand(0, ++startId);
    }

    private ServiceController<LiveAudioService> startPlaying() throws InterruptedException {
        ServiceController<LiveAudioService> service = startAudio(stream);
        // Playback depends on the HLS process answering, hence the long wait.
        AppStart.idleUntil(this::playing, 20000);
        assertTrue(playing());
        return service;
    }

    /** The system's part when the app stops the service: it is destroyed. */
    private void assertStopped(ServiceController<LiveAudioService> service) throws InterruptedException {
        // The stop may come as stopService from the app or as stopSelf from the service, and
        // either is accepted before destroy.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertTrue(null != stop || shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        AppStart.idle(100);
        // Notification id 1 is the foreground notification checked in the first test, and it must
        // be gone.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
        assertEquals(Integer.valueOf(MainActivity.LIVE_AUDIO_STATUS_NOT_PLAYING), statuses.get(statuses.size() - 1));
        assertFalse(pageHeaders().containsKey("X-CARPAPP-AUDIO"));
    }

    @Test
    public void streamPlaysInTheForegroundUntilItsNotificationStopsIt() throws Exception {
        ServiceController<LiveAudioService> service = startPlaying();
        assertTrue(statuses.contains(MainActivity.LIVE_AUDIO_STATUS_PLAYING));
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel_id_liveaudio", n.getChannelId());
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(R.drawable.ic_cancel1, n.actions[0].getIcon().getResId());

        // a second start while it runs starts nothing
        assertTrue(click("carp://start-live-audio?url=" + stream));
        assertNull(shadowOf(app).getNextStartedService());
        // a second start that reaches the service, as two quick taps give: the first player is freed
        Field player = LiveAudioService.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        SimpleExoPlayer first = (SimpleExoPlayer) player.get(service.get());
        service.startCommand(0, ++startId);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());

        // The notification's first action carries a stop intent, and delivering it as a start
        // command stops the service.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, ++startId);
        assertStopped(service);
    }

    @Test
    public void pageCommandAndOptionsItemStopTheStream() throws Exception {
        ServiceController<LiveAudioService> service = startPlaying();
        assertTrue(click("carp://stop-live-audio"));
        assertStopped(service);

        service = startPlaying();
        shadowOf(main.get()).clickMenuItem(R.id.menu_item_stop_live_audio);
        assertStopped(service);
    }

    @Test
    public void unplugAndNoisyOutputStopOnlyWhilePlaying() throws Exception {
        ServiceController<LiveAudioService> service = startAudio(stream);
        // Before playback begins, an unplug and a noisy output both leave the service running.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppStart.idle(50);
        assertNull(shadowOf(app).getNextStoppedService());
        AppStart.idleUntil(this::playing, 20000);
        // Plugging in (state 1) while playing changes nothing; unplugging (state 0) stops the
        // stream, and so does a noisy output in the second round.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppStart.idle(50);
        assertNull(shadowOf(app).getNextStoppedService());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppStart.idle(50);
        assertStopped(service);

        service = startPlaying();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppStart.idle(50);
        assertStopped(service);
    }

    @Test
    public void playerErrorReturnsTheServiceToIdle() throws Exception {
        // A playlist path that the HLS server does not serve makes the service stop itself, and
        // when asked for its status it answers not playing.
        ServiceController<LiveAudioService> service = startAudio(stream.replace("live.m3u8", "gone.m3u8"));
        AppStart.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LiveAudioService.ACTION_REQ_STATUS));
        AppStart.idle(50);
        assertEquals(Integer.valueOf(MainActivity.LIVE_AUDIO_STATUS_NOT_PLAYING), statuses.get(statuses.size() - 1));
        assertFalse(playing());
        assertStopped(service);
    }

    @Test
    public void resumeAsksTheServiceOrClearsAStaleHeader() throws Exception {
        ServiceController<LiveAudioService> service = startPlaying();
        // On resume the app asks the service for its status, and the answer PLAYING is the first
        // status after the clear.
        main.pause().stop();
        statuses.clear();
        main.restart().resume();
        AppStart.idle(50);
        assertEquals(Integer.valueOf(MainActivity.LIVE_AUDIO_STATUS_PLAYING), statuses.get(0));
        assertTrue(playing());

        // the stream ends while the app is in the background
        main.pause().stop();
        // Destroying the service while the activity is stopped leaves the PLAYING header in place
        // until resume removes it.
        service.destroy();
        assertTrue(playing());
        main.restart().resume();
        AppStart.idle(50);
        assertFalse(pageHeaders().containsKey("X-CARPAPP-AUDIO"));
    }
}
