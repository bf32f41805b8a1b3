package cn.jpush.android.helpers;

import cn.jpush.proto.packet.inner.InnerPacket;

/*
 * Which inner packets the connection handles itself (InnerPacketHandler); the others go on to
 * the push service's message worker.
 */
public final class InnerCommandFilter {
    private InnerCommandFilter() {
    }

    public static boolean isHandledInternally(int type) {
        return type == InnerPacket.PUSH_OFF || type == InnerPacket.PUSH_ON;
    }
}
