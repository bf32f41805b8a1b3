package cn.jpush.android.helpers;

import android.content.Context;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public final class ConnectionChecker {
    public static boolean check(int networkType, int flag, Context context) { throw new UnsupportedOperationException("CONTRACT"); }
}
