package cn.jpush.android.data;

/*
 * The download of a web page that is opened once it is there.
 */
public class DownloadWebTask extends DownloadInfo {
    private static final long serialVersionUID = 1L;

    public String downloadedPath;
    public String md5;

    @Override
    public boolean isWebTask() {
        return true;
    }
}
