package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public class PushService extends Service {
    // the event that ServiceHandler's 1002 reports
    public static String lastEventType;
    public static long lastEventTime;
    public static String lastEventData;
    // whether the device's network is connected (PushReceiver's service.b.b)
    public static volatile boolean networkConnected;

    MessageWorker messageWorker;
    boolean lastNetworkState;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    void onLoginFailed(long connectionId, int code) { throw new UnsupportedOperationException("CONTRACT"); }
    void onConnected(long connectionId) { throw new UnsupportedOperationException("CONTRACT"); }
    void onReconnectRequested(long connectionId) { throw new UnsupportedOperationException("CONTRACT"); }
    void onConnectionClosed(long connectionId) { throw new UnsupportedOperationException("CONTRACT"); }
    void handleNetworkAvailable(boolean connected) { throw new UnsupportedOperationException("CONTRACT"); }
    void handleNetworkLost() { throw new UnsupportedOperationException("CONTRACT"); }
    void updatePushState(boolean enabled) { throw new UnsupportedOperationException("CONTRACT"); }
    void runPendingTask() { throw new UnsupportedOperationException("CONTRACT"); }
}
