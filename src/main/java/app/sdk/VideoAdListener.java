/*
 * Receives an interstitial's load, show, click, close and load errors from
 * AdSdk.showInteractionAd.
 */
package app.sdk;

/**
 * The app's side of an interstitial or full-screen video.
 */
public interface VideoAdListener {
    void onAdShow(double ecpm);

    void onAdClosed();

    void onAdLoadError(String msg);

    void onAdLoaded();

    void onAdClicked();
}
