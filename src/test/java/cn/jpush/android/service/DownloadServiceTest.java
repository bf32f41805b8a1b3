/*
 * Tests the download service's static queue of pending tasks. A started task stops at the storage
 * check, showing one toast and leaving the queue empty. dispatchPending restarts only the
 * processed tasks and keeps the others queued. tearDown clears the static queue so tests do not
 * share it.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadWebTask;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DownloadService.pendingTasks.clear();
    }

    // The storage check compares with a hidden string, so the service shows its toast and stops there.
    @Test
    public void startedTaskShowsTheStorageToast() {
        DownloadWebTask info = new DownloadWebTask();
        info.messageId = "m1";
        info.url = "http://127.0.0.1:1/page.html";
        ServiceInterface.startDownload(app, info);
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly on the test thread, so all of the service's work has
        // finished when it returns.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        // The toast is posted to the main looper, and idling runs it so that it gets counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(DownloadService.pendingTasks.isEmpty());
    }

    @Test
    public void dispatchPendingRestartsProcessedTasksAndKeepsTheOthers() {
        DownloadInfo done = new DownloadInfo();
        done.processed = true;
        DownloadInfo waiting = new DownloadInfo();
        DownloadService.pendingTasks.addAll(Arrays.asList(done, waiting));
        // Only the processed task is started again, and it leaves the queue. The unprocessed one
        // stays, so there is exactly one started service.
        DownloadService.dispatchPending(app);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // The extra under strings[17], the same key DownloadTaskTest reads, holds the processed
        // task object itself.
        assertSame(done, intent.getSerializableExtra(DownloadService.strings[17]));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(waiting), new ArrayList<DownloadInfo>(DownloadService.pendingTasks));
    }
}
