/*
 * Logs under the fixed tag lib_ads; log puts the caller's tag into the message itself.
 */
package com.ss.lib_ads.utils;

import android.util.Log;

public final class LogUtils {
    public static final String TAG = "lib_ads";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }
}
