package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;

// CONTRACT: owner download helper (issue 8) rewrites this file.
final class DownloadHandler extends Handler {
    DownloadHandler(DownloadTask task, Looper looper, DownloadListener listener) { super(looper); throw new UnsupportedOperationException("CONTRACT"); }
}
