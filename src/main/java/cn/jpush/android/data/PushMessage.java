package cn.jpush.android.data;

// CONTRACT: owner push helper (issue 7) rewrites this file. Was data.a in PushReceiver.
public class PushMessage {
    // set by PushReceiver when the message reached it as a broadcast (was field h)
    public boolean viaBroadcast;
}
