/*
 * Receives a splash's events from AdSdk.showSplashAd; skip, dismiss and errors each arrive after
 * the overlay is removed.
 */
package app.sdk;

/**
 * The app's side of a splash ad.
 */
public interface SplashAdListener {
    void onAdSkip();

    void onAdDismiss();

    void onSplashNoAdError(boolean timeout, String msg);

    void onAdShow(double ecpm);

    void onCountdownTick(long millisUntilFinished);

    void onAdLoaded();

    void onAdClick();
}
