/*
 * Interstitial events from InterstitialAdManager; AdSdk maps each onto the app's VideoAdListener.
 */
package callback;

/**
 * The caller's side of an interstitial handled by InterstitialAdManager.
 */
public interface VideoAdListener {
    void onLoaded();

    void onShow(double ecpm);

    void onClick();

    void onClose();

    void onError(String msg);
}
