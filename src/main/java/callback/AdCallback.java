/*
 * Reward video events from RewardVideoAdManager; AdSdk maps each onto the matching
 * RewardVideoListener method.
 */
package callback;

/**
 * The caller's side of a reward video handled by RewardVideoAdManager.
 */
public interface AdCallback {
    void onAdLoaded();

    void onAdLoadFailed(String msg);

    void onAdShown(double ecpm);

    void onAdClicked();

    void onAdReward();

    void onAdVideoComplete();

    void onAdVideoSkipped();

    void onAdClosed();
}
