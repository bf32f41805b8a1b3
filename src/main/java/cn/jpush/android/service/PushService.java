package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import cn.jpush.android.SdkConfig;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.util.Logger;

/*
 * The push client's service: keeps the connection to the push server (ConnectionThread) going
 * on threads of its own, driven by ServiceHandler.
 */
public class PushService extends Service {
    private static final String TAG = "PushService";
    private static final long FIRST_RETRY_DELAY = 2000L;
    private static final long MAX_RETRY_DELAY = 300000L;
    private static final long WAKE_DELAY = 10000L;
    private static final long WAKE_THRESHOLD_SECONDS = 3600L;
    // the event that ServiceHandler's 1002 reports
    public static String lastEventType;
    public static long lastEventTime;
    public static String lastEventData;
    // whether the device's network is connected
    public static volatile boolean networkConnected;

    MessageWorker messageWorker;
    boolean lastNetworkState = true;
    private HandlerThread thread;
    private Handler looperHandler;
    private ServiceHandler handler;
    private ConnectionThread connection;
    private long retryDelay = FIRST_RETRY_DELAY;
    private boolean reconnectNow;
    private boolean stopping;
    private final Runnable reconnect = this::connect;
    private final Runnable wakeTask = new ServiceWakeTask(this, WAKE_THRESHOLD_SECONDS);

    // the key under which ServiceHandler reads a connection's id
    public static String connectionIdKey() {
        return ServiceHandler.STRINGS[2];
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkConfig.init(this);
        messageWorker = new MessageWorker();
        messageWorker.start();
        thread = new HandlerThread(TAG);
        thread.start();
        looperHandler = new Handler(thread.getLooper());
        looperHandler.post(() -> {
            handler = new ServiceHandler(this);
            handler.postDelayed(wakeTask, WAKE_DELAY);
        });
    }

    // turns ServiceInterface's requests into ServiceHandler's codes; a plain start connects
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();
        final Intent request = intent;
        looperHandler.post(() -> {
            int code = 0;
            if (ServiceInterface.ACTION_STOP_PUSH.equals(action)) {
                code = 1005;
            } else if (ServiceInterface.ACTION_RESUME_PUSH.equals(action)) {
                code = 1004;
            } else if (ServiceInterface.ACTION_NETWORK_DOWN.equals(action)) {
                code = 1006;
            } else if (ServiceInterface.ACTION_NETWORK_UP.equals(action)) {
                code = 1007;
            } else if (ServiceInterface.ACTION_REPORT.equals(action)) {
                lastEventType = request.getStringExtra(ServiceInterface.EXTRA_TYPE);
                lastEventTime = request.getLongExtra(ServiceInterface.EXTRA_TIME, 0L);
                lastEventData = request.getStringExtra(ServiceInterface.EXTRA_DATA);
                code = 1002;
            }
            if (code == 0) {
                connect();
            } else {
                handler.dispatchMessage(Message.obtain(handler, code));
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "stopping");
        looperHandler.post(() -> {
            stopping = true;
            handler.removeCallbacks(wakeTask);
            if (connection == null) {
                quit();
            } else {
                disconnect();
            }
        });
        super.onDestroy();
    }

    // the threads end once the connection has closed
    private void quit() {
        thread.quitSafely();
        messageWorker.quitSafely();
    }

    // starts a connection unless one is running or push, the network or the service is off
    private void connect() {
        handler.removeCallbacks(reconnect);
        if (stopping || connection != null || !lastNetworkState || SdkConfig.isPushStopped()) {
            return;
        }
        ConnectingHelper.sendConnectionChanged(this, ConnectionState.CONNECTING);
        connection = new ConnectionThread(getApplicationContext(), handler, false);
        new Thread(connection, "PushConnection").start();
    }

    // stops the connection once the requests handed to the worker have been sent
    private void disconnect() {
        handler.removeCallbacks(reconnect);
        final ConnectionThread closing = connection;
        if (closing != null) {
            messageWorker.afterPending(closing::stop);
        }
    }

    void onConnected(long connectionId) {
        retryDelay = FIRST_RETRY_DELAY;
        ConnectingHelper.sendConnectionChanged(this, ConnectionState.CONNECTED);
    }

    // every connection ends here once; the next one starts later, or now after a reconnect request
    void onConnectionClosed(long connectionId) {
        connection = null;
        ConnectingHelper.sendConnectionChanged(this, ConnectionState.DISCONNECTED);
        long delay = reconnectNow ? 0L : retryDelay;
        if (!reconnectNow) {
            retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
        }
        reconnectNow = false;
        if (stopping) {
            quit();
        } else {
            Logger.info(TAG, "connection closed, connecting again in " + delay + " ms");
            handler.postDelayed(reconnect, delay);
        }
    }

    void onReconnectRequested(long connectionId) {
        Logger.info(TAG, "the server asks to reconnect");
        reconnectNow = true;
        disconnect();
    }

    // the server does not know the device: it registers again on the next connection
    void onLoginFailed(long connectionId, int code) {
        Logger.warn(TAG, "login refused: " + code);
        SdkConfig.setRegistration(0L, 0);
    }

    // the network is back: a connection kept from before it went down is replaced
    void handleNetworkAvailable(boolean wasUp) {
        lastNetworkState = true;
        if (!wasUp && connection != null) {
            reconnectNow = true;
            disconnect();
        } else {
            connect();
        }
        handler.sendEmptyMessage(1022);
    }

    void handleNetworkLost() {
        lastNetworkState = false;
        disconnect();
    }

    void updatePushState(boolean enabled) {
        SdkConfig.setPushStopped(!enabled);
        if (enabled) {
            connect();
        } else {
            disconnect();
        }
    }

    // downloads that waited for the network
    void runPendingTask() {
        if (DownloadService.hasPendingTasks()) {
            DownloadService.dispatchPending(getApplicationContext());
        }
    }
}
