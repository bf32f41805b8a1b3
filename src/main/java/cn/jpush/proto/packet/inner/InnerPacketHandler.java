/*
 * Answers an inner packet from the server. It first queues an acknowledgement, code 7502 with the
 * request as the message object, on the given handler. Then, only for the push-off and push-on
 * types, it posts 1005 or 1004 to the same handler, so the acknowledgement is queued ahead of the
 * state change.
 */
package cn.jpush.proto.packet.inner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.message.BaseMessage;
import cn.jpush.proto.packet.message.InnerMessage;
import cn.jpush.proto.packet.message.MessageParser;
import cn.jpush.proto.packet.message.RequestMessage;

/*
 * Acts on an inner packet from the server (command 100) and acknowledges it: push off and on go to
 * the push service's handler (1005 / 1004).
 */
public final class InnerPacketHandler {
    private InnerPacketHandler() {
    }

    public static void handle(Context context, Handler handler, BaseMessage message, byte[] data) {
        // The cast assumes the message is an InnerMessage; any other BaseMessage throws
        // ClassCastException here.
        InnerPacket packet = ((InnerMessage) message).getPacket();
        Logger.info("InnerPacketHandler", "inner packet " + packet.getType() + ", " + data.length + " bytes");
        // The ack carries the packet's own rid and echoes its type as a single byte.
        RequestMessage ack = new RequestMessage(MessageParser.INNER_ACK, message.rid).writeByte(packet.getType());
        Message.obtain(handler, 7502, ack).sendToTarget();
        // Any other type is acknowledged but not acted on.
        if (packet.getType() == InnerPacket.PUSH_OFF) {
            handler.sendEmptyMessage(1005);
        } else if (packet.getType() == InnerPacket.PUSH_ON) {
            handler.sendEmptyMessage(1004);
        }
    }
}
