/*
 * Stand-in for the KLog logging library (com.socks.library), which no registry serves here.
 * It logs through android.util.Log in every form the app calls; KLog.init(false) silences it.
 */
package com.socks.library;

import android.util.Log;

public final class KLog {
    private static final String DEFAULT_TAG = "KLog";
    private static boolean sEnabled = true;

    private KLog() {
    }

    public static void init(boolean showLog) {
        sEnabled = showLog;
    }

    public static void v(Object msg) { print(Log.VERBOSE, DEFAULT_TAG, msg); }
    public static void v(String tag, Object... objects) { print(Log.VERBOSE, tag, objects); }
    public static void d(Object msg) { print(Log.DEBUG, DEFAULT_TAG, msg); }
    public static void d(String tag, Object... objects) { print(Log.DEBUG, tag, objects); }
    public static void i(Object msg) { print(Log.INFO, DEFAULT_TAG, msg); }
    public static void i(String tag, Object... objects) { print(Log.INFO, tag, objects); }
    public static void w(Object msg) { print(Log.WARN, DEFAULT_TAG, msg); }
    public static void w(String tag, Object... objects) { print(Log.WARN, tag, objects); }
    public static void e() { print(Log.ERROR, DEFAULT_TAG, "execute"); }
    public static void e(Object msg) { print(Log.ERROR, DEFAULT_TAG, msg); }
    public static void e(String tag, Object... objects) { print(Log.ERROR, tag, objects); }

    private static void print(int priority, String tag, Object... objects) {
        if (!sEnabled) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Object o : objects) {
            if (text.length() > 0) text.append(' ');
            text.append(o);
        }
        // Only the joined text is logged: no caller class, method or line is added, and long text
        // is not split, unlike KLog, which does both.
        Log.println(priority, tag, text.toString());
    }
}
