/*
 * Tests BannerAdManager.showAd on a 1080x1920 screen. The container it returns is added to the
 * activity's content view, sized from the width percentage and placed by the position argument.
 * The load answers on the main looper, and that answer drives the callback. Closing by the button
 * removes the banner, and a placement closed by closeAd before its load answers reports nothing.
 * UnityPlayer.currentActivity and the EventLog queue are static, so reset clears them before and
 * after each test.
 */
package com.ss.lib_ads.api;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.*;
import android.widget.FrameLayout;

import callback.BannerAdCallback;

import com.fire.unitybridge.MainActivity;
import com.ss.statistics.EventLog;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.mediation.*;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // 1080x1920
public class BannerAdManagerTest {
    Activity activity;
    List<String> got = new ArrayList<>();
    /**
     * Records which callbacks ran, in order. onClick is not checked.
     */
    BannerAdCallback cb = new BannerAdCallback() {
        public void onShow(double ecpm) { got.add("show"); }
        public void onDismiss(String sceneId) { got.add("dismiss"); }
        public void onClick() {}
        public void onError(String msg) { got.add("error"); }
    };

    @Before
    public void start() {
        reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void reset() {
        UnityPlayer.currentActivity = null;
        EventLog.queue.clear();
    }

    static FrameLayout.LayoutParams lp(View v) {
        return (FrameLayout.LayoutParams) v.getLayoutParams();
    }

    @Test
    public void shownCentredAtBottomThenClosedAndRemoved() {
        // Width 50 with position -1 gives half of 1080, so 540 px wide. The banner is centred at x
        // (1080 - 540) / 2 = 270 and sits at the bottom.
        ViewGroup c = (ViewGroup) new BannerAdManager().showAd("s", "u", activity, null, 50, -1, cb);
        assertSame(activity.findViewById(android.R.id.content), c.getParent());
        assertEquals(Gravity.BOTTOM, lp(c).gravity);
        assertEquals(540, lp(c).width);
        assertEquals(270f, c.getX(), 0);
        // show only arrives after idling, when the load answers. The show also queues a
        // pb_ad_banner_show event.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("show"), got);
        assertEquals("pb_ad_banner_show", EventLog.queue.get(0).optString("event"));
        ((ViewGroup) ((ViewGroup) c.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick(); // 关闭
        // The close detaches the container and calls onDismiss after onShow.
        assertNull(c.getParent());
        assertEquals(List.of("show", "dismiss"), got);
    }

    @Test
    public void placedAtTopOrAtPercentOfHeight() {
        // Position 0 places the banner at the top. Position 20 is taken as a percentage of the
        // height: 1920 * 0.2 = 384 as y, with no gravity.
        assertEquals(Gravity.TOP, lp(new BannerAdManager().showAd("s", "u", activity, null, 100, 0, cb)).gravity);
        View c = new BannerAdManager().showAd("s", "u", activity, null, 100, 20, cb);
        assertEquals(Gravity.NO_GRAVITY, lp(c).gravity);
        assertEquals(384f, c.getY(), 0.01);
    }

    @Test
    public void closedBeforeLoadShowsNothingAndNextPlacementLoadsItsOwn() throws Exception {
        BannerAdManager m = new BannerAdManager();
        m.showAd("s", "u", activity, null, 100, -1, cb);
        m.closeAd("s");
        ShadowLooper.idleMainLooper(); // the load answers after the close
        assertEquals(List.of(), got);
        m.showAd("s", "v", activity, null, 100, -1, cb);
        // The new unit id v gives the placement a loader for v instead of keeping the one for u.
        assertEquals("v", ((MMAdBanner) loader().get(m)).adUnitId);
    }

    static Field loader() throws Exception {
        // bannerLoader is private, so the test reaches it by reflection, both to read its unit id
        // and to swap in another loader.
        Field loader = BannerAdManager.class.getDeclaredField("bannerLoader");
        loader.setAccessible(true);
        return loader;
    }

    @Test
    public void loadErrorCallsOnError() throws Exception {
        BannerAdManager m = new BannerAdManager();
        m.showAd("s", "u", activity, null, 100, -1, cb); // its load not yet answered
        // The second showAd for the same unit id uses this replaced loader, which fails at once,
        // so onError is reported and no show.
        loader().set(m, new MMAdBanner(activity, "u") { // an SDK error (no fill)
            public void load(MMAdConfig config, BannerAdListener listener) {
                listener.onBannerAdLoadError(new MMAdError(3, "no fill"));
            }
        });
        m.showAd("s", "u", activity, null, 100, -1, cb);
        assertEquals(List.of("error"), got);
    }
}
