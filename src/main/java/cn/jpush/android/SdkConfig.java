package cn.jpush.android;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The push client's settings, kept in the app's shared preferences.
 * init(Context) must run first; the push service and PushReceiver call it.
 */
public final class SdkConfig {
    private static Context context;

    private SdkConfig() {
    }

    // Returns whether the push client can work in this app.
    public static synchronized boolean init(Context ctx) {
        if (context != ctx.getApplicationContext()) {
            context = ctx.getApplicationContext();
            if (context.getApplicationInfo().icon != 0) {
                AppConfig.iconResId = context.getApplicationInfo().icon;
            }
        }
        return true;
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("jpush_config", Context.MODE_PRIVATE);
    }

    public static long getLastWakeTime() {
        return prefs().getLong("last_wake_time", -1L);
    }

    public static void setLastWakeTime(long seconds) {
        prefs().edit().putLong("last_wake_time", seconds).apply();
    }

    public static long getUid() {
        return prefs().getLong("uid", 0L);
    }

    // a registration the server accepted (code 0) or refused (uid 0, the server's code)
    public static void setRegistration(long uid, int code) {
        prefs().edit().putLong("uid", uid).putInt("register_code", code).apply();
    }

    public static boolean isRegistered() {
        return getUid() != 0L;
    }

    public static int getRegisterCode() {
        return prefs().getInt("register_code", 0);
    }

    // the push server's SIS address; this machine unless set
    public static String getServerHost() {
        return prefs().getString("server_host", "127.0.0.1");
    }

    public static int getServerPort() {
        return prefs().getInt("server_port", 7000);
    }

    public static void setServerAddress(String host, int port) {
        prefs().edit().putString("server_host", host).putInt("server_port", port).apply();
    }

    public static boolean isPushStopped() {
        return prefs().getBoolean("push_stopped", false);
    }

    public static void setPushStopped(boolean stopped) {
        prefs().edit().putBoolean("push_stopped", stopped).apply();
    }
}
