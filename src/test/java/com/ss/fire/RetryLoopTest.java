/*
 * Runs the application's retry loop against a CloudConfigServer that serves files from a temporary
 * folder. Before consent, each run logs not agree and waits longer. After consent, the ad SDK is
 * initialised once, and the loop keeps fetching the cloud config until a download succeeds.
 * fetchCloudConfig is also called directly to check its 1.5 second throttle, its error logs and
 * that it stops after a success. All of this loop state is static, so reset restores it before and
 * after each test and cancels any pending run.
 */
package com.ss.fire;

import static com.ss.fire.AppStartTest.logs;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.ads.AdManager;
import app.sdk.AdSdk;
import app.startup.PermissionPrefs;
import app.startup.StringHasher;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.CloudConfigServer;

@RunWith(RobolectricTestRunner.class)
public class RetryLoopTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    CloudConfigServer server;

    static void reset(String url) {
        SmoSdkApplication.cloudConfigUrl = url;
        SmoSdkApplication.adInitialized = SmoSdkApplication.cloudConfigLoaded = false;
        // The first run comes 500 ms after scheduling and the second 600 ms after that, so the
        // delay grows between runs.
        SmoSdkApplication.retryDelay = 500;
        SmoSdkApplication.lastCloudConfigTime = 0;
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.retryRunnable);
        PermissionPrefs.noAdToken = "";
        AdSdk.instance = null;
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudConfigServer(folder.getRoot());
        reset(server.url());
        SmoSdkApplication.scheduleRetry(); // as onCreate did, now from the reset state
    }

    @After
    public void tearDown() {
        server.stop();
        reset("https://cloud-config.example/");
    }

    /** Drives the main looper until done holds (network answers come from other threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds of real time, since the answers do not follow the looper's
        // clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // After idling the looper, the short sleep gives the HTTP threads time to answer and
            // post back.
            Thread.sleep(10);
        }
    }

    static long count(String tag, String part) {
        return logs(tag).stream().filter(m -> m.contains(part)).count();
    }

    @Test
    public void retriesUntilConsentThenInitsAdsOnce() throws Exception {
        // This reaches the first run at 500 ms, while the further 599 ms stops 1 ms short of the
        // second run.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        ShadowLooper.idleMainLooper(599, MILLISECONDS);
        assertEquals(1, count("lib_ads", "not agree"));
        ShadowLooper.idleMainLooper(1, MILLISECONDS); // second run 600 ms after the first
        assertEquals(2, count("lib_ads", "not agree"));

        PermissionPrefs.savePrivacyAgreed();
        // After consent, later runs initialise the ad SDK and log no further not agree.
        ShadowLooper.idleMainLooper(10_000, MILLISECONDS);
        assertEquals(2, count("lib_ads", "not agree"));
        assertTrue(SmoSdkApplication.adInitialized && AdSdk.getInstance().initialized);
        assertTrue(logs("lib_ads").contains("init success"));
        // No config file yet, so no download succeeds: the loop goes on until one does.
        assertTrue(SmoSdkApplication.getMainHandler().hasCallbacks(SmoSdkApplication.retryRunnable));
        Files.copy(Path.of("stubs/cloud-config/e_com.gquan.cnslm.mi.json"), folder.getRoot().toPath().resolve("e_com.gquan.cnslm.mi.json"));
        // Moving the last fetch time back 1.5 s lifts the throttle, so the next run requests the
        // file instead of skipping.
        SmoSdkApplication.lastCloudConfigTime -= 1500;
        ShadowLooper.idleMainLooper(2_000, MILLISECONDS);
        await(() -> SmoSdkApplication.cloudConfigLoaded);
        // Once the config is loaded the loop no longer reschedules itself. Across all the runs,
        // AdSdk init was logged only once.
        ShadowLooper.idleMainLooper(10_000, MILLISECONDS);
        assertFalse(SmoSdkApplication.getMainHandler().hasCallbacks(SmoSdkApplication.retryRunnable));
        assertEquals(1, count(Utils.TAG, "AdSdk init"));
    }

    @Test
    public void downloadedConfigCanTurnAdsOff() throws Exception {
        Context app = SmoSdkApplication.getInstance();
        // Only the mi section of the file is stored, so V_X from the other section is dropped.
        String off = StringHasher.hash(app.getPackageName() + "NO_AD_TRUE");
        Files.writeString(folder.getRoot().toPath().resolve("e_com.gquan.cnslm.mi.json"),
                "{\"mi\":{\"V_NO_AD\":\"" + off + "\"},\"other\":{\"V_X\":\"1\"}}");
        ShadowLooper.idleMainLooper(500, MILLISECONDS); // first run of the loop downloads
        await(() -> logs(Utils.TAG).contains("cloud config stored 1 entries for mi"));
        // getAll holds exactly V_NO_AD, which proves nothing from the other section was written.
        assertEquals(Map.of("V_NO_AD", off), app.getSharedPreferences(PermissionPrefs.prefsName, 0).getAll());
        assertFalse(PermissionPrefs.isAdAllowed());

        Robolectric.buildActivity(MainActivity.class).setup();
        AdManager.showSplash();
        ShadowLooper.idleMainLooper();
        // With ads turned off by the stored value, showSplash never logs showSplashAd.
        assertEquals(0, count(Utils.TAG, "showSplashAd"));
    }

    @Test
    public void fetchRetriesAfterErrorsThrottlesAndStopsAfterSuccess() throws Exception {
        CloudConfigServer gone = new CloudConfigServer(folder.getRoot());
        // A stopped server's URL refuses connections, so the fetch fails with an exception that is
        // logged as E Ex:.
        gone.stop();
        SmoSdkApplication.cloudConfigUrl = gone.url();
        SmoSdkApplication.fetchCloudConfig();
        await(() -> count("lib_ads", "E Ex:") == 1);
        SmoSdkApplication.fetchCloudConfig(); // within 1.5 s: no request
        // Both calls together logged a single getEcpmCloudCfg: request.
        assertEquals(1, count("lib_ads", "getEcpmCloudCfg:"));

        SmoSdkApplication.cloudConfigUrl = server.url();
        SmoSdkApplication.lastCloudConfigTime -= 1500;
        SmoSdkApplication.fetchCloudConfig(); // no file yet
        // The server answers 404 for a file that is not in the folder.
        await(() -> logs("lib_ads").contains("E:404"));

        Path file = Path.of("stubs/cloud-config/e_com.gquan.cnslm.mi.json");
        Files.copy(file, folder.getRoot().toPath().resolve(file.getFileName()));
        SmoSdkApplication.lastCloudConfigTime -= 1500;
        SmoSdkApplication.fetchCloudConfig();
        await(() -> logs(Utils.TAG).contains("cloud config stored 1 entries for mi"));
        assertTrue(PermissionPrefs.isAdAllowed()); // V_NO_AD "0" leaves ads on

        SmoSdkApplication.lastCloudConfigTime -= 1500;
        SmoSdkApplication.fetchCloudConfig(); // none after a success
        // Three requests were made: the failed one, the 404 and the success. The call after the
        // success made none.
        assertEquals(3, count("lib_ads", "getEcpmCloudCfg:"));
    }
}
