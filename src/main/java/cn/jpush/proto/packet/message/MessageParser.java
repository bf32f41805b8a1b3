package cn.jpush.proto.packet.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/*
 * Reads a packet from the push server (framing: BaseMessage). Commands both ways:
 * 0 SIS lookup, 1 register (UTF package, UTF device id), 2 login (i64 uid, UTF package),
 * 3 pushed message, 4 message ack (UTF message id), 19 server command, 20 event (UTF type, i64 time,
 * UTF data), 100 inner packet, 101 inner packet ack (u8 type).
 */
public final class MessageParser {
    public static final int SIS = 0;
    public static final int REGISTER = 1;
    public static final int LOGIN = 2;
    public static final int MESSAGE = 3;
    public static final int MESSAGE_ACK = 4;
    public static final int COMMAND = 19;
    public static final int EVENT = 20;
    public static final int INNER = 100;
    public static final int INNER_ACK = 101;

    private MessageParser() {
    }

    // null when the packet is cut short or of a command the client doesn't receive
    public static BaseMessage parse(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.readUnsignedShort() != data.length) {
                return null;
            }
            int command = in.readUnsignedByte();
            long rid = in.readLong();
            BaseMessage message;
            switch (command) {
                case SIS:
                case REGISTER:
                case LOGIN:
                    message = new ReplyMessage(command, in);
                    break;
                case MESSAGE:
                    message = new PushedMessage(in);
                    break;
                case COMMAND:
                    message = new CommandMessage(in);
                    break;
                case INNER:
                    message = new InnerMessage(in);
                    break;
                default:
                    return null;
            }
            message.rid = rid;
            return message;
        } catch (IOException e) {
            return null;
        }
    }
}
