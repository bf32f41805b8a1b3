/*
 * Runnable that the scheduler posts on the main thread for one notification id: it reloads the
 * stored record into the shared static record and, from its status and count, either broadcasts
 * it, counts it down, or rewrites it as finished.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.data.NotificationStore;
import cn.jpush.android.util.Logger;

final class NotificationTask implements Runnable {
    final NotificationScheduler scheduler;
    final long notificationId;
    
    NotificationTask(NotificationScheduler scheduler, long notificationId) {
        this.scheduler = scheduler;
        this.notificationId = notificationId;
    }
    
    @Override
    public final void run() {
        Cursor cursor = null;
        // Creates the shared store when none exists yet; with a null context the store stays null
        // and the open below fails into the catch block.
        if ((NotificationScheduler.store == null) && (this.scheduler.context != null)) {
            NotificationScheduler.store = new NotificationStore(this.scheduler.context);
        }
        try {
            NotificationScheduler.store.open(true);
            cursor = NotificationScheduler.store.queryById(this.notificationId, 0);
            NotificationScheduler.store.readRecord(cursor, NotificationScheduler.record);
            // Status 1 means the record is rewritten with the values 0, 1, 0 and no broadcast is
            // sent.
            if (1 == NotificationScheduler.record.getStatus()) {
                Logger.verbose();
                NotificationScheduler.store.update(NotificationScheduler.record.getId(), 0, 1, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getAddTime());
            } else if (NotificationScheduler.record.getCount() > 1) {
                Logger.verbose();
                NotificationScheduler.store.update(NotificationScheduler.record.getId(), NotificationScheduler.record.getCount() - 1, 0, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getAddTime());
            } else if (NotificationScheduler.record.getCount() == 1) {
                Logger.verbose();
                long now = System.currentTimeMillis();
                // A broadcast time still in the future leaves the record untouched, so a later
                // reschedule can post it again.
                if (NotificationScheduler.record.getBroadcastTime() > now) {
                    Logger.verbose();
                } else {
                    this.scheduler.sendNotificationBroadcast(this.scheduler.context, NotificationScheduler.record.getContent(), this.scheduler.packageName, "");
                    NotificationScheduler.store.update(NotificationScheduler.record.getId(), 0, 0, 0, NotificationScheduler.record.getContent(), NotificationScheduler.record.getBroadcastTime(), NotificationScheduler.record.getAddTime());
                }
            } else {
                Logger.verbose();
            }
        } catch (Exception e) {
            // the task ends; the failure is reported
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Guards the close because the store may never have been created.
            if (NotificationScheduler.store != null) {
                NotificationScheduler.store.close();
            }
        }
    }
}
