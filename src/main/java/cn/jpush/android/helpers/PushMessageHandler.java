package cn.jpush.android.helpers;

import android.content.Context;
import android.os.Handler;

import cn.jpush.android.data.PushMessage;
import cn.jpush.proto.packet.message.BaseMessage;

// CONTRACT: owner push helper (issue 7) rewrites this file.
public final class PushMessageHandler {
    public static void handle(Context context, Handler handler, long connectionId, BaseMessage message) { throw new UnsupportedOperationException("CONTRACT"); }

    // PushReceiver's message branch (was helpers.d.a(Context, String, String, String, String)):
    // parses a message's JSON content; null when it can't be parsed.
    public static PushMessage parse(Context context, String data, String appId, String title, String messageId) { throw new UnsupportedOperationException("CONTRACT"); }

    // PushReceiver's message branch (was helpers.d.a(Context, data.a)): shows the message or acts on it.
    public static void show(Context context, PushMessage message) { throw new UnsupportedOperationException("CONTRACT"); }
}
