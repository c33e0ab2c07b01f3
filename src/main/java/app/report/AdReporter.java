/*
 * Logs each event name through Utils.i, then sends it to MobclickAgent with the application
 * context, so no activity is needed.
 */
package app.report;

import com.ss.fire.SmoSdkApplication;
import com.ss.fire.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Sends ad events to analytics (Umeng).
 */
public final class AdReporter {

    public static void reportEvent(String event) {
        Utils.i("reportEvent " + event);
        MobclickAgent.onEvent(SmoSdkApplication.getAppContext(), event);
    }
}
