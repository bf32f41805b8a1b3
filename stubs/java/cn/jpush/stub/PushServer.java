package cn.jpush.stub;

import cn.jpush.proto.packet.message.MessageParser;
import cn.jpush.proto.packet.message.RequestMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/*
 * STAND-IN for the push server (its SIS lookup and its push connections), which can't be had.
 * Listens on 127.0.0.1, answers the SIS lookup with its own address, registers devices (or refuses
 * them with code 86400), logs registered devices in, and sends the logged-in devices the messages,
 * commands and inner packets it is given. It prints what it receives and sends.
 * It speaks the project's packets (cn.jpush.proto.packet.message).
 */
public final class PushServer {
    public static final int REGISTRATION_REFUSED = 86400;
    public static final int UNKNOWN_DEVICE = 1;
    private final ServerSocket server = new ServerSocket();
    private final boolean refuseRegistration;
    private final AtomicLong nextUid = new AtomicLong(1000L);
    private final Set<Long> devices = ConcurrentHashMap.newKeySet();
    private final List<Socket> loggedIn = new CopyOnWriteArrayList<Socket>();
    private final List<String> events = new ArrayList<String>();
    private final int port;

    // port 0: a free port
    public PushServer(int port, boolean refuseRegistration) throws IOException {
        this.refuseRegistration = refuseRegistration;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        this.port = server.getLocalPort();
        new Thread(this::accept, "PushServer").start();
    }

    public int getPort() {
        return port;
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "PushServer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket closing = socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readUnsignedShort();
                int command = in.readUnsignedByte();
                long rid = in.readLong();
                byte[] body = new byte[length - 11];
                in.readFully(body);
                handle(socket, command, rid, new DataInputStream(new ByteArrayInputStream(body)));
            }
        } catch (IOException e) {
            if (loggedIn.remove(socket)) {
                log("device disconnected");
            }
        }
    }

    private void handle(Socket socket, int command, long rid, DataInputStream body) throws IOException {
        switch (command) {
            case MessageParser.SIS:
                log("sis lookup");
                send(socket, new RequestMessage(command, rid).writeInt(0).writeString("")
                        .writeString(socket.getLocalAddress().getHostAddress()).writeInt(getPort()));
                break;
            case MessageParser.REGISTER: {
                String name = body.readUTF();
                long uid = refuseRegistration ? 0L : nextUid.getAndIncrement();
                log("register " + name + (uid == 0L ? " refused" : ": uid " + uid));
                if (uid != 0L) {
                    devices.add(uid);
                }
                send(socket, new RequestMessage(command, rid).writeInt(uid == 0L ? REGISTRATION_REFUSED : 0)
                        .writeString(uid == 0L ? "registration refused" : "").writeLong(uid));
                break;
            }
            case MessageParser.LOGIN: {
                long uid = body.readLong();
                boolean known = uid != 0L && devices.contains(uid);
                log("login uid " + uid + (known ? "" : " refused: unknown device"));
                send(socket, new RequestMessage(command, rid).writeInt(known ? 0 : UNKNOWN_DEVICE)
                        .writeString(known ? "" : "unknown device"));
                if (known) {
                    loggedIn.add(socket);
                }
                break;
            }
            case MessageParser.MESSAGE_ACK:
                log("ack message " + body.readUTF());
                break;
            case MessageParser.INNER_ACK:
                log("ack inner packet " + body.readUnsignedByte());
                break;
            case MessageParser.EVENT:
                log("event " + body.readUTF() + " at " + body.readLong() + ": " + body.readUTF());
                break;
            default:
                log("unknown command " + command);
        }
    }

    // a message (its JSON content) to every logged-in device; how many it reached
    public int sendMessage(String messageId, String content) {
        return sendAll("message " + messageId + " " + content,
                new RequestMessage(MessageParser.MESSAGE).writeString(messageId).writeString(content));
    }

    // a server command (2 = reconnect)
    public int sendCommand(int code) {
        return sendAll("command " + code, new RequestMessage(MessageParser.COMMAND).writeInt(code));
    }

    public int sendInner(int type) {
        return sendAll("inner packet " + type, new RequestMessage(MessageParser.INNER).writeByte(type));
    }

    private int sendAll(String what, RequestMessage packet) {
        int count = 0;
        for (Socket socket : loggedIn) {
            try {
                send(socket, packet);
                count++;
            } catch (IOException e) {
                loggedIn.remove(socket);
            }
        }
        log("sent " + what + " to " + count + " device(s)");
        return count;
    }

    private static void send(Socket socket, RequestMessage packet) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(packet.toBytes());
            out.flush();
        }
    }

    // the server goes away: stops listening and drops its connections
    public void stop() throws IOException {
        server.close();
        for (Socket socket : loggedIn) {
            socket.close();
        }
        log("stopped");
    }

    private void log(String event) {
        System.out.println("[push server " + getPort() + "] " + event);
        synchronized (events) {
            events.add(event);
        }
    }

    // whether the server has logged an event that starts with the text
    public boolean hasLogged(String text) {
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    // forgets what was logged, so that hasLogged sees only what comes next
    public void clearLog() {
        synchronized (events) {
            events.clear();
        }
    }
}
