package cn.jpush.android.helpers;

// CONTRACT: owner push helper (issue 7) rewrites this file.
public final class InnerCommandFilter {
    public static boolean isHandledInternally(int type) { throw new UnsupportedOperationException("CONTRACT"); }
}
