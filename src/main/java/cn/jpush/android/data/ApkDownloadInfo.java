package cn.jpush.android.data;

// CONTRACT: owner download helper (issue 8) rewrites this file. Was data.i in PushReceiver.
public class ApkDownloadInfo extends DownloadInfo {
    public String apkPath;
    public boolean installNow;
    public int silentNetworkType;
    public int silentNetworkFlag;
    public boolean hasAppName;
    public String appName;
    public String packageName;
    public boolean showNotification;
    public boolean autoInstall;
    public String md5;
}
