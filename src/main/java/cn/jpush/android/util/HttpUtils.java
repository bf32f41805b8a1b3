package cn.jpush.android.util;

import java.net.HttpURLConnection;

/*
 * Common settings of the push client's HTTP connections.
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    // Timeouts, no caches; post: the request carries a body (HttpURLConnection then sends a POST).
    public static void setupConnection(HttpURLConnection connection, boolean post) {
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        if (post) {
            connection.setDoOutput(true);
        }
    }
}
