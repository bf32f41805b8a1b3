package cn.jpush.proto.packet.message;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public abstract class BaseMessage {
    public int errorCode;
    public String errorMessage;

    public abstract int getCommand();
}
