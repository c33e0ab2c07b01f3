/*
 * Shared helpers for the app layer: logging under one tag, the wall clock, main-thread dispatch,
 * UnityPlayer's current activity, and reads of application meta-data such as the channel and the
 * app key. currentActivity is plain static state that setCurrentActivity sets and that the resume
 * and pause log lines only read back.
 */
package com.ss.fire.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ss.fire.SmoSdkApplication;
import com.unity3d.player.UnityPlayer;

public final class Utils {
    public static final String TAG = "SmoSdk";

    /**
     * Class name of the activity that last started or resumed.
     */
    public static String currentActivity = "";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static long getCurTime() {
        return System.currentTimeMillis();
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells the main thread apart. On it the runnable runs before this
        // returns; from any other thread it is only posted, so the caller cannot rely on it having
        // run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void setCurrentActivity(String className) {
        currentActivity = className;
    }

    public static void onMainActivityResume() {
        i("onMainActivityResume " + currentActivity);
    }

    public static void onMainActivityPause() {
        i("onMainActivityPause " + currentActivity);
    }

    public static String getChannelId(Context context) {
        return getMetaData(context, "UMENG_CHANNEL");
    }

    public static String getUMengKey() {
        return getMetaData(SmoSdkApplication.getInstance(), "UMENG_APPKEY");
    }

    /**
     * A setting from the manifest's application meta-data; "" when it is missing.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // A null metaData bundle counts as a missing key. String.valueOf turns a non-string
            // entry into text, so a numeric meta-data value comes back in its decimal form.
            Object value = data == null ? null : data.get(key);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
