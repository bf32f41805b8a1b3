/*
 * Robolectric tests of PushReceiver. A start-up broadcast starts PushService only after a delay. A
 * message broadcast posts a notification built from the message's JSON, unless push has been
 * stopped through SdkConfig. sendMessage delivers the broadcast, runs the main looper and returns
 * every notification the shadow NotificationManager holds.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.SdkConfig;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> sendMessage(String json) {
        // the receiver's action and extra keys are the empty strings of its table
        app.sendBroadcast(new Intent("message").setClass(app, PushReceiver.class).putExtra("", json));
        // The broadcast is delivered through the main looper, so it must be idled before the
        // receiver's notifications exist.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns all notifications posted so far, so each test sees only what its one broadcast
        // produced.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startUpBroadcastStartsThePushServiceAfterItsDelay() {
        app.sendBroadcast(new Intent("").setClass(app, PushReceiver.class));
        // idle runs only what is due now, so at this point the delayed start has not happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Advancing the looper clock by 500 ms lets the delayed start run; the delay must
        // therefore be at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageBroadcastShowsTheMessage() {
        // n_title and n_content become the notification's title and text, as the asserts below
        // check.
        List<Notification> shown = sendMessage("{\"msg_id\":\"7\",\"n_title\":\"Hello\",\"n_content\":\"World\"}");
        assertEquals(1, shown.size());
        assertEquals("Hello", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageIsDroppedWhilePushIsStopped() {
        // SdkConfig is initialised with the app before the stopped flag is set; the receiver then
        // drops the message, so no notification is posted.
        SdkConfig.init(app);
        SdkConfig.setPushStopped(true);
        assertTrue(sendMessage("{\"msg_id\":\"8\",\"n_title\":\"Hello\",\"n_content\":\"World\"}").isEmpty());
    }
}
