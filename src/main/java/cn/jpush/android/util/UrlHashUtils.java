package cn.jpush.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * A short name for a URL: the hex MD5 of its text.
 */
public final class UrlHashUtils {
    private UrlHashUtils() {
    }

    public static String getHash(String url) {
        try {
            return FileVerifier.toHex(MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(url.hashCode());
        }
    }
}
