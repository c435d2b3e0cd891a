/*
 * Turns incoming Firebase Cloud Messaging data payloads into system notifications that open
 * MainActivity when tapped. Only the data map drives the output. Its title and message fill both
 * the collapsed text and the expanded big-text style, and ticker sets the ticker. Its url and the
 * sender id travel to MainActivity as intent extras. On Android 8.0 and later, a channel is
 * created before each post and the builder is bound to that same channel id.
 */
package jp.ne.solsario.carpsp.rcccarpsp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.ne.solsario.carpsp.rcccarpsp.MainActivity;
import jp.ne.solsario.carpsp.rcccarpsp.R;

public class MyMessagingService extends FirebaseMessagingService{
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String from = remoteMessage.getFrom();

        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification n = remoteMessage.getNotification();
            String title = n.getTitle();
            String body = n.getBody();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String subject = data.get("subject");
            String text = data.get("text");
            String msg = data.get("message");
            // Masking to the low 31 bits gives a non-negative int from the millisecond send time;
            // for example 0x180000001 becomes 1. This value is both the PendingIntent request code
            // and the notification id. Messages whose times differ in those bits therefore get
            // separate notifications instead of replacing one another.
            int notificationNo = (int) (remoteMessage.getSentTime() & 0x7fffffff);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", data.get("url"));
            intent.putExtra("from",from);
            // The PendingIntent's mutability must be stated explicitly for apps targeting Android
            // 12 or later; immutable keeps the url and from extras fixed.
            int flags = PendingIntent.FLAG_IMMUTABLE;
            // If MainActivity is already in the task, the activities above it are removed when the
            // notification is tapped.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // PendingIntents that differ only in extras count as equal. A distinct request code
            // per message keeps each notification's url from overwriting another's.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationNo, intent,flags);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification.BigTextStyle bts = new Notification.BigTextStyle();
            bts.setBigContentTitle(data.get("title"));
            bts.bigText(data.get("message"));

            //通知の生成
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Notification Channelの設定
            String appName = getString(R.string.app_name) + " 通知";

            // Android 8.xから必須
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Notification Channelのインスタンス生成
                NotificationChannel channel = new NotificationChannel("channel_id_sample", appName, NotificationManager.IMPORTANCE_DEFAULT);
                // Creating a channel whose id already exists only updates its name, so calling
                // this for every message still leaves one channel.
                notificationManager.createNotificationChannel(channel);
            }

            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(data.get("ticker"))
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("message"))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent)
                    .setStyle(bts);
            // Android 8.xから追加
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // The id must match the channel created above. On 8.0 and later, a notification
                // without a valid channel is not shown.
                builder.setChannelId("channel_id_sample");
            }
            Notification notification = builder.build();
            notificationManager.notify(notificationNo, notification);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        TextUtils.isEmpty(token);
    }
}
