package com.xiaomi.ad.mediation.bannermimo;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdStub;

/**
 * Stand-in for the Xiaomi mediation ad SDK's banner: a blue "广告" label with a grey "关闭"
 * button, put into the config's container. A tap on the label is a click; 关闭 dismisses it.
 */
public class MMBannerAd {
    public interface AdBannerActionListener {
        void onAdShow();

        void onAdRenderFail(int code, String msg);

        void onAdDismissed();

        void onAdClicked();
    }

    public final MMAdConfig config;
    public LinearLayout view;

    public MMBannerAd(MMAdConfig config) {
        this.config = config;
    }

    public void show(final AdBannerActionListener listener) {
        view = new LinearLayout(config.activity);
        TextView ad = MMAdStub.label(config.activity, "广告", Color.rgb(30, 136, 229));
        TextView close = MMAdStub.label(config.activity, "关闭", Color.DKGRAY);
        view.addView(ad, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        view.addView(close);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.container.removeView(view);
                listener.onAdDismissed();
            }
        });
        config.container.addView(view);
        MMAdStub.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
            }
        });
    }
}
