package cn.jpush.proto.packet.message;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public final class MessageParser {
    public static BaseMessage parse(byte[] data) { throw new UnsupportedOperationException("CONTRACT"); }
}
