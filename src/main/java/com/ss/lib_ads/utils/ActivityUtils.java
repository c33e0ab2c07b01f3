/*
 * Tracks the resumed activity so ad code has one to show in. init seeds topActivity by reading the
 * framework's ActivityThread through reflection. After that a lifecycle callback replaces
 * topActivity on every resume and clears it when that same activity is destroyed. Both fields are
 * public statics, so other code, the tests included, can set or reset them directly.
 */
package com.ss.lib_ads.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Knows the activity in front, for ads that must be shown in one.
 */
public final class ActivityUtils {
    public static Activity topActivity;
    public static Application application;

    /**
     * Follows activities from now on. An activity already in front is taken from the app's
     * ActivityThread, so a late start still knows it.
     */
    public static void init(Application app) {
        // A repeat call with the same application returns early, so the lifecycle callback is
        // registered only once per application. A different application registers another
        // callback.
        if (application == app) {
            return;
        }
        application = app;
        topActivity = findResumedActivity();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clearing happens only when the destroyed activity is still the top one. Pausing
                // or stopping leaves topActivity pointing at an activity that is no longer in
                // front.
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        });
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    /**
     * The activity ActivityThread holds as not paused, or null when there is none or it cannot be
     * read.
     */
    public static Activity findResumedActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Method current = threadClass.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(current.invoke(null));
            // The first record whose paused flag is false wins, in the map's iteration order. Any
            // reflection failure, including a missing field or a null map, is caught and logged,
            // and the method then returns null.
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field paused = recordClass.getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    Field activity = recordClass.getDeclaredField("activity");
                    activity.setAccessible(true);
                    return (Activity) activity.get(record);
                }
            }
        } catch (Exception e) {
            AdLog.d("ActivityUtils", "findResumedActivity:" + e);
        }
        return null;
    }
}
