package cn.jpush.android.service;

import android.content.Context;

// CONTRACT: owner local-notification helper (issue 4) rewrites this file.
final class BackgroundTask implements Runnable {
    BackgroundTask(NotificationScheduler scheduler, Context context) { throw new UnsupportedOperationException("CONTRACT"); }
    public void run() { throw new UnsupportedOperationException("CONTRACT"); }
}
