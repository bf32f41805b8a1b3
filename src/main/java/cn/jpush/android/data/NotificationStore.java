/*
 * Wraps one SQLite table of local notifications behind an SQLiteOpenHelper. open(writable) must
 * run before any query, insert, update or clear, since the database field stays null until then;
 * close releases the helper's database. The queries return raw cursors over all seven columns, and
 * readRecord turns a cursor's row into a NotificationRecord. insert and update take every column
 * value each time, so a caller changing one field passes the others as they are.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * The app's local notifications in a database of its own. count: broadcasts still to send
 * (1 when added, 0 once sent or cancelled); status: 1 = cancelled; content: the notification's JSON.
 */
public class NotificationStore {
    private static final String TABLE = "local_notifications";
    /**
     * The order matters: values writes by these names and readRecord reads by index, 0 id through
     * 6 add_time, skipping 3 (type).
     */
    private static final String[] COLUMNS = {"id", "count", "status", "type", "content", "broadcast_time", "add_time"};
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public NotificationStore(Context context) {
        helper = new SQLiteOpenHelper(context, "local_notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file does not exist yet, on the first open.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, count INTEGER, status INTEGER,"
                        + " type INTEGER, content TEXT, broadcast_time INTEGER, add_time INTEGER)");
            }

            // Version 1 is the only version passed to the helper, so this is not called while it
            // stays 1.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open(boolean writable) {
        database = writable ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    public void close() {
        helper.close();
    }

    /**
     * Each long becomes a string bound to the matching ? in selection, in order; no grouping or
     * sort order is requested.
     */
    private Cursor query(String selection, long... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return database.query(TABLE, COLUMNS, selection, values, null, null, null);
    }

    public Cursor queryById(long id, int type) {
        // type widens to long to fit the varargs, so both values are bound as decimal strings.
        return query("id = ? AND type = ?", id, type);
    }

    // Those with the given count whose broadcast time has come.
    public Cursor queryDue(int count, long now) {
        // For example, queryDue(1, 1000) matches rows with count 1 and broadcast_time at or before
        // 1000, which are those due and not yet sent.
        return query("count = ? AND broadcast_time <= ?", count, now);
    }

    // Those still to send whose broadcast time falls within the window after now.
    public Cursor queryUpcoming(long now, long window) {
        // For example, now 1000 and window 500 match broadcast_time 1001 to 1500; a row at exactly
        // now is left to queryDue.
        return query("count > 0 AND broadcast_time > ? AND broadcast_time <= ?", now, now + window);
    }

    // Reads the cursor's row (its first when not yet moved); with no row the record gets id -1.
    public void readRecord(Cursor cursor, NotificationRecord record) {
        // A fresh cursor is moved to its first row, while one already moved is read where it
        // stands unless it is past its end. On an empty cursor moveToFirst fails, which gives the
        // -1 record.
        if (cursor.isBeforeFirst() ? cursor.moveToFirst() : !cursor.isAfterLast()) {
            record.set(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(4),
                    cursor.getLong(5), cursor.getLong(6));
        } else {
            record.set(-1L, 0, 0, null, 0L, 0L);
        }
    }

    private static ContentValues values(long id, int count, int status, int type, String content,
            long broadcastTime, long addTime) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], id);
        values.put(COLUMNS[1], count);
        values.put(COLUMNS[2], status);
        values.put(COLUMNS[3], type);
        values.put(COLUMNS[4], content);
        values.put(COLUMNS[5], broadcastTime);
        values.put(COLUMNS[6], addTime);
        return values;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, for example an id already in the
     * table.
     */
    public long insert(long id, int count, int status, int type, String content, long broadcastTime, long addTime) {
        return database.insert(TABLE, null, values(id, count, status, type, content, broadcastTime, addTime));
    }

    /**
     * Matches on id only, not on type; returns the number of rows changed, 0 when the id is not
     * stored.
     */
    public int update(long id, int count, int status, int type, String content, long broadcastTime, long addTime) {
        return database.update(TABLE, values(id, count, status, type, content, broadcastTime, addTime),
                "id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * Deletes every row; returns false when the table was already empty.
     */
    public boolean clearRecords() {
        return database.delete(TABLE, null, null) > 0;
    }
}
