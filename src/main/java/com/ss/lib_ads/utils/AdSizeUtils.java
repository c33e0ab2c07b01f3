/*
 * Keeps the latest banner width in a static field for later reads and logs it together with the
 * activity.
 */
package com.ss.lib_ads.utils;

import android.app.Activity;

public final class AdSizeUtils {
    /**
     * The width, in pixels, measured for the banner last loaded.
     */
    public static int bannerWidth;

    public static void setBannerSize(Activity activity, int width) {
        bannerWidth = width;
        AdLog.d("AdSizeUtils", "banner width=" + width + " activity=" + activity);
    }
}
