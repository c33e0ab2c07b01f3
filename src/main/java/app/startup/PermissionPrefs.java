/*
 * Keeps startup consent state in SharedPrefs: privacy agreement, permission completion, the last
 * permission-refusal time and an ad type. It also decides whether ads are on, from a separately
 * named preferences file.
 */
package app.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.fire.SmoSdkApplication;
import com.ss.fire.utils.Utils;

/**
 * 权限相关SP管理
 */
public final class PermissionPrefs {
    public static String prefsName = "6693eb36db0ca6701a216bd2839cd0a7";
    /**
     * Filled lazily by isAdAllowed and kept for the life of the process.
     */
    public static String noAdToken = "";

    public static void savePermissionCompleted(Context context, boolean completed) {
        SharedPrefs.getInstance().putBoolean("is_permission_completed", completed);
    }

    //判断是否开启广告（true:开启 false：不开启）
    public static boolean isAdAllowed() {
        Context context = SmoSdkApplication.getInstance();
        // Ads are off only when V_NO_AD holds the hash of the package name plus NO_AD_TRUE,
        // compared ignoring case; an empty or different value leaves them on.
        if (noAdToken.isEmpty()) {
            noAdToken = StringHasher.hash(context.getPackageName() + "NO_AD_TRUE");
        }
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String configNoAd = prefs.getString("V_NO_AD", "");
        return !noAdToken.equalsIgnoreCase(configNoAd);
    }

    public static int getAdType() {
        return SharedPrefs.getInstance().getInt("sp_key_ad_a", 0);
    }

    public static long getPermissionRefuseTime() {
        return SharedPrefs.getInstance().getLong("sp_key_permission_refuse_time", -1L);
    }

    /**
     * 用户拒绝权限后，30分钟后才再次询问
     */
    public static boolean canRequestPermissionAgain() {
        // The window is 30 * 60 * 1000 = 1,800,000 ms, and abs also counts a clock that was set
        // back. With no refusal stored, the default -1 makes diff roughly the current time, so
        // asking is allowed.
        long lastRefuseTime = getPermissionRefuseTime();
        long diff = Math.abs((System.currentTimeMillis() - lastRefuseTime));
        boolean ret = diff > 30 * 60 * 1000;
        Utils.i("isCanRequestPermissionForTime diff=" + diff + ",lastRefuseTime=" + lastRefuseTime + ",currentTimeMillis()=" + System.currentTimeMillis() + ",ret=" + ret);
        return ret;
    }

    public static boolean isPrivacyAgreed() {
        return SharedPrefs.getInstance().getBoolean("is_privacy_agree", false);
    }

    public static boolean isPermissionCompleted(Context context) {
        return SharedPrefs.getInstance().getBoolean("is_permission_completed", false);
    }

    public static void saveAdType(int adType) {
        SharedPrefs.getInstance().putInt("sp_key_ad_a", adType);
    }

    public static void savePermissionRefuseTime() {
        SharedPrefs.getInstance().putLong("sp_key_permission_refuse_time", System.currentTimeMillis());
    }

    public static void savePrivacyAgreed() {
        SharedPrefs.getInstance().putBoolean("is_privacy_agree", true);
    }
}
