package cn.jpush.android.service;

import android.content.Context;

// Runs the scheduler's dispatch of due local notifications on its executor (NotificationScheduler.refreshAsync).
final class BackgroundTask implements Runnable {
    private final NotificationScheduler scheduler;
    private final Context context;

    BackgroundTask(NotificationScheduler scheduler, Context context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    @Override
    public void run() {
        scheduler.dispatchDueNotifications(context);
    }
}
