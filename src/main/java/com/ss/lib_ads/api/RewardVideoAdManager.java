/*
 * Loads and shows rewarded video ads through the mediation SDK and relays their events to one
 * AdCallback and to AdStatistics. loadAd prepares the SDK loader and calls loadRewardAd; the SDK
 * answers through onRewardVideoAdLoaded or onRewardVideoAdLoadError on this object. A loaded ad
 * gets an interaction listener that forwards shown, clicked, reward, complete, skip and close
 * events, and starts the next load when the ad closes. The flags loading, adReady, showing and
 * showWhenLoaded are shared by all these paths and decide whether showVideo plays at once or waits
 * for a load.
 */
package com.ss.lib_ads.api;

import callback.AdCallback;

import statistics.AdStatistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.utils.ActivityUtils;
import com.ss.lib_ads.utils.LogUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class RewardVideoAdManager implements MMAdRewardVideo.RewardVideoAdListener {


    public Activity activity = null;
    public MMAdRewardVideo rewardVideo = null;
    public MMRewardVideoAd rewardAd = null;
    private boolean initialized = false;
    public AdCallback callback = null;
    /**
     * When true, a successful load plays the ad at once instead of only caching it.
     */
    public boolean showWhenLoaded = false;
    /**
     * Set after each load request and cleared by either load result; it gates repeat requests in
     * loadAd and isAdReady.
     */
    public boolean loading = false;
    public boolean showing = false;
    /**
     * True from a successful load until the ad closes, is skipped or reports a play error.
     */
    public boolean adReady = false;
    /**
     * Time in milliseconds of the last load that loadAd let through, used for its 60-second guard.
     */
    private long lastLoadTime = 0;
    public String logTag = "RewardVideo";
    private  String adId;
    /**
     * The adId the current SDK loader was built with, compared against new ids in loadAd.
     */
    private String loaderAdId;
    private String sceneId;

    public RewardVideoAdManager(){

    }
    public void loadAd(Context context, String adId, boolean showWhenLoaded) {
        LogUtils.log(logTag, "loadAd");
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        this.showWhenLoaded = showWhenLoaded;
        this.adId = adId;
        // The SDK object is built with the first adId, and again for another adId.
        if (null == rewardVideo || !TextUtils.equals(adId, loaderAdId)) {
            rewardVideo = new MMAdRewardVideo(context, adId);
            rewardVideo.onCreate();
            loaderAdId = adId;
        }
        //避免重复加载
        long now = System.currentTimeMillis();
        // A pending load blocks new ones only for 60 seconds: a load started at 0 ms blocks a call
        // at 30000 ms, but a call at 61000 ms loads again even though loading is still true.
        if (this.loading && now - this.lastLoadTime < 60000) {
            LogUtils.log(logTag, "loadAd loading return");
            return;
        }
        this.lastLoadTime = now;
        loadRewardAd();
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isRewardSupported() {
        return true;
    }
    /**
     * Returns true in every case, so the result does not tell whether an ad played.
     */
    public boolean showVideo(String adUnit, String adId, Context context, AdCallback callback) {
        this.adId = adId;
        this.sceneId = adUnit;
        this.callback = callback;
        // Cleared first so that a call made while ready plays once and does not also play the next
        // preloaded ad.
        showWhenLoaded = false;
        if (context instanceof Activity) {
            this.activity = (Activity)context;
        }
        if (this.loading) {
            LogUtils.log(this.logTag, "showVideo isLoading");
            // If loadAd then returns early because of the 60-second guard, this flag makes the
            // pending load show the ad when it arrives.
            this.showWhenLoaded = true;
        }
        if (this.rewardVideo != null && this.adReady && this.rewardAd!=null){
            this.showing =true;
            LogUtils.log(this.logTag, "show...");
            this.rewardAd.showAd(this.activity);
        } else {
            // With no ready ad this starts a load that plays the ad on arrival, subject to the
            // guard in loadAd.
            this.loadAd(context, adId, true);
        }
        return true;
    }

    /**
     * Needs rewardVideo to be set, which loadAd does first; the result comes back through this
     * class's listener methods.
     */
    public void loadRewardAd() {
        LogUtils.log(this.logTag, "load");
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;

        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewHeight = 1920;
        adConfig.viewWidth = 1080;
        // Falls back to the top activity when no Activity was captured from a context.
        adConfig.setRewardVideoActivity(activity == null ? ActivityUtils.getTopActivity() : activity);
        adConfig.rewardCount = 5;
        adConfig.rewardName = "金币";
        adConfig.userId = "test";

        rewardVideo.load(adConfig, this);
        // Set only after load returns, so a result delivered during that call would have its
        // cleared flag overwritten.
        loading = true;
    }

    public boolean isAdReady() {
        if (rewardVideo == null) {
            return false;
        }
        // Calling this starts a load as a side effect when none is pending, but it returns the
        // current flag, not the outcome of that load.
        if (!loading) {
            loadRewardAd();
        }

        return adReady;
    }

    @Override
    public void onRewardVideoAdLoadError(MMAdError mmAdError) {
        LogUtils.log(this.logTag, "onRewardVideoAdLoadError=" + mmAdError.toString());
        AdStatistics.loadFailed(IAdStatisticsCallback.AdType.AD_REWARD, adId);
        // Clearing loading lets the next loadAd or isAdReady call retry at once instead of waiting
        // out the guard.
        this.loading = false;
        if (callback != null){
            callback.onAdLoadFailed(mmAdError.toString());
        }
    }

    @Override
    public void onRewardVideoAdLoaded(final MMRewardVideoAd mmRewardVideoAd) {
        LogUtils.log(this.logTag, "onRewardVideoAdLoaded");
        AdStatistics.loaded(IAdStatisticsCallback.AdType.AD_REWARD, adId);

        this.loading = false;
        // A null ad only clears loading: no flag is set and onAdLoaded is not called.
        if (mmRewardVideoAd != null) {
            this.adReady = true;
            this.rewardAd = mmRewardVideoAd;
            mmRewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                @Override
                public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                    AdStatistics.shown(IAdStatisticsCallback.AdType.AD_REWARD, adId);
                    if (callback != null){
                        // The shown callback always receives 0 here.
                        callback.onAdShown(0);
                    }
                    LogUtils.log(logTag, "onAdShown");
                }

                @Override
                public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                    adReady = false;
                    LogUtils.log(logTag, "onAdError :" + mmAdError.toString());
                }

                @Override
                public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
                    AdStatistics.clicked(IAdStatisticsCallback.AdType.AD_REWARD, adId);
                    if (callback != null){
                        callback.onAdClicked();
                    }
                    LogUtils.log(logTag, "onAdClicked");

                }

                @Override
                public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                    AdStatistics.closed(IAdStatisticsCallback.AdType.AD_REWARD, adId);
                    showing = false;
                    adReady = false;
                    if (callback != null){
                        callback.onAdClosed();
                    }
                    // Preloads the next ad for the same adId without showing it, so a later
                    // showVideo can play it at once.
                    loadAd(activity,adId,false);
                    LogUtils.log(logTag, "onAdClosed");

                }

                @Override
                public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                    AdStatistics.rewarded(IAdStatisticsCallback.AdType.AD_REWARD, adId);
                    if (callback != null){
                        callback.onAdReward();
                    }
                    LogUtils.log(logTag, "onAdReward");

                }

                @Override
                public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                    if (callback != null){
                        callback.onAdVideoComplete();
                    }

                    LogUtils.log(logTag, "onAdVideoComplete");

                }

                @Override
                public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                    if (callback != null){
                        callback.onAdVideoSkipped();
                    }
                    // A skipped ad is treated as used, so the next showVideo loads a fresh one.
                    adReady = false;
                    LogUtils.log(logTag, "onAdVideoSkipped");

                }
            });
            if (callback != null){
                callback.onAdLoaded();
            }
            // showVideo sets this flag when it had to wait for a load, so the ad starts as soon as
            // it arrives.
            if (showWhenLoaded) {
                LogUtils.log(this.logTag, "showAd");
                this.showing = true;
                mmRewardVideoAd.showAd(this.activity);
            }
        }
    }
}
