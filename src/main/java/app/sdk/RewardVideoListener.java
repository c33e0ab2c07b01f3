/*
 * Receives a reward video's load, show, click, reward, completion, skip and close from
 * AdSdk.showRewardVideo.
 */
package app.sdk;

/**
 * The app's side of a reward video.
 */
public interface RewardVideoListener {
    void onAdClosed();

    void onAdClicked();

    void onVideoComplete();

    void onAdLoadError(String msg);

    void onAdShown(double ecpm);

    void onAdLoaded();

    void onReward();

    void onAdSkipped();

    void onError(String message);
}
