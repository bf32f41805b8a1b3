package cn.jpush.android.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.jpush.android.SdkConfig;

/*
 * The download of an app package.
 */
public class ApkDownloadInfo extends DownloadInfo {
    private static final long serialVersionUID = 1L;

    public String apkPath;
    public boolean installNow;
    // the network type (ConnectivityManager.TYPE_*) on which the app is installed silently; flag 0: never
    public int silentNetworkType;
    public int silentNetworkFlag;
    public boolean hasAppName;
    public String appName;
    public String packageName;
    public boolean showNotification;
    public boolean autoInstall;
    public String md5;

    @Override
    public boolean isApkTask() {
        return true;
    }

    // Whether the package is already installed, so that it can be opened.
    @Override
    public boolean isOpenable() {
        Context context = SdkConfig.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
