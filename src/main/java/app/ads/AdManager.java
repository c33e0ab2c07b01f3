/*
 * Static hub that requests interstitial, rewarded-video and splash ads from the AdSdk singleton
 * and passes their outcomes to one registered AdCallback. init stores the context, a start time in
 * seconds and the real screen size. Show requests are posted to the UI thread against the Unity
 * activity. The SDK answers through listener objects held in static fields, and those listeners
 * update shared flags and timestamps such as interactionShowing, videoPlaying and rewardGranted.
 * Later requests read those flags: interstitials wait on them and a cooldown, and the reward
 * result is read from rewardGranted when the rewarded ad closes.
 */
package app.ads;

import app.callback.AdCallback;

import app.report.AdReporter;

import app.startup.AdHelper;
import app.startup.PermissionPrefs;

import app.sdk.AdSdk;
import app.sdk.RewardVideoListener;
import app.sdk.SplashAdListener;
import app.sdk.VideoAdListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.gquan.cnslm.mi.R;
import com.ss.fire.utils.Utils;

public class AdManager {

    public static Context context;
    /**
     * Reset to 0 by init and by videoListener on both show and close.
     */
    public static int videoStep = 0;
    /**
     * Seconds since the epoch, set by init; showRewardVideo declares a local of the same name that
     * shadows it.
     */
    public static long startTime = 0;

    /**
     * Placeholder of 100 until init replaces it with the full display size in pixels.
     */
    public static int screenWidth = 100;
    public static int screenHeight = 100;
    /**
     * Every timestamp here is whole seconds from currentTimeSeconds, so compare them only with
     * values from that method.
     */
    public static long lastInteractionTime = 0;
    public static long lastVideoTime = 0;
    public static long rewardStartTime = 0;

    public static boolean videoAdShowing = false;
    public static boolean interactionShowing = false;
    public static boolean videoPlaying = false;
    public static boolean rewardGranted = false;
    /**
     * Key of the latest showRewardVideo request; rewardListener reports every outcome under this
     * one key, so a second request before the first ad closes makes the earlier ad's result arrive
     * under the newer key.
     */
    public static String rewardKey = "";
    public static String videoKey = "";
    /**
     * Counts showRewardVideo calls turned away while videoPlaying is true.
     */
    public static int videoRetryCount = 0;

    public static ProgressDialog progressDialog;
    /**
     * Minimum gap between interstitial requests, checked with a strict greater-than.
     */
    public static long interactionIntervalSeconds = 30;

    public static void init(Context context) {
        AdManager.context = context;
        startTime = currentTimeSeconds();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the whole display, including areas taken by system bars.
        wm.getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        videoStep = 0;
    }

    /**
     * Single receiver for all ad results; it may be null, and every call site checks before
     * calling it.
     */
    public static AdCallback adCallback;

    public static void setAdCallback(AdCallback adCallback) {
        AdManager.adCallback = adCallback;
    }

    public static void showInteractionAd() {
        long curTime = currentTimeSeconds();
        if (!interactionShowing && !videoPlaying) {
            // With lastInteractionTime 1000 and the default 30, a call at 1030 gives 30 > 30,
            // false, so it is only logged; a call at 1031 goes ahead.
            if (curTime - lastInteractionTime > interactionIntervalSeconds) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdSdk.getInstance().showInteractionAd("interaction", Utils.getUnityActivity(), 100, 100, getInteractionListener());
                    }
                });
                // Stamped as soon as the request is posted, before any ad loads, so a request with
                // no fill still starts the cooldown; onAdShow stamps it again when an ad appears.
                lastInteractionTime = currentTimeSeconds();
                Utils.i("ShowInteractionAd");
            } else {
                Utils.i("ShowInteractionAd nInteractionLastTime=" + lastInteractionTime + " curTime=" + curTime);
            }
        }
    }

    public static VideoAdListener interactionListener = new VideoAdListener() {
        @Override
        public void onAdShow(double ecpm) {
            Utils.i("插屏OnShow");
            // While true, showInteractionAd does nothing; only onAdClosed clears it, and load
            // errors never set it.
            setInteractionShowing(true);
            setLastInteractionTime(currentTimeSeconds());
            AdReporter.reportEvent("apad");
            AdHelper.onInteractionShown();
        }

        @Override
        public void onAdClosed() {
            Utils.i("插屏OnClose");
            setInteractionShowing(false);
        }

        @Override
        public void onAdLoadError(String msg) {
            Utils.i("插屏onAdLoadError:" + msg);
        }

        @Override
        public void onAdLoaded() {
            Utils.i("插屏onAdLoad");
        }

        @Override
        public void onAdClicked() {
            Utils.i("插屏OnClick");
        }
    };

    /**
     * Each request ends in adCallback.onAdResult under the given key, either right away, from the
     * posted runnable or from rewardListener.
     */
    public static void showRewardVideo(String key) {
        rewardKey = key;
        long startTime= currentTimeSeconds();
        
        // With videoPlaying true, the first call moves the count 0 to 1 and the second 1 to 2, and
        // both are rejected; the third sees 2, which is not at most 1, so it goes ahead and resets
        // the count to 0.
        if(videoPlaying && videoRetryCount <= 1) {
            videoRetryCount++;
            if (adCallback != null)
                adCallback.onAdResult(false, key);
            Utils.i("视频正在播放中.." + videoRetryCount);
            return;
        }
        videoRetryCount = 0;
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //唤起激励视频广告
                boolean success = AdSdk.getInstance().showRewardVideo("reward", Utils.getUnityActivity(), getRewardListener());
                Utils.i("ShowRewardVideo: " + success);
                if (success) {
                    showProgress("播放完成可获得金币奖励");
                    // Saves the time taken when the request was made, not when the SDK accepted
                    // it.
                    setRewardStartTime(startTime);
                } else {
                    showProgress("暂时没有广告..");
                    //无广告时直接回调失败
                    if (adCallback != null)
                        adCallback.onAdResult(false, key);
                }
            }
        });
    }

    /**
     * Outcomes are reported under rewardKey as it stands when each callback fires.
     */
    public static RewardVideoListener rewardListener = new RewardVideoListener() {
        @Override
        public void onAdClosed() {
            Utils.i("reward OnClose");
            dismissProgress();
            setVideoPlaying(false);
            if (adCallback != null) {
                adCallback.onAdClosed(rewardKey);
            }
            // Result is true only if onReward ran after onAdShown reset the flag and before this
            // close; onAdClosed is always sent to the callback before onAdResult.
            if (adCallback != null)
                adCallback.onAdResult(isRewardGranted(), rewardKey);
        }

        @Override
        public void onAdClicked() {
            Utils.i("reward onClick");
            if (adCallback != null)
                adCallback.onAdClicked(rewardKey);
        }


        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onAdLoadError(String msg) {
            Utils.i("reward onAdLoadError:" + msg);
            if (adCallback != null)
                adCallback.onAdResult(false, rewardKey);
        }

        @Override
        public void onAdShown(double ecpm) {
            // Clears any grant left from an earlier ad so a skipped video reports false.
            setRewardGranted(false);
            Utils.i("reward onAdShown");
        }

        @Override
        public void onAdLoaded() {
            Utils.i("reward onAdLoad");
        }

        @Override
        public void onReward() {
            Utils.i("reward onReward");
            // Read by onAdClosed to decide the reward result.
            setRewardGranted(true);
            AdReporter.reportEvent("apad");
        }

        @Override
        public void onAdSkipped() {
            Utils.i("reward onAdSkipped");
        }

        // Tears down the same state as onAdClosed, then sends onError followed by a false result.
        @Override
        public void onError(String message){
            Utils.i("reward onError:" + message);
            dismissProgress();
            setVideoPlaying(false);
            if (adCallback != null) {
                adCallback.onError(rewardKey);
            }
            if (adCallback != null)
                adCallback.onAdResult(false, rewardKey);
        }

    };

    /**
     * Reports success as soon as the ad shows, not on close; while it plays, videoPlaying makes
     * showInteractionAd skip and showRewardVideo reject up to two calls in a row.
     */
    public static VideoAdListener videoListener = new VideoAdListener() {
        @Override
        public void onAdShow(double ecpm) {
            Utils.i("插屏视频OnShow");
            setVideoPlaying(true);
            setLastVideoTime(currentTimeSeconds());
            setVideoStep(0); //重置按钮step;
            AdHelper.onVideoShown();
            if (AdManager.adCallback != null)
                adCallback.onAdResult(true, videoKey);
        }

        @Override
        public void onAdClosed() {
            Utils.i("插屏视频OnClose");
            setVideoAdShowing(false);
            setVideoStep(0); //重置按钮step;
            setVideoPlaying(false);
            if (adCallback != null)
                adCallback.onAdClosed(videoKey);
        }

        @Override
        public void onAdLoadError(String msg) {
            Utils.i("插屏视频onAdLoadError:" + msg);
        }

        @Override
        public void onAdLoaded() {
            Utils.i("插屏视频onAdLoad");
        }

        @Override
        public void onAdClicked() {
            Utils.i("插屏视频OnClick");
            if (adCallback != null)
                adCallback.onAdClicked(videoKey);
        }
    };

    /**
     * Returns without requesting an ad when PermissionPrefs refuses; the listener only logs, so no
     * AdCallback method is called for splash ads.
     */
    public static void showSplash() {
        Utils.i("ShowSplash");
        //是否有广告权限
        if (!PermissionPrefs.isAdAllowed()) {
            return;
        }
        AdSdk.getInstance().showSplashAd("splash", Utils.getUnityActivity(), "", R.drawable.kaipinglogo, true, new SplashAdListener() {
            @Override
            public void onAdSkip() {

            }

            @Override
            public void onAdDismiss() {
                Utils.i("onAdDismiss");
            }

            @Override
            public void onSplashNoAdError(boolean timeout, String msg) {
                Utils.i("onSplashNoAdError:" + msg);
            }

            @Override
            public void onAdShow(double ecpm) {
                Utils.i("onAdShow:" + ecpm);
            }

            @Override
            public void onCountdownTick(long millisUntilFinished) {

            }

            @Override
            public void onAdLoaded() {
                Utils.i("onAdLoaded");
            }

            @Override
            public void onAdClick() {
            }
        });
    }

    /**
     * Integer division truncates, so 12999 ms gives 12 seconds.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static VideoAdListener getInteractionListener() {
        return interactionListener;
    }

    /**
     * These setters return the value they assign so a call can sit inside an expression.
     */
    public static boolean setVideoAdShowing(boolean b) {
        videoAdShowing = b;
        return b;
    }

    public static long setLastInteractionTime(long v) {
        lastInteractionTime = v;
        return v;
    }

    public static int setVideoStep(int v) {
        videoStep = v;
        return v;
    }

    public static long setLastVideoTime(long v) {
        lastVideoTime = v;
        return v;
    }

    public static String getVideoKey() {
        return videoKey;
    }

    public static boolean setVideoPlaying(boolean v) {
        videoPlaying = v;
        return v;
    }

    public static boolean setRewardGranted(boolean v) {
        rewardGranted = v;
        return v;
    }

    public static boolean setInteractionShowing(boolean v) {
        interactionShowing = v;
        return v;
    }

    public static RewardVideoListener getRewardListener() {
        return rewardListener;
    }

    public static long setRewardStartTime(long v) {
        rewardStartTime = v;
        return v;
    }

    public static boolean isRewardGranted() {
        return rewardGranted;
    }

    /**
     * Built once, on first call, for the Unity activity of that moment, then reused with only its
     * message changed; here it is called from the runnable that showRewardVideo posts to the UI
     * thread.
     */
    public static void showProgress(String msg){
        if(progressDialog== null){
            progressDialog = new ProgressDialog(Utils.getUnityActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Does nothing if showProgress has never run.
     */
    public static void dismissProgress(){
        if(progressDialog!= null){
            progressDialog.dismiss();
        }
    }

    public static AdCallback getAdCallback() {
        return adCallback;
    }

    public static String getRewardKey() {
        return rewardKey;
    }
}
