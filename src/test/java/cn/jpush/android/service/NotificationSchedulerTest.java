/*
 * Tests the local-notification scheduler against its database store. A due notification is
 * broadcast and its stored count drops to 0, while a later one keeps waiting. A consumed one is
 * marked with status 1 and never broadcast. Rescheduling, the async refresh and refreshStore each
 * act on rows written straight into the store. Broadcasts are counted from Robolectric's record of
 * sent intents after the main looper runs.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationRecord;
import cn.jpush.android.data.NotificationStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private Application app;
    private NotificationScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        // the scheduler and its store are static: each test starts them on its own app
        Field instance = NotificationScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NotificationScheduler.store = null;
        app = RuntimeEnvironment.getApplication();
        scheduler = NotificationScheduler.getInstance(app);
    }

    /**
     * Title, content and the single extra are fixed. Only the id and the broadcast time vary.
     */
    private JPushLocalNotification notification(long id, long broadcastTime) {
        JPushLocalNotification notification = new JPushLocalNotification();
        notification.setNotificationId(id);
        notification.setBroadcastTime(broadcastTime);
        notification.setTitle("Title");
        notification.setContent("Text");
        notification.setExtras(Collections.singletonMap("k", "v"));
        return notification;
    }

    /**
     * Each read opens a fresh store and closes it again, so it shows what the scheduler has
     * committed.
     */
    private NotificationRecord stored(long id) {
        NotificationStore store = new NotificationStore(app);
        store.open(false);
        Cursor cursor = store.queryById(id, 0);
        NotificationRecord record = new NotificationRecord();
        store.readRecord(cursor, record);
        cursor.close();
        store.close();
        return record;
    }

    private int broadcasts() {
        // Runs pending main-looper work first so scheduled broadcasts get sent. The count is
        // cumulative over the whole test.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().size();
    }

    @Test
    public void dueNotificationIsBroadcastAndLaterOneWaits() {
        long now = System.currentTimeMillis();
        scheduler.addNotification(app, notification(1, now));
        scheduler.addNotification(app, notification(2, now + 3600000L));
        // The stored content is JSON: the id as a string msg_id, then title, content and extras.
        assertEquals("{\"msg_id\":\"1\",\"n_title\":\"Title\",\"n_content\":\"Text\",\"n_extras\":{\"k\":\"v\"}}",
                stored(1).getContent());
        assertEquals(1, stored(1).getCount());
        assertEquals(1, stored(2).getCount());

        // Only the due notification goes out. Its count drops to 0 and its status stays 0, while
        // the later one keeps count 1.
        assertEquals(1, broadcasts());
        assertEquals(0, stored(1).getCount());
        assertEquals(0, stored(1).getStatus());
        assertEquals(1, stored(2).getCount());
    }

    @Test
    public void cancelledNotificationIsNotBroadcast() {
        scheduler.addNotification(app, notification(3, System.currentTimeMillis()));
        // Consuming it before the looper runs sets status 1 and count 0, so nothing is broadcast.
        scheduler.consumeNotification(app, 3);

        assertEquals(0, broadcasts());
        assertEquals(1, stored(3).getStatus());
        assertEquals(0, stored(3).getCount());
    }

    @Test
    public void rescheduleAndRefreshSendWhatIsDueAndRefreshStoreEmptiesIt() throws Exception {
        long now = System.currentTimeMillis();
        NotificationStore store = new NotificationStore(app);
        store.open(true);
        store.insert(5, 1, 0, 0, "{}", now - 1000L, now);
        store.insert(6, 1, 0, 0, "{}", now + 3600000L, now);
        long due = System.currentTimeMillis() + 500L;
        // Row 5 is already 1 s overdue, row 6 lies an hour ahead, and row 4 falls due half a
        // second from now.
        store.insert(4, 1, 0, 0, "{}", due, now);
        store.close();

        scheduler.rescheduleNotifications(app);
        // Sleeps until just past row 4's time, then advances the main looper 2 s so its timer
        // fires.
        Thread.sleep(Math.max(0L, due + 50L - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only row 4 is sent. Row 5, already past when rescheduling ran, keeps count 1.
        assertEquals(1, broadcasts());
        assertEquals(0, stored(4).getCount());
        assertEquals(1, stored(5).getCount());

        scheduler.refreshAsync(app);
        Field executor = NotificationScheduler.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
        // The refresh sends the overdue row 5, bringing the total to 2, while row 6 still waits.
        assertEquals(2, broadcasts());
        assertEquals(0, stored(5).getCount());
        assertEquals(1, stored(6).getCount());

        scheduler.refreshStore(app);
        // Row 6 is no longer found after refreshStore, so the record read back reports id -1.
        assertEquals(-1L, stored(6).getId());
    }
}
