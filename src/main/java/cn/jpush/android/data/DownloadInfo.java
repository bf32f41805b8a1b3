package cn.jpush.android.data;

import java.io.Serializable;

/*
 * A download a pushed message asks for. This class itself is a background task: a file kept in
 * the app's storage (filePath once downloaded); ApkDownloadInfo and DownloadWebTask are the others.
 */
public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String messageId;
    public String url;
    public String title;
    public String contentText;
    public String fileName;
    public String filePath;
    // attempts left; -1 while unknown (set from the file's size once the server tells it)
    public int retryCount = -1;
    public boolean processed;
    public boolean retried;
    public boolean downloadFinished;
    public int downloadState;

    public String getUrl() {
        return url;
    }

    public boolean isApkTask() {
        return false;
    }

    public boolean isWebTask() {
        return false;
    }

    public boolean isBackgroundTask() {
        return !isApkTask() && !isWebTask();
    }

    // Whether what was downloaded can be opened now.
    public boolean isOpenable() {
        return downloadFinished;
    }
}
