package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

/*
 * Where downloads are kept: the app's folders on external storage; "" when there is none.
 */
public final class PathUtils {
    private PathUtils() {
    }

    private static String dir(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        return base == null ? "" : new File(base, name).getAbsolutePath() + File.separator;
    }

    public static String getApkDir(Context context) {
        return dir(context, "apk");
    }

    public static String getWebDir(Context context) {
        return dir(context, "web");
    }

    // A background file's folder, one per file name (the versions from different URLs sit side by side).
    public static String getDirFor(Context context, String fileName) {
        return dir(context, "files" + File.separator + fileName);
    }
}
