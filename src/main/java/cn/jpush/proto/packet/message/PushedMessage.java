package cn.jpush.proto.packet.message;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * A message the server pushes (command 3): UTF message id, UTF content (the message's JSON).
 */
public class PushedMessage extends BaseMessage {
    public final String messageId;
    public final String content;

    PushedMessage(DataInputStream in) throws IOException {
        messageId = in.readUTF();
        content = in.readUTF();
    }

    @Override
    public int getCommand() {
        return MessageParser.MESSAGE;
    }
}
