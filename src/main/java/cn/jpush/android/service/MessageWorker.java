package cn.jpush.android.service;

import android.os.Handler;
import android.os.HandlerThread;

import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.message.RequestMessage;

/*
 * The push service's worker thread: sends requests on the connection and takes the server's
 * packets that the connection does not handle itself, off the service's handler.
 */
public class MessageWorker extends HandlerThread {
    private static final String TAG = "MessageWorker";
    private Handler handler;

    public MessageWorker() {
        super("PushMessageWorker");
    }

    private synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    // runs after the requests handed over before it have been sent
    void afterPending(Runnable task) {
        handler().post(task);
    }

    public void onMessage(final long connectionId, final Object message) {
        handler().post(() -> {
            if (connectionId != ConnectionThread.connectionId.get()) {
                Logger.debug(TAG, "dropped, its connection " + connectionId + " is closed: " + message);
            } else {
                Logger.info(TAG, "from the server: " + message);
            }
        });
    }

    // timeout: 0, the request is sent once
    public void sendRequest(final RequestMessage request, int timeout) {
        handler().post(() -> {
            long connection = ConnectionThread.connectionId.get();
            int sent = connection == 0L ? -1 : PushProtocol.Send(connection, request.toBytes());
            Logger.info(TAG, (sent < 0 ? "could not send " : "sent ") + request);
        });
    }
}
