/*
 * Drives the push client's connection through PushProtocol calls on long connection handles.
 * sendSis looks up the push server on a short-lived connection of its own; openConnection connects
 * the caller's handle, and register and login then exchange messages on it. Each exchange goes
 * through request, which sends one RequestMessage and accepts only a reply carrying the same
 * command. Results are stored in SdkConfig (uid and register code) and RuntimeInfo.status, and
 * sendConnectionToHandler passes the handle on to the push service's handler.
 */
package cn.jpush.android.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;

import cn.jpush.android.RuntimeInfo;
import cn.jpush.android.SdkConfig;
import cn.jpush.android.service.ConnectionState;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.SisInfo;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.message.BaseMessage;
import cn.jpush.proto.packet.message.MessageParser;
import cn.jpush.proto.packet.message.ReplyMessage;
import cn.jpush.proto.packet.message.RequestMessage;

import java.util.Arrays;

/*
 * The push connection's steps: SIS lookup, opening, registering and logging in, and what the
 * connection tells the push service's handler.
 */
public final class ConnectingHelper {
    private static final String TAG = "ConnectingHelper";
    /**
     * Passed to PushProtocol.RecvPush as its wait limit for every reply.
     */
    private static final int REPLY_TIMEOUT = 20;

    private ConnectingHelper() {
    }

    // asks the SIS address (SdkConfig's setting) for the push server; null when it does not answer
    public static SisInfo sendSis(Context context) {
        // init must come first, because the server address below is read from preferences through
        // its context.
        SdkConfig.init(context);
        long connection = PushProtocol.InitConn();
        try {
            if (PushProtocol.Connect(connection, SdkConfig.getServerHost(), SdkConfig.getServerPort()) != 0) {
                Logger.warn(TAG, "sis lookup failed: " + SdkConfig.getServerHost() + ":" + SdkConfig.getServerPort());
                return null;
            }
            ReplyMessage reply = request(connection, new RequestMessage(MessageParser.SIS));
            if (reply == null || reply.errorCode != 0) {
                return null;
            }
            Logger.info(TAG, "sis: push server " + reply.host + ":" + reply.port);
            return new SisInfo(reply.host, reply.port);
        } finally {
            // Runs on every path, so the lookup connection is closed whether or not the server
            // answered.
            PushProtocol.Close(connection);
        }
    }

    // opens the connection to the looked-up server, else the last one, else the SIS address
    public static boolean openConnection(Context context, long connectionId, SisInfo sis) {
        SisInfo server = sis != null ? sis : SisInfo.getCurrent();
        if (server == null) {
            server = new SisInfo(SdkConfig.getServerHost(), SdkConfig.getServerPort());
        }
        boolean open = PushProtocol.Connect(connectionId, server.host, server.port) == 0;
        Logger.info(TAG, (open ? "connected to " : "could not connect to ") + server);
        return open;
    }

    // registers the device; its uid, or the server's refusal code, is kept in SdkConfig
    public static boolean register(Context context, long connectionId, boolean force) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ReplyMessage reply = request(connectionId, new RequestMessage(MessageParser.REGISTER)
                .writeString(context.getPackageName()).writeString(device));
        if (reply == null) {
            return false;
        }
        // A refusal stores uid 0, so isRegistered turns false while getRegisterCode still gives
        // the server's code.
        SdkConfig.setRegistration(reply.errorCode == 0 ? reply.uid : 0L, reply.errorCode);
        Logger.info(TAG, reply.errorCode == 0 ? "registered: uid " + reply.uid
                : "registration refused: " + reply.errorCode + " " + reply.errorMessage);
        // An accepted reply that carries uid 0 still counts as a failure.
        return reply.errorCode == 0 && reply.uid != 0L;
    }

    // <0 no answer, >0 refused with that code, 0 logged in
    public static int login(Context context, long connectionId) {
        // Sends the uid stored by register, which is 0 when the device never registered
        // successfully.
        ReplyMessage reply = request(connectionId, new RequestMessage(MessageParser.LOGIN)
                .writeLong(SdkConfig.getUid()).writeString(context.getPackageName()));
        if (reply == null) {
            return -1;
        }
        Logger.info(TAG, reply.errorCode == 0 ? "logged in: uid " + SdkConfig.getUid()
                : "login refused: " + reply.errorCode + " " + reply.errorMessage);
        return reply.errorCode;
    }

    private static ReplyMessage request(long connection, RequestMessage request) {
        // A send error returns at once without waiting for a reply.
        if (PushProtocol.Send(connection, request.toBytes()) < 0) {
            return null;
        }
        // Replies are read into an 8192-byte buffer and trimmed to the received length before
        // parsing; a length of 0 or below means nothing arrived.
        byte[] buffer = new byte[8192];
        int length = PushProtocol.RecvPush(connection, buffer, REPLY_TIMEOUT);
        BaseMessage reply = length > 0 ? MessageParser.parse(Arrays.copyOf(buffer, length)) : null;
        // Only a reply to the same command is accepted, so a different message arriving in between
        // makes the exchange fail instead of being taken as the answer.
        if (reply instanceof ReplyMessage && reply.getCommand() == request.getCommand()) {
            return (ReplyMessage) reply;
        }
        Logger.warn(TAG, "no reply to " + request + ": " + length);
        return null;
    }

    // sends the message to its handler with the connection's id under the handler's key
    public static void sendConnectionToHandler(Message message, long connectionId) {
        Bundle data = new Bundle();
        // Replaces any data already on the message; the handler reads the id back under this same
        // key.
        data.putLong(PushService.connectionIdKey(), connectionId);
        message.setData(data);
        message.sendToTarget();
    }

    public static void sendConnectionChanged(Context context, ConnectionState state) {
        // Stores the enum's position, so ConnectionState's declaration order must match
        // RuntimeInfo's meanings of 0, 1 and 2.
        RuntimeInfo.status = state.ordinal();
        Logger.info(TAG, "connection " + state);
    }
}
