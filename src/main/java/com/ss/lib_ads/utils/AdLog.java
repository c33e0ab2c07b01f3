/*
 * Thin wrappers over android.util.Log that take a tag from the caller.
 */
package com.ss.lib_ads.utils;

import android.util.Log;

public final class AdLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
