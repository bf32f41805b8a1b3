package cn.jpush.proto.packet.inner;

import android.content.Context;
import android.os.Handler;

import cn.jpush.proto.packet.message.BaseMessage;

// CONTRACT: owner push helper (issue 7) rewrites this file.
public final class InnerPacketHandler {
    public static void handle(Context context, Handler handler, BaseMessage message, byte[] data) { throw new UnsupportedOperationException("CONTRACT"); }
}
