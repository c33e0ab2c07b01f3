/*
 * Covers what the application does around activities and consent. It counts visible activities and
 * stamps the time the app goes to the background. It handles the phone state permission and its 30
 * minute wait, reads the no-ad switch from stored config, and starts the analytics SDK and
 * AdManager only after consent. This state lives in static fields, shared prefs and the SDK's own
 * static flag. That is why reset runs before and after every test to clear them, and also removes
 * the pending retry runnable.
 */
package com.ss.fire;

import static com.ss.fire.AppStartTest.logs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import app.ads.AdManager;
import app.startup.PermissionPrefs;
import app.startup.PrivacyDialogHelper;
import app.startup.PrivacyDialogHelperTest;
import app.startup.SharedPrefs;
import app.startup.StringHasher;

import com.fire.unitybridge.MainActivity;
import com.google.extra.GameHelper;
import com.ss.fire.utils.Utils;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The application is the one Robolectric built from the manifest, so it is the same instance
     * the activities below run under.
     */
    SmoSdkApplication app = (SmoSdkApplication) RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        // If it ran, the retry loop would fetch the cloud config from its default (internet) host.
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.retryRunnable);
        Utils.currentActivity = "";
        PermissionPrefs.noAdToken = "";
        GameHelper.instance = null;
        PrivacyDialogHelper.context = null;
        AdManager.context = null;
        // Setting the sizes to 100 lets the last test tell whether onCreate replaced them with the
        // display metrics.
        AdManager.screenWidth = AdManager.screenHeight = 100;
        // isInit is not reachable from the test, so it is reset by reflection. Otherwise an init
        // in one test would leave getInitStatus true in the next.
        ReflectionHelpers.setStaticField(UMConfigure.class, "isInit", false);
    }

    @Test
    public void countsVisibleActivitiesAndStampsBackgroundTime() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup passes through start, so the one started activity is counted and recorded as
        // current.
        assertEquals(1, app.activityCount);
        assertEquals(MainActivity.class.getName(), Utils.currentActivity);

        long before = System.currentTimeMillis();
        // Stopping the only activity drops the count to 0 and records lastActiveTime. That stamp
        // is checked against clock readings taken before and after the stop.
        main.pause().stop();
        assertEquals(0, app.activityCount);
        long stamped = SmoSdkApplication.lastActiveTime;
        assertTrue(stamped >= before && stamped <= System.currentTimeMillis());
        // A stop with no counted start keeps the count at 0.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "dispatchActivityStopped",
                ClassParameter.from(Activity.class, main.get()));
        assertEquals(0, app.activityCount);

        main.restart().resume();
        assertEquals(1, app.activityCount);
        String name = " " + MainActivity.class.getName();
        // Each resume and pause of MainActivity is logged with its class name. The filter keeps
        // only those messages from everything else under the same tag.
        assertEquals(List.of("onMainActivityResume" + name, "onMainActivityPause" + name, "onMainActivityResume" + name),
                logs(Utils.TAG).stream().filter(m -> m.startsWith("onMainActivity")).collect(Collectors.toList()));
    }

    @Test
    public void refusedPermissionWaits30MinutesAndNoAdFollowsConfig() {
        // Agreeing asks for the phone state; a refusal completes the step and is stamped, and a
        // launch within 30 minutes does not ask again.
        MainActivity main = PrivacyDialogHelperTest.launchAndAgree();
        // The request made after consent supplies the request code and permissions that the
        // refusal answers.
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(PermissionPrefs.isPermissionCompleted(app));
        assertFalse(PermissionPrefs.canRequestPermissionAgain());
        // A fresh launch inside the wait requests nothing.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
        // A permission already granted completes the step without asking.
        PermissionPrefs.savePermissionCompleted(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
        assertTrue(PermissionPrefs.isPermissionCompleted(app));
        // The app reads the real clock, so the refusal is moved back in time instead.
        SharedPrefs.getInstance().putLong("sp_key_permission_refuse_time", System.currentTimeMillis() - 29 * 60_000);
        // A refusal 29 minutes ago is still inside the 30 minute wait, and one 31 minutes ago is
        // past it.
        assertFalse(PermissionPrefs.canRequestPermissionAgain());
        SharedPrefs.getInstance().putLong("sp_key_permission_refuse_time", System.currentTimeMillis() - 31 * 60_000);
        assertTrue(PermissionPrefs.canRequestPermissionAgain());

        // With no V_NO_AD value stored, ads are allowed.
        assertTrue(PermissionPrefs.isAdAllowed());
        SharedPreferences config = app.getSharedPreferences(PermissionPrefs.prefsName, 0);
        // The upper-case hash of this package name followed by NO_AD_TRUE still turns ads off, so
        // the comparison ignores case. A hash built from another package name leaves ads on.
        config.edit().putString("V_NO_AD", StringHasher.hash("com.gquan.cnslm.miNO_AD_TRUE").toUpperCase()).commit();
        assertFalse(PermissionPrefs.isAdAllowed());
        config.edit().putString("V_NO_AD", StringHasher.hash("com.otherNO_AD_TRUE")).commit();
        assertTrue(PermissionPrefs.isAdAllowed());
    }

    @Test
    public void umengAndAdsStartOnlyWithConsent() {
        // Without consent, onCreate logs nothing under UMConfigure and leaves the screen size at
        // 100.
        app.onCreate();
        assertEquals(List.of(), logs("UMConfigure"));
        assertEquals(100, AdManager.screenWidth);

        PermissionPrefs.savePrivacyAgreed();
        // The same onCreate, run again after consent is saved, now takes the consent path.
        app.onCreate();
        // UMConfigure.init (not preInit) ran and the analytics SDK started.
        assertTrue(UMConfigure.getInitStatus());
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, AdManager.screenWidth);
        assertEquals(screen.heightPixels, AdManager.screenHeight);
    }
}
