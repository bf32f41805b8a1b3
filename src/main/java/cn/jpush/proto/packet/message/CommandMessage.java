package cn.jpush.proto.packet.message;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * A command from the server (command 19): i32 code (2 = reconnect).
 */
public class CommandMessage extends BaseMessage {
    private final int code;

    CommandMessage(DataInputStream in) throws IOException {
        code = in.readInt();
    }

    @Override
    public int getCommand() {
        return MessageParser.COMMAND;
    }

    public int getCode() {
        return code;
    }
}
