package cn.jpush.android.data;

// CONTRACT: owner local-notification helper (issue 4) rewrites this file.
public class JPushLocalNotification {
    public long getNotificationId() { throw new UnsupportedOperationException("CONTRACT"); }
    public long getBroadcastTime() { throw new UnsupportedOperationException("CONTRACT"); }
    public String toJSON() { throw new UnsupportedOperationException("CONTRACT"); }
}
