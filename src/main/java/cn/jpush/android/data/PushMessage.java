package cn.jpush.android.data;

/*
 * A message for the user, parsed from its JSON (PushMessageHandler.parse).
 */
public class PushMessage {
    public String messageId;
    public String appId;
    public String title;
    public String content;
    public String extras;
    // a file to download instead of a notification: its URL, "apk" or "web", and its name
    public String downloadUrl;
    public String downloadType;
    public String downloadName;
    // set by PushReceiver when the message reached it as a broadcast
    public boolean viaBroadcast;
}
