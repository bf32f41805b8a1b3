package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.SdkConfig;
import cn.jpush.android.data.DownloadInfo;

/*
 * What the rest of the app asks of the push service and the download service.
 * Requests reach PushService as intents whose action PushService.onStartCommand turns into
 * ServiceHandler's codes.
 */
public final class ServiceInterface {
    public static final String ACTION_STOP_PUSH = "cn.jpush.android.service.STOP_PUSH";
    public static final String ACTION_RESUME_PUSH = "cn.jpush.android.service.RESUME_PUSH";
    public static final String ACTION_NETWORK_UP = "cn.jpush.android.service.NETWORK_UP";
    public static final String ACTION_NETWORK_DOWN = "cn.jpush.android.service.NETWORK_DOWN";
    public static final String ACTION_REPORT = "cn.jpush.android.service.REPORT";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_DATA = "data";

    private ServiceInterface() {
    }

    private static void send(Context context, Intent intent) {
        context.startService(intent.setClass(context, PushService.class));
    }

    // Starts the push service.
    public static void startPushService(Context context) {
        send(context, new Intent());
    }

    // Starts the push service after a delay in milliseconds.
    public static void startPushService(final Context context, int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startPushService(context);
            }
        }, delay);
    }

    public static void stopPush(Context context) {
        send(context, new Intent(ACTION_STOP_PUSH));
    }

    public static void resumePush(Context context) {
        send(context, new Intent(ACTION_RESUME_PUSH));
    }

    // Whether push is off.
    public static boolean isStopped(Context context) {
        SdkConfig.init(context);
        return SdkConfig.isPushStopped();
    }

    // The network came up.
    public static void onNetworkConnected(Context context) {
        send(context, new Intent(ACTION_NETWORK_UP));
    }

    // The network went down.
    public static void onNetworkDisconnected(Context context) {
        send(context, new Intent(ACTION_NETWORK_DOWN));
    }

    // Hands an event to the push service, which reports it to the server.
    public static void reportEvent(Context context, String type, long time, String data) {
        send(context, new Intent(ACTION_REPORT).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_TIME, time)
                .putExtra(EXTRA_DATA, data));
    }

    public static void startDownload(Context context, DownloadInfo info) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.strings[17], info);
        context.startService(intent);
    }
}
