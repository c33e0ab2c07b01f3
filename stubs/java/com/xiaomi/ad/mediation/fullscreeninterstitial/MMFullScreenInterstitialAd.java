package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdStub;

/**
 * Stand-in for the Xiaomi mediation ad SDK's interstitial: a dialog holding an orange "插屏广告"
 * label and a "关闭" button. A tap on the label is a click; closing the dialog closes the ad.
 */
public class MMFullScreenInterstitialAd {
    public interface FullScreenInterstitialAdInteractionListener {
        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);

        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String msg);
    }

    public final MMAdConfig config;
    public FullScreenInterstitialAdInteractionListener listener;
    public AlertDialog dialog;

    public MMFullScreenInterstitialAd(MMAdConfig config) {
        this.config = config;
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        Activity host = activity != null ? activity : config.activity;
        TextView ad = MMAdStub.label(host, "插屏广告", Color.rgb(230, 120, 30));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(MMFullScreenInterstitialAd.this);
            }
        });
        dialog = new AlertDialog.Builder(host).setView(ad).setPositiveButton("关闭", null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onAdClosed(MMFullScreenInterstitialAd.this);
            }
        });
        dialog.show();
        MMAdStub.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown(MMFullScreenInterstitialAd.this);
            }
        });
    }

    public void onDestroy() {
        dialog = null;
    }
}
