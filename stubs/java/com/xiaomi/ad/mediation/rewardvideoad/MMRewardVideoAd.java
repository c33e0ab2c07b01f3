package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdStub;

/**
 * Stand-in for the Xiaomi mediation ad SDK's reward video: a dialog holding a green "视频广告"
 * label and a "关闭" button. The video plays for playMillis; at its end come video complete and
 * the reward. Closing before the end skips the video and earns nothing.
 */
public class MMRewardVideoAd {
    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }

    public static long playMillis = 5000;

    public final MMAdConfig config;
    public RewardVideoAdInteractionListener listener;
    public AlertDialog dialog;
    public boolean completed = false;

    public MMRewardVideoAd(MMAdConfig config) {
        this.config = config;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public final Runnable playEnd = new Runnable() {
        @Override
        public void run() {
            completed = true;
            listener.onAdVideoComplete(MMRewardVideoAd.this);
            listener.onAdReward(MMRewardVideoAd.this, new MMAdReward(config.rewardName, config.rewardCount));
        }
    };

    public void showAd(Activity activity) {
        Activity host = activity != null ? activity : config.activity;
        TextView video = MMAdStub.label(host, "视频广告", Color.rgb(46, 125, 50));
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(MMRewardVideoAd.this);
            }
        });
        dialog = new AlertDialog.Builder(host).setView(video).setPositiveButton("关闭", null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!completed) {
                    MMAdStub.MAIN.removeCallbacks(playEnd);
                    listener.onAdVideoSkipped(MMRewardVideoAd.this);
                }
                listener.onAdClosed(MMRewardVideoAd.this);
            }
        });
        dialog.show();
        MMAdStub.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShown(MMRewardVideoAd.this);
            }
        });
        MMAdStub.MAIN.postDelayed(playEnd, playMillis);
    }
}
