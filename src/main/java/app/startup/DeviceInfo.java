/*
 * Collects device identifiers at startup, settles on one persistent device id, starts the EventLog
 * analytics session with it, and later reports ad impressions through the same EventLog.
 * initDeviceInfo reads the IMEI, Android id and a MAC, then races the identifier SDK's OAID
 * callback against a five-second TimeoutTimer. Whichever finishes first builds the id through
 * resolveDeviceId and calls initEvent, and the guard flags turn the later call into a no-op. All
 * state lives in public static fields shared by the timer, the SDK listener and the main-thread
 * runnable, so initDeviceInfo must run before manualPostEvents or reportAdShow use appContext.
 */
package app.startup;

import ascribe.AscribeCallback;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.statistics.EventLog;
import com.ss.statistics.IFinishPostCallback;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class DeviceInfo {

    /**
     * Set true once an id has been chosen, either by the SDK callback or by the timer;
     * isIdTimedOut falls back to it before five seconds have passed.
     */
    public static boolean idRequestDone = false;

    public static Context appContext;
    public static String deviceId = "";
    public static String oaid = "";
    public static String macAddress = "";
    public static String androidId = "";
    public static String imei = "";
    /**
     * Wall-clock milliseconds at the start of initDeviceInfo; isIdTimedOut measures the
     * five-second window from here.
     */
    public static long initTime;
    /**
     * Lets initDeviceInfo run its body only once per process; later calls just log and return.
     */
    public static boolean initStarted;
    /**
     * Set before the main-thread post in initEvent, so the second of the timer and SDK paths
     * returns early; eventInited becomes true only after EventLog.init has returned.
     */
    public static boolean eventInitStarted;
    public static boolean eventInited;
    /**
     * Latest attribution result from EventLog, read at init and refreshed after an install or
     * launch postback succeeds.
     */
    public static boolean ascribed;
    /**
     * True once an install or launch postback has succeeded, though the install branch sets it
     * only when an ascribe callback was given.
     */
    public static boolean postbackReported;

    /**
     * Five-second fallback: if no OAID has arrived when it ends, it builds the id from the cache
     * or local identifiers instead; onTick is empty because only the end matters.
     */
    public static class TimeoutTimer extends CountDownTimer {
        public TimeoutCallback callback;

        public TimeoutTimer(long millisInFuture, long countDownInterval, TimeoutCallback callback) {
            super(millisInFuture, countDownInterval);
            this.callback = callback;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Acts only while oaid is still empty; when the SDK answered first, its listener has
            // already cancelled this timer and chosen the id.
            if (TextUtils.isEmpty(oaid)) {
                setIdRequestDone(true);
                // Passing false makes resolveDeviceId skip the OAID and use the cached id or
                // getDeviceId's local chain.
                deviceId = buildDeviceId(false, "");
                SharedPrefs.getInstance().putString("deviceid", deviceId);
                if (getCallback() != null) {
                    getCallback().onDeviceIdResolved(false, oaid);
                }
                // Because idRequestDone was set just above, isIdTimedOut returns true here, so
                // with a callback set onTimeout always follows onDeviceIdResolved.
                if (isIdTimedOut() && getCallback() != null) {
                    getCallback().onTimeout();
                }
            }
        }

        public TimeoutCallback getCallback() {
            return callback;
        }
    }

    /**
     * Receives the timer's outcome: the timer always passes resolved as false, and onTimeout is
     * called after onDeviceIdResolved.
     */
    public interface TimeoutCallback {
        void onDeviceIdResolved(boolean resolved, String oaid);

        void onTimeout();
    }

    /**
     * Only one timer is live at a time: startTimeout cancels any previous one, and cancelTimer
     * clears this field.
     */
    public static TimeoutTimer timeoutTimer;

    /**
     * The url, channel, version, userAgent and ascribeCallback are captured and forwarded
     * unchanged to initEvent by whichever path finishes first.
     */
    public static void initDeviceInfo(final Context context, final String url, final String channel, final String version, final String userAgent, final AscribeCallback ascribeCallback) {
        if (DeviceInfo.initStarted) {
            Utils.i("init arleady");
            return;
        }
        DeviceInfo.initStarted = true;

        DeviceInfo.initTime = System.currentTimeMillis();
        // The identifiers are read before the timer starts, so the timeout path's getDeviceId
        // already has the IMEI, Android id and MAC to fall back on.
        DeviceInfo.androidId = Settings.System.getString(context.getContentResolver(), "android_id");
        DeviceInfo.imei = getImei(context);
        DeviceInfo.macAddress = getMacByVersion(context);
        DeviceInfo.appContext = context;
        // A device already attributed in an earlier run is reported to the caller at once, without
        // waiting for a new postback.
        DeviceInfo.ascribed = EventLog.isAscribeDevice();
        if (DeviceInfo.ascribed && ascribeCallback != null) {
            ascribeCallback.onAscribeResult(true);
        }

        if (EventLog.isInstallPostSuccess()) {
            Utils.i("onInitResult cache adCfg=" + EventLog.getAdCfg());
        }

        // Started before the SDK call so that, if the listener never answers, initEvent still runs
        // after five seconds.
        DeviceInfo.startTimeout(new TimeoutCallback() {
            @Override
            public void onDeviceIdResolved(boolean resolved, String oaid) {
                Utils.i("DeviceId mn timeout=" + DeviceInfo.deviceId);
                initEvent(context, url, channel, version, userAgent, ascribeCallback);
            }

            @Override
            public void onTimeout() {
            }
        });

        MdidSdkHelper.InitSdk(context,
                true, new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean isSupported, IdSupplier supplier) {
                        // Cancelling first stops the timer from building a second, local id after
                        // this one.
                        DeviceInfo.cancelTimeout();
                        // A null supplier means no OAID, so the id comes from the cache or local
                        // identifiers, as on the timeout path.
                        if (supplier != null) {
                            DeviceInfo.oaid = supplier.getOAID();
                            Utils.i("OAID=" + DeviceInfo.oaid);
                            SharedPrefs.getInstance().putString("oaid", DeviceInfo.oaid);
                            // resolveDeviceId still prefers a cached id, so the OAID becomes the
                            // device id only on a device with nothing cached yet.
                            DeviceInfo.deviceId = DeviceInfo.buildDeviceId(true, supplier.getOAID());
                            Utils.i("DeviceId MdidSdk=" + DeviceInfo.deviceId);
                            SharedPrefs.getInstance().putString("deviceid", DeviceInfo.deviceId);
                        } else {
                            DeviceInfo.deviceId = DeviceInfo.buildDeviceId(false, "");
                            SharedPrefs.getInstance().putString("deviceid", DeviceInfo.deviceId);
                            Utils.i("DeviceId mn=" + DeviceInfo.deviceId);
                        }
                        DeviceInfo.setIdRequestDone(true);
                        // If the timer has already fired, eventInitStarted makes this call return
                        // early, so only the first path starts EventLog.
                        initEvent(context, url, channel, version, userAgent, ascribeCallback);
                    }

                });
    }

    public static boolean setIdRequestDone(boolean requestDone) {
        DeviceInfo.idRequestDone = requestDone;
        return requestDone;
    }

    public static String buildDeviceId(boolean oaidReady, String oaid) {
        return resolveDeviceId(oaidReady, oaid);
    }

    public static void cancelTimeout() {
        cancelTimer();
    }

    /**
     * Reads the id written by cacheDeviceId; an empty string means none has been stored yet.
     */
    public static String readCachedDeviceId() {
        return SharedPrefs.getInstance().getString("CACHE_DEVICE_ID_2_PHASE", "");
    }

    /**
     * Returns an empty string when there is no telephony service or the call throws, for instance
     * a SecurityException without the phone-state permission; a null from getDeviceId is passed
     * on.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "";
            }
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs a shell cat on the wlan0 address file and returns its first line trimmed, or null when
     * there is no line or the read fails.
     */
    public static String getWlan0MacByShell() {
        String macAddress = null;
        String line = "";
        try {
            Process process = Runtime.getRuntime().exec("cat " + "/sys/class/net/wlan0/address");
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(reader);

            // Breaks on the first non-null line, so at most one line is read.
            while (line != null) {
                line = input.readLine();
                if (line != null) {
                    macAddress = line.trim();
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Upper-cases the address from WifiInfo; a null manager or a failing call leaves wifiInfo null
     * and gives an empty string, while a null address is returned as is.
     */
    public static String getWifiMac(Context context) {
        if (context == null) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wifiInfo == null) {
            return "";
        }

        String wifiMac = wifiInfo.getMacAddress();
        if (!TextUtils.isEmpty(wifiMac)) {
            wifiMac = wifiMac.toUpperCase(Locale.ENGLISH);
        }
        return wifiMac;
    }

    /**
     * Looks for the interface named wlan0 (any case) and formats its hardware address as
     * colon-separated hex pairs, e.g. bytes 0x02 and 0xAB give 02:AB; %02X prints a negative byte
     * as its unsigned value.
     */
    public static String getWlanMacFromInterface() {
        String address = "";
        try {
            Enumeration<NetworkInterface> all
                    = NetworkInterface.getNetworkInterfaces();
            while (all.hasMoreElements()) {
                NetworkInterface networkInterface = all.nextElement();
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    stringBuilder.append(String.format("%02X:", mac[i]));
                }
                // Drops the trailing colon left by the loop; the check keeps an empty address from
                // failing in deleteCharAt.
                if (!TextUtils.isEmpty(stringBuilder)) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                return stringBuilder.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no wlan0 interface exists or the enumeration throws.
        return address;
    }

    /**
     * Chooses the read by SDK level: WifiInfo below 23, the shell read at exactly 23, and
     * NetworkInterface from 24; the shell path may return null.
     */
    public static String getMacByVersion(Context context) {
        int version = Build.VERSION.SDK_INT;
        String mac = "";
        if (version < 23) {
            mac = getWifiMac(context);
        } else if (version >= 23 && version < 24) {
            mac = getWlan0MacByShell();
        } else if (version >= 24) {
            mac = getWlanMacFromInterface();
        }
        return mac;
    }

    /**
     * 优先使用缓存的设备id，否则使用oaid或本机信息得到的id，并写入缓存
     */
    public static String resolveDeviceId(boolean oaidReady, String oaid) {
        // A non-empty cached id always wins, so the id stays stable across runs once any branch
        // has stored one. Otherwise, with oaidReady the OAID is used, or getDeviceId when the OAID
        // is empty. Example: empty cache, oaidReady true, empty oaid and a set IMEI give the IMEI,
        // which is then cached.
        String cachedDeviceId = readCachedDeviceId();
        String resolvedId;
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            resolvedId = cachedDeviceId;
        } else if (oaidReady) {
            resolvedId = TextUtils.isEmpty(oaid) ? getDeviceId() : oaid;
            // An empty result is not stored, so a later call can still try again.
            if (!TextUtils.isEmpty(resolvedId)) {
                cacheDeviceId(resolvedId);
            }
        } else {
            if (!TextUtils.isEmpty(cachedDeviceId)) {
                resolvedId = cachedDeviceId;
            } else {
                // 拿单设备获取出来的
                resolvedId = getDeviceId();
                cacheDeviceId(resolvedId);
            }
        }

        return resolvedId;
    }

    public static void cancelTimer() {
        CountDownTimer timer = timeoutTimer;
        if (timer != null) {
            timer.cancel();
            timeoutTimer = null;
        }
    }

    public static void startTimeout(TimeoutCallback callback) {
        cancelTimer();
        // 5000 ms in total with 1000 ms ticks; only onFinish does any work.
        timeoutTimer = new TimeoutTimer(5000, 1000, callback);
        timeoutTimer.start();
    }

    /**
     * True once five seconds have passed since initDeviceInfo, or earlier if an id was already
     * chosen; e.g. 3000 ms in, with idRequestDone still false, it gives false.
     */
    public static boolean isIdTimedOut() {
        if (System.currentTimeMillis() - initTime >= 5000) {
            return true;
        }
        return idRequestDone;
    }

    /**
     * Maps the ad type to a show event. Banner and native ads also get an ecpm event with the same
     * value and payload, plus a reportAdEcpm call. Types not listed leave the show event name
     * empty. The queued events are flushed with manualPostEvents at the end.
     */
    public static void reportAdShow(IAdStatisticsCallback.AdInfo adInfo) {
        String postbackEvent = "";
        String postbackEcpmEvent = "";

        switch (adInfo.getAdType()) {
            case AD_BANNER:
                postbackEvent = "pb_ad_banner_show";
                postbackEcpmEvent = "pb_ad_banner_ecpm";
                break;
            case AD_NATIVE:
                postbackEvent = "pb_ad_native_show";
                postbackEcpmEvent = "pb_ad_native_ecpm";
                break;
            case AD_INTERACTION:
                postbackEvent = "pb_ad_interaction_show";
                break;
            case AD_FULLVIDEO:
                postbackEvent = "pb_ad_fullvideo_show";
                break;
            case AD_REWARD:
                postbackEvent = "pb_ad_reward_show";
                break;
            case AD_SPLASH:
                postbackEvent = "pb_ad_splash_show";
                break;
        }

        Map<String, Object> extraPayload = new HashMap<>();
        extraPayload.put("ad_firm", adInfo.getAdFirm());
        extraPayload.put("ad_placement_id", adInfo.getPlacementId());
        extraPayload.put("ad_topon_placement_id", adInfo.getToponPlacementId());

        // eCPM is turned into hundredths and truncated, e.g. 12.345 becomes 1234.
        long eCpmInCents = (long) (adInfo.getEcpm() * 100.0);
        EventLog.addPostbackLogEvent(postbackEvent, eCpmInCents,
                extraPayload);

        if (!TextUtils.isEmpty(postbackEcpmEvent)) {
            EventLog.addPostbackLogEvent(postbackEcpmEvent,
                    eCpmInCents,
                    extraPayload);
            reportAdEcpm(adInfo);
        }
        manualPostEvents();
    }

    /**
     * Runs at most once per process. EventLog.init is posted to the main looper, and the runnable
     * reads the static id fields when it runs, not when it is posted.
     */
    public static void initEvent(final Context context,
                                 final String url,
                                 final String channel,
                                 final String version,
                                 final String userAgent,
                                 final AscribeCallback ascribeCallback) {
        if (eventInitStarted) {
            Utils.i("EventInit arleady");
            return;
        }
        Utils.i("EventInit:" + oaid + "," + deviceId);
        // Set before posting, so a second call that arrives before the runnable runs is still
        // rejected.
        eventInitStarted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventLog.init(context, url, channel,
                        androidId, imei, macAddress, oaid, deviceId, version, userAgent,
                        new IFinishPostCallback() {
                            @Override
                            public void onInitResult(boolean success, String adCfg) {
                                Utils.i("onInitResult adCfg=" + adCfg);
                            }

                            @Override
                            public void onPostSuccess(String eventName, long value) {
                                Utils.i("onPostSuccess:" + eventName);
                                // The install postback updates the attribution result only when a
                                // callback was given, and only then marks postbackReported; the
                                // launch postback marks it in either case.
                                if (TextUtils.equals(eventName, "pb_app_install")) {
                                    if (ascribeCallback != null) {
                                        DeviceInfo.ascribed = EventLog.isAscribeDevice();
                                        ascribeCallback.onAscribeResult(DeviceInfo.ascribed);

                                        DeviceInfo.postbackReported = true;
                                    }
                                } else if (TextUtils.equals(eventName, "pb_app_launch")) {
                                    DeviceInfo.postbackReported = true;
                                    DeviceInfo.ascribed = EventLog.isAscribeDevice();
                                    if (ascribeCallback != null) {
                                        ascribeCallback.onAscribeResult(DeviceInfo.ascribed);
                                    }
                                }
                            }

                            @Override
                            public void onAdConfigChange(String configInfo) {
                            }
                        });
                // Set on the main thread after EventLog.init returns.
                eventInited = true;
            }
        });
    }

    public static void reportAdEcpm(final IAdStatisticsCallback.AdInfo adInfo) {
    }

    /**
     * Passes appContext, which stays null until initDeviceInfo has run.
     */
    public static void manualPostEvents() {
        EventLog.manualPost(appContext);
    }

    /**
     * Falls back in order: IMEI, OAID, Android id, MAC, then a fresh random id; e.g. with no IMEI
     * and an OAID set, the OAID is returned.
     */
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        return generateDeviceId();
    }

    /**
     * Hashes a random UUID joined to a random long through StringHasher, then caches the result
     * and stores it in deviceId, so the next resolveDeviceId returns it from the cache.
     */
    public static String generateDeviceId() {
        UUID uuid = UUID.randomUUID();
        long longNumber = new Random().nextLong();
        String seedSource = uuid.toString() + "|" + String.valueOf(longNumber);
        String digest = StringHasher.hash(seedSource);
        cacheDeviceId(digest);
        deviceId = digest;
        return digest;
    }

    /**
     * Uses the same key that readCachedDeviceId reads; any later write replaces the stored id.
     */
    public static void cacheDeviceId(String deviceId) {
        SharedPrefs.getInstance().putString("CACHE_DEVICE_ID_2_PHASE", deviceId);
    }
}
