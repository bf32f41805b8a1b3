package cn.jpush.android.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.DownloadInfo;

import java.util.HashMap;

// CONTRACT: owner download helper (issue 8) rewrites this file; issue 7 uses it for messages.
public final class NotificationFactory {
    public static Notification buildNotification(Context context, int id, Intent intent, DownloadInfo info, boolean openable, boolean toReceiver) { throw new UnsupportedOperationException("CONTRACT"); }
    public static int getNotificationId(DownloadInfo info, int kind) { throw new UnsupportedOperationException("CONTRACT"); }
    public static HashMap<String, Integer> getResourceIds(String type, String[] names) { throw new UnsupportedOperationException("CONTRACT"); }
    public static void setLatestEventInfo(Notification notification, Context context, String title, String text, PendingIntent intent) { throw new UnsupportedOperationException("CONTRACT"); }
    // Clears the notification shown for a message (PushReceiver's api.m.a).
    public static void cancelNotification(Context context, String messageId) { throw new UnsupportedOperationException("CONTRACT"); }
}
