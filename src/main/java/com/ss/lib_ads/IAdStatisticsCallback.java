/*
 * Declares how ad code reports loads, shows, clicks, closes, rewards and failures, each together
 * with an AdImpression that describes the ad. AdInfo holds the data. AdImpression adds no state,
 * so either one can be passed where an AdInfo is expected.
 */
package com.ss.lib_ads;

/**
 * Hears every ad event the ad managers report, for statistics and postbacks.
 */
public interface IAdStatisticsCallback {

    enum AdType {
        AD_BANNER,
        AD_NATIVE,
        AD_INTERACTION,
        AD_FULLVIDEO,
        AD_REWARD,
        AD_SPLASH
    }

    /**
     * What is known of one ad: its type, the ad network, its placement ids and its ecpm in yuan.
     */
    class AdInfo {
        /**
         * The fields are public and mutable, so they can change without going through the
         * constructor, and the getters are not the only way to read them.
         */
        public AdType adType;
        public String adFirm;
        public String placementId;
        /**
         * AdStatistics always sets this to an empty string.
         */
        public String toponPlacementId;
        /**
         * AdStatistics always passes 0, so listeners receive an ecpm of 0 for every ad it reports.
         */
        public double ecpm;

        public AdInfo(AdType adType, String adFirm, String placementId, String toponPlacementId, double ecpm) {
            this.adType = adType;
            this.adFirm = adFirm;
            this.placementId = placementId;
            this.toponPlacementId = toponPlacementId;
            this.ecpm = ecpm;
        }

        public AdType getAdType() {
            return adType;
        }

        public String getAdFirm() {
            return adFirm;
        }

        public String getPlacementId() {
            return placementId;
        }

        public String getToponPlacementId() {
            return toponPlacementId;
        }

        public double getEcpm() {
            return ecpm;
        }
    }

    /**
     * The name the callbacks use for an AdInfo.
     */
    class AdImpression extends AdInfo {
        public AdImpression(AdType adType, String adFirm, String placementId, String toponPlacementId, double ecpm) {
            super(adType, adFirm, placementId, toponPlacementId, ecpm);
        }
    }

    void onAdLoaded(AdImpression adImpression);

    void onAdShow(AdImpression adImpression);

    void onAdClicked(AdImpression adImpression);

    void onAdClosed(AdImpression adImpression);

    void onAdRewarded(AdImpression adImpression);

    void onAdFailed(AdImpression adImpression);
}
