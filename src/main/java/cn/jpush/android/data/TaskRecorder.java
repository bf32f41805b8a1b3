package cn.jpush.android.data;

import android.content.Context;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public final class TaskRecorder {
    public static void record(Context context, DownloadInfo info, String packageName, String appName) { throw new UnsupportedOperationException("CONTRACT"); }

    // What record() kept for a package, or null (PushReceiver's data.b.a).
    public static String read(Context context, String packageName) { throw new UnsupportedOperationException("CONTRACT"); }
}
