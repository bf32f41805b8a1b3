package cn.jpush.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Whether the current network lets a download's app be installed silently.
 */
public final class ConnectionChecker {
    private ConnectionChecker() {
    }

    // flag 0: never silent; otherwise the active network must be connected and of networkType
    // (any type when networkType < 0).
    public static boolean check(int networkType, int flag, Context context) {
        if (flag == 0) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && (networkType < 0 || info.getType() == networkType);
    }
}
