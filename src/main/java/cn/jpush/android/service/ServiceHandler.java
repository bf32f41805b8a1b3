/*
 * Runs on the PushService's looper and turns numbered messages into service actions.
 * ConnectionThread sends the 73xx messages, and other code sends the 10xx and 75xx ones. Calls go
 * either to the PushService or to its messageWorker. The handler holds the service only weakly and
 * drops every message, with a warning, once the service is gone or its worker thread is not alive.
 * Two network messages, 1006 and 1007, are delayed and rescheduled here, so only the last of a
 * burst takes effect.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.EventReporter;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.packet.message.RequestMessage;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler
{
    /**
     * Index 2 is the Bundle key under which 73xx messages carry their connection id.
     */
    static final String[] STRINGS;
    /**
     * Weak, so pending or delayed messages do not keep a destroyed PushService reachable.
     */
    private final WeakReference<PushService> serviceRef;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode("")
        };
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int pos = 0;
        // Same position-modulo-5 XOR scheme as in ConnectionThread, with its own five keys; for
        // example, position 3 uses key 76.
        while (pos < chars.length) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[pos] = (char) (key ^ chars[pos]);
            pos++;
        }
        return new String(chars).intern();
    }
    
    public ServiceHandler(final PushService service) {
        this.serviceRef = new WeakReference<PushService>(service);
    }
    
    @Override
    public final void handleMessage(final Message message) {
        super.handleMessage(message);
        new StringBuilder(STRINGS[0]).append(message.toString());
        Logger.verbose();
        final PushService ref = this.serviceRef.get();
        // All three checks must pass; otherwise nothing is dispatched, not even 1003 or 1001
        // stopSelf.
        if (ref != null && ref.messageWorker != null && ref.messageWorker.isAlive()) {
            final Context applicationContext = ref.getApplicationContext();
            switch (message.what) {
                default: {
                    new StringBuilder(STRINGS[1]).append(message.what);
                    Logger.verbose();
                    break;
                }
                // Debounce: each 1006 cancels pending 1010/1011 and restarts a 3-second timer. For
                // example, 1006 at 0 s and again at 2 s leads to handleNetworkLost at 5 s.
                case 1006: {
                    this.removeMessages(1011);
                    this.removeMessages(1010);
                    this.sendEmptyMessageDelayed(1011, 3000L);
                    break;
                }
                case 7306: {
                    // Login failure passes the id that tried to log in and the positive login code
                    // that ConnectionThread put in arg2.
                    final long id = message.getData().getLong(STRINGS[2]);
                    ref.onLoginFailed(id, message.arg2);
                    break;
                }
                case 1009: {
                    // Uses the current shared id, whereas 7302 uses the id recorded when the
                    // message was sent.
                    ref.messageWorker.onMessage(ConnectionThread.connectionId.get(), message.obj);
                    break;
                }
                // 7501 and 7502 are handled the same way: the request is sent with 0 as the second
                // argument.
                case 7501: {
                    final RequestMessage request = (RequestMessage)message.obj;
                    ref.messageWorker.sendRequest(request, 0);
                    break;
                }
                case 7502: {
                    final RequestMessage request = (RequestMessage)message.obj;
                    ref.messageWorker.sendRequest(request, 0);
                    break;
                }
                case 7304: {
                    final long id = message.getData().getLong(STRINGS[2]);
                    ref.onConnected(id);
                    break;
                }
                case 7303: {
                    final long id = message.getData().getLong(STRINGS[2]);
                    ref.onReconnectRequested(id);
                    break;
                }
                case 7307: {
                    // Clears the flag that closeConnection leaves set when PushProtocol.Close
                    // throws.
                    ConnectionThread.closing.set(false);
                    break;
                }
                case 7302: {
                    final long id = message.getData().getLong(STRINGS[2]);
                    ref.messageWorker.onMessage(id, message.obj);
                    break;
                }
                case 7301: {
                    final long id = message.getData().getLong(STRINGS[2]);
                    ref.onConnectionClosed(id);
                    break;
                }
                case 1010: {
                    // Uses the network state PushService saved earlier, because 1010 itself
                    // carries no data.
                    ref.handleNetworkAvailable(ref.lastNetworkState);
                    break;
                }
                case 1011: {
                    ref.handleNetworkLost();
                    break;
                }
                case 1002: {
                    // Reports the event kept in PushService's static last-event fields, with true
                    // as the second argument.
                    EventReporter.report(applicationContext, true, PushService.lastEventType, PushService.lastEventTime, PushService.lastEventData);
                    break;
                }
                case 1003: {
                    ref.stopSelf();
                    break;
                }
                case 1001: {
                    // Sent by ConnectionThread when registration returns code 86400: the service
                    // stops and a DISCONNECTED state is broadcast.
                    Logger.debug();
                    ref.stopSelf();
                    ConnectingHelper.sendConnectionChanged(applicationContext, ConnectionState.DISCONNECTED);
                    break;
                }
                case 1005: {
                    ref.updatePushState(false);
                    break;
                }
                case 1004: {
                    ref.updatePushState(true);
                    break;
                }
                case 1007: {
                    // A later 1006 within 200 ms cancels this pending 1010.
                    this.sendEmptyMessageDelayed(1010, 200L);
                    break;
                }
                case 1022: {
                    ref.runPendingTask();
                    break;
                }
            }
        }
        else {
            Logger.warn();
        }
    }
}
