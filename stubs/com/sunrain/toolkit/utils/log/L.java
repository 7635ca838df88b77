package com.sunrain.toolkit.utils.log;

import android.util.Log;

/** Stand-in for the toolkit library's L logger: the forms the plugin calls, to android.util.Log. */
public final class L {
    private static final String TAG = "--==>";

    private L() {
    }

    public static void logIF(String message) {
        Log.i(TAG, message);
    }

    public static void logDF(String message) {
        Log.d(TAG, message);
    }

    public static void logWF(String message) {
        Log.w(TAG, message);
    }

    public static void logWF(String message, Throwable tr) {
        Log.w(TAG, message, tr);
    }

    public static void logEF(String message, Throwable tr) {
        Log.e(TAG, message, tr);
    }
}
