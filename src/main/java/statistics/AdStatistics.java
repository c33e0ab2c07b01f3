/*
 * Relays ad events to one static IAdStatisticsCallback and builds a new AdImpression for each
 * event. It uses the fixed firm name, the given placement, an empty secondary placement id and an
 * ecpm of 0. The past-tense methods forward to the report methods, so both names produce the same
 * callback call. While no callback is set, every report is dropped without notice.
 */
package statistics;

import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.IAdStatisticsCallback.AdImpression;
import com.ss.lib_ads.IAdStatisticsCallback.AdType;

/**
 * Where the ad managers report each ad event. Every report reaches the callback given to AdSdk as
 * an AdImpression of the Xiaomi network.
 */
public final class AdStatistics {
    public static final String AD_FIRM = "xiaomi";
    /**
     * Each setCallback replaces the previous one, so only one listener receives events.
     */
    public static IAdStatisticsCallback callback;

    public static void setCallback(IAdStatisticsCallback callback) {
        AdStatistics.callback = callback;
    }

    public static AdImpression impression(AdType type, String placementId) {
        // The ecpm is always 0, so a splash reported here becomes pb_ad_splash_show 0 in
        // DeviceInfoTest.
        return new AdImpression(type, AD_FIRM, placementId, "", 0);
    }

    public static void reportLoaded(AdType type, String placementId) {
        if (callback != null) callback.onAdLoaded(impression(type, placementId));
    }

    public static void reportShow(AdType type, String placementId) {
        if (callback != null) callback.onAdShow(impression(type, placementId));
    }

    public static void reportClick(AdType type, String placementId) {
        if (callback != null) callback.onAdClicked(impression(type, placementId));
    }

    public static void reportClose(AdType type, String placementId) {
        if (callback != null) callback.onAdClosed(impression(type, placementId));
    }

    public static void reportError(AdType type, String placementId) {
        if (callback != null) callback.onAdFailed(impression(type, placementId));
    }

    public static void loaded(AdType type, String placementId) {
        reportLoaded(type, placementId);
    }

    public static void shown(AdType type, String placementId) {
        reportShow(type, placementId);
    }

    public static void clicked(AdType type, String placementId) {
        reportClick(type, placementId);
    }

    public static void closed(AdType type, String placementId) {
        reportClose(type, placementId);
    }

    public static void rewarded(AdType type, String placementId) {
        // rewarded has no report counterpart and calls the callback directly.
        if (callback != null) callback.onAdRewarded(impression(type, placementId));
    }

    public static void loadFailed(AdType type, String placementId) {
        reportError(type, placementId);
    }
}
