package cn.jpush.android.data;

import android.content.Context;
import android.database.Cursor;

// CONTRACT: owner local-notification helper (issue 4) rewrites this file.
public class NotificationStore {
    public NotificationStore(Context context) { throw new UnsupportedOperationException("CONTRACT"); }
    public void open(boolean writable) { throw new UnsupportedOperationException("CONTRACT"); }
    public void close() { throw new UnsupportedOperationException("CONTRACT"); }
    public Cursor queryById(long id, int status) { throw new UnsupportedOperationException("CONTRACT"); }
    public Cursor queryDue(int count, long now) { throw new UnsupportedOperationException("CONTRACT"); }
    public Cursor queryUpcoming(long now, long window) { throw new UnsupportedOperationException("CONTRACT"); }
    public void readRecord(Cursor cursor, NotificationRecord record) { throw new UnsupportedOperationException("CONTRACT"); }
    public long insert(long id, int count, int status, int type, String content, long broadcastTime, long addTime) { throw new UnsupportedOperationException("CONTRACT"); }
    public int update(long id, int count, int status, int type, String content, long broadcastTime, long addTime) { throw new UnsupportedOperationException("CONTRACT"); }
    public boolean clearRecords() { throw new UnsupportedOperationException("CONTRACT"); }
}
