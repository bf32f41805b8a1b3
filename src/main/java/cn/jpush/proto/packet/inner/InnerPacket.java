package cn.jpush.proto.packet.inner;

/*
 * The packet an inner message (command 100) carries.
 */
public class InnerPacket {
    // the server turns push off / on for this device
    public static final int PUSH_OFF = 1;
    public static final int PUSH_ON = 2;

    private final int type;

    public InnerPacket(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
