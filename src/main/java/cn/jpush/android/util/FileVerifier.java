package cn.jpush.android.util;

import java.io.File;

// CONTRACT: owner download helper (issue 8) rewrites this file.
public final class FileVerifier {
    public static boolean verify(String md5, File file) { throw new UnsupportedOperationException("CONTRACT"); }
}
