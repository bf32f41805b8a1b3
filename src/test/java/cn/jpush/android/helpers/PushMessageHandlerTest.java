/*
 * Drives the push service against a stub server, using the steps of PushServiceTest. Each pushed
 * message is acknowledged and then either shown as a notification, handed to the download service
 * as an apk or web task, or dropped when its content is empty. Locally reported events reach the
 * server. Inner packets are acknowledged, and PUSH_OFF stops the service until resumePush starts
 * it again. Every check polls shared state with waitFor, because the service answers on its own
 * threads.
 */
package cn.jpush.android.helpers;

import static cn.jpush.android.service.PushServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.RuntimeInfo;
import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadWebTask;
import cn.jpush.android.service.ConnectionState;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushServiceTest;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.proto.packet.inner.InnerPacket;
import cn.jpush.stub.PushServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageHandlerTest {
    /**
     * PushServiceTest serves only as a helper here: it starts the service and the stub server, and
     * its tearDown closes both.
     */
    private final PushServiceTest steps = new PushServiceTest();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        steps.tearDown();
    }

    private PushServer connected() throws Exception {
        // Returns only once the shared RuntimeInfo status reads CONNECTED, so every test starts
        // with a live connection.
        PushServer server = steps.start(false);
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());
        return server;
    }

    // the one extra under which the download service gets its DownloadInfo
    private static Object downloadInfo(Intent started) {
        Bundle extras = started.getExtras();
        // Exactly one extra is expected, so taking the first key finds the download info without
        // naming its key.
        assertEquals(1, extras.size());
        return extras.get(extras.keySet().iterator().next());
    }

    @Test
    public void messagesAreAcknowledgedAndShownOrDownloaded() throws Exception {
        PushServer server = connected();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        server.sendMessage("m1", "{\"msg_id\":\"m1\",\"n_title\":\"Sango War\",\"n_content\":\"Season 2\"}");
        // Waits for the server's log of the ack and for one posted notification together.
        waitFor(() -> server.hasLogged("ack message m1") && notifications.size() == 1);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Sango War", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Season 2", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // d_type apk makes the handler start the download service with an ApkDownloadInfo that
        // carries the message id and the URL.
        server.sendMessage("m2", "{\"msg_id\":\"m2\",\"n_title\":\"Update\",\"d_url\":\"http://127.0.0.1/a.apk\",\"d_type\":\"apk\"}");
        waitFor(() -> server.hasLogged("ack message m2"));
        // The service start is awaited apart from the ack, since the ack alone does not show that
        // the service was started.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        ApkDownloadInfo apk = (ApkDownloadInfo) downloadInfo(started);
        assertEquals("m2", apk.messageId);
        assertEquals("http://127.0.0.1/a.apk", apk.url);

        // d_type web hands over a DownloadWebTask instead.
        server.sendMessage("m3", "{\"msg_id\":\"m3\",\"n_title\":\"Page\",\"d_url\":\"http://127.0.0.1/p.html\",\"d_type\":\"web\"}");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(downloadInfo(shadowOf(app).getNextStartedService()) instanceof DownloadWebTask);

        // With empty n_content the message is still acknowledged, but the notification count stays
        // at 1 and no service is started.
        server.sendMessage("m4", "{\"msg_id\":\"m4\",\"n_title\":\"Empty\",\"n_content\":\"\"}");
        waitFor(() -> server.hasLogged("ack message m4"));
        assertEquals(1, notifications.size());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void eventsAndInnerPacketsGoOverTheConnection() throws Exception {
        PushServer server = connected();
        EventReporter.report("m1", 1002, app);
        // Robolectric only records started services, so the reporter's intent is run through the
        // push service by hand, here as start id 2.
        steps.service().withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> server.hasLogged("event msg_status"));

        // An inner packet of an unhandled type 9 is acknowledged, and push keeps running.
        server.sendInner(9);
        waitFor(() -> server.hasLogged("ack inner packet 9"));
        assertFalse(ServiceInterface.isStopped(app));

        server.sendInner(InnerPacket.PUSH_OFF);
        // PUSH_OFF is logged as inner packet 1. It is acknowledged, and the device disconnects
        // before the status turns DISCONNECTED and isStopped turns true.
        waitFor(() -> server.hasLogged("ack inner packet 1") && server.hasLogged("device disconnected"));
        waitFor(() -> RuntimeInfo.status == ConnectionState.DISCONNECTED.ordinal());
        assertTrue(ServiceInterface.isStopped(app));

        ServiceInterface.resumePush(app);
        // resumePush also works through a started-service intent, run by hand as start id 3, after
        // which the service reconnects.
        steps.service().withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());
        assertFalse(ServiceInterface.isStopped(app));
    }
}
