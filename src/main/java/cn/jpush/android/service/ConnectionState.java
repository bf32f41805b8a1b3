package cn.jpush.android.service;

// The push connection's state, as ConnectingHelper.sendConnectionChanged tells the app.
public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED
}
