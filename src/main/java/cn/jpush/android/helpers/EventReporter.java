package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.service.ConnectionThread;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.message.MessageParser;
import cn.jpush.proto.packet.message.RequestMessage;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Reports a message's events (received, opened, download results ...) and the app's package events
 * to the push server through the push service's connection.
 */
public final class EventReporter {
    private EventReporter() {
    }

    public static void report(String messageId, int code, Context context) {
        reportWithExtra(messageId, code, null, context);
    }

    public static void reportWithExtra(String messageId, int code, String extra, Context context) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", "msg_status");
            event.put("msg_id", messageId);
            event.put("result", code);
            if (extra != null) {
                event.put("data", extra);
            }
        } catch (JSONException e) {
            return;
        }
        report(context, event);
    }

    // An event that names its own type (PushReceiver's package events).
    public static void report(Context context, JSONObject event) {
        report(context, false, event.optString("type"), System.currentTimeMillis() / 1000L, event.toString());
    }

    // immediate: called on the push service's handler (ServiceHandler 1002), which sends it on the
    // connection; otherwise the event is handed to the push service first.
    public static void report(Context context, boolean immediate, String type, long time, String data) {
        if (!immediate) {
            ServiceInterface.reportEvent(context, type, time, data);
            return;
        }
        long connection = ConnectionThread.connectionId.get();
        RequestMessage event = new RequestMessage(MessageParser.EVENT).writeString(type).writeLong(time).writeString(data);
        if (connection == 0L || PushProtocol.Send(connection, event.toBytes()) < 0) {
            Logger.warn("EventReporter", "not connected, event dropped: " + type + " " + data);
        }
    }
}
