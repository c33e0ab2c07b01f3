/*
 * Four calls that each pass the key as a string; onAdResult also tells success or failure.
 */
package app.callback;

/**
 * What the game (the Unity host) hears from AdManager; the game implements it.
 */
public interface AdCallback {
    void onAdResult(boolean success, String key);

    void onAdClosed(String key);

    void onAdClicked(String key);

    void onError(String key);
}
