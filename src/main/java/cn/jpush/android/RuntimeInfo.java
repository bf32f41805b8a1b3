package cn.jpush.android;

/*
 * What the push client knows of its own state while it runs.
 */
public final class RuntimeInfo {
    // the push connection's state: 0 not connected, 1 connecting, 2 logged in
    public static volatile int status = 0;

    private RuntimeInfo() {
    }
}
