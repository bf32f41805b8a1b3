package cn.jpush.android.service;

import android.os.Handler;

// CONTRACT: owner download helper (issue 8) rewrites this file.
final class MainHandler extends Handler {
    MainHandler(DownloadService service) { throw new UnsupportedOperationException("CONTRACT"); }
}
