/*
 * Wraps the notification-channel and typed foreground calls that LiveAudioService makes only on
 * newer API levels (channel from 26, typed start from 34).
 */
package jp.ne.solsario.carpsp.rcccarpsp.audio;

import android.app.Notification;
import android.app.NotificationChannel;

import androidx.annotation.NonNull;

final class NotificationApiHelper {
    private NotificationApiHelper() {
    }

    static void prepare() {
    }

    @NonNull
    static NotificationChannel createChannel(
        @NonNull String channelId,
        @NonNull CharSequence name,
        int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    static void startForeground(
        @NonNull LiveAudioService liveAudioService,
        int id, @NonNull Notification notification, int foregroundServiceType) {
        // Passes the foreground service type along with the id and the notification.
        liveAudioService.startForeground(id, notification, foregroundServiceType);
    }
}
