/*
 * Runs DownloadTask on a worker thread against local HTTP servers. It checks how the task spends
 * its retry budget, what it leaves in the pending queue, the resume-size store and the web
 * directory, and the notifications DownloadCallback posts. Each test points a queued
 * DownloadWebTask, also set as the service's current task, at a local server. Stops are forced by
 * turning off the static downloadEnabled flag, and final statuses are read through a listener.
 * tearDown closes the servers and resets the flag and the queue.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.api.NotificationFactory;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadWebTask;
import cn.jpush.android.util.PathUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// The client names its request headers from its hidden strings, so it sends a header line with an
// empty name; the server answers 400 and every attempt ends as a retry after 3 s.
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private HttpServer server;
    private DownloadService service;
    private DownloadWebTask info;
    private int notificationId;
    private final List<ServerSocket> sockets = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port. The real port is then written into the task's
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        service = Robolectric.buildService(DownloadService.class).create().get();
        // onCreate asks for the manager under a hidden name (""), which gives null: set the one it names
        service.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        info = new DownloadWebTask();
        info.messageId = "m1";
        info.title = "News";
        info.fileName = "page.html";
        info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
        service.currentTask = info;
        // Queued so that tests can check whether the task leaves the queue when it ends.
        DownloadService.pendingTasks.offer(info);
        // The tests read every notification back under this id.
        notificationId = NotificationFactory.getNotificationId(info, 1);
    }

    @After
    public void tearDown() throws IOException {
        for (ServerSocket socket : sockets) {
            socket.close();
        }
        server.stop(0);
        // downloadEnabled is static, so it is reset here for the next test.
        DownloadTask.downloadEnabled = true;
        DownloadService.pendingTasks.clear();
    }

    private Thread startTask(Bundle store) {
        // Uses the real callback, whose notifications the tests inspect. The task does all its
        // work inside its constructor, hence the separate thread.
        DownloadCallback callback = new DownloadCallback(service, false, notificationId);
        Thread worker = new Thread(() -> new DownloadTask(service, info, store, callback, 3000));
        worker.start();
        return worker;
    }

    // runs the task to its end with a listener that keeps the status it ends with (-9: it never ended)
    private int runTask(Bundle store) throws InterruptedException {
        AtomicInteger status = new AtomicInteger(-9);
        DownloadListener listener = new DownloadListener() {
            public void onStop(int stopStatus) {
                status.set(stopStatus);
            }

            public void onProgress(long downloaded, long total) {
            }

            public void onSuccess(String downloadedFilePath, boolean alreadyThere) {
            }
        };
        Thread worker = new Thread(() -> new DownloadTask(service, info, store, listener, 3000));
        worker.start();
        // The wait is capped at 20 s, so a task that never ends returns -9 instead of blocking the
        // test.
        worker.join(20000);
        return status.get();
    }

    // a server that reads past the client's header lines and answers every request with this status
    private String answer(String status) throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Kept so tearDown can close it. Closing ends the accept loop through its IOException.
        sockets.add(socket);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        String line;
                        // Reads up to the blank line that ends the headers. Any request body is
                        // ignored.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                        }
                        // Content-Length 4 matches the four-byte body "data".
                        client.getOutputStream().write(("HTTP/1.1 " + status
                                + "\r\nContent-Length: 4\r\nConnection: close\r\n\r\ndata").getBytes());
                    }
                }
            } catch (IOException e) {
                // closed at the test's end
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/page.html";
    }

    private Notification notification() {
        return shadowOf(service.notificationManager).getNotification(notificationId);
    }

    @Test
    public void reportsProgressThenEndsWhenTheBudgetIsSpentWithARestartNotification() throws Exception {
        // A budget of one attempt, so the first failed attempt spends it.
        info.retryCount = 1;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        Thread worker = startTask(new Bundle());
        // Waits until the worker has scheduled work on the main looper before advancing its clock.
        // A zero next-task time means nothing is scheduled yet.
        while (main.getNextScheduledTaskTime().isZero()) {
            Thread.sleep(5);
        }
        main.idleFor(Duration.ofSeconds(2));
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("News", notification().extras.getString(Notification.EXTRA_TITLE));

        worker.join();
        // With the budget spent, the task is retried and processed and leaves the queue. Its final
        // notification restarts DownloadService with a copy of the task whose downloadState is -1.
        assertEquals(0, info.retryCount);
        assertTrue(info.retried && info.processed);
        assertFalse(DownloadService.pendingTasks.contains(info));
        Intent restart = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(DownloadService.class.getName(), restart.getComponent().getClassName());
        DownloadInfo again = (DownloadInfo) restart.getSerializableExtra(DownloadService.strings[17]);
        assertEquals("m1", again.messageId);
        assertEquals(-1, again.downloadState);
    }

    @Test
    public void resumeTakesTheBudgetFromTheStoredSizeAndAStopKeepsTheTaskQueued() throws Exception {
        Bundle store = new Bundle();
        // The store is keyed by the task's URL. A stored size of 25 MB makes this start a resume
        // and sets the budget checked below.
        store.putLong(info.url, 25L * 1024 * 1024);
        File partial = new File(PathUtils.getWebDir(service), info.fileName);
        Thread worker = startTask(store);
        // The partial file appearing shows that an attempt is under way. Only then is downloading
        // switched off.
        while (!partial.exists()) {
            Thread.sleep(5);
        }
        DownloadTask.downloadEnabled = false;
        worker.join();
        // 2 x 10 MB: 20 attempts plus 10 %, one of them spent
        assertEquals(21, info.retryCount);
        assertTrue(info.processed);
        assertFalse(info.retried);
        // A stop by the flag keeps the task queued and not retried. Its notification stays
        // ongoing, and its content intent names no component.
        assertTrue(DownloadService.pendingTasks.contains(info));
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification().flags);
        assertNull(shadowOf(notification().contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void attemptThatFailsBeforeTheSizeIsKnownTakesTheLeastBudget() throws Exception {
        Thread worker = startTask(new Bundle());
        // retryCount stays -1 until the task has set its budget. With no size known, that budget
        // is 10.
        while (info.retryCount == -1) {
            Thread.sleep(5);
        }
        DownloadTask.downloadEnabled = false;
        worker.join();
        assertEquals(10, info.retryCount);
    }

    @Test
    public void resumeAnsweredNotFoundIsMissingAndOutOfRangeStartsAfresh() throws Exception {
        Bundle store = new Bundle();
        info.url = answer("404 Not Found");
        // The stored size turns the request into a resume. A 404 answer to it ends with status 3.
        store.putLong(info.url, 100L);
        assertEquals(3, runTask(store));

        info.url = answer("416 Range Not Satisfiable");
        info.retryCount = 1;
        store.putLong(info.url, 100L);
        // A 416 answer to a resume ends with status 2, removes the stored size and deletes the
        // partial file.
        assertEquals(2, runTask(store));
        assertFalse(store.containsKey(info.url));
        assertFalse(new File(PathUtils.getWebDir(service), info.fileName).exists());
    }

    @Test
    public void unusableAnswerOrAddressEndsTheTaskAsFailed() throws Exception {
        info.url = answer("200 OK");
        File file = new File(PathUtils.getWebDir(service), info.fileName);
        // A file already sits at the target path before the task runs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<html></html>".getBytes());
        // the server's length comes under the client's hidden header name, which no answer carries
        assertEquals(2, runTask(new Bundle()));

        // A URL with no scheme or host also ends with status 2.
        info.url = "page.html";
        assertEquals(2, runTask(new Bundle()));
    }
}
