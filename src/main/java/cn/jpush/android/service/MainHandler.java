package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/*
 * Cancels, on the main thread, the DownloadService notification whose id it is sent.
 */
final class MainHandler extends Handler {
    private final DownloadService service;

    MainHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.notificationManager.cancel(msg.what);
    }
}
