/*
 * IntentService that downloads one task per intent. onHandleIntent takes the DownloadInfo from the
 * intent, checks external storage, queues it in pendingTasks and runs a DownloadTask whose
 * DownloadCallback reports back through currentTask, showProgress, showResult, handler and
 * notificationManager. The framework calls onCreate before any intent is handled; it creates the
 * toast handler and notification manager and looks up an optional custom progress layout.
 * pendingTasks is static and shared by every instance: tasks stay there until onSuccess removes
 * them, and dispatchPending restarts the processed ones through ServiceInterface. Progress
 * notifications are built once per service instance and then updated in place.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;

import cn.jpush.android.AppConfig;
import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.api.NotificationFactory;
import cn.jpush.android.helpers.ConnectionChecker;
import cn.jpush.android.helpers.EventReporter;
import cn.jpush.android.util.IntentUtil;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {
    /**
     * Shared with DownloadCallback and used by index for intent extra keys, actions, notification
     * texts, resource lookups, the storage state check and the worker thread name.
     */
    static final String[] strings;

    /*
     * Decodes the obfuscated string table
     */
    static {
        String[] decoded = new String[22];
        String string = "";
        // State starts at -1 so the default branch fills slot 0; each later state fills the next
        // slot until state 20 fills slot 21 and leaves the loop.
        int state = -1;
        while (true) {
            char[] chars = string.toCharArray();
            int checkLength = chars.length;
            int j = 0;
            while (j < checkLength) {
                char value = chars[j];
                // The XOR key depends on the character's position modulo 5.
                int cmp = j % 5;
                switch (cmp) {
                    default:
                        chars[j] = (char) (value ^ 39);
                        break;
                    case 0:
                        chars[j] = (char) (value ^ 55);
                        break;
                    case 1:
                        chars[j] = (char) (value ^ 95);
                        break;
                    case 2:
                        chars[j] = (char) (value ^ 3);
                        break;
                    case 3:
                        chars[j] = (char) (value ^ 101);
                        break;
                }
                j++;
            }
            string = new String(chars).intern();

            switch (state) {
                default:
                    // Slots 0 to 7 are written as octal literals, which equal their decimal
                    // values.
                    decoded[00] = string;
                    string = "";
                    state = 0;
                    continue;
                case 0:
                    decoded[01] = string;
                    string = "";
                    state = 1; 
                    continue;
                case 1:
                    decoded[02] = string;
                    string = "";
                    state = 2;
                    continue;
                case 2:
                    decoded[03] = string;
                    string = "";
                    state = 3;
                    continue;
                case 3:
                    decoded[04] = string;
                    string = "";
                    state = 4;
                    continue;
                case 4:
                    decoded[05] = string;
                    string = "";
                    state = 5;
                    continue;
                case 5:
                    decoded[06] = string;
                    string = "";
                    state = 6;
                    continue;
                case 6:
                    decoded[07] = string;
                    string = "";
                    state = 7;
                    continue;
                case 7:
                    decoded[8] = string;
                    string = "";
                    state = 8;
                    continue;
                case 8:
                    decoded[9] = string;
                    string = "";
                    state = 9;
                    continue;
                case 9:
                    decoded[10] = string;
                    string = "";
                    state = 10;
                    continue;
                case 10:
                    decoded[11] = string;
                    string = "";
                    state = 11;
                    continue;
                case 11:
                    decoded[12] = string;
                    string = "";
                    state = 12;
                    continue;
                case 12:
                    decoded[13] = string;
                    string = "";
                    state = 13;
                    continue;
                case 13:
                    decoded[14] = string;
                    string = "";
                    state = 14;
                    continue;
                case 14:
                    decoded[15] = string;
                    string = "";
                    state = 15;
                    continue;
                case 15:
                    decoded[16] = string;
                    string = "";
                    state = 16;
                    continue;
                case 16:
                    decoded[17] = string;
                    string = "";
                    state = 17;
                    continue;
                case 17:
                    decoded[18] = string;
                    string = "";
                    state = 18;
                    continue;
                case 18:
                    decoded[19] = string;
                    string = "";
                    state = 19;
                    continue;
                case 19:
                    decoded[20] = string;
                    string = "";
                    state = 20;
                    continue;
                case 20:
                    decoded[21] = string;
                    break;
            }
            break;
        }
        strings = decoded;
    }

    /*
     * Queue of download tasks known to the service
     */
    public static ConcurrentLinkedQueue<DownloadInfo> pendingTasks;
    static {
        // Static, so it outlives each service instance; ConcurrentLinkedQueue allows adding,
        // polling and removing from different threads without locks.
        pendingTasks = new ConcurrentLinkedQueue<DownloadInfo>();
    }

    /**
     * Target of the delayed message DownloadCallback.onSuccess sends with the notification id.
     */
    Handler handler = new MainHandler(this);

    /**
     * Created in onCreate; onHandleIntent asks it for a toast when external storage is not ready.
     */
    private ToastHandler toastHandler;

    /*
     * Current Download Task
     */
    DownloadInfo currentTask;

    /*
     * Progress notification state
     */
    NotificationManager notificationManager;

    /**
     * Created on the first showProgress call on Honeycomb and later, then reused, so the small
     * icon and time stay those of the first call.
     */
    private Notification.Builder notificationBuilder;

    /**
     * Built once from layoutId; title and icon are set only then, so later calls change just the
     * progress text and bar.
     */
    private RemoteViews remoteViews;

    /**
     * A null or non-positive layoutId selects the plain title and text in showProgress; onCreate
     * fills it and the view ids.
     */
    private Integer layoutId;
    private Integer titleId;
    private Integer progressBarId;
    private Integer iconId;
    private Integer progressTextId;

    /**
     * Pre-Honeycomb counterpart of notificationBuilder, created on first use and reused.
     */
    Notification notification;

    /**
     * Static Bundle created by the first onCreate and passed to every DownloadTask, so it persists
     * across service instances.
     */
    private static Bundle sizeStore;

    public DownloadService() {
        // IntentService uses this name for its worker thread; every id starts at 0, which tells
        // onCreate the lookup is still to be done.
        super(strings[13]);
        titleId = 0;
        progressBarId = 0;
        iconId = 0;
        progressTextId = 0;
        layoutId = 0;
    }


    /*
     * Hands processed tasks on to ServiceInterface and keeps the others queued
     */
    public static void dispatchPending(Context context) {
        // Used only for the log text; the loop below drains the queue by poll rather than by this
        // count.
        int nTasks = pendingTasks.size();

        /* Logging status */
        new StringBuilder(strings[10]).append(nTasks);
        Logger.debug();

        ArrayList<DownloadInfo> requeued = new ArrayList<DownloadInfo>(); /* tasks to put back into the queue */

        DownloadInfo downloadInfo;
        // Polls until the queue is empty: processed tasks go to ServiceInterface.startDownload,
        // unprocessed ones are collected, so each task is handled once per pass.
        do {
            downloadInfo = pendingTasks.poll();
            if (downloadInfo == null) {
                break;
            } else if (downloadInfo.processed) {
                new StringBuilder(strings[9]).append(downloadInfo.messageId);
                Logger.debug();
                ServiceInterface.startDownload(context, downloadInfo);
            } else {
                Logger.verbose();
                requeued.add(downloadInfo);
            }
        } while (true);

        // Requeuing after the loop, not inside it, keeps the loop from polling the same
        // unprocessed tasks forever.
        for (DownloadInfo task : requeued) {
            pendingTasks.offer(task);
        }
    }

    // Notifications
    @SuppressWarnings("deprecation")
    final void showProgress(DownloadInfo downloadInfo, int notificationId, long bytesDownloaded, long totalBytes) {
        // 增加下载进度通知（系统下载风格）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The builder is made once; the empty Intent only supplies a content PendingIntent
            // keyed by notificationId.
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.stat_sys_download).setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOngoing(true);

                Intent intent = new Intent();
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pIntent);
            }
            String contentTitle = downloadInfo.title;
            String contentText = strings[8];

            // Percent is computed before the totalBytes check: 300 of 1200 bytes gives 25, while 0
            // of 0 gives NaN, cast to 0, so the layout shows 0 and the plain text gets no number.
            int progress = (int) (((float) bytesDownloaded / totalBytes) * 100);
            if (totalBytes > 0) {
                contentText += String.valueOf(progress);
            }

            /* normal interface(no layout) */
            if (layoutId == null || layoutId <= 0) {
                Intent intent = new Intent();
                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(pIntent);
            } else { /* layout */
                // Title and icon are set only when the views are first built, so a later task
                // keeps the first task's title here.
                if (remoteViews == null) {
                    remoteViews = new RemoteViews(getPackageName(), layoutId);
                    remoteViews.setTextViewText(titleId, contentTitle);
                    remoteViews.setImageViewResource(iconId, AppConfig.iconResId);
                }
                remoteViews.setTextViewText(progressTextId, progress+"");
                // The bar's maximum is fixed at 100 to match the percentage.
                remoteViews.setProgressBar(progressBarId, 100, progress, false);
                notificationBuilder.setContent(remoteViews);
            }
            // Notifying with the same id updates the shown notification instead of adding another.
            notificationManager.notify(notificationId, notificationBuilder.getNotification());
        } else { // android 2.x
            // Same flow as above with a bare Notification, flagged ongoing so it stays in the
            // ongoing group.
            if (notification == null) {
                notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download;
                notification.when = System.currentTimeMillis();
                notification.flags = Notification.FLAG_ONGOING_EVENT; // 将此通知放到通知栏的"Ongoing"即"正在运行"组中
                notification.defaults = Notification.DEFAULT_LIGHTS;

                Intent intent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = contentIntent;
            }
            String contentTitle = downloadInfo.title;
            String contentText = strings[8];

            int progress = (int) (((float) bytesDownloaded / totalBytes) * 100);
            if (totalBytes > 0) {
                contentText += String.valueOf(progress);
            }
            /* normal interface */
            if (layoutId == null || layoutId <= 0) {
                Intent intent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationFactory.setLatestEventInfo(notification, this, contentTitle, contentText, contentIntent);
            } else {
                // 调用自定义Layout
                if (remoteViews == null) {
                    remoteViews = new RemoteViews(getPackageName(), layoutId);
                    remoteViews.setTextViewText(titleId, contentTitle);
                    remoteViews.setImageViewResource(iconId, AppConfig.iconResId);
                }
                remoteViews.setTextViewText(progressTextId, progress+"");
                remoteViews.setProgressBar(progressBarId, 100, progress, false);
                notification.contentView = remoteViews;
            }
            if (notification != null) {
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /*
     * Shows the notification for a downloaded task.
     */
    final void showResult(DownloadInfo downloadInfo, boolean isApkDownloadTaskAndSilentInstall) {
        // Read before the APK branch changes contentText, and passed on to buildNotification.
        boolean isOpenable = downloadInfo.isOpenable();

        Intent intent;
        boolean isReceiver;
        // APK tasks not installed silently get an intent aimed at PushReceiver with the task
        // attached; every other case, including a silently installed APK, gets IntentUtil's open
        // intent.
        if (downloadInfo.isApkTask() /* is ApkDownloadTask */
                && !isApkDownloadTaskAndSilentInstall) {
            /*
             *	Clicks on the notification of such an APK task go to PushReceiver
             */
            isReceiver = true;
            intent = new Intent();
            intent.putExtra(strings[17], downloadInfo);
            intent.setClass(getApplicationContext(), PushReceiver.class);
            intent.setAction(strings[15]);
            // The content text depends on whether the task reports itself openable.
            if (downloadInfo.isOpenable()) {
                downloadInfo.contentText = strings[14];
            } else {
                downloadInfo.contentText = strings[16];
            }
        } else {
            intent = IntentUtil.createOpenIntent(getApplicationContext(), downloadInfo, false);
            isReceiver = false;
        }

        // Passes 0 here where onHandleIntent passes 1 for the progress id.
        int notificationId = NotificationFactory.getNotificationId(downloadInfo, 0);
        Notification resultNotification = NotificationFactory.buildNotification(getApplicationContext(), notificationId, intent, downloadInfo, isOpenable, isReceiver);
        // buildNotification can return null; then nothing is shown and an error is logged.
        if (resultNotification != null) {
            notificationManager.notify(notificationId, resultNotification);
        } else {
            Logger.error();
        }
    }

    /*
     * Returns whether any download task is queued
     */
    public static boolean hasPendingTasks() {
        // Counts every queued task, processed or not.
        return pendingTasks.size() > 0;
    }

    @Override
    public void onCreate() {
        Logger.debug(); 
        super.onCreate();

        // ToastHandler runs on the main looper, so toasts requested from the worker thread appear
        // on the UI thread.
        toastHandler = new ToastHandler(this, getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(strings[3]);

        // sizeStore is static, so only the first instance creates it.
        if (sizeStore == null) {
            sizeStore = new Bundle();
        }
        /*
         * look up the custom progress layout and its view ids
         */
        try {
            // Lookups run only while layoutId is still 0; names that are not found leave the ids
            // at 0.
            if (layoutId == 0) {

                /* ask NotificationFactory for the layout id */
                HashMap<String, Integer> layoutIds = NotificationFactory.getResourceIds(strings[2], new String[] { strings[7] });
                if (layoutIds.size() > 0) {
                    layoutId = layoutIds.get(strings[7]);
                }

                // The four names map in order to title, progress bar, icon and progress text ids.
                String[] idStrings = {strings[6], strings[0], strings[4], strings[1]};
                HashMap<String, Integer> viewIds = NotificationFactory.getResourceIds(strings[5], idStrings);
                if (viewIds.size() > 0) {
                    titleId = viewIds.get(strings[6]);
                    progressBarId = viewIds.get(strings[0]);
                    iconId = viewIds.get(strings[4]);
                    progressTextId = viewIds.get(strings[1]);
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup is logged and onCreate carries on.
            Logger.logException();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug();

        // The task travels as a Serializable extra under strings[17], the key
        // DownloadCallback.onStop and showResult also use.
        currentTask = (DownloadInfo) intent.getSerializableExtra(strings[17]);
        if (currentTask == null) {
            Logger.warn();
            return;
        }

        // Otherwise a toast is posted and the task is dropped without being queued.
        if (!Environment.getExternalStorageState().equals(strings[21])) { // 仅当存储卡准备好时才进行下载(External Storage)
            Logger.warn();
            toastHandler.sendEmptyMessage(0);
            return;
        }

        // A finished task is skipped, so a repeated intent does not download it again.
        if (currentTask.downloadFinished) {
            Logger.debug();
            return;
        }

        // retried is set by onStop for final statuses, so a restart from that notification reports
        // event 1012.
        if (currentTask.retried) {
            EventReporter.report(currentTask.messageId, 1012, this);
        }

        // contains relies on DownloadInfo's equals; the check keeps a task from being queued
        // twice.
        if (!pendingTasks.contains(currentTask)) {
            pendingTasks.offer(currentTask);
        }

        // The silent flag below decides whether DownloadCallback updates the notification with
        // this id.
        int notificationId = NotificationFactory.getNotificationId(currentTask, 1);
        boolean silent = false;
        // Background, silently installed APK and web tasks are silent; only an APK not installed
        // silently shows a progress notification at once, at 0.
        if (currentTask.isBackgroundTask()) {
            silent = true;
        } else {
            boolean silentInstall = false;
            if (currentTask.isApkTask()) {
                ApkDownloadInfo taskInfo = (ApkDownloadInfo) currentTask;
                silentInstall = ConnectionChecker.check(taskInfo.silentNetworkType, taskInfo.silentNetworkFlag, this);
                // progress is only shown when the task is not installed silently
                if (!silentInstall) {
                    showProgress(currentTask, notificationId, 0, 0);
                }
            }
            if (silentInstall || currentTask.isWebTask()) {
                silent = true;
            }
        }

        // Lowers the IntentService worker thread's priority for the download.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // The DownloadTask is not kept; what it reports reaches the service through this
        // DownloadCallback with the chosen silent flag and id.
        new DownloadTask(this,
                currentTask,
                sizeStore, 
                new DownloadCallback(this, silent, notificationId), 
                3000);
    }
}
