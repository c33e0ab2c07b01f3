/*
 * Launches the app as the system would, with Robolectric building the Application from the
 * manifest and then starting MainActivity. It prints what appears first: the application class,
 * Umeng's init status before consent, the activity in front, and every visible text of the consent
 * dialog. Only the cloud-config server is started, and its URL is set before the activity is
 * built.
 */
package example;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fire.unitybridge.MainActivity;
import com.ss.fire.SmoSdkApplication;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.CloudConfigServer;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host: Robolectric creates the Application from the manifest, then
 * MainActivity is launched. Run with -Drobolectric.logging=stdout to see the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The cloud config comes from the stand-in server on loopback, not from the internet.
        CloudConfigServer cloudConfig = new CloudConfigServer(new File("stubs/cloud-config"));
        SmoSdkApplication.cloudConfigUrl = cloudConfig.url();
        // Read before MainActivity exists, so this reflects the state right after the Application
        // was created.
        System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("== Umeng initialized: " + UMConfigure.getInitStatus() + " (preInit only until consent)");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        // Lets the ad and cloud-config retry loop run its first rounds.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The sleep lets background threads post their answers, and the second idle runs them.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        System.out.println("== in front: " + activity.getClass().getName());
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
        // findFragmentByTag returns null when no fragment with that tag was added, and the
        // printing is skipped then.
        if (fragment != null) {
            AlertDialog dialog = (AlertDialog) fragment.getDialog();
            System.out.println("== dialog showing: " + dialog.isShowing());
            printTexts(dialog.getWindow().getDecorView());
        }
        cloudConfig.stop();
    }

    /**
     * Walks the tree depth-first and prints only visible TextViews with non-empty text, which
     * includes Buttons since they extend TextView. Children of a hidden group are still visited,
     * because only the view itself is checked.
     */
    public static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            System.out.println("   [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
