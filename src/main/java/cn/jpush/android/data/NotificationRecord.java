/*
 * Holds the stored fields of one table row except its type. Only code in this package can fill it,
 * through set; everything else reads it through the getters.
 */
package cn.jpush.android.data;

// One stored local notification, as NotificationStore.readRecord reads it.
public class NotificationRecord {
    /**
     * Starts at -1, the same id readRecord writes when the cursor has no row, so -1 means no
     * record was read.
     */
    private long id = -1L;
    private int count;
    private int status;
    private String content;
    private long broadcastTime;
    private long addTime;

    /**
     * Package-private, so outside this package a record can only be filled through
     * NotificationStore.readRecord.
     */
    void set(long id, int count, int status, String content, long broadcastTime, long addTime) {
        this.id = id;
        this.count = count;
        this.status = status;
        this.content = content;
        this.broadcastTime = broadcastTime;
        this.addTime = addTime;
    }

    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public long getAddTime() {
        return addTime;
    }
}
