package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/*
 * A notification the app schedules itself: its id, when it is to be broadcast (milliseconds since the
 * epoch) and what it shows. toJSON() gives the message the push receiver reads:
 * {"msg_id":"<id>","n_title":"<title>","n_content":"<content>","n_extras":{...}}.
 */
public class JPushLocalNotification {
    private long notificationId;
    private long broadcastTime;
    private String title;
    private String content;
    private Map<String, String> extras;

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("msg_id", String.valueOf(notificationId));
            json.put("n_title", title);
            json.put("n_content", content);
            if (extras != null && !extras.isEmpty()) {
                json.put("n_extras", new JSONObject(extras));
            }
        } catch (JSONException e) {
            // put fails only on a null key or a bad number; none is written here
        }
        return json.toString();
    }
}
