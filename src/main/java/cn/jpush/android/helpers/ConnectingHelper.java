package cn.jpush.android.helpers;

import android.content.Context;
import android.os.Message;

import cn.jpush.android.service.ConnectionState;
import cn.jpush.android.service.SisInfo;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public final class ConnectingHelper {
    public static SisInfo sendSis(Context context) { throw new UnsupportedOperationException("CONTRACT"); }
    public static boolean openConnection(Context context, long connectionId, SisInfo sis) { throw new UnsupportedOperationException("CONTRACT"); }
    public static boolean register(Context context, long connectionId, boolean force) { throw new UnsupportedOperationException("CONTRACT"); }
    public static int login(Context context, long connectionId) { throw new UnsupportedOperationException("CONTRACT"); }
    public static void sendConnectionToHandler(Message message, long connectionId) { throw new UnsupportedOperationException("CONTRACT"); }
    public static void sendConnectionChanged(Context context, ConnectionState state) { throw new UnsupportedOperationException("CONTRACT"); }
}
