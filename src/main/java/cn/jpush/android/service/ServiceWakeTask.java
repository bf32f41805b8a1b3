/*
 * Starts a set of push service components found by IntentUtil, at most once per threshold window.
 * It decides from a wake time kept in SdkConfig in seconds: if a time is recorded and lies within
 * thresholdSeconds of now in either direction, it does nothing. Otherwise it records now as the
 * new wake time and starts each component with an explicit Intent. A SecurityException stops the
 * remaining starts and is only logged.
 */
package cn.jpush.android.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.SdkConfig;
import cn.jpush.android.util.IntentUtil;
import cn.jpush.android.util.Logger;

import java.util.List;

final class ServiceWakeTask implements Runnable {
    private static final String[] STRINGS;
    final PushService service;
    /**
     * In seconds, because it is compared against wall-clock seconds and not milliseconds.
     */
    final long thresholdSeconds;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int pos = 0;
        while (pos < chars.length) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[pos] = (char) (key ^ chars[pos]);
            pos++;
        }
        return new String(chars).intern();
    }

    ServiceWakeTask(final PushService service, final long thresholdSeconds) {
        this.service = service;
        this.thresholdSeconds = thresholdSeconds;
    }

    @Override
    public final void run() {
        try {
            final long now = System.currentTimeMillis() / 1000L;
            final long last = SdkConfig.getLastWakeTime();
            new StringBuilder(STRINGS[2]).append(now).append(STRINGS[0]).append(last);
            Logger.debug();
            // -1 means no wake was recorded. For example, with threshold 3600, last 1000 and now
            // 4000, |3000| <= 3600 returns early; abs also covers a clock that moved backwards.
            if (-1L != last && Math.abs(now - last) <= this.thresholdSeconds) {
                new StringBuilder(STRINGS[1]).append(now - last);
                Logger.verbose();
                return;
            }
            final List<ComponentName> list = IntentUtil.getPushServiceComponents(this.service.getApplicationContext());
            // Saved before any start, so a SecurityException during starting still counts as a
            // wake for the next window.
            SdkConfig.setLastWakeTime(now);
            // A null list gives zero iterations.
            final int count = (list != null) ? list.size() : 0;
            for (int i = 0; i < count; ++i) {
                final Intent intent = new Intent();
                intent.setComponent(list.get(i));
                // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12; setFlags replaces any flags
                // already on the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                this.service.startService(intent);
            }
        }
        catch (SecurityException ex) {
            // Components after the one that threw are not started on this run.
            Logger.warn(STRINGS[4], STRINGS[3]);
            ex.printStackTrace();
        }
    }
}
