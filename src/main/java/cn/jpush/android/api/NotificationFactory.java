package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.AppConfig;
import cn.jpush.android.SdkConfig;
import cn.jpush.android.data.DownloadInfo;

import java.util.HashMap;

/*
 * Builds the notifications shown for messages and their downloads; one id per message and kind
 * (0: the message's own notification, 1: its download's progress).
 */
public final class NotificationFactory {
    private NotificationFactory() {
    }

    // info's title and text; a click sends intent to a receiver (toReceiver) or starts it as an activity.
    // An openable one goes away when clicked, the others stay until cancelled.
    @SuppressWarnings("deprecation")
    public static Notification buildNotification(Context context, int id, Intent intent, DownloadInfo info, boolean openable, boolean toReceiver) {
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(AppConfig.iconResId)
                .setContentTitle(info.title).setContentText(info.contentText)
                .setWhen(System.currentTimeMillis()).setAutoCancel(openable);
        if (intent != null) {
            builder.setContentIntent(toReceiver
                    ? PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.getNotification();
    }

    public static int getNotificationId(DownloadInfo info, int kind) {
        return getNotificationId(info.messageId, kind);
    }

    public static int getNotificationId(String messageId, int kind) {
        return 31 * (messageId == null ? 0 : messageId.hashCode()) + kind;
    }

    // The ids of the app's resources of a type ("layout", "id" ...) by name; names not found are left out.
    public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        Context context = SdkConfig.getContext();
        if (context == null) {
            return ids;
        }
        for (String name : names) {
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            if (id != 0) {
                ids.put(name, id);
            }
        }
        return ids;
    }

    // What Notification.setLatestEventInfo did before it was taken out of Android.
    public static void setLatestEventInfo(Notification notification, Context context, String title, String text, PendingIntent intent) {
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        notification.contentIntent = intent;
    }

    // Clears the notification shown for a message.
    public static void cancelNotification(Context context, String messageId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(getNotificationId(messageId, 0));
    }
}
