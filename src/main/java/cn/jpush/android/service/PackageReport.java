/*
 * Builds the JSON event objects reported when a package is added or removed. Each object holds the
 * event type, the package name and the current time in seconds.
 */
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * What is reported when a package is added to or removed from the device.
 */
final class PackageReport {
    private PackageReport() {
    }

    static JSONObject added(String packageName) {
        return event("app_add", packageName);
    }

    static JSONObject removed(String packageName) {
        return event("app_remove", packageName);
    }

    private static JSONObject event(String type, String packageName) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("pkg", packageName);
            // Whole seconds, truncated: 5999 ms becomes 5.
            event.put("itime", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            // A failed put is logged, and the partly filled object is still returned.
            Logger.logException();
        }
        return event;
    }
}
