/*
 * Robolectric tests of DeviceInfo's startup reporting, run against a local EventLogServer stub
 * that records each posted body. DeviceInfo, EventLog and the retry loop keep static state, so
 * newProcess clears it, and start runs newProcess and then the application's onCreate to simulate
 * another launch. setUp points the app at the stub. tearDown restores the default URL and the
 * MdidSdkHelper stub's settings.
 */
package app.startup;

import static com.ss.fire.AppStartTest.logs;
import static com.ss.fire.RetryLoopTest.await;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import app.ads.AdManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.fire.unitybridge.MainActivity;
import com.ss.fire.SmoSdkApplication;
import com.ss.fire.utils.Utils;
import com.ss.lib_ads.IAdStatisticsCallback.AdImpression;
import com.ss.lib_ads.IAdStatisticsCallback.AdInfo;
import com.ss.lib_ads.IAdStatisticsCallback.AdType;
import com.ss.statistics.EventLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import stubs.server.EventLogServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * The same application object is reused; start calls onCreate on it again to simulate each
     * launch.
     */
    SmoSdkApplication app = (SmoSdkApplication) RuntimeEnvironment.getApplication();
    EventLogServer server;

    /** Clears what a new process would not have; stops the retry loop (no cloud config here). */
    static void newProcess() {
        DeviceInfo.initStarted = DeviceInfo.eventInitStarted = DeviceInfo.eventInited = false;
        DeviceInfo.idRequestDone = DeviceInfo.ascribed = DeviceInfo.postbackReported = false;
        DeviceInfo.deviceId = DeviceInfo.oaid = DeviceInfo.imei = DeviceInfo.androidId = DeviceInfo.macAddress = "";
        DeviceInfo.cancelTimer();
        EventLog.url = null;
        EventLog.device = null;
        EventLog.callback = null;
        EventLog.queue.clear();
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.retryRunnable);
    }

    void start() {
        newProcess();
        app.onCreate();
        // onCreate schedules a new retry round, so the runnable must be removed after the launch
        // as well as before it.
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.retryRunnable);
    }

    @Before
    public void setUp() throws Exception {
        server = new EventLogServer("mi");
        // This is set before any launch, so EventLog.init receives the stub's URL.
        SmoSdkApplication.eventLogUrl = server.url();
        newProcess();
    }

    @After
    public void tearDown() {
        server.stop();
        SmoSdkApplication.eventLogUrl = "https://event-log.example/event_log/index";
        MdidSdkHelper.deviceOaid = null;
        MdidSdkHelper.answerDelayMillis = 0;
        newProcess();
    }

    @Test
    public void startPostsInstallThenLaunch() throws Exception {
        // A new user agrees, is asked for the phone state and grants it; the next start posts.
        MainActivity main = PrivacyDialogHelperTest.launchAndAgree();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        MdidSdkHelper.deviceOaid = "oaid-1";
        start();
        // The post is answered on another thread and then handed to the main looper, so the test
        // waits for DeviceInfo's lib_ads log of the ascribe result.
        await(() -> logs("lib_ads").contains("isAscribe=true"));
        JSONObject post = server.posts.get(0);
        assertEquals("pb_app_install", post.getString("event"));
        // With an OAID available, the device id equals it.
        assertEquals("oaid-1", post.getString("device_id"));
        assertEquals("oaid-1", post.getString("oaid"));
        assertEquals("mi", post.getString("channel"));
        assertEquals("1.00.00", post.getString("version"));
        assertEquals(new WebView(app).getSettings().getUserAgentString(), post.getString("user_agent"));
        assertTrue(DeviceInfo.ascribed);

        // Second launch: the install flag is now cached, so the start post is pb_app_launch.
        start();
        await(() -> logs(Utils.TAG).contains("onPostSuccess:pb_app_launch"));
        assertEquals(2, server.posts.size());
        assertEquals("pb_app_launch", server.posts.get(1).getString("event"));
        // Ad-show postbacks are posted once the event log is set up.
        DeviceInfo.reportAdShow(new AdInfo(AdType.AD_BANNER, "xiaomi", "b", "", 0.5));
        // reportAdShow queues a show postback and an ecpm postback, and both get sent, which
        // leaves four posts and an empty queue.
        await(() -> server.posts.size() == 4);
        // An ecpm of 0.5 becomes the value 50, that is, the amount in hundredths.
        assertTrue(server.posts.stream().anyMatch(p -> p.optString("event").equals("pb_ad_banner_ecpm") && p.optLong("value") == 50));
        assertTrue(EventLog.queue.isEmpty());
    }

    @Test
    public void deviceIdRules() throws Exception {
        // No MSA answer within 5 s: the timer builds the fallback id (IMEI first) and reports.
        PermissionPrefs.savePermissionCompleted(app, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("imei-1");
        MdidSdkHelper.deviceOaid = "late";
        // The stub answers after 8000 ms, past the 5 s timer, so the fallback path builds the id
        // first.
        MdidSdkHelper.answerDelayMillis = 8000;
        start();
        // 4999 ms is one short of the timer, so there is no id yet; the next millisecond fires it.
        ShadowLooper.idleMainLooper(4999, MILLISECONDS);
        assertEquals("", DeviceInfo.deviceId);
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        await(() -> logs(Utils.TAG).contains("onPostSuccess:pb_app_install"));
        assertEquals("imei-1", server.posts.get(0).getString("device_id"));
        // The late OAID does not replace the cached id.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertEquals("late", DeviceInfo.oaid);
        assertEquals("imei-1", DeviceInfo.deviceId);

        // Without OAID: IMEI, android id, MAC, then a random hashed id, each cached.
        DeviceInfo.oaid = "";
        DeviceInfo.androidId = "aid";
        DeviceInfo.macAddress = "mac";
        // The call comes before each build so the earlier result is not returned from the cache,
        // and each step shows the next fallback.
        DeviceInfo.cacheDeviceId("");
        assertEquals("imei-1", DeviceInfo.buildDeviceId(false, ""));
        DeviceInfo.imei = "";
        DeviceInfo.cacheDeviceId("");
        assertEquals("aid", DeviceInfo.buildDeviceId(false, ""));
        DeviceInfo.cacheDeviceId("");
        assertEquals("aid", DeviceInfo.buildDeviceId(true, "")); // an empty OAID (limited tracking)
        DeviceInfo.androidId = "";
        DeviceInfo.cacheDeviceId("");
        assertEquals("mac", DeviceInfo.buildDeviceId(false, ""));
        DeviceInfo.macAddress = "";
        DeviceInfo.cacheDeviceId("");
        String random = DeviceInfo.buildDeviceId(false, "");
        // The random id is 32 lowercase hex digits, and once it is cached, later builds return the
        // same one.
        assertTrue(random.matches("[0-9a-f]{32}"));
        assertEquals(random, DeviceInfo.readCachedDeviceId());
        assertEquals(random, DeviceInfo.buildDeviceId(false, ""));
    }

    static List<String> queued() {
        // Renders each queued event as its name and value, the form the list assertions compare.
        return EventLog.queue.stream().map(e -> e.optString("event") + " " + e.optLong("value")).collect(Collectors.toList());
    }

    @Test
    public void adShowsBecomePostbacks() {
        DeviceInfo.reportAdShow(new AdInfo(AdType.AD_BANNER, "xiaomi", "b", "", 1.239));
        DeviceInfo.reportAdShow(new AdImpression(AdType.AD_REWARD, "xiaomi", "r", "", 2));
        // A banner queues a show and an ecpm postback, where 1.239 gives 123, so the part below a
        // hundredth is dropped, not rounded. A reward queues only a show, where 2 gives 200.
        assertEquals(List.of("pb_ad_banner_show 123", "pb_ad_banner_ecpm 123", "pb_ad_reward_show 200"), queued());

        // A splash shown by the ad SDK reaches DeviceInfo through the app's statistics callback.
        EventLog.queue.clear();
        // The splash needs a set-up MainActivity to show in.
        Robolectric.buildActivity(MainActivity.class).setup();
        AdManager.showSplash();
        ShadowLooper.idleMainLooper();
        // AdStatistics reports an ecpm of 0, so the splash show carries the value 0.
        assertEquals(List.of("pb_ad_splash_show 0"), queued());
    }
}
