package cn.jpush.android.util;

import android.content.Context;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public final class PathUtils {
    public static String getApkDir(Context context) { throw new UnsupportedOperationException("CONTRACT"); }
    public static String getWebDir(Context context) { throw new UnsupportedOperationException("CONTRACT"); }
    public static String getDirFor(Context context, String fileName) { throw new UnsupportedOperationException("CONTRACT"); }
}
