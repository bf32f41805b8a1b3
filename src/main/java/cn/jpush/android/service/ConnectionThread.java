/*
 * Runs one push connection from start to finish on a worker thread. It gets an id from
 * PushProtocol.InitConn and keeps it in the shared static connectionId. It then opens the
 * connection with optional SIS data, registers if needed and logs in. After that it loops,
 * receiving packets into an 8192-byte buffer, parsing them, forwarding most to the service Handler
 * as message 7302 and dispatching some locally. Every exit path after a successful open ends in
 * closeConnection, except when the id drops to 0 inside the loop or login returns 0 with a zero
 * id. ServiceHandler reads connectionId and closing and clears closing on message 7307. stop() may
 * be called from another thread to end the loop.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.RuntimeInfo;
import cn.jpush.android.SdkConfig;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.InnerCommandFilter;
import cn.jpush.android.helpers.PushMessageHandler;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.inner.InnerPacket;
import cn.jpush.proto.packet.inner.InnerPacketHandler;
import cn.jpush.proto.packet.message.BaseMessage;
import cn.jpush.proto.packet.message.CommandMessage;
import cn.jpush.proto.packet.message.InnerMessage;
import cn.jpush.proto.packet.message.MessageParser;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectionThread implements Runnable {
    /**
     * Log texts indexed by position; index 2 is passed as the tag to every Logger call that takes
     * arguments.
     */
    private static final String[] STRINGS;
    private Context context;
    private Handler handler;
    /**
     * Shared by all connection code and read fresh at each step, because closeConnection replaces
     * it with the value PushProtocol.Close returns; 0 means there is no connection to close.
     */
    public static AtomicLong connectionId;
    /**
     * Set to true only around the PushProtocol.Close call; ServiceHandler resets it to false on
     * message 7307.
     */
    public static AtomicBoolean closing;
    /**
     * Volatile so that a stop() call from another thread is seen by the receive loop's condition.
     */
    private volatile boolean stopped;
    /**
     * Passed through to ConnectingHelper.register as its third argument.
     */
    private boolean needRegister = false;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        ConnectionThread.connectionId = new AtomicLong(0L);
        ConnectionThread.closing = new AtomicBoolean(false);
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int pos = 0;
        // Each char is XORed with a key picked by its position modulo 5; for example, position 7
        // gives 7 % 5 = 2 and key 88. The same key undoes the XOR.
        while (pos < chars.length) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[pos] = (char) (key ^ chars[pos]);
            pos++;
        }
        // Interned, so equal decoded texts share one instance.
        return new String(chars).intern();
    }

    public ConnectionThread(Context context, Handler handler, boolean needRegister) {
        this.stopped = false;
        this.context = context;
        this.handler = handler;
        this.needRegister = needRegister;
    }

    private void closeConnection() {
        Logger.debug(STRINGS[2], STRINGS[1] + ConnectionThread.connectionId.get());
        // With no id there is nothing to close, so the method only logs and sends no 7301 message.
        if (0L != ConnectionThread.connectionId.get()) {
            try {
                ConnectionThread.closing.set(true);
                // The value Close returns becomes the new shared id, and the 7301 message below
                // carries that value rather than the old one.
                ConnectionThread.connectionId.set(PushProtocol.Close(ConnectionThread.connectionId.get()));
                Logger.debug(STRINGS[2], STRINGS[0] + ConnectionThread.connectionId.get());
                // If Close throws, this reset is skipped and closing stays true until
                // ServiceHandler handles 7301's companion message 7307 or another close succeeds.
                ConnectionThread.closing.set(false);
            }
            catch (Exception ex) {
                Logger.logException();
            }
            // Sent whether or not Close threw; ServiceHandler routes 7301 to
            // PushService.onConnectionClosed with the id stored in the message.
            ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7301), ConnectionThread.connectionId.get());
        }
        else {
            Logger.debug();
        }
    }

    public final void stop() {
        Logger.debug(STRINGS[2], STRINGS[3] + ConnectionThread.connectionId.get());
        // The flag is set before PushProtocol.Stop, so once the receive call returns, the loop
        // sees stopped and exits.
        this.stopped = true;
        PushProtocol.Stop(ConnectionThread.connectionId.get());
    }

    @Override
    public final void run() {
        Logger.info(STRINGS[2], STRINGS[14] + Thread.currentThread().getId());
        // The id must be stored globally first, because every helper call below reads it from
        // connectionId.
        ConnectionThread.connectionId.set(PushProtocol.InitConn());
        new StringBuilder(STRINGS[17]).append(ConnectionThread.connectionId.get());
        Logger.debug();
        // sis may be null; configure is then skipped and openConnection receives null.
        final SisInfo sis = ConnectingHelper.sendSis(this.context);
        if (null != sis) {
            sis.configure();
        }
        // The steps are open, then register (skipped by short-circuit once SdkConfig reports
        // registered), then login; the first failure closes the connection.
        if (!ConnectingHelper.openConnection(this.context, ConnectionThread.connectionId.get(), sis)) {
            this.closeConnection();
        }
        else if (!SdkConfig.isRegistered() && !ConnectingHelper.register(this.context, ConnectionThread.connectionId.get(), needRegister)) {
            // Register code 86400 schedules message 1001 after 100 ms; ServiceHandler then stops
            // the service and broadcasts DISCONNECTED.
            if (86400 == SdkConfig.getRegisterCode()) {
                Logger.verbose();
                this.handler.sendEmptyMessageDelayed(1001, 100L);
            }
            else {
                Logger.verbose();
            }
            this.closeConnection();
        }
        else {
            // Login result: below 0 closes, above 0 reports failure then closes, and 0 enters the
            // receive loop if an id exists.
            final int code = ConnectingHelper.login(this.context, ConnectionThread.connectionId.get());
            if (code < 0) {
                this.closeConnection();
            }
            else if (code > 0) {
                // Read before closeConnection replaces the shared id, so message 7306 carries the
                // id that attempted login, with the code in arg2.
                long id = ConnectionThread.connectionId.get();
                new StringBuilder(STRINGS[8]).append(code);
                Logger.verbose();
                ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7306, 0, code), id);
                this.closeConnection();
            }
            else if (0L != ConnectionThread.connectionId.get()) {
                final long id = ConnectionThread.connectionId.get();
                Logger.verbose(STRINGS[2], STRINGS[5] + id);
                // ServiceHandler routes 7304 to PushService.onConnected.
                ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7304), id);
                // One buffer is reused for every receive; each packet is copied into an exactly
                // sized array, for example 120 bytes for recvPush 120, before parsing.
                final byte[] buffer = new byte[8192];
                while (!this.stopped) {
                    Logger.debug(STRINGS[2], STRINGS[13]);
                    final int recvPush = PushProtocol.RecvPush(ConnectionThread.connectionId.get(), buffer, 86400);
                    Logger.debug(STRINGS[2], STRINGS[11] + recvPush + STRINGS[19] + ConnectionThread.connectionId.get() + STRINGS[16] + RuntimeInfo.status);
                    // An id of 0 after receiving ends the thread at once, without closeConnection
                    // and without a 7301 message.
                    if (0L == ConnectionThread.connectionId.get()) {
                        Logger.warn(STRINGS[2], STRINGS[9]);
                        return;
                    }
                    if (recvPush > 0) {
                        final byte[] dst = new byte[recvPush];
                        System.arraycopy(buffer, 0, dst, 0, recvPush);
                        final BaseMessage message = MessageParser.parse(dst);
                        if (message == null) {
                            Logger.error();
                        }
                        else {
                            Logger.debug(STRINGS[2], STRINGS[7] + message.getCommand());
                            Logger.verbose(STRINGS[2], message.toString());
                            // Messages flagged here are not forwarded to the service handler.
                            boolean handledHere = false;
                            switch (message.getCommand()) {
                                case 19: {
                                    final CommandMessage commandMessage = (CommandMessage)message;
                                    if (commandMessage.getCode() == 2 || commandMessage.getCode() == 10) {
                                        handledHere = true;
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    handledHere = true;
                                    break;
                                }
                                case 100: {
                                    final InnerPacket packet = ((InnerMessage)message).getPacket();
                                    if (packet == null) {
                                        Logger.error();
                                        break;
                                    }
                                    handledHere = InnerCommandFilter.isHandledInternally(packet.getType());
                                    break;
                                }
                            }
                            // Forwarding happens before the errorCode check, so messages that
                            // carry an error still reach the handler unless flagged above.
                            if (!handledHere) {
                                ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7302, message), ConnectionThread.connectionId.get());
                            }
                            if (message.errorCode != 0) {
                                Logger.warn(STRINGS[2], STRINGS[10] + message.errorCode + STRINGS[18] + message.errorMessage);
                            }
                            else {
                                // Local dispatch runs only for error-free messages: 3 goes to
                                // PushMessageHandler, 100 goes to InnerPacketHandler with the raw
                                // bytes, and 19 with code 2 asks the service to reconnect through
                                // 7303.
                                switch (message.getCommand()) {
                                    default: {
                                        new StringBuilder(STRINGS[15]).append(message.getCommand());
                                        Logger.warn();
                                        break;
                                    }
                                    case 10: {
                                        Logger.warn();
                                        break;
                                    }
                                    case 3: {
                                        PushMessageHandler.handle(this.context, this.handler, ConnectionThread.connectionId.get(), message);
                                        break;
                                    }
                                    case 100: {
                                        // The copied dst bytes are passed along with the parsed
                                        // message, so the inner handler gets the exact packet
                                        // bytes.
                                        InnerPacketHandler.handle(this.context, this.handler, message, dst);
                                        break;
                                    }
                                    case 19: {
                                        final long connectionId = ConnectionThread.connectionId.get();
                                        final int type = ((CommandMessage)message).getCode();
                                        if (type == 2) {
                                            Logger.debug();
                                            ConnectingHelper.sendConnectionToHandler(Message.obtain(this.handler, 7303), connectionId);
                                            break;
                                        }
                                        if (type == 10) {
                                            Logger.debug();
                                            break;
                                        }
                                        new StringBuilder(STRINGS[4]).append(type);
                                        Logger.warn();
                                        break;
                                    }
                                }
                                continue;
                            }
                        }
                    }
                    else {
                        // -994 keeps the loop running; 0 and every other negative value end it and
                        // lead to closeConnection.
                        if (recvPush == -994) {
                            Logger.debug();
                            continue;
                        }
                        Logger.debug(STRINGS[2], STRINGS[12] + recvPush);
                        break;
                    }
                }
                // Logged only when the loop ended because of stop() rather than a receive result.
                if (this.stopped) {
                    Logger.debug(STRINGS[2], STRINGS[6] + ConnectionThread.connectionId.get());
                }
                this.closeConnection();
            }
            else {
                Logger.warn();
            }
        }
    }
}
