/*
 * Not an assertion test but a scripted run, started with the mvn command in its comment. It reuses
 * PushServiceTest's steps to drive PushService against a PushServer through message delivery, a
 * reconnect command, a service restart and a server restart. It waits on RuntimeInfo.status
 * between steps and prints the client's log lines next to the server's output.
 */
package cn.jpush.android.service;

import static cn.jpush.android.service.PushServiceTest.waitFor;

import cn.jpush.android.RuntimeInfo;
import cn.jpush.stub.PushServer;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/*
 * Not a test: starts the push server stand-in and PushService under Robolectric and prints what
 * happens (README, "Push service"): mvn -q test -Dtest=PushServiceRun
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceRun {
    /**
     * RuntimeInfo.status holds an ordinal, so the connected state is compared as an int.
     */
    private static final int CONNECTED = ConnectionState.CONNECTED.ordinal();

    @Test
    public void run() throws Exception {
        // Robolectric writes log lines as priority/tag: text. Only the listed tags are kept, and
        // the two-character prefix is dropped, so "I/PushService: up" prints as "  [client]
        // PushService: up".
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.matches("./(PushService|ConnectingHelper|MessageWorker|PushMessageHandler|InnerPacketHandler|EventReporter): .*")) {
                    super.println("  [client] " + line.substring(2));
                }
            }
        };
        PushServiceTest steps = new PushServiceTest();
        // Registration is accepted, so the device gets a uid and logs in.
        PushServer server = steps.start(false);
        waitFor(() -> RuntimeInfo.status == CONNECTED);
        System.out.println("--- the server sends a message");
        server.sendMessage("1", "{\"msg_id\":\"1\",\"n_title\":\"Sango War\",\"n_content\":\"A new season starts today\"}");
        waitFor(() -> server.hasLogged("ack message 1"));
        System.out.println("--- the server asks the device to reconnect");
        // Clearing the log makes hasLogged("login") match only the login that follows the
        // reconnect command.
        server.clearLog();
        server.sendCommand(2);
        waitFor(() -> server.hasLogged("login") && RuntimeInfo.status == CONNECTED);
        System.out.println("--- the service starts again: the device is registered, it logs in");
        // After the restart the stored uid is still there, so the service logs in without
        // registering.
        steps.stopService();
        steps.startService();
        waitFor(() -> RuntimeInfo.status == CONNECTED);
        System.out.println("--- the server goes away and comes back");
        server.stop();
        waitFor(() -> RuntimeInfo.status != CONNECTED);
        // The new server takes the same port, so the address in SdkConfig still reaches it.
        steps.restartServer(server.getPort());
        waitFor(() -> RuntimeInfo.status == CONNECTED);
        System.out.println("--- the service stops");
        steps.tearDown();
    }
}
