/*
 * Receives EventLog's results, always on the main thread, because answer posts every call there.
 */
package com.ss.statistics;

/**
 * Hears the event-log client: the answer to the start-up post, each post that succeeded, and a
 * change of the ad config the server hands out.
 */
public interface IFinishPostCallback {
    void onInitResult(boolean success, String adCfg);

    void onPostSuccess(String eventName, long value);

    void onAdConfigChange(String configInfo);
}
