/*
 * AdSdk.init answers through this on the main thread, giving a message such as "no context" on
 * failure.
 */
package app.sdk;

public interface AdInitCallback {
    void onInitSuccess();

    void onInitFail(String errMsg);
}
