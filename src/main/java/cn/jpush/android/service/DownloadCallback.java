/*
 * Turns the callbacks of one download into notifications, event reports and follow-up actions for
 * DownloadService. It keeps no task of its own: every callback reads and changes
 * service.currentTask, so it relies on that field still naming the task being downloaded, plus the
 * notification id and silent flag chosen in onHandleIntent. onProgress updates the progress
 * notification unless silent. onStop and onSuccess both mark the task processed, which lets
 * DownloadService.dispatchPending pass it on later. onSuccess also removes the task from the
 * pending queue, records where the file landed and picks an event code by task kind.
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadWebTask;
import cn.jpush.android.data.TaskRecorder;
import cn.jpush.android.api.NotificationFactory;
import cn.jpush.android.helpers.ConnectionChecker;
import cn.jpush.android.helpers.EventReporter;
import cn.jpush.android.util.IntentUtil;
import cn.jpush.android.util.Logger;

final class DownloadCallback implements DownloadListener {
	/**
	 * Filled once by the static block below; onProgress uses slots 0 to 2 as pieces of its log
	 * text.
	 */
	private static final String[] strings;

	final DownloadService service;
	/**
	 * When true, onProgress skips the progress notification; onHandleIntent sets it for
	 * background, silently installed APK and web tasks.
	 */
	final boolean silent;
	/**
	 * Id of the progress notification; onStop reuses it for the result notification and as the
	 * PendingIntent request code, and onSuccess sends it as the delayed handler message.
	 */
	final int notificationId;

	/*
	 * Decodes the obfuscated string table
	 */
	static {
		String[] decoded = new String[3];
		String string = "";
		// State starts at -1 so the default branch below fills slot 0; each later state fills the
		// next slot, and state 1 fills slot 2 and leaves the loop.
		int state = -1;
		while (true) {
			char[] chars = string.toCharArray();
			int checkLength = chars.length;
			int k = 0;
			while (k < checkLength) {
				char value = chars[k];
				// The XOR key depends on the character's position modulo 5, so positions 0, 5 and
				// 10 share one key.
				int cmp = k % 5;
				switch (cmp) {
				default:
					chars[k] = (char) (value ^ 26);
					break;
				case 0:
					chars[k] = (char) (value ^ 1);
					break;
				case 1:
					chars[k] = (char) (value ^ 92);
					break;
				case 2:
					chars[k] = (char) (value ^ 72);
					break;
				case 3:
					chars[k] = (char) (value ^ 113);
					break;
				}
				k++;
			}
			string = new String(chars).intern();
			switch (state) {
			default:
				decoded[0] = string;
				string = "";
				state = 0;
				continue;
			case 0:
				decoded[1] = string;
				string = "";
				state = 1;
				continue;
			case 1:
				decoded[2] = string;
				break;
			}
			break;
		}
		strings = decoded;
	}

	DownloadCallback(DownloadService service, boolean silent, int id) {
		this.service = service;
		this.silent = silent;
		this.notificationId = id;
	}

	// Cancel the progress notification and show a notification for the
	// resulting status
	@Override
	public final void onStop(int status) {
		// The progress notification is removed first, whatever the status, so it never stays
		// behind a stopped download.
		service.notificationManager.cancel(notificationId);

		// For statuses DownloadTask treats as final, the task is flagged retried, so
		// onHandleIntent reports event 1012 if this task comes back; events 1011 and 1022 are
		// reported now.
		if (DownloadTask.isFinalStatus(status)) {
			service.currentTask.retried = true;
			EventReporter.report(service.currentTask.messageId, 1011, service);
			String fileName = "";

			// Only APK tasks carry a file name; for any other task the cast throws and fileName
			// stays empty.
			try {
				// get file name
				fileName = ((ApkDownloadInfo) service.currentTask).fileName;
			} catch (Exception ex) {
			}
			// record event with file name
			EventReporter.reportWithExtra(service.currentTask.messageId, 1022,
					IntentUtil.getFileInfo(service, fileName), service);
		}

		// A processed task is passed on by dispatchPending instead of being requeued.
		service.currentTask.processed = true;

		DownloadInfo downloadInfo = service.currentTask;

		// Status 0 and background tasks end here with no notification.
		if (status == 0 || downloadInfo.isBackgroundTask()) {
			return;
		}

		String text = "";
		String title = downloadInfo.title;
		int flags = Notification.FLAG_AUTO_CANCEL;

		// Statuses 2 and 3 get an auto-cancelling notification and status 1 an ongoing one; any
		// other status returns with no notification.
		if (2 == status) {
			text = DownloadService.strings[20];
		} else if (3 == status) {
			text = DownloadService.strings[18];
		} else if (1 == status) {
			flags = Notification.FLAG_ONGOING_EVENT;
			text = DownloadService.strings[19];
		} else {
			return;
		}

		// clicking the notification restarts the download
		Intent intent = new Intent();
		// Only final statuses get a target: the task, its downloadState reset to -1, is attached
		// for DownloadService to run again; otherwise the intent stays empty.
		if (DownloadTask.isFinalStatus(status)) {
			intent.setClass(service.getApplicationContext(),
					DownloadService.class);
			downloadInfo.downloadState = -1;
			intent.putExtra(DownloadService.strings[17], downloadInfo);
		}

		// FLAG_UPDATE_CURRENT with the notification id as request code makes a later intent for
		// the same id replace the extras.
		PendingIntent callbackIntent = PendingIntent.getService(service, notificationId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			notification = new Notification.Builder(service.getApplicationContext())
			.setContentTitle(title).setContentText(text)
			.setContentIntent(callbackIntent)
			.setWhen(System.currentTimeMillis())
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.getNotification();
			// Assigning flags after getNotification replaces every flag the builder set with the
			// one chosen above.
			notification.flags = flags;
		} else {// 2.x 
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.when = System.currentTimeMillis();
			notification.flags = flags;
			
			NotificationFactory.setLatestEventInfo(notification, service.getApplicationContext(), title, text,
					callbackIntent);
		}
		service.notificationManager.notify(notificationId, notification);
	}

	@Override
	public final void onProgress(long reported, long total) {
		// Percent is float division truncated to int: 250 of 1000 bytes gives 25; with total 0 the
		// cast gives 0 for NaN or Integer.MAX_VALUE for infinity.
		new StringBuilder(strings[1]).append((int) ((float) reported / total * 100)).append(strings[0]).append(reported)
		.append(strings[2]).append(total);
		Logger.debug();
		if (!silent) {
			service.showProgress(service.currentTask, notificationId, reported, total);
		}
	}

	@Override
	public final void onSuccess(String downloadedFilePath, boolean alreadyThere) {
		// downloadFinished makes onHandleIntent return early if this task is delivered again.
		service.currentTask.downloadFinished = true;
		int event = 1001;

		// Finished tasks leave the pending queue, so dispatchPending no longer sees them.
		DownloadService.pendingTasks.remove(service.currentTask);

		if (service.currentTask.isApkTask()) {

			ApkDownloadInfo taskInfo = (ApkDownloadInfo) service.currentTask;
			// 设置本地Apk路径
			taskInfo.apkPath = downloadedFilePath;
			taskInfo.installNow = false;

			// When the silent-install network check passes, the APK is flagged to install now and
			// event 1003 replaces 1001.
			if (ConnectionChecker.check(taskInfo.silentNetworkType, taskInfo.silentNetworkFlag, service)) {
				event = 1003;
				taskInfo.installNow = true;
			}
		} else if (service.currentTask.isWebTask()) {
			((DownloadWebTask) service.currentTask).downloadedPath = downloadedFilePath;
			event = 1004;
		} else if (service.currentTask.isBackgroundTask()) {
			service.currentTask.filePath = downloadedFilePath;
			event = 1001; 
		}

		// A file that was already present overrides every other event code with 1013.
		if (alreadyThere) {
			event = 1013;
		}
		EventReporter.report(service.currentTask.messageId, event, service);

		// For non-background tasks the service handler gets a message whose what is the
		// notification id, 500 ms later.
		if (!service.currentTask.isBackgroundTask()) {
			// wait for half a second
			service.handler.sendEmptyMessageDelayed(notificationId, 500);
		}
		service.currentTask.processed = true;
		DownloadInfo downloadInfo = service.currentTask;
		// Background tasks are handed to IntentUtil and get no notification.
		if (downloadInfo.isBackgroundTask()) {
			IntentUtil.handleBackgroundTask(service.getApplicationContext(), downloadInfo);
			return;
		}

		String localFile = "";
		if (downloadInfo.isApkTask()) {
			localFile = ((ApkDownloadInfo) downloadInfo).apkPath;
		} else if (downloadInfo.isWebTask()) {
			localFile = ((DownloadWebTask) downloadInfo).downloadedPath;
		}

		// An APK task whose path is empty falls to the else branch and only logs.
		if (downloadInfo.isApkTask() && !TextUtils.isEmpty(localFile)) {
			ApkDownloadInfo taskInfo = (ApkDownloadInfo) downloadInfo;
			// Without its own app name the task falls back to a fixed string from the service
			// table.
			String appName = taskInfo.hasAppName ? taskInfo.appName : DownloadService.strings[11];

			PackageInfo info = null;
			// A failed archive read is logged, and the package name then comes from the task if it
			// has one.
			try {
				info = service.getPackageManager().getPackageArchiveInfo(localFile,
						PackageManager.GET_CONFIGURATIONS);
			} catch (Exception ex) {
				Logger.logException();
			}
			String packageName = "";
			if (info != null) {
				packageName = info.packageName;

			}
			
			if (TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(taskInfo.packageName)) {
				packageName = taskInfo.packageName;
			}
			TaskRecorder.record(service, downloadInfo, packageName, appName);

			// Same network check as above: if it passes, the result notification is built for
			// silent install; otherwise notification and install each follow the task's own flags.
			if (ConnectionChecker.check(taskInfo.silentNetworkType, taskInfo.silentNetworkFlag,
					service.getApplicationContext())) {
				service.showResult(downloadInfo, true);
			} else {
				if (taskInfo.showNotification) {
					service.showResult(downloadInfo, false);
				}
				if (taskInfo.autoInstall) {
					IntentUtil.installApk(service.getApplicationContext(), localFile);
				}
				if (!taskInfo.showNotification && !taskInfo.autoInstall) {
					Logger.debug();
				}
				return;
			}
		} else {
			// Web tasks with a downloaded path get an ordinary result notification; anything else
			// only logs.
			if (downloadInfo.isWebTask() && !TextUtils.isEmpty(localFile)) {
				service.showResult(downloadInfo, false);
			} else {
				new StringBuilder(DownloadService.strings[12]).append(localFile);
				Logger.debug();
			}
		}
	}
}
