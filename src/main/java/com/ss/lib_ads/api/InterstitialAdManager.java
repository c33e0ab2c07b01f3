/*
 * Loads and shows full-screen interstitial ads from the mediation SDK, keeping at most one ad
 * ready. loadAd builds the loader for a code id and starts loadInterstitialAd; a finished load is
 * either shown at once when showByEnd is set, or parked in pendingAd. requestShow moves a parked
 * ad into interstitialAd and shows it, or asks for a load that shows on arrival. The loading,
 * adLoaded and showing flags are shared between these paths and the SDK callbacks, and each shown
 * ad starts the load of the next.
 */
package com.ss.lib_ads.api;

import callback.VideoAdListener;

import statistics.AdStatistics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.utils.ActivityUtils;
import com.ss.lib_ads.utils.AdLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

public class InterstitialAdManager {

    private String logTag="InteractionAd";

    private MMAdFullScreenInterstitial interstitialLoader=null;
    private MMFullScreenInterstitialAd interstitialAd=null;
    private MMFullScreenInterstitialAd pendingAd=null;//已加载、留待下次展示的广告
    private VideoAdListener callback = null;
    private Activity activity = null;
    private Context context= null;
    /**
     * When true, the next successful load is shown at once instead of parked; onAdShown clears it.
     */
    private boolean showByEnd = false;
    private String codeId = "";
    /**
     * Code id the current loader was built with; a different codeId in loadAd makes a new loader.
     */
    private String loaderCodeId = "";
    private String slotId = "";
    /**
     * True from the start of a load until its success or error callback; loadAd treats it as stale
     * after 20 seconds.
     */
    private boolean loading = false;
    private long loadStartTime = 0;
    private boolean  showing=false;
    /**
     * Set by a successful load; close and skip set it from whether a parked ad still waits.
     */
    public boolean adLoaded = false;

    public InterstitialAdManager() {
    }

    /**
     * Without a loader it reports false and starts nothing; otherwise it starts a load when none
     * runs and returns adLoaded.
     */
    public boolean isAdCached(){
        if(interstitialLoader == null)
            return false;

        boolean cached = adLoaded;
        if(!loading){
            loadInterstitialAd();
            cached = adLoaded;
            AdLog.d(logTag,"isCached mLoading = true");
        }
        return cached;
    }

    public void loadAd(Context context,String codeId, boolean showByEnd) {
        if(loading){
            // A load still flagged after 20 seconds counts as lost: a call 25000 ms after the
            // start clears the flag and loads again, while a call at 5000 ms is ignored.
            long offset = System.currentTimeMillis()-loadStartTime;
            if(offset<20000)
                return;
            loading= false;
        }
        loadStartTime = System.currentTimeMillis();
        // A null argument keeps the previous context.
        if(context != null){
            this.context = context;
        }
        this.showByEnd = showByEnd;
        this.codeId = codeId;
        // The loader is created with the first context and codeId, and again for another codeId.
        if(interstitialLoader==null || !TextUtils.equals(codeId, loaderCodeId)) {
            interstitialLoader = new MMAdFullScreenInterstitial(context,codeId);
            interstitialLoader.onCreate();
            loaderCodeId = codeId;
        }
        AdLog.d(logTag,"loadExpressDrawNativeAd mLoading = true codeId="+codeId+",this="+this);
        loadInterstitialAd();

    }
    public boolean isShowing(){
        return showing;
    }

    /**
     * Returns false only while a load runs with no ad loaded yet; that load is then flagged to
     * show itself on arrival for this activity and callback. Otherwise it shows a ready ad, or
     * starts a load that shows on arrival, and returns true.
     */
    public boolean requestShow(String slotId, String codeId, final Activity activity, int width, int height, VideoAdListener callback) {

        if(loading) {
            AdLog.d(logTag,"mLoading = true mActivity="+this.activity+",activity="+activity+",mAdLoadArleady="+adLoaded);
            if (interstitialLoader != null && !adLoaded) {
                //表示正在加载中 但是没有成功  需要 设置 showByEnd 标志 然后直接 返回false
                this.showByEnd = true;
                this.callback = callback;
                this.activity = activity;
                return false;
            }
        }

        this.callback = callback;
        this.activity = activity;
        this.codeId = codeId;
        this.slotId = slotId;

        // A parked preload becomes the ad to show now.
        if(pendingAd != null){
            interstitialAd = pendingAd;
            pendingAd = null;
        }
        
        if (null != interstitialAd) {
            showInterstitialAd();
            return true;
        }
        // loadAd with showByEnd true makes the coming load show itself; a load already running is
        // left alone.
        if(interstitialLoader == null || !loading)
            loadAd(activity,codeId,true);
        return true;
    }

    /**
     * Needs interstitialAd to be set; showing goes back to false on close, skip or render failure.
     */
    public void showInterstitialAd() {
        showing = true;

        interstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                @Override
                public void onAdVideoComplete(MMFullScreenInterstitialAd interstitialAd) {
                    // 视频播放完成回调
                    AdLog.d(logTag, "onAdVideoComplete");
                }


                @Override
                public void onAdClosed(MMFullScreenInterstitialAd closedAd) {
                    // 已经关闭后的回调
                    showing = false;
                    // Cleared on close and on skip unless a preloaded ad waits, so isAdCached
                    // reports false until the next load succeeds.
                    adLoaded = pendingAd != null;

                    if (callback != null) {
                        callback.onClose();
                    }

                    // The closed ad is destroyed and dropped, so the next requestShow takes
                    // pendingAd or loads.
                    if (null != interstitialAd) {
                        interstitialAd.onDestroy();
                        interstitialAd = null;
                    }
                    AdStatistics.reportClose(IAdStatisticsCallback.AdType.AD_INTERACTION, codeId);

                }

                @Override
                public void onAdVideoSkipped(MMFullScreenInterstitialAd interstitialAd) {
                    // 点击了跳过按钮
                    showing = false;
                    adLoaded = pendingAd != null;
                }

                @Override
                public void onAdShown(MMFullScreenInterstitialAd interstitialAd) {
                    // 广告展示时的回调
                    AdStatistics.reportShow(IAdStatisticsCallback.AdType.AD_INTERACTION, codeId);
                    if (callback != null) {
                        callback.onShow(0);
                    }
                    // After a show the next ad is preloaded without auto-show, so it lands in
                    // pendingAd for the following requestShow.
                    showByEnd = false;
                    loadInterstitialAd();
                }

                @Override
                public void onAdClicked(MMFullScreenInterstitialAd interstitialAd) {
                    // 点击回调
                    if (callback != null) {
                        callback.onClick();
                    }

                    AdStatistics.reportClick(IAdStatisticsCallback.AdType.AD_INTERACTION, codeId);

                }

                @Override
                public void onAdRenderFail(MMFullScreenInterstitialAd mmFullScreenInterstitialAd, int code, String msg) {
                    showing = false;
                    AdLog.d(logTag, "onAdRenderFail:" + code + "---- msg" + msg);
                }
            }
        );

        interstitialAd.showAd(activity);
    }



    /**
     * Needs interstitialLoader to exist; loading is set before the asynchronous request. It asks
     * for a 1080x1920 portrait ad hosted by the top activity.
     */
    public void loadInterstitialAd() {
        loading= true;
        //这样去调用xiaomi广告
        MMAdConfig adConfig= new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageHeight=1920;
        adConfig.imageWidth=1080;
        adConfig.viewWidth=1080;
        adConfig.viewHeight=1920;
        adConfig.setInsertActivity(ActivityUtils.getTopActivity());
        AdLog.d(logTag,"mInterstitialAd.show h="+adConfig.imageHeight
                +" w="+adConfig.imageWidth
                +" w="+adConfig.viewWidth
                +" w="+adConfig.viewHeight);
        interstitialLoader.load(adConfig
                , new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {

                    @Override
                    public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                        AdLog.d(logTag,"onInterstitialAdLoaded mLoading = false mShowByEnd="+showByEnd+",mCodeId="+codeId+",mActivity="+activity+",this="+this);
                        AdStatistics.reportLoaded(IAdStatisticsCallback.AdType.AD_INTERACTION, codeId);
                        // Flags are settled before the ad is routed, so showInterstitialAd and a
                        // later requestShow see the load as finished.
                        loading = false;
                        adLoaded = true;
                        if(mmFullScreenInterstitialAd != null) {
                            // A show requested during the load displays the ad now; otherwise it
                            // is parked for the next requestShow.
                            if(showByEnd){
                                interstitialAd = mmFullScreenInterstitialAd;
                                showInterstitialAd();
                                AdLog.d(logTag,"mInterstitialAd.show");
                            }else{
                                AdLog.d(logTag,"save next");
                                pendingAd = mmFullScreenInterstitialAd;
                            }
                        }
                        // onLoaded fires for every successful load, whether the ad was shown or
                        // parked.
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    }
                    @Override
                    public void onFullScreenInterstitialAdLoadError(MMAdError error)
                    {
                        // An error clears only loading; adLoaded and any parked ad stay as they
                        // were.
                        loading= false;

                        AdLog.d(logTag,"onFullScreenInterstitialAdLoadError");
                        if(callback != null)
                            callback.onError(error.toString());
                        AdStatistics.reportError(IAdStatisticsCallback.AdType.AD_INTERACTION, codeId);
                    }
                }
                );
    }

}
