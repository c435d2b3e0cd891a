/*
 * Plays a live HLS audio stream from a URL inside a foreground service with an ongoing
 * notification. Callers use startService, which stores the URL in a static field before starting
 * the service. onStartCommand then posts the notification, raises the run flag, builds the player
 * and queues the intent for the IntentService worker. The worker waits in onHandleIntent on
 * ThreadController's monitor. The player listener wakes it when playback becomes ready, so it
 * refreshes the notification and status, and a player error or onDestroy ends its loop by clearing
 * the run flag. Status goes out as local broadcasts, and a headphone unplug or an
 * audio-becoming-noisy broadcast stops the service while it is playing.
 */
package jp.ne.solsario.carpsp.rcccarpsp.audio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import jp.ne.solsario.carpsp.rcccarpsp.MainActivity;
import jp.ne.solsario.carpsp.rcccarpsp.R;

public class LiveAudioService extends IntentService {
    private static final String TAG = "LiveAudioService";

    /**
     * Local broadcast asking the service to resend its current status.
     */
    public static final String ACTION_REQ_STATUS =
        LiveAudioService.class.getName() + ".req_status";
    /**
     * Action carried by the notification's stop button; onStartCommand stops the service when an
     * intent with it arrives.
     */
    public static final String ACTION_STOP_AUDIO =
        LiveAudioService.class.getName() + ".stop_audio";
    public static final String ACTION_IS_RUNNING =
        LiveAudioService.class.getName() + ".is_running";

    /**
     * Static so startService can set it before any instance exists. If the process is recreated
     * and an intent is redelivered, it is null again and onStartCommand stops the service.
     */
    private static String mLiveAudioUrl = null;

    /**
     * The same id is used by notify, startForeground and cancel, so each rebuild replaces the one
     * notification.
     */
    private static final int mIdNotifyIcon = 1;

    // ブロードキャスト受信用のレシーバ
    private MyReceiver mReceiver = null;

    /* このサービスの状態 */
    private int mStatus = LiveAudioStatus.STATE_IDLE;
    /**
     * Opens MainActivity when the notification is tapped.
     */
    private Intent mIntent = null;
    private Notification mNotify = null;
    /**
     * Ticker text shown once by the next setNotification and then cleared back to empty.
     */
    private String mTickerNotify = null;

    // プレーヤー
    private SimpleExoPlayer mPlayer = null;

    /**
     * Shared by the main thread (onStartCommand, the player listener, onDestroy) and the
     * IntentService worker.
     */
    private ThreadController mThreadController = null;

    public LiveAudioService() {
        super(TAG);
    }

    // ----------------------------------------
    // サービス関連のメソッド
    // ----------------------------------------

    @Override
    public void onCreate() {
        // The guard keeps a single receiver. The same object is registered locally for status
        // requests and with the system for headset and noisy-audio events, and onDestroy
        // unregisters it from both.
        if(mReceiver == null) {
            mReceiver = new MyReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(ACTION_REQ_STATUS));
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(ACTION_IS_RUNNING));
            registerReceiver(mReceiver,
                new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG));
            registerReceiver(mReceiver,
                new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        mIntent = new Intent(this, MainActivity.class);
        mNotify = new Notification();
        mTickerNotify = "";
        mThreadController = new ThreadController();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a start intent or a URL the service stops instead of playing, for example after
        // a redelivery in a restarted process where the static URL is gone.
        if (intent == null || mLiveAudioUrl == null) {
            stopSelf(startId);
            return Service.START_REDELIVER_INTENT;
        } else {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_STOP_AUDIO)) {
                stopSelf(startId);
                return Service.START_REDELIVER_INTENT;
            } else {
                // Posting the notification first puts the service in the foreground, as
                // startForegroundService requires soon after the start.
                setNotification();
                mThreadController.startThread();
                sendBroadcastPlayerStatus();

                Uri uri = Uri.parse(mLiveAudioUrl);
                // A repeated start releases the previous player, so only one stream plays at a
                // time.
                if (mPlayer != null) {
                    mPlayer.release();
                }
                mPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                    this, Util.getUserAgent(this, "AppName"), null);
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                mPlayer.prepare(hlsMediaSource);
                mPlayer.addListener(mEventListener);
                mPlayer.setPlayWhenReady(true);

                // Queues the intent for the worker, which then blocks in onHandleIntent; while it
                // blocks, the IntentService does not stop itself and the stream keeps playing.
                super.onStartCommand(intent, flags, startId);
                return Service.START_REDELIVER_INTENT;
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // While the run flag is set, blocks the worker until updateNotify or quitThread wakes it.
        // The loop ends only when the run flag is cleared, by onDestroy or a player error;
        // IntentService then stops itself if no other start is pending.
        while (true) {
            mThreadController.waitThread();
            // waitThread returns at once when the flag is already clear, so a quit that came
            // before the worker reached the wait still ends the loop.
            if (!mThreadController.isRunningThread()) {
                break;
            } else {
                // The flag is read and cleared in one step, so one READY event gives one
                // notification refresh.
                if (mThreadController.isUpdateNotify()) {
                    setNotification();
                    sendBroadcastPlayerStatus();
                }
            }
        }
        return;
    }

    @Override
    public void onDestroy() {
        // Status is set to idle and broadcast before anything is released, so listeners see the
        // stop.
        cancelNotification();
        mStatus = LiveAudioStatus.STATE_IDLE;
        sendBroadcastPlayerStatus();

        // Wakes the worker so that onHandleIntent returns.
        mThreadController.quitThread();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Synchronized because both the main thread and the worker call it.
     */
    private synchronized void setNotification() {
        PendingIntent pending =
            PendingIntent.getActivity(this, 1,
                mIntent, PendingIntent.FLAG_IMMUTABLE);

        String ticker = null;
        String title = getString(R.string.app_name);
        String text = "Exampleラジオ実況LIVE　再生中";

        if (!TextUtils.isEmpty(mTickerNotify)) {
            ticker = mTickerNotify;
            mTickerNotify = "";
        }

        // Tapping this action delivers ACTION_STOP_AUDIO to onStartCommand, which stops the
        // service.
        Intent intent = new Intent(this, LiveAudioService.class);
        intent.setAction(ACTION_STOP_AUDIO);
        PendingIntent stopSelf =
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mgr =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same values has no effect, so this can
        // run on every rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationApiHelper.prepare();
            mgr.createNotificationChannel(NotificationApiHelper.createChannel(
                "channel_id_liveaudio",
                "Exampleラジオ実況LIVE", NotificationManager.IMPORTANCE_DEFAULT)
            );
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification)
               .setTicker(ticker)
               .setWhen(0).setOngoing(true)
               .setContentTitle(title)
               .setContentText(text)
               .setContentIntent(pending);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_id_liveaudio");
        }

        builder.addAction(R.drawable.ic_cancel1, "再生停止", stopSelf);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            androidx.media.app.NotificationCompat.MediaStyle mediastyle
                = new androidx.media.app.NotificationCompat.MediaStyle();
            // Index 0 is the stop action added just above, and it stays visible in the compact
            // media layout.
            mediastyle.setShowActionsInCompactView(0);
            builder.setStyle(mediastyle);
        }
        Notification notify = builder.build();
        mgr.notify(mIdNotifyIcon, notify);

        // From API 34 the foreground start must name the media playback type; the three-argument
        // call is made through the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationApiHelper.startForeground(
                this,
                mIdNotifyIcon, notify, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(mIdNotifyIcon, notify);
        }
    }

    private synchronized void cancelNotification() {
        // Passing false leaves the foreground but keeps the notification; the cancel below then
        // removes it.
        stopForeground(false);
        NotificationManager mgr =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(mIdNotifyIcon);
    }

    public static void startService(Context ctx, String streamingURL) {
        // Must be set before the start intent arrives, because onStartCommand reads it and stops
        // the service without it.
        mLiveAudioUrl = streamingURL;
        // AsyncTask クラスを事前にロードしておく
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // From API 26 a start from the background must use startForegroundService, which
        // setNotification's startForeground call then satisfies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(new Intent(ctx, LiveAudioService.class));
        } else {
            ctx.startService(new Intent(ctx, LiveAudioService.class));
        }
    }

    public static void stopService(Context ctx) {
        ctx.stopService(new Intent(ctx, LiveAudioService.class));
    }

    /**
     * Sends the current mStatus (STATE_IDLE 0 or STATE_RUN 1) under MainActivity's live-audio
     * status action.
     */
    private synchronized void sendBroadcastPlayerStatus() {
        Intent intent = new Intent(MainActivity.ACTION_LIVE_AUDIO_STATUS);
        intent.putExtra(LiveAudioStatus.STATUS_EXTRA_TAG, mStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Monitor holding a run flag and a pending-refresh flag. Every method synchronizes on this
     * instance, so the worker's wait pairs with the notifyAll calls made from the main thread.
     */
    private class ThreadController {
        private boolean mRun = false;
        private boolean mUpdateNotify = false;

        public ThreadController() {
        }

        public synchronized void startThread() {
            mRun = true;
            notifyAll();
        }
        public synchronized void waitThread() {
            try {
                // Waits only while running; after quitThread it returns at once.
                if (mRun) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        public synchronized void quitThread() {
            mRun = false;
            mUpdateNotify = false;
            notifyAll();
        }
        public synchronized void updateNotify() {
            mUpdateNotify = true;
            notifyAll();
        }

        public synchronized boolean isRunningThread() {
            return mRun;
        }
        /**
         * Read-and-clear: a second call with no new updateNotify in between returns false.
         */
        public synchronized boolean isUpdateNotify() {
            boolean result = mUpdateNotify;
            mUpdateNotify = false;
            return result;
        }
    }

    // ----------------------------------------
    // 内部クラスなど
    // ----------------------------------------

    private class MyReceiver extends BroadcastReceiver {
        private final static String TAG = "MyReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            } else if (action.equals(ACTION_REQ_STATUS)) {
                sendBroadcastPlayerStatus();
            } else if (ACTION_IS_RUNNING.equals(action)) {
                // Nothing
            } else if (android.content.Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // state is 0 on unplug. A value of 1, or a missing extra read as -1, falls to
                // default and does nothing.
                switch (intent.getIntExtra("state", -1)) {
                case 0:
                    // ヘッドフォン(イヤホン)が抜けた状態
                    if (mStatus == LiveAudioStatus.STATE_RUN) {
                        // Stops only while playing; the status stays idle until the player first
                        // reports READY.
                        LiveAudioService.stopService(getApplicationContext());
                    }
                    break;
                default:
                    break;
                }
            } else if(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // 音声出力がスピーカーに切り替わる直前
                if (mStatus == LiveAudioStatus.STATE_RUN) {
                    LiveAudioService.stopService(getApplicationContext());
                }
            }
        }
    }

    // リスナ
    private final Player.EventListener mEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }
        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.v(TAG, "Listener-onLoadingChanged..." + "isLoading:" + isLoading);
        }
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);
            switch (playbackState) {
                case Player.STATE_IDLE:
                    Log.v(TAG, "STATE IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    Log.v(TAG, "STATE BUFFERING");
                    break;
                case Player.STATE_READY:
                    Log.v(TAG, "STATE READY");
                    // The first READY marks the service as running and wakes the worker to rebuild
                    // the notification and broadcast STATE_RUN.
                    mStatus = LiveAudioStatus.STATE_RUN;
                    mThreadController.updateNotify();
                    break;
                case Player.STATE_ENDED:
                    Log.v(TAG, "STATE ENDED");
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }
        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.v(TAG, "Listener-onPlayerError...");
            // Marks the service idle and clears the run flag, so the worker loop in onHandleIntent
            // ends.
            mStatus = LiveAudioStatus.STATE_IDLE;
            mThreadController.quitThread();
        }
        @Override
        public void onPositionDiscontinuity(int reason) {
        }
        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.v(TAG, "Listener-onPlaybackParametersChanged...");
        }
        @Override
        public void onSeekProcessed() {
        }
    };
}

/**
 * Status codes sent in the status broadcast under STATUS_EXTRA_TAG.
 */
class LiveAudioStatus {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUN = 1;

    // Bundle取得用のKEY
    public static final String STATUS_EXTRA_TAG = "live_audio_status";
}
