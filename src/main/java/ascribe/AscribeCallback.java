/*
 * One answer per query: true when the install is attributed, false otherwise.
 */
package ascribe;

/**
 * Told whether the event-log server attributes this install to an ad source.
 */
public interface AscribeCallback {
    void onAscribeResult(boolean isAscribe);
}
