package cn.jpush.android;

/*
 * The host app's settings that the push client shows with its notifications.
 */
public final class AppConfig {
    // the app's icon, set by SdkConfig.init
    public static int iconResId = android.R.drawable.sym_def_app_icon;

    private AppConfig() {
    }
}
