package cn.jpush.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/*
 * Keeps, for each package downloaded for a message, what is done when the package is installed:
 * the message id, the activity to open and the notification to clear, joined by SEPARATOR.
 */
public final class TaskRecorder {
    public static final String SEPARATOR = "\u0001";

    private TaskRecorder() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("download_tasks", Context.MODE_PRIVATE);
    }

    // No activity is named for a downloaded app, and its notification is the message's own.
    public static void record(Context context, DownloadInfo info, String packageName, String appName) {
        if (!TextUtils.isEmpty(packageName)) {
            prefs(context).edit().putString(packageName, info.messageId + SEPARATOR + SEPARATOR).apply();
        }
    }

    // What record() kept for a package, or null.
    public static String read(Context context, String packageName) {
        return prefs(context).getString(packageName, null);
    }
}
