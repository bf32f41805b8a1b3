package cn.jpush.android.data;

// CONTRACT: owner local-notification helper (issue 4) rewrites this file.
public class NotificationRecord {
    public long getId() { throw new UnsupportedOperationException("CONTRACT"); }
    public int getCount() { throw new UnsupportedOperationException("CONTRACT"); }
    public int getStatus() { throw new UnsupportedOperationException("CONTRACT"); }
    public String getContent() { throw new UnsupportedOperationException("CONTRACT"); }
    public long getBroadcastTime() { throw new UnsupportedOperationException("CONTRACT"); }
    public long getAddTime() { throw new UnsupportedOperationException("CONTRACT"); }
}
