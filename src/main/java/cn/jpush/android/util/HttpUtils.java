package cn.jpush.android.util;

import java.net.HttpURLConnection;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public final class HttpUtils {
    public static void setupConnection(HttpURLConnection connection, boolean post) { throw new UnsupportedOperationException("CONTRACT"); }
}
