package cn.jpush.android.service;

import cn.jpush.proto.packet.message.RequestMessage;

// CONTRACT: owner push helper (issue 6) rewrites this file. PushService's messageWorker.
public class MessageWorker extends Thread {
    public void onMessage(long connectionId, Object message) { throw new UnsupportedOperationException("CONTRACT"); }
    public void sendRequest(RequestMessage request, int timeout) { throw new UnsupportedOperationException("CONTRACT"); }
}
