package cn.jpush.android.service;

// CONTRACT: owner push helper (issue 6) rewrites this file (stand-in for the native push library).
public final class PushProtocol {
    public static long InitConn() { throw new UnsupportedOperationException("CONTRACT"); }
    public static long Close(long connection) { throw new UnsupportedOperationException("CONTRACT"); }
    public static void Stop(long connection) { throw new UnsupportedOperationException("CONTRACT"); }
    public static int RecvPush(long connection, byte[] buffer, int timeoutSeconds) { throw new UnsupportedOperationException("CONTRACT"); }
}
