package cn.jpush.proto.packet.message;

/*
 * A packet received from the push server. Every packet (both ways) is framed as
 *   u16 length of the whole packet | u8 command | i64 rid (a reply carries its request's) | body
 * with the body written as DataOutput does (see MessageParser for the commands).
 */
public abstract class BaseMessage {
    public long rid;
    public int errorCode;
    public String errorMessage;

    public abstract int getCommand();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[command=" + getCommand() + ", rid=" + rid + ", errorCode=" + errorCode
                + (errorMessage == null ? "" : ", " + errorMessage) + "]";
    }
}
