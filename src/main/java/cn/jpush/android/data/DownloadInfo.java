package cn.jpush.android.data;

import java.io.Serializable;

// CONTRACT: owner download helper (issue 8) rewrites this file. Was data.c in PushReceiver.
public class DownloadInfo implements Serializable {
    public String messageId;
    public String title;
    public String contentText;
    public String fileName;
    public String filePath;
    public int retryCount = -1;
    public boolean processed;
    public boolean retried;
    public boolean downloadFinished;
    public int downloadState;
    public String url;

    public String getUrl() { throw new UnsupportedOperationException("CONTRACT"); }
    public boolean isApkTask() { throw new UnsupportedOperationException("CONTRACT"); }
    public boolean isWebTask() { throw new UnsupportedOperationException("CONTRACT"); }
    public boolean isBackgroundTask() { throw new UnsupportedOperationException("CONTRACT"); }
    public boolean isOpenable() { throw new UnsupportedOperationException("CONTRACT"); }
}
