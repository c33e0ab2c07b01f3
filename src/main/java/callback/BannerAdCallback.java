/*
 * Events for one banner; onDismiss carries the scene id.
 */
package callback;

/**
 * The caller's side of one banner shown by BannerAdManager.
 */
public interface BannerAdCallback {
    void onShow(double ecpm);

    void onDismiss(String sceneId);

    void onClick();

    void onError(String msg);
}
