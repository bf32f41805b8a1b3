/*
 * Static helpers over Android's package manager, connectivity and notification services, plus the
 * intents that open or install downloads. Each method queries one system service or builds one
 * intent and returns a plain answer. The download helpers share installIntent, so a package file
 * gets the same ACTION_VIEW intent whether it is installed straight after a background download or
 * opened from an APK task.
 */
package cn.jpush.android.util;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.data.ApkDownloadInfo;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadWebTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * Helpers around the app's context: permissions, network, components and intents.
 */
public final class IntentUtil {
    /**
     * Class name matched against every service that each installed app declares.
     */
    private static final String PUSH_SERVICE = "cn.jpush.android.service.PushService";
    /**
     * MIME type that the system package installer answers to for ACTION_VIEW.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private IntentUtil() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // This is granted when either this process or the process calling into it over IPC holds
        // the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // The name of a TelephonyManager network type.
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            // Any value not listed, such as 0 (NETWORK_TYPE_UNKNOWN), falls through to "UNKNOWN".
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    // The type of the active network connection ("WIFI", "MOBILE" ...), "" when there is none.
    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so the caller
        // gets "" in both cases.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    // The push services of the apps on the device, this one's left out.
    public static List<ComponentName> getPushServiceComponents(Context context) {
        List<ComponentName> services = new ArrayList<ComponentName>();
        // GET_SERVICES fills info.services, which stays null for a package that declares no
        // services; hence the null check before the inner loop.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES)) {
            if (info.services == null || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            for (ServiceInfo service : info.services) {
                // Only the exact fully qualified class name matches.
                if (PUSH_SERVICE.equals(service.name)) {
                    services.add(new ComponentName(info.packageName, service.name));
                }
            }
        }
        return services;
    }

    // Opens an activity of an installed app; false when it can't be started.
    public static boolean startActivity(Context context, String packageName, String className) {
        try {
            Intent intent = new Intent().setClassName(packageName, className);
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it; a missing
            // package or class throws ActivityNotFoundException.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            // Every failure, including a SecurityException for an activity that is not exported,
            // comes back as false instead of being thrown.
            return false;
        }
    }

    // Opens this app's launcher activity.
    public static void launchApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The intent is null when the package has no launcher activity, and then nothing is
        // started.
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // Whether this app may show notifications.
    public static boolean canShowNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled exists only from API 24, so older versions count as allowed; the
        // short-circuit keeps the call from running on them.
        return Build.VERSION.SDK_INT < 24 || manager.areNotificationsEnabled();
    }

    // Whether a broadcast receiver takes the action, in this app alone when ownAppOnly.
    public static boolean hasReceiver(Context context, String action, boolean ownAppOnly) {
        Intent intent = new Intent(action);
        if (ownAppOnly) {
            // setPackage limits the query to this app's receivers; without it, a receiver in any
            // app counts.
            intent.setPackage(context.getPackageName());
        }
        // Only receivers declared in a manifest are found; receivers registered at run time are
        // not.
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }

    // A failed download's file and the room left for it, for the event report.
    public static String getFileInfo(Context context, String fileName) {
        File dir = context.getExternalFilesDir(null);
        // Free space is in bytes, with -1 when external storage is unavailable; for example
        // "file=a.apk,free=1048576".
        return "file=" + fileName + ",free=" + (dir == null ? -1L : dir.getUsableSpace());
    }

    // A background file stays where it was downloaded; an app package among them is installed.
    public static void handleBackgroundTask(Context context, DownloadInfo info) {
        // getPackageArchiveInfo returns non-null only when the file parses as a package, so other
        // files are left where they are.
        if (context.getPackageManager().getPackageArchiveInfo(info.filePath, 0) != null) {
            installApk(context, info.filePath);
        }
    }

    public static void installApk(Context context, String path) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
        context.startActivity(installIntent(path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Intent installIntent(String path) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), APK_TYPE);
    }

    // Opens a downloaded task: an installed app is launched (else its package installed), a page shown.
    public static Intent createOpenIntent(Context context, DownloadInfo info, boolean newTask) {
        Intent intent;
        if (info.isApkTask()) {
            ApkDownloadInfo apk = (ApkDownloadInfo) info;
            // A null or empty package name skips the lookup; the lookup also returns null when the
            // app is not installed or has no launcher activity.
            intent = TextUtils.isEmpty(apk.packageName) ? null
                    : context.getPackageManager().getLaunchIntentForPackage(apk.packageName);
            if (intent == null) {
                // The fallback installs from apk.apkPath, not from filePath.
                intent = installIntent(apk.apkPath);
            }
        } else {
            // A web task opens its page at downloadedPath and any other non-APK task opens
            // filePath; both are viewed as text/html.
            String path = info.isWebTask() ? ((DownloadWebTask) info).downloadedPath : info.filePath;
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), "text/html");
        }
        // FLAG_ACTIVITY_NEW_TASK is added only when asked for, so a caller starting from an
        // activity can leave it off.
        return newTask ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }
}
