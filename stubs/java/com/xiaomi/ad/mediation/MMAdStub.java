package com.xiaomi.ad.mediation;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Xiaomi mediation ad SDK: what every stand-in ad shares. Answers come later on
 * the main looper, as the SDK's do, and a shown ad is a plain coloured label.
 */
public class MMAdStub {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The load error for a config that lacks the activity (or, when needed, the container) the
     * ad is shown in; null when the config is complete.
     */
    public static MMAdError check(MMAdConfig config, boolean needsContainer) {
        if (config.activity == null) {
            return new MMAdError(MMAdError.LOAD_NO_ACTIVITY, "no activity");
        }
        if (needsContainer && config.container == null) {
            return new MMAdError(MMAdError.LOAD_NO_CONTAINER, "no container");
        }
        return null;
    }

    public static TextView label(Context context, String text, int background) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        return view;
    }
}
