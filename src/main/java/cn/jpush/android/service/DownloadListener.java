/*
 * Callbacks for a download; DownloadHandler calls onProgress every two seconds.
 */
package cn.jpush.android.service;

public interface DownloadListener {
    void onStop(int status);

    void onProgress(long downloaded, long total);

    void onSuccess(String downloadedFilePath, boolean alreadyThere);
}
