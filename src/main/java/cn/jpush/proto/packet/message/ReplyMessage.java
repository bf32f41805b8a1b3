package cn.jpush.proto.packet.message;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * The server's reply to a SIS lookup (0), a registration (1) or a login (2):
 * i32 code, UTF message, then for 0 UTF host and i32 port, for 1 i64 uid.
 */
public class ReplyMessage extends BaseMessage {
    private final int command;
    public String host;
    public int port;
    public long uid;

    ReplyMessage(int command, DataInputStream in) throws IOException {
        this.command = command;
        errorCode = in.readInt();
        errorMessage = in.readUTF();
        if (command == MessageParser.SIS) {
            host = in.readUTF();
            port = in.readInt();
        } else if (command == MessageParser.REGISTER) {
            uid = in.readLong();
        }
    }

    @Override
    public int getCommand() {
        return command;
    }
}
