package cn.jpush.proto.packet.message;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public class CommandMessage extends BaseMessage {
    public int getCommand() { return 19; }

    public int getCode() { throw new UnsupportedOperationException("CONTRACT"); }
}
