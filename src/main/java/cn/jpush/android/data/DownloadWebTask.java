package cn.jpush.android.data;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public class DownloadWebTask extends DownloadInfo {
    public String downloadedPath;
    public String md5;
}
