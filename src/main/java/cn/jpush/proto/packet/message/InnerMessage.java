/*
 * Parses the body of a command 100 packet, after MessageParser has read the framing, into the
 * InnerPacket it carries.
 */
package cn.jpush.proto.packet.message;

import cn.jpush.proto.packet.inner.InnerPacket;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * An inner packet from the server (command 100): u8 type.
 */
public class InnerMessage extends BaseMessage {
    private final InnerPacket packet;

    InnerMessage(DataInputStream in) throws IOException {
        // The type byte is read unsigned, so it ranges from 0 to 255.
        packet = new InnerPacket(in.readUnsignedByte());
    }

    @Override
    public int getCommand() {
        return MessageParser.INNER;
    }

    public InnerPacket getPacket() {
        return packet;
    }
}
