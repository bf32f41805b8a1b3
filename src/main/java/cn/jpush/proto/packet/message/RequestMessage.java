/*
 * Builds one outgoing packet. The fluent write methods append fields to an in-memory body through
 * one DataOutputStream, and toBytes puts a length, the command byte and the request id in front of
 * that body. Request ids come from a counter shared by all instances, unless the caller passes its
 * own.
 */
package cn.jpush.proto.packet.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/*
 * A packet to send: command and rid, then the body written field by field.
 */
public class RequestMessage {
    /**
     * Shared by every instance and handed out atomically, so builders on different threads get
     * distinct ids, starting at 1.
     */
    private static final AtomicLong NEXT_RID = new AtomicLong(1L);
    private final int command;
    private final long rid;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(body);

    public RequestMessage(int command) {
        this(command, NEXT_RID.getAndIncrement());
    }

    public RequestMessage(int command, long rid) {
        this.command = command;
        this.rid = rid;
    }

    public int getCommand() {
        return command;
    }

    public RequestMessage writeByte(int value) {
        return write(() -> out.writeByte(value));
    }

    public RequestMessage writeInt(int value) {
        return write(() -> out.writeInt(value));
    }

    public RequestMessage writeLong(long value) {
        return write(() -> out.writeLong(value));
    }

    /**
     * A null value goes out as the empty string. writeUTF rejects a string whose encoded form is
     * over 65535 bytes, and that failure surfaces here as IllegalStateException.
     */
    public RequestMessage writeString(String value) {
        return write(() -> out.writeUTF(value == null ? "" : value));
    }

    public byte[] toBytes() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(packet);
        try {
            // The length counts the whole packet: 2 bytes for itself, 1 for the command and 8 for
            // the rid, hence 11. A body holding one int gives 15.
            data.writeShort(11 + body.size());
            data.writeByte(command);
            data.writeLong(rid);
            body.writeTo(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return packet.toByteArray();
    }

    private interface Field {
        void write() throws IOException;
    }

    /**
     * Runs one field write and turns its IOException into IllegalStateException, so the write
     * methods can chain without checked exceptions.
     */
    private RequestMessage write(Field field) {
        try {
            field.write();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return "RequestMessage[command=" + command + ", rid=" + rid + ", " + body.size() + " bytes]";
    }
}
