package com.xiaomi.ad.mediation.splash;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

/**
 * Stand-in for the Xiaomi mediation ad SDK's splash: a purple "开屏广告" label filling the
 * config's container with a "跳过" button. It is shown on load and dismissed after showMillis;
 * a tap on the label is a click, 跳过 skips it. Without activity or container the load fails.
 */
public class MMAdSplash {
    public interface SplashAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdSkip();

        void onAdDismissed();

        void onError(MMAdError error);
    }

    public static long showMillis = 3000;

    public final String adUnitId;
    public FrameLayout view;

    public MMAdSplash(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void onCreate() {
    }

    public void load(final MMAdConfig config, final SplashAdInteractionListener listener) {
        MMAdStub.MAIN.post(new Runnable() {
            @Override
            public void run() {
                MMAdError error = MMAdStub.check(config, true);
                if (error != null) {
                    listener.onError(error);
                    return;
                }
                show(config, listener);
            }
        });
    }

    public void show(final MMAdConfig config, final SplashAdInteractionListener listener) {
        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                config.container.removeView(view);
                listener.onAdDismissed();
            }
        };
        view = new FrameLayout(config.activity);
        TextView ad = MMAdStub.label(config.activity, "开屏广告", Color.rgb(106, 27, 154));
        TextView skip = MMAdStub.label(config.activity, "跳过", Color.DKGRAY);
        view.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MMAdStub.MAIN.removeCallbacks(dismiss);
                config.container.removeView(view);
                listener.onAdSkip();
            }
        });
        config.container.addView(view);
        listener.onAdShow();
        MMAdStub.MAIN.postDelayed(dismiss, showMillis);
    }
}
