package cn.jpush.android.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/*
 * STAND-IN for the native push library that the push client's Java side calls (it can't be had):
 * each connection id is a plain TCP socket to the push server (here cn.jpush.stub.PushServer);
 * what goes over it are the project's packets (cn.jpush.proto.packet.message).
 */
public final class PushProtocol {
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);
    private static final Map<Long, Socket> SOCKETS = new ConcurrentHashMap<Long, Socket>();

    private PushProtocol() {
    }

    // a new connection, not yet open
    public static long InitConn() {
        long id = NEXT_ID.getAndIncrement();
        SOCKETS.put(id, new Socket());
        return id;
    }

    public static int Connect(long connection, String host, int port) {
        Socket socket = SOCKETS.get(connection);
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    // sends one packet; its length, or <0 when it could not be sent
    public static int Send(long connection, byte[] packet) {
        Socket socket = SOCKETS.get(connection);
        if (socket == null) {
            return -1;
        }
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(packet);
                out.flush();
            }
            return packet.length;
        } catch (IOException e) {
            return -1;
        }
    }

    // reads one packet into buffer: its length, -994 when none came within the timeout, <0 when closed
    public static int RecvPush(long connection, byte[] buffer, int timeoutSeconds) {
        Socket socket = SOCKETS.get(connection);
        if (socket == null) {
            return -1;
        }
        try {
            socket.setSoTimeout(timeoutSeconds * 1000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length;
            try {
                length = in.readUnsignedShort();
            } catch (SocketTimeoutException e) {
                return -994;
            }
            if (length < 2 || length > buffer.length) {
                return -2;
            }
            buffer[0] = (byte) (length >> 8);
            buffer[1] = (byte) length;
            in.readFully(buffer, 2, length - 2);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    // unblocks a RecvPush on the connection
    public static void Stop(long connection) {
        Socket socket = SOCKETS.get(connection);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    public static long Close(long connection) {
        Stop(connection);
        SOCKETS.remove(connection);
        return 0L;
    }
}
