/*
 * Robolectric tests that run PushService against a PushServer on 127.0.0.1. start points SdkConfig
 * at the server's port and starts the service through a ServiceController. waitFor polls a
 * condition while moving the main looper's clock, because the service's handlers run on that
 * clock. PushServiceRun reuses these methods as steps, so start must come before startService,
 * stopService or tearDown.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import cn.jpush.android.RuntimeInfo;
import cn.jpush.android.SdkConfig;
import cn.jpush.stub.PushServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Upper bound in real milliseconds for each waitFor.
     */
    private static final long WAIT = 15000L;
    private PushServer server;
    private ServiceController<PushService> service;

    /**
     * Each round sleeps 20 ms of real time and advances the looper 20 ms, so a condition gets
     * about 750 rounds within WAIT.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
            // the clock of the service's handlers moves on with the main looper's
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
        }
        // Checks once more after the loop, so a condition that became true during the last round
        // passes and a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    // the push server stand-in on a free port, and PushService started as the host starts it
    public PushServer start(boolean refuseRegistration) throws Exception {
        // Port 0 lets the server pick a free port, which is then given to SdkConfig.
        server = new PushServer(0, refuseRegistration);
        Context context = RuntimeEnvironment.getApplication();
        SdkConfig.init(context);
        SdkConfig.setServerAddress("127.0.0.1", server.getPort());
        startService();
        return server;
    }

    /**
     * Binds the same port again so the service's configured address reaches the new server; that
     * server knows no devices.
     */
    public void restartServer(int port) throws Exception {
        server = new PushServer(port, false);
    }

    public void startService() {
        Context context = RuntimeEnvironment.getApplication();
        // The service is created and then started with flags 0 and start id 1, as a host start
        // would do.
        service = Robolectric.buildService(PushService.class, new Intent(context, PushService.class)).create().startCommand(0, 1);
    }

    public void stopService() throws InterruptedException {
        service.destroy();
        service = null;
        // A connection id of 0 means the connection thread has closed its connection, so the next
        // start begins without an open connection.
        waitFor(() -> ConnectionThread.connectionId.get() == 0L);
    }

    public ServiceController<PushService> service() {
        return service;
    }

    @After
    public void tearDown() throws Exception {
        // The service may already have been stopped by a test or by PushServiceRun, which leaves
        // it null.
        if (service != null) {
            stopService();
        }
        server.stop();
    }

    @Test
    public void registersOnFirstStartLogsInOnNextAndHandsOnMessages() throws Exception {
        // The server gives out uids from 1000, so the first registration yields 1000, which
        // SdkConfig stores.
        start(false);
        waitFor(() -> server.hasLogged("register"));
        waitFor(() -> server.hasLogged("login uid 1000"));
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());
        assertEquals(1000L, SdkConfig.getUid());
        stopService();

        // Clearing the log lets assertFalse("register") cover only the second start.
        server.clearLog();
        startService();
        waitFor(() -> server.hasLogged("login uid 1000"));
        assertFalse(server.hasLogged("register"));
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());
        // sendMessage returns how many logged-in devices it reached, so 1 means the service's
        // login was recorded.
        assertEquals(1, server.sendMessage("m1", "{\"msg_id\":\"m1\",\"n_title\":\"Hi\",\"n_content\":\"News\"}"));
        waitFor(() -> server.hasLogged("ack message m1"));
    }

    @Test
    public void reconnectsOnCommandAndAfterTheServerWentAway() throws Exception {
        start(false);
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());
        server.clearLog();
        // Command code 2 makes the device drop its connection and log in again.
        assertEquals(1, server.sendCommand(2));
        waitFor(() -> server.hasLogged("device disconnected"));
        waitFor(() -> server.hasLogged("login uid"));
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());

        int port = server.getPort();
        // Stopping the server closes its logged-in sockets, so the client sees the connection end.
        server.stop();
        waitFor(() -> RuntimeInfo.status == ConnectionState.DISCONNECTED.ordinal());
        // the new server does not know the device: the login is refused, it registers and logs in again
        restartServer(port);
        waitFor(() -> server.hasLogged("login uid 1000 refused"));
        waitFor(() -> server.hasLogged("register"));
        waitFor(() -> RuntimeInfo.status == ConnectionState.CONNECTED.ordinal());
    }

    @Test
    public void refusedRegistrationStopsTheService() throws Exception {
        start(true);
        waitFor(() -> server.hasLogged("register"));
        // After a refused registration the service stops itself and keeps the refusal code 86400
        // in SdkConfig.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(86400, SdkConfig.getRegisterCode());
        assertFalse(SdkConfig.isRegistered());
    }
}
