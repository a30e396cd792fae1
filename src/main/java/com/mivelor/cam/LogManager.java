/*
 * Static logging helpers that forward each tag, message and optional throwable to the matching
 * android.util.Log level, so every log call in the app goes through one class.
 */
package com.mivelor.cam;

import android.util.Log;

/**
 * The app's log calls, passed on to android.util.Log.
 */
public class LogManager {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Same output as d under a longer name; error below does the same for e with a throwable.
     */
    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }
}
