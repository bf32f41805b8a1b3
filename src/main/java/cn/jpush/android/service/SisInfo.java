package cn.jpush.android.service;

// CONTRACT: owner push helper (issue 6) rewrites this file.
public class SisInfo {
    public void configure() { throw new UnsupportedOperationException("CONTRACT"); }
}
