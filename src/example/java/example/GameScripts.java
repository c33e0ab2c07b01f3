/*
 * Drives the app end to end under Robolectric on a 360x640dp xxhdpi screen, doing what the game
 * scripts would do. It first points the SDK at the local config and event-log servers and agrees
 * to the consent dialog. It then installs an AdCallback that prints what the game would hear, and
 * steps through a splash, an interstitial, a reward video and a banner. Last, it scales a view
 * tree and feeds two connectivity changes to a receiver. Posted callbacks only fire when the main
 * looper idles, so every step relies on run() or closeLatestDialog() before reading state. The
 * server URLs are set before the activity is built, and both servers are stopped at the end.
 */
package example;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ads.AdManager;
import app.callback.AdCallback;
import app.startup.ScreenAdapter;

import callback.BannerAdCallback;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.Network.NetStateReceiver;
import com.ss.fire.Network.NetType;
import com.ss.fire.SmoSdkApplication;
import com.ss.lib_ads.api.BannerAdManager;

import netstate.SubscriberMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.CloudConfigServer;
import stubs.server.EventLogServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the game scripts' part, as the Unity game would, under Robolectric: agrees to the privacy
 * dialog, shows a splash, an interstitial, a reward video and a banner, scales a view tree and
 * follows network changes, printing every result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameScripts {

    @Test
    public void play() throws Exception {
        // Both URLs are assigned before buildActivity, so code that runs while the application and
        // activity start up already sees them.
        CloudConfigServer cloudConfig = new CloudConfigServer(new File("stubs/cloud-config"));
        EventLogServer eventLog = new EventLogServer("mi");
        SmoSdkApplication.cloudConfigUrl = cloudConfig.url();
        SmoSdkApplication.eventLogUrl = eventLog.url();

        // setup() drives create, start and resume. executePendingTransactions then commits any
        // fragment transaction queued during onCreate, so the tag lookup can find the consent
        // fragment. Without that commit the lookup could return null, and getDialog on the next
        // line would throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment consent = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
        ((AlertDialog) consent.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The click only queues work. Idling lets the posted callbacks run before isAdInitialized
        // is read.
        run(1000);
        System.out.println("privacy agreed; ads initialised: " + SmoSdkApplication.isAdInitialized());

        AdManager.init(activity);
        // Each override only prints, so the output shows which callbacks AdManager fired and with
        // which key.
        AdManager.setAdCallback(new AdCallback() {
            @Override
            public void onAdResult(boolean success, String key) {
                System.out.println("  game heard onAdResult(" + success + ", " + key + ")");
            }

            @Override
            public void onAdClosed(String key) {
                System.out.println("  game heard onAdClosed(" + key + ")");
            }

            @Override
            public void onAdClicked(String key) {
                System.out.println("  game heard onAdClicked(" + key + ")");
            }

            @Override
            public void onError(String key) {
                System.out.println("  game heard onError(" + key + ")");
            }
        });

        // The splash is found by its skip label anywhere in the decor view. If the first find
        // returns null, the performClick below throws a NullPointerException. The find after the
        // click prints whether that label is still in the tree.
        AdManager.showSplash();
        run(100);
        System.out.println("splash shown: " + (find(activity.getWindow().getDecorView(), "跳过") != null));
        find(activity.getWindow().getDecorView(), "跳过").performClick();
        System.out.println("splash skipped, still shown: " + (find(activity.getWindow().getDecorView(), "跳过") != null));

        // interactionShowing is AdManager's static flag, read before and after the dialog is
        // closed.
        AdManager.showInteractionAd();
        run(100);
        System.out.println("interstitial showing: " + AdManager.interactionShowing);
        closeLatestDialog();
        System.out.println("interstitial closed, showing: " + AdManager.interactionShowing);

        // run(100) lets the video start. The extra run(5000) moves the looper clock five seconds
        // so that timed playback steps can fire before the reward flag is read.
        AdManager.showRewardVideo("coins");
        run(100);
        System.out.println("reward video playing, progress: " + AdManager.progressDialog.isShowing());
        run(5000);
        System.out.println("video played to the end, reward granted: " + AdManager.isRewardGranted());
        closeLatestDialog();

        // The one-element array lets the anonymous callback reach the view that showAd returns. A
        // plain local variable could not be used inside a callback built in its own initializer.
        ViewGroup[] banner = new ViewGroup[1];
        banner[0] = (ViewGroup) new BannerAdManager().showAd("banner", "banner-unit-id", activity, null, 80, -1, new BannerAdCallback() {
            @Override
            public void onShow(double ecpm) {
                System.out.println("  banner onShow, at y=" + banner[0].getTop() + " of " + activity.getWindow().getDecorView().getHeight());
            }

            @Override
            public void onDismiss(String sceneId) {
                System.out.println("  banner onDismiss");
            }

            @Override
            public void onClick() {
                System.out.println("  banner onClick");
            }

            @Override
            public void onError(String msg) {
                System.out.println("  banner onError " + msg);
            }
        });
        run(100);

        // Known starting values make the printed sizes easy to compare. setTextSize(20) is in sp,
        // so at xxhdpi (density 3) getTextSize would read 60px before any scaling.
        LinearLayout tree = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setTextSize(20);
        text.setPadding(10, 10, 10, 10);
        tree.addView(text, new LinearLayout.LayoutParams(200, 100));
        float scale = ScreenAdapter.initScreenScale(activity);
        ScreenAdapter.scaleView(tree);
        System.out.println("screen scale " + scale + ": text view " + text.getLayoutParams().width + "x"
                + text.getLayoutParams().height + ", padding " + text.getPaddingLeft() + ", text size " + text.getTextSize() + "px");

        // The subscriber map is filled directly with a NetScript and its onNetChanged method, so
        // the receiver has a target without any other registration call.
        NetStateReceiver receiver = new NetStateReceiver();
        receiver.subscribers.put(new NetScript(), List.of(new SubscriberMethod(
                NetScript.class.getMethod("onNetChanged", NetType.class), NetType.class, NetType.AUTO)));
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // First a connected Wi-Fi network, then no active network at all. Each sendBroadcast is
        // followed by run(10), because delivery to onReceive happens only when the main looper
        // idles.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(10);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(10);

        // Stopped last so no late request from the app is left without an answer during the test.
        cloudConfig.stop();
        eventLog.stop();
    }

    /**
     * getMethod only returns public members. onNetChanged must stay public on this public class,
     * or the lookup above throws NoSuchMethodException.
     */
    public static class NetScript {
        public void onNetChanged(NetType type) {
            System.out.println("  network is now " + type);
        }
    }

    /**
     * Lets the main looper run for the given time, with a short pause for answers from the
     * stand-in servers.
     */
    public static void run(long millis) throws InterruptedException {
        // Idling for millis fires messages due within that span. The sleep gives background
        // threads time to post their results, and the final idle runs whatever they posted.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Assumes the newest dialog is an AlertDialog with a positive button, otherwise the cast or
     * the click fails. Idling afterwards runs the dismissal and any listener work the click
     * posted.
     */
    public static void closeLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals text exactly, or null.
     * contentEquals compares against the CharSequence, so spanned text still matches. Hidden views
     * are searched too.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
