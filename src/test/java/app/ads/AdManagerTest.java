/*
 * Robolectric tests of AdManager's interstitial, rewarded-video and splash flows. They run against
 * a set-up MainActivity and idle the main looper by hand. start clears the shared statics, agrees
 * to privacy, brings up the activity, initializes ads and records every AdCallback result in got.
 * reset runs again after each test, because all the state it clears is static and would leak into
 * the next test. close presses the positive button of the latest dialog to dismiss an ad or a
 * video.
 */
package app.ads;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;

import app.callback.AdCallback;
import app.sdk.AdSdk;
import app.startup.*;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.AppStartTest;
import com.ss.fire.SmoSdkApplication;
import com.ss.lib_ads.utils.ActivityUtils;
import com.ss.statistics.EventLog;
import com.unity3d.player.UnityPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    MainActivity activity;
    /**
     * Entries read "true key", "false key" or "closed key", in the order the callback fires, so
     * the tests can assert the exact sequence.
     */
    List<String> got = new ArrayList<>();

    @Before
    public void start() {
        reset();
        PermissionPrefs.savePrivacyAgreed();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SmoSdkApplication.initAd("", "mi"); // the retry loop's step once agreed
        AdHelper.init(activity.getApplication());
        AdManager.setAdCallback(new AdCallback() {
            public void onAdResult(boolean ok, String key) { got.add(ok + " " + key); }
            public void onAdClosed(String key) { got.add("closed " + key); }
            public void onAdClicked(String key) {}
            public void onError(String key) {}
        });
    }

    @After
    public void reset() {
        // no retry round (cloud config fetch) while the clock runs
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.retryRunnable);
        SmoSdkApplication.adInitialized = false;
        AdSdk.instance = null;
        ActivityUtils.topActivity = null;
        ActivityUtils.application = null;
        UnityPlayer.currentActivity = null;
        PermissionPrefs.noAdToken = "";
        EventLog.queue.clear();
        AdManager.lastInteractionTime = 0;
        AdManager.interactionShowing = AdManager.videoPlaying = AdManager.rewardGranted = false;
        AdManager.videoRetryCount = 0;
        AdManager.progressDialog = null;
        AdManager.adCallback = null;
    }

    static void close() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    @Test
    public void interstitialShownThenThrottled() {
        AdManager.showInteractionAd();
        idleMainLooper();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing() && AdManager.interactionShowing);
        assertTrue(AppStartTest.logs("SmoSdk").contains("reportEvent apad"));
        close();
        assertFalse(AdManager.interactionShowing);
        // This request comes right after the first ad, inside the throttle interval, so no new
        // dialog appears and the latest one is still the closed ad.
        AdManager.showInteractionAd();
        idleMainLooper();
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void interstitialDroppedWhileOpenThenPreloadedAdShownAtOnceAndNotAgainOnceClosed() {
        AdManager.showInteractionAd();
        idleMainLooper();
        AdManager.lastInteractionTime = 0; // the interval has passed (the throttle reads the real clock)
        Dialog first = ShadowDialog.getLatestDialog();
        // A request while an interstitial is open is dropped, so the latest dialog is still the
        // first one.
        AdManager.showInteractionAd();
        assertSame(first, ShadowDialog.getLatestDialog());
        close();
        ActivityUtils.topActivity = null; // the next preload fails
        AdManager.showInteractionAd(); // no looper run: the pendingAd is shown
        // The new dialog appears before the looper runs, so it must come from an ad that was
        // already loaded, not from a new load.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleMainLooper();
        close();
        AdManager.lastInteractionTime = 0;
        AdManager.showInteractionAd();
        idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the closed ad is not shown again
    }

    @Test
    public void interstitialLoadErrorClearsLoadingAndShowWhileLoadingShownOnArrival() {
        ActivityUtils.topActivity = null; // the load has no activity
        AdManager.showInteractionAd();
        idleMainLooper();
        assertTrue(AppStartTest.logs("SmoSdk").toString().contains("插屏onAdLoadError:"));
        ActivityUtils.topActivity = activity;
        AdManager.lastInteractionTime = 0;
        // This preload runs with the activity restored. The request that follows therefore finds a
        // load in progress and must show the ad when it arrives, which proves the earlier error
        // did not leave the loading state set.
        AdSdk.getInstance().interstitialAdManager.loadAd(activity, "u", false); // a preload
        AdManager.showInteractionAd();
        idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void interstitialRequestedDuringFirstPreloadHearsItsShow() {
        // A show requested while the first preload is still pending must still show the ad and set
        // interactionShowing once it loads.
        AdSdk.getInstance().interstitialAdManager.loadAd(activity, "u", false);
        AdManager.showInteractionAd();
        idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && AdManager.interactionShowing);
    }

    @Test
    public void rewardGrantedThenClosedGivesTrue() {
        AdManager.showRewardVideo("key");
        assertTrue(AdManager.progressDialog.isShowing());
        // The progress dialog is up before any looper work. Five idle seconds let the video load
        // and grant the reward, so closing yields closed then true, with the progress dialog gone.
        idleMainLooper(5, SECONDS);
        close();
        assertEquals(List.of("closed key", "true key"), got);
        assertFalse(AdManager.progressDialog.isShowing());
    }

    @Test
    public void rewardThirdCallWhilePlayingPlaysAndEarlyCloseGivesFalse() {
        // With a video marked as playing, the first two calls answer false at once and the third
        // plays. Closing after one second, before any reward, gives closed then false.
        AdManager.videoPlaying = true;
        AdManager.showRewardVideo("a");
        AdManager.showRewardVideo("a");
        AdManager.showRewardVideo("a");
        idleMainLooper(1, SECONDS);
        close();
        assertEquals(List.of("false a", "false a", "closed a", "false a"), got);
    }

    @Test
    public void rewardLoadErrorGivesFalse() {
        ActivityUtils.topActivity = null; // the load has no activity
        // rewardKey is set by hand because the call goes to AdSdk directly, bypassing
        // AdManager.showRewardVideo, yet the listener reports under that key.
        AdManager.rewardKey = "k";
        AdSdk.getInstance().showRewardVideo("reward", null, AdManager.getRewardListener());
        idleMainLooper();
        assertEquals(List.of("false k"), got);
    }

    @Test
    public void splashShownThenDismissedAndNotShownWhenAdsOff() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdManager.showSplash();
        idleMainLooper();
        // The splash adds one view to the content frame: two children while it shows, and one
        // again after the three-second dismissal.
        assertEquals(2, content.getChildCount());
        assertTrue(AppStartTest.logs("SmoSdk").contains("onAdShow:0.0"));
        idleMainLooper(3, SECONDS);
        assertEquals(1, content.getChildCount());
        // Writes the V_NO_AD value that ControlHelper would store from cloud config, hashed from
        // the package name and a suffix, after which a splash adds no view.
        activity.getSharedPreferences(PermissionPrefs.prefsName, 0).edit()
                .putString("V_NO_AD", StringHasher.hash(activity.getPackageName() + "NO_AD_TRUE")).commit();
        AdManager.showSplash();
        // This is checked with no looper run, so the splash is refused synchronously.
        assertEquals(1, content.getChildCount());
    }
}
