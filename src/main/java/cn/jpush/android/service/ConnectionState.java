package cn.jpush.android.service;

// CONTRACT: owner push helper (issue 6) may extend this file.
public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED
}
