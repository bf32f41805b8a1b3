/*
 * Takes pushed messages from the connection and turns them into what the user sees. handle
 * acknowledges a message through the service handler; parse then reads its JSON into a
 * PushMessage, and show either hands a download to the download service or posts a notification.
 * parse and show are also called directly for messages that reach PushReceiver as broadcasts.
 * Notifications use the id that NotificationFactory gives for kind 0, so
 * NotificationFactory.cancelNotification can clear them.
 */
package cn.jpush.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.AppConfig;
import cn.jpush.android.api.NotificationFactory;
import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadWebTask;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.message.BaseMessage;
import cn.jpush.proto.packet.message.MessageParser;
import cn.jpush.proto.packet.message.PushedMessage;
import cn.jpush.proto.packet.message.RequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Messages for the user: a pushed message (command 3) is acknowledged to the server and shown.
 * Its content is JSON: msg_id, n_title, n_content, n_extras (an object), or for a file to download
 * d_url, d_type ("apk" or "web") and d_name.
 */
public final class PushMessageHandler {
    private static final String TAG = "PushMessageHandler";
    /**
     * The channel id used on API 26 and later, where a notification must name a channel.
     */
    private static final String CHANNEL = "push";

    private PushMessageHandler() {
    }

    public static void handle(Context context, Handler handler, long connectionId, BaseMessage message) {
        // The caller must pass a PushedMessage; any other BaseMessage makes this cast throw.
        PushedMessage pushed = (PushedMessage) message;
        Logger.info(TAG, "message " + pushed.messageId + " on connection " + connectionId + ": " + pushed.content);
        // The ack carries the pushed message's rid and its id.
        RequestMessage ack = new RequestMessage(MessageParser.MESSAGE_ACK, pushed.rid).writeString(pushed.messageId);
        // Posted with what 7501 and the ack as obj, so the handler's thread sends it. Because this
        // happens before parsing, content that does not parse is still acknowledged.
        Message.obtain(handler, 7501, ack).sendToTarget();
        // appId and title are passed as null, so the title can come only from n_title.
        PushMessage parsed = parse(context, pushed.content, null, null, pushed.messageId);
        if (parsed != null) {
            show(context, parsed);
        }
    }

    // PushReceiver's message branch:
    // parses a message's JSON content; null when it can't be parsed.
    public static PushMessage parse(Context context, String data, String appId, String title, String messageId) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data);
            PushMessage message = new PushMessage();
            // An msg_id in the JSON wins over the id passed in, and n_title likewise wins over
            // title.
            message.messageId = json.optString("msg_id", messageId);
            message.appId = appId;
            message.title = json.optString("n_title", title);
            // optString gives "" for a missing key, so a missing n_content or d_url reads as
            // empty, not null.
            message.content = json.optString("n_content");
            JSONObject extras = json.optJSONObject("n_extras");
            // n_extras counts only when it is a JSON object; any other type leaves extras null.
            message.extras = extras == null ? null : extras.toString();
            message.downloadUrl = json.optString("d_url");
            message.downloadType = json.optString("d_type");
            message.downloadName = json.optString("d_name");
            return message;
        } catch (JSONException e) {
            Logger.warn(TAG, "not a message: " + data);
            return null;
        }
    }

    // PushReceiver's message branch: hands a file to download to the
    // download service, else shows the message as a notification; a message without content shows nothing.
    public static void show(Context context, PushMessage message) {
        if (!TextUtils.isEmpty(message.downloadUrl)) {
            // Any d_type other than "web", including none, is treated as an app package.
            DownloadInfo info = "web".equals(message.downloadType) ? new DownloadWebTask() : new ApkDownloadInfo();
            info.messageId = message.messageId;
            info.title = message.title;
            info.contentText = message.content;
            info.fileName = message.downloadName;
            info.url = message.downloadUrl;
            // No notification is shown here; the download service takes over.
            ServiceInterface.startDownload(context, info);
            return;
        }
        if (TextUtils.isEmpty(message.content)) {
            Logger.info(TAG, "message " + message.messageId + " has no content");
            return;
        }
        // Without n_title, the app's own label becomes the title.
        String title = TextUtils.isEmpty(message.title)
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : message.title;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel's name is taken from this message's title.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // For example, messageId "7" gives 31 * 55 + 0 = 1705. This matches the id
        // cancelNotification computes, and a repeat of the same message replaces its notification.
        int id = NotificationFactory.getNotificationId(message.messageId, 0);
        // Null when the app has no launcher activity; the notification then has no click action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            // The notification id doubles as the request code, which keeps each message's
            // PendingIntent distinct.
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Auto-cancel removes the notification once it is clicked.
        builder.setSmallIcon(AppConfig.iconResId).setContentTitle(title).setContentText(message.content).setAutoCancel(true);
        manager.notify(id, builder.build());
        Logger.info(TAG, "shown: " + title + ": " + message.content);
    }
}
