/*
 * Checks what happens on a plain Robolectric start of the manifest's application and launcher
 * activity. The application must register itself as the instance, log its startup steps under
 * unity-core in order, and schedule the retry runnable. MainActivity must then show the
 * ProtocolDialog and log its resume. logs, which returns the messages logged under one tag, is
 * shared by the other tests.
 */
package com.ss.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;

import com.fire.unitybridge.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void startsFromManifestWithPrivacyDialog() {
        SmoSdkApplication application = (SmoSdkApplication) RuntimeEnvironment.getApplication();
        assertEquals(application, SmoSdkApplication.getInstance());
        // Matching the exact list also proves that no step ran twice or out of order.
        assertEquals(List.of("attachBContext", "onCreate with assets", "SetConfig(1)"), logs("unity-core"));
        assertTrue(SmoSdkApplication.getMainHandler().hasCallbacks(SmoSdkApplication.retryRunnable));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(logs(com.ss.fire.utils.Utils.TAG).contains("onMainActivityResume " + MainActivity.class.getName()));
    }
}
