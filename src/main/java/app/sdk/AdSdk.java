/*
 * Wraps the ad library behind one lazily created singleton. init records that the library is up
 * and answers on the main thread. Each show call looks up the slot's unit id in the manifest
 * meta-data and adapts the library's callback interface to the app's own listener. The splash path
 * builds its own overlay on the activity and reports show, click, close and error to AdStatistics
 * before the listener hears of them.
 */
package app.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ss.fire.SmoSdkApplication;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.api.InterstitialAdManager;
import com.ss.lib_ads.api.RewardVideoAdManager;
import com.ss.lib_ads.utils.ActivityUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splash.MMAdSplash;

import statistics.AdStatistics;

/**
 * The app's one door to the ad library. Each slot name ("interaction", "reward", "splash") maps to
 * the ad-unit id kept in the manifest as AD_UNIT_&lt;slot&gt;; the library's callbacks are turned
 * into the app's listeners.
 */
public class AdSdk {
    /**
     * Public and static, so it can be read or replaced directly; getInstance creates it on first
     * use.
     */
    public static AdSdk instance;

    /**
     * Set to true only by an init call that has a context; nothing here sets it back.
     */
    public boolean initialized = false;
    /**
     * Both managers are created once per AdSdk, so repeated shows go through the same instances.
     */
    public InterstitialAdManager interstitialAdManager = new InterstitialAdManager();
    public RewardVideoAdManager rewardVideoAdManager = new RewardVideoAdManager();

    /**
     * synchronized so that two threads calling at once cannot both see null and create two
     * instances.
     */
    public static synchronized AdSdk getInstance() {
        if (instance == null) {
            instance = new AdSdk();
        }
        return instance;
    }

    /**
     * Brings the ad library up and answers through the callback on the main thread. Returns false
     * without a context.
     */
    public boolean init(Context context, String adConfig, final AdInitCallback callback) {
        // Both outcomes are posted to the main looper. The callback therefore always runs on the
        // main thread and never before init has returned, even when init is called on the main
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        // A null context fails without touching ActivityUtils or the initialized flag.
        if (context == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFail("no context");
                }
            });
            return false;
        }
        // The application context is cast to Application. A context whose application context is
        // not an Application would throw ClassCastException here.
        ActivityUtils.init((Application) context.getApplicationContext());
        // Set before the success callback is posted, so code in onInitSuccess already sees true.
        initialized = true;
        Utils.i("AdSdk init config=" + adConfig);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onInitSuccess();
            }
        });
        return true;
    }

    /**
     * Routes statistics to AdStatistics, the same place the splash path reports show, click, close
     * and error.
     */
    public void setAdStatisticsCallback(IAdStatisticsCallback callback) {
        AdStatistics.setCallback(callback);
    }

    /**
     * For example, slot "reward" reads the meta-data key "AD_UNIT_reward" from the application
     * context.
     */
    public String getUnitId(String slot) {
        return Utils.getMetaData(SmoSdkApplication.getAppContext(), "AD_UNIT_" + slot);
    }

    /**
     * Returns whatever requestShow returns. The adapter maps onLoaded, onShow, onClick and onClose
     * one-to-one, and sends onError to onAdLoadError.
     */
    public boolean showInteractionAd(String slot, Activity activity, int width, int height, final VideoAdListener listener) {
        return interstitialAdManager.requestShow(slot, getUnitId(slot), activity, width, height, new callback.VideoAdListener() {
            @Override
            public void onLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onShow(double ecpm) {
                listener.onAdShow(ecpm);
            }

            @Override
            public void onClick() {
                listener.onAdClicked();
            }

            @Override
            public void onClose() {
                listener.onAdClosed();
            }

            @Override
            public void onError(String msg) {
                listener.onAdLoadError(msg);
            }
        });
    }

    /**
     * Load failure goes to onAdLoadError, reward to onReward, completion to onVideoComplete and
     * skip to onAdSkipped. RewardVideoListener.onError is never called from here.
     */
    public boolean showRewardVideo(String slot, Activity activity, final RewardVideoListener listener) {
        return rewardVideoAdManager.showVideo(slot, getUnitId(slot), activity, new callback.AdCallback() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdLoadFailed(String msg) {
                listener.onAdLoadError(msg);
            }

            @Override
            public void onAdShown(double ecpm) {
                listener.onAdShown(ecpm);
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdReward() {
                listener.onReward();
            }

            @Override
            public void onAdVideoComplete() {
                listener.onVideoComplete();
            }

            @Override
            public void onAdVideoSkipped() {
                listener.onAdSkipped();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
    }

    /**
     * Lays a splash over the activity: the ad above, the logo strip below when showLogo is set.
     * The overlay is removed when the ad is dismissed, skipped or fails.
     */
    public void showSplashAd(String slot, Activity activity, String extra, int logoRes, boolean showLogo, final SplashAdListener listener) {
        // The unit id is looked up once and captured, so every statistics report from this splash
        // names the same unit.
        final String unitId = getUnitId(slot);
        final LinearLayout overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        FrameLayout adContainer = new FrameLayout(activity);
        // Height 0 with weight 1 gives the ad container all the height left over after the logo,
        // which wraps its content.
        overlay.addView(adContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (showLogo) {
            ImageView logo = new ImageView(activity);
            logo.setImageResource(logoRes);
            overlay.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // addContentView lays the overlay at full size over the existing content, so it covers the
        // game until removeView takes it off.
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Utils.i("showSplashAd unit=" + unitId + " " + extra);

        MMAdConfig config = new MMAdConfig();
        config.setSplashActivity(activity);
        config.setSplashContainer(adContainer);
        // onCreate is called on the splash before load, and load finds the activity and the
        // container through the config.
        MMAdSplash splash = new MMAdSplash(activity, unitId);
        splash.onCreate();
        splash.load(config, new MMAdSplash.SplashAdInteractionListener() {
            @Override
            public void onAdShow() {
                AdStatistics.reportShow(IAdStatisticsCallback.AdType.AD_SPLASH, unitId);
                // The listener gets 0 as ecpm, since this library callback carries no value.
                listener.onAdShow(0);
            }

            @Override
            public void onAdClick() {
                AdStatistics.reportClick(IAdStatisticsCallback.AdType.AD_SPLASH, unitId);
                listener.onAdClick();
            }

            @Override
            public void onAdSkip() {
                // Skip, dismiss and error each remove the overlay first, then report, then notify
                // the listener. onAdLoaded and onCountdownTick of SplashAdListener are never
                // called from this path.
                removeView(overlay);
                AdStatistics.reportClose(IAdStatisticsCallback.AdType.AD_SPLASH, unitId);
                listener.onAdSkip();
            }

            @Override
            public void onAdDismissed() {
                removeView(overlay);
                AdStatistics.reportClose(IAdStatisticsCallback.AdType.AD_SPLASH, unitId);
                listener.onAdDismiss();
            }

            @Override
            public void onError(MMAdError error) {
                removeView(overlay);
                AdStatistics.reportError(IAdStatisticsCallback.AdType.AD_SPLASH, unitId);
                // Errors are passed on with timeout false and the error's toString as the message.
                listener.onSplashNoAdError(false, error.toString());
            }
        });
    }

    /**
     * The parent check makes a repeat call do nothing, for example when two callbacks both remove
     * the same overlay.
     */
    public static void removeView(ViewGroup view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
