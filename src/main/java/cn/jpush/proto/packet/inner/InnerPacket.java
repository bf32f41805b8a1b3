package cn.jpush.proto.packet.inner;

// CONTRACT: owner push helper (issue 6/7) rewrites this file.
public class InnerPacket {
    public int getType() { throw new UnsupportedOperationException("CONTRACT"); }
}
