package cn.jpush.android.util;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public final class UrlHashUtils {
    public static String getHash(String url) { throw new UnsupportedOperationException("CONTRACT"); }
}
