/*
 * Wraps android.util.Log. The argument-less calls all go through here, log the calling code's
 * stack frame under the fixed "JPush" tag, and differ only in priority and in whether a full stack
 * trace is appended. The calls with a tag and message pass straight to the matching Log method.
 * Because the argument-less calls carry no message or exception, their output is only a location.
 */
package cn.jpush.android.util;

import android.util.Log;

/*
 * The push client's log. The calls without arguments log where they were made from,
 * the ones with a tag and a message log that message.
 */
public final class Logger {
    private static final String TAG = "JPush";

    private Logger() {
    }

    private static void here(int priority, boolean withTrace) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Takes the frame three entries below the top of the stack as the call site; a stack of
        // fewer than four frames logs an empty location.
        String where = stack.length > 3 ? stack[3].toString() : "";
        // The appended trace comes from a new Throwable created here, so it shows the logger's own
        // call path, not an exception being handled.
        Log.println(priority, TAG, withTrace ? where + "\n" + Log.getStackTraceString(new Throwable()) : where);
    }

    public static void verbose() { here(Log.VERBOSE, false); }
    public static void debugVerbose() { here(Log.VERBOSE, false); }
    public static void trace() { here(Log.VERBOSE, false); }
    public static void debug() { here(Log.DEBUG, false); }
    public static void d() { here(Log.DEBUG, false); }
    public static void info() { here(Log.INFO, false); }
    public static void i() { here(Log.INFO, false); }
    public static void warn() { here(Log.WARN, false); }
    public static void error() { here(Log.ERROR, false); }
    public static void e() { here(Log.ERROR, false); }
    public static void logException() { here(Log.ERROR, true); }
    public static void errorWithTrace() { here(Log.ERROR, true); }
    public static void warnWithTrace() { here(Log.WARN, true); }
    public static void infoWithTrace() { here(Log.INFO, true); }

    /**
     * These ignore TAG and log under whatever tag the caller passes.
     */
    public static void verbose(String tag, String msg) { Log.v(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void debug(String tag, String msg) { Log.d(tag, msg); }
    public static void info(String tag, String msg) { Log.i(tag, msg); }
    public static void warn(String tag, String msg) { Log.w(tag, msg); }
    public static void error(String tag, String msg) { Log.e(tag, msg); }
}
