/*
 * Start-up facade over AdManager. init starts AdManager with the given context, then logs the
 * screen width and height AdManager holds at that point. The two show hooks only write a log line.
 */
package app.startup;

import android.content.Context;

import app.ads.AdManager;

import com.ss.fire.utils.Utils;

/**
 * Start-up side of the ads: brings AdManager up once privacy consent is given, and hears AdManager
 * after each show.
 */
public final class AdHelper {

    public static void init(Context context) {
        AdManager.init(context);
        Utils.i("AdHelper init screen=" + AdManager.screenWidth + "x" + AdManager.screenHeight);
    }

    public static void onInteractionShown() {
        Utils.i("AdHelper onInteractionShown");
    }

    public static void onVideoShown() {
        Utils.i("AdHelper onVideoShown");
    }
}
