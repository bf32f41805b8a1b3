package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*
 * Reports a running DownloadTask's progress to its listener every 2 seconds until the task stops.
 */
final class DownloadHandler extends Handler {
    private final DownloadTask task;
    private final DownloadListener listener;

    DownloadHandler(DownloadTask task, Looper looper, DownloadListener listener) {
        super(looper);
        this.task = task;
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (task.stopped) {
            return;
        }
        listener.onProgress(task.downloadedSize, task.totalSize);
        sendEmptyMessageDelayed(0, 2000L);
    }
}
