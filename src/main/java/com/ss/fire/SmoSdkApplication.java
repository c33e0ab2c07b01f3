/*
 * Application entry point that loads a native library, passes context attach and creation to
 * native code, and, in the main process only, wires ad statistics, device info, analytics and a
 * retry loop. onCreate calls scheduleRetry, whose retryRunnable keeps calling initAd and
 * fetchCloudConfigThrottled on the main handler, growing the delay by 100 ms each round until the
 * ad SDK has been started and one cloud config response has succeeded. The static helpers share
 * static state (instance, channelId, flags, timestamps), so getInstance works only after onCreate
 * assigns instance. Activity lifecycle callbacks count started activities to detect foreground and
 * background switches.
 */
package com.ss.fire;

import ascribe.AscribeCallback;

import app.startup.AdHelper;
import app.startup.AppUtil;
import app.startup.DeviceInfo;
import app.startup.PermissionPrefs;
import app.startup.SharedPrefs;

import app.sdk.AdInitCallback;
import app.sdk.AdSdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.utils.ControlHelper;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.utils.LogUtils;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class SmoSdkApplication extends Application {

    public static SmoSdkApplication instance;
    public static Context appContext;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    static {
        // Loads the library that must supply the native methods declared below; it runs when the
        // class is initialized, before any of them is called.
        System.loadLibrary("unity-core");
    }

    /**
     * Started but not yet stopped activities; 0 means no activity is visible.
     */
    public int activityCount = 0;      //启动的Activity个数

    //最后的活跃时间
    public static long lastActiveTime=0;

    public static long initTime = 0;

    /**
     * Handler() binds to the looper of the thread that initializes this class; scheduleRetry and
     * retryRunnable post to it.
     */
    public static Handler mainHandler = new Handler();
    /**
     * Empty until onCreate reads it in the main process; each retry round passes whatever value it
     * holds then.
     */
    public static String channelId="";

    /**
     * Server settings: where the cloud config files and the event log live. A run may point them
     * at another host before the application is created.
     */
    public static String cloudConfigUrl = "https://cloud-config.example/";
    public static String eventLogUrl = "https://event-log.example/event_log/index";
    public static boolean adInitialized = false;

    /**
     * Milliseconds before the next retry; the first post waits 500, then each unfinished round
     * adds 100, giving waits of 500, 600, 700 and so on.
     */
    public static long retryDelay = 500L;

    /**
     * Reschedules itself until adInitialized is true, which only happens once privacy agreement is
     * stored, and the cloud config is loaded. Until then, each run retries what is not done yet.
     */
    public static Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!SmoSdkApplication.isAdInitialized()) {
                SmoSdkApplication.initAd("", SmoSdkApplication.getChannelId());
            }
            SmoSdkApplication.fetchCloudConfig();
            // cloudConfigLoaded is set later on the OkHttp callback thread, so this round usually
            // still sees it false and reschedules.
            if (!SmoSdkApplication.isAdInitialized() || !SmoSdkApplication.cloudConfigLoaded) {
                SmoSdkApplication.increaseRetryDelay(100);  //增加重试时间, 再次尝试
                SmoSdkApplication.getMainHandler().postDelayed(this, SmoSdkApplication.getRetryDelay());
            }
        }
    };

    //上次下载云控配置文件的时间
    public static long lastCloudConfigTime=0;

    /**
     * Becomes true on the first successful response; after that fetchCloudConfigThrottled does
     * nothing and the loop can stop.
     */
    public static boolean cloudConfigLoaded=false;

    //触发首次初始化广告数据的接口
    public static void initAd(String adCfg, String chanId) {
        // Nothing is initialized without the stored privacy agreement ("is_privacy_agree"), so the
        // retry loop keeps running until the user agrees.
        boolean result = SharedPrefs.getInstance().getBoolean("is_privacy_agree",false);
        LogUtils.d("adCfg:" + adCfg + ",channel:" + chanId + ", agree:" + result);
        if(result) {
            // Set before the init result is known, so a failing init is not retried.
            adInitialized = true;
            // The init result is only logged and both callbacks only log, so neither outcome
            // changes any flag here.
            LogUtils.d("InitAd1 adCfg:" + adCfg + ",channel:" + chanId + ",ret=" + AdSdk.getInstance().init(SmoSdkApplication.getInstance(), null, new AdInitCallback() {
                @Override
                public void onInitSuccess() {
                    LogUtils.d("init success");
                }

                @Override
                public void onInitFail(String errMsg) {
                    LogUtils.d("init fail:" + errMsg);
                }
            }));
        }else{
            LogUtils.d("InitAd adCfg:" + adCfg + ",channel:" + chanId + ", not agree");
        }
    }

    /**
     * Forwards adMode to the native SetConfig; onCreate calls SetConfig directly with 1.
     */
    public void applyConfig(int adMode) {
        SetConfig(adMode);
    }

    /**
     * First run of retryRunnable comes after retryDelay, 500 ms unless it was changed before.
     */
    public static void scheduleRetry() {
        mainHandler.postDelayed(retryRunnable, retryDelay);
    }

    public static String getChannelId() {
        return channelId;
    }

    public static boolean isAdInitialized() {
        return adInitialized;
    }

    public static void fetchCloudConfig() {
        fetchCloudConfigThrottled();
    }

    public static long getRetryDelay() {
        return retryDelay;
    }

    /**
     * Adds delta and returns the new delay; the retry loop always passes 100.
     */
    public static long increaseRetryDelay(long delta) {
        return retryDelay += delta;
    }

    /**
     * Returns its argument unchanged; called when the last started activity stops.
     */
    public static long setLastActiveTime(long activeTime) {
        lastActiveTime = activeTime;
        return activeTime;
    }

    //每隔1.5秒获取一次云控配置
    public static void fetchCloudConfigThrottled() {
        if(!cloudConfigLoaded){
            // Starts at most one download per 1500 ms; lastCloudConfigTime starts at 0, so the
            // first call passes. With retries at 500, 1100, 1800 and 2600 ms, a download starts at
            // 500, the next two are skipped (600 and 1300 ms later) and 2600 starts another (2100
            // ms later).
            if ((System.currentTimeMillis() - lastCloudConfigTime) >= 1500) {
                lastCloudConfigTime = System.currentTimeMillis();
                // File name comes from the package name, for example package a.b gives e_a.b.json,
                // appended to cloudConfigUrl.
                String cfg = "e_" + getInstance().getPackageName() + ".json";
                downloadCloudConfig(getInstance().getApplicationContext(), channelId, cfg);
            }
        }
    }

    public static void downloadCloudConfig(final Context context, final String chanId, String fileName) {
        final String httpsUrl = cloudConfigUrl+fileName;
        LogUtils.d("getEcpmCloudCfg:"+httpsUrl);
        // FORCE_NETWORK skips the HTTP cache so each attempt asks the server.
        Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(httpsUrl).build();

        // A new client per call; enqueue runs the callbacks on an OkHttp background thread, not
        // the main thread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d("E Ex:"+e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // Set before the body is read, so the config counts as loaded even if
                        // reading or handleCloudConfig throws; the catch below only logs.
                        cloudConfigLoaded=true;
                        String result = response.body().string();
                        ControlHelper.getInstance().handleCloudConfig(context, chanId, result);
                    } else {
                        if (response.code() == 404) {
                            LogUtils.d("E:404");
                        }
                        // A non-success response only closes the body and leaves the flag false,
                        // so a later throttled round tries again.
                        response.close();
                    }
                } catch (Exception e) {
                    LogUtils.d("E Ex1:"+e.toString());
                }
            }
        });
    }

    /**
     * These come from the unity-core library; the two-argument onCreate is an overload separate
     * from the lifecycle onCreate().
     */
    private native void attachBContext(Context context);
    private native void onCreate(Application app, AssetManager assets_mgr);
    private native void SetConfig(int adMode);

    /**
     * Assigned in attachBaseContext, so it is available earlier than getInstance.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static SmoSdkApplication getInstance() {
        return instance;
    }

    public final void disableHiddenApiWarning() {
        // 适配安卓9的隐藏api限制
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            // Reads the current ActivityThread by reflection and sets its mHiddenApiWarningShown
            // field to true; any reflection failure is printed and ignored.
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);// 解除私有限制
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);// 解除私有限制
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers callbacks that record the current activity name, count started activities to spot
     * foreground and background switches, and pass MainActivity resume and pause on to Utils.
     */
    public final void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                String className = activity.getClass().getName();
                Utils.setCurrentActivity(className);
                Utils.i("onActivityStarted:" + activityCount + " activity=" + activity + " className=" + className);
                // A count of 0 before the increment means nothing was visible, so this start
                // brings the app to the foreground.
                if (activityCount == 0) {
                    //从后台切到前台
                    Utils.i("切到前台");
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                String className = activity.getClass().getName();
                Utils.setCurrentActivity(className);
                Utils.i("onActivityResumed:" + className + "," + MainActivity.class.getCanonicalName());
                // Matches by full class name, ignoring case, so only MainActivity itself triggers
                // onMainActivityResume.
                if (className.equalsIgnoreCase(MainActivity.class.getCanonicalName())) {
                    Utils.onMainActivityResume();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Utils.i("onActivityStopped:" + activityCount + " activity=" + activity);
                activityCount--;
                // Clamped so a stop with no matching start cannot leave the count negative.
                if (activityCount<0) {
                    activityCount = 0;
                }

                if (activityCount==0) {
                    //从前台切到后台
                    Utils.i("切到后台");
                    // The moment the app went to the background becomes the last active time.
                    setLastActiveTime(Utils.getCurTime());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Utils.i("onActivityPaused:" + activity);
                // Unlike onActivityResumed this compares simple names, so any activity class named
                // MainActivity, in any package, matches.
                if (activity.getClass().getSimpleName().equalsIgnoreCase(MainActivity.class.getSimpleName())) {
                    Utils.onMainActivityPause();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Native attach runs right after the base context is set, before appContext is stored and
        // before MultiDex.install.
        attachBContext(base);

        appContext = base;
        // Secondary dex files must be installed here, before classes from them are used.
        MultiDex.install(base);//分包安装，解决65535问题
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native init runs before instance is assigned, so getInstance still returns null during
        // this call.
        onCreate(this, getAssets());
        disableHiddenApiWarning();
        // Must be set before scheduleRetry, since initAd and fetchCloudConfigThrottled call
        // getInstance.
        instance = this;
        lastActiveTime = Utils.getCurTime();
        registerLifecycleCallbacks();

        SetConfig(1); //配置SDK的相关参数

        // 只在主进程中初始化
        if (!AppUtil.getProcessName(this).equals(getPackageName())) {
            return;
        }
        // Only onAdShow acts, reporting the impression through DeviceInfo; all other events are
        // ignored.
        AdSdk.getInstance().setAdStatisticsCallback(new IAdStatisticsCallback() {
            @Override
            public void onAdLoaded(IAdStatisticsCallback.AdImpression adImpression) {

            }

            @Override
            public void onAdShow(IAdStatisticsCallback.AdImpression adImpression) {
                DeviceInfo.reportAdShow(adImpression);
            }

            @Override
            public void onAdClicked(IAdStatisticsCallback.AdImpression adImpression) {

            }

            @Override
            public void onAdClosed(IAdStatisticsCallback.AdImpression adImpression) {

            }

            @Override
            public void onAdRewarded(IAdStatisticsCallback.AdImpression adImpression) {

            }

            @Override
            public void onAdFailed(IAdStatisticsCallback.AdImpression adImpression) {

            }
        });

        channelId = Utils.getChannelId(this);
        // Without completed permissions, device info is not set up during this launch.
        if (PermissionPrefs.isPermissionCompleted(this.getApplicationContext())) {
            // A WebView is created only to read the default user agent, then destroyed; this
            // requires the main thread, where onCreate runs.
            WebView webView = new WebView(this);
            String ua = webView.getSettings().getUserAgentString();
            webView.destroy();

            //在用户设置完权限后获取设备ID
            DeviceInfo.initDeviceInfo(this.getApplicationContext(), eventLogUrl, channelId, "1.00.00", ua, new AscribeCallback() {
                @Override
                public void onAscribeResult(boolean isAscribe) {
                    LogUtils.i("isAscribe="+isAscribe);
                }
            });
        }

        //定时初始化冷启动和模版广告的接口，帮助快速获得初始数据
        scheduleRetry();

        String umengKey = Utils.getUMengKey();
        // Checked through PermissionPrefs.isPrivacyAgreed, while initAd reads the is_privacy_agree
        // flag from SharedPrefs; agreement starts full analytics and AdHelper, otherwise only
        // preInit runs.
        if(PermissionPrefs.isPrivacyAgreed()){
            Utils.i("app channel="+channelId+" umeng="+umengKey);
            UMConfigure.init(this, umengKey, channelId, UMConfigure.DEVICE_TYPE_PHONE, null);
            // Analytics logging is turned off right after init.
            UMConfigure.setLogEnabled(false);

            AdHelper.init(this);
        }else{
            // 获取友盟所需信息, preInit 只是获取一些信息, 不会初始化 SDK
            UMConfigure.preInit(this, umengKey, channelId);
        }
    }
}
