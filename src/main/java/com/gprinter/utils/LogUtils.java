/*
 * The one-argument e uses the shared GPrinter tag; the two-argument methods pass the caller's tag
 * straight through.
 */
package com.gprinter.utils;

import android.util.Log;

/**
 * The library's log, over android.util.Log.
 */
public class LogUtils {
    private static final String TAG = "GPrinter";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
