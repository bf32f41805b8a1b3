package cn.jpush.proto.packet.message;

import cn.jpush.proto.packet.inner.InnerPacket;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public class InnerMessage extends BaseMessage {
    public int getCommand() { return 100; }

    public InnerPacket getPacket() { throw new UnsupportedOperationException("CONTRACT"); }
}
