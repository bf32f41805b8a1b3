/*
 * Keeps local notifications in a NotificationStore and turns due ones into ordered broadcasts
 * aimed at the app's own package. addNotification saves a record and, if it falls due within five
 * minutes, posts a NotificationTask to a main-thread Handler; rescheduleNotifications does the
 * same for every stored record in that window, while dispatchDueNotifications broadcasts whatever
 * queryDue returns straight away. The one instance, the static store and the static reusable
 * record are shared with NotificationTask. The store is opened at the start of each call and
 * closed before it returns, and the instance lock keeps those sessions here from interleaving.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationRecord;
import cn.jpush.android.data.NotificationStore;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationScheduler {
    /**
     * Lookup table filled once at class load; the methods index into it for the broadcast action,
     * extra keys, permission suffix and log text.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            // Each character is XORed with a rotating five-value mask
            while (pos < chars.length) {
                int mask;
                // The mask depends only on the position within the string, e.g. the character at
                // index 7 uses 7 % 5 = 2, so mask 15; XOR with the same mask restores the input.
                switch (pos % 5) {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                chars[pos] = (char) (mask ^ chars[pos]);
                pos++;
            }
            // Interning lets equal decoded entries share one String instance.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
    
    /**
     * Bound to the main looper, so every posted NotificationTask runs on the UI thread.
     */
    private Handler handler;
    private static NotificationScheduler instance;
    /**
     * A single worker thread, so background refreshes queued by refreshAsync run one at a time in
     * submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    Context context;
    static NotificationStore store = null;
    /**
     * One record object reused by every read here and in NotificationTask; each readRecord
     * overwrites its fields.
     */
    static NotificationRecord record = new NotificationRecord();
    String packageName = "";
    private static Object lock = new Object();
    
    /**
     * Private so that instances come only from getInstance.
     */
    private NotificationScheduler(Context context) {
        Logger.verbose();
        handler = new Handler(Looper.getMainLooper());
        this.context = context;
        packageName = this.context.getPackageName();
    }
    
    /**
     * Only the first caller's context is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static NotificationScheduler getInstance(Context context) {
        Logger.verbose();
        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationScheduler(context);
            }
        }
        return instance;
    }
    
    /**
     * A negative id only logs a warning; otherwise the task is posted, immediately when the delay
     * is zero or negative, e.g. a broadcast time already in the past.
     */
    private void scheduleTask(long notificationId, long delay) {
        synchronized (this) {
            Logger.verbose();
            if (notificationId < 0L) {
                Logger.warn();
            } else if (handler != null) {
                NotificationTask task = new NotificationTask(this, notificationId);
                if (delay <= 0L) {
                    Logger.verbose();
                    handler.post(task);
                } else {
                    new StringBuilder(STRINGS[6]).append(delay);
                    Logger.verbose();
                    handler.postDelayed(task, delay);
                }
            }
        }
    }
    
    /**
     * Sends an ordered broadcast whose category and permission are both built from the target
     * package, so only receivers in that package holding that permission get it.
     */
    final void sendNotificationBroadcast(Context context, String message, String appPackage, String extra) {
        Logger.verbose();
        Intent intent = new Intent(STRINGS[3]);
        intent.putExtra(STRINGS[5], extra);
        intent.putExtra(STRINGS[2], appPackage);
        intent.putExtra(STRINGS[4], message);
        intent.putExtra(STRINGS[1], 1);
        intent.addCategory(appPackage);
        context.sendOrderedBroadcast(intent, new StringBuilder().append(appPackage).append(STRINGS[0]).toString());
        Logger.verbose();
    }
    
    /**
     * Broadcasts every record the store reports as due at the current time, then rewrites each one
     * with the first three values set to zero while keeping its content and both times.
     */
    final void dispatchDueNotifications(Context context) {
        synchronized (this) {
            Cursor cursor = null;
            Logger.verbose();
            try {
                if (store == null) {
                    store = new NotificationStore(context);
                }
                store.open(true);
                long now = System.currentTimeMillis();
                // The first argument selects which records qualify; the shown code always passes
                // 1.
                cursor = store.queryDue(1, now);
                if (cursor.moveToFirst()) {
                    do {
                        store.readRecord(cursor, record);
                        sendNotificationBroadcast(context, record.getContent(), this.packageName, "");
                        store.update(record.getId(), 0, 0, 0, record.getContent(), record.getBroadcastTime(), record.getAddTime());
                    } while (cursor.moveToNext());
                }
                store.close();
            } catch (Exception e) {
                Logger.error(STRINGS[9], new StringBuilder(STRINGS[11]).append(e.getMessage()).toString());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Reads the record for the id and, if its count is positive, rewrites it with the values 0, 1,
     * 0. Returns false only when an exception occurs; a missing or zero-count record still returns
     * true.
     */
    public final boolean consumeNotification(Context context, long notificationId) {
        synchronized (this) {
            Logger.debug(STRINGS[9], STRINGS[12]);
            if (store == null) {
                store = new NotificationStore(context);
            }
            Cursor cursor = null;
            try {
                store.open(true);
                cursor = store.queryById(notificationId, 0);
                store.readRecord(cursor, record);
                if (record.getCount() > 0) {
                    new StringBuilder(STRINGS[13]).append(record.getCount());
                    Logger.verbose();
                    store.update(notificationId, 0, 1, 0, record.getContent(), record.getBroadcastTime(), record.getAddTime());
                }
            } catch (Exception e) {
                // the stored record stays unchanged
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                store.close();
            }
        }
        return true;
    }
    
    /**
     * Inserts or overwrites the record for the notification's id with the values 1, 0, 0, its JSON
     * and the current time as add time, then schedules it if it is due soon. Returns false if the
     * store write throws, and then nothing is scheduled.
     */
    public final boolean addNotification(Context context, JPushLocalNotification notification) {
        synchronized (this) {
            Logger.debug(STRINGS[9], STRINGS[10]);
            long now = System.currentTimeMillis();
            // Negative when the broadcast time has passed, e.g. a time 2 minutes ahead gives
            // 120000 ms.
            long delay = notification.getBroadcastTime() - now;
            // A stopped service is only logged; the notification is still stored and scheduled.
            if (ServiceInterface.isStopped(context)) {
                Logger.verbose();
            }
            if (store == null) {
                store = new NotificationStore(context);
            }
            Cursor cursor = null;
            try {
                store.open(true);
                cursor = store.queryById(notification.getNotificationId(), 0);
                store.readRecord(cursor, record);
                // A read record with a different id means no row exists for this notification yet,
                // so it is inserted instead of updated.
                if (record.getId() != notification.getNotificationId()) {
                    store.insert(notification.getNotificationId(), 1, 0, 0, notification.toJSON(), notification.getBroadcastTime(), now);
                } else {
                    store.update(notification.getNotificationId(), 1, 0, 0, notification.toJSON(), notification.getBroadcastTime(), now);
                }
            } catch (Exception e) {
                // not stored: nothing is scheduled
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                store.close();
            }
            // only notifications due within the next five minutes are posted right away
            if (delay < 300000L) {
                scheduleTask(notification.getNotificationId(), delay);
            }
        }
        return true;
    }
    
    /**
     * Clears every stored record; the result of clearRecords is only logged.
     */
    public final void refreshStore(Context context) {
        synchronized (this) {
            Logger.debug(STRINGS[9], STRINGS[8]);
            if (store == null) {
                store = new NotificationStore(context);
            }
            store.open(true);
            if (store.clearRecords()) {
                Logger.verbose();
            }
            store.close();
        }
    }
    
    /**
     * Reposts a task for each stored record falling inside the next five minutes, with its delay
     * measured from one shared timestamp.
     */
    public final void rescheduleNotifications(Context context) {
        synchronized (this) {
            Logger.verbose();
            try {
                if (store == null) {
                    store = new NotificationStore(context);
                }
                Cursor cursor = null;
                try {
                    store.open(false);
                    long now = System.currentTimeMillis();
                    cursor = store.queryUpcoming(now, 300000L);
                    if (cursor.moveToFirst()) {
                        do {
                            store.readRecord(cursor, record);
                            // The delay is relative to the time taken before the query, so records
                            // already overdue get a zero or negative delay and are posted at once.
                            scheduleTask(record.getId(), record.getBroadcastTime() - now);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // query failures are ignored
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    store.close();
                }
            } catch (Exception e) {
                new StringBuilder(STRINGS[7]).append(e);
                Logger.verbose();
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns at once; the refresh work runs on the executor thread.
     */
    public final void refreshAsync(Context context) {
        Logger.verbose();
        executor.execute(new BackgroundTask(this, context));
    }
}
