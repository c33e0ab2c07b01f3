/*
 * Drives the consent dialog that MainActivity shows on launch, under Robolectric. start builds the
 * activity and pulls the ProtocolDialog fragment's AlertDialog out of the fragment manager. tap
 * fires the clickable spans in the dialog's message, and assertPage checks the WebView dialogs
 * those spans open. The tests cover agreeing (consent is stored and logged, and the next check
 * skips the dialog), refusing (the activity finishes and the dialog comes back) and the policy
 * links. GameHelper.instance and PrivacyDialogHelper.context are static and outlive a test, so
 * reset clears them after each one.
 */
package app.startup;

import static com.ss.fire.AppStartTest.logs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.fire.unitybridge.MainActivity;
import com.google.extra.GameHelper;
import com.ss.fire.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogHelperTest {
    MainActivity activity;

    @After
    public void reset() {
        GameHelper.instance = null;
        PrivacyDialogHelper.context = null;
    }

    AlertDialog start() {
        // Robolectric's setup runs create, start, postCreate, resume and visible, which adds the
        // consent fragment. The activity is kept in the field so tests can look up the fragment
        // afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return consentDialog(activity);
    }

    static AlertDialog consentDialog(MainActivity activity) {
        // The fragment commit is asynchronous, so pending transactions are flushed first. Without
        // this, findFragmentByTag can return null even though the dialog is coming.
        activity.getFragmentManager().executePendingTransactions();
        ProtocolDialog fragment = (ProtocolDialog) activity.getFragmentManager().findFragmentByTag("ProtocolDialog");
        // A null result means no consent dialog was added, which the first test uses to prove that
        // consent is remembered.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Launches the app's launcher and agrees to the consent dialog, as a new user does. */
    public static MainActivity launchAndAgree() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This expects a fresh state in which the dialog is shown. If consent is already stored,
        // consentDialog returns null and this line throws NullPointerException.
        consentDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, such as storing consent and
        // dismissing the dialog.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps the link with this text in the consent text and returns the dialog it opened. */
    static AlertDialog tap(AlertDialog consent, String link) {
        TextView text = (TextView) shadowOf(consent).getView();
        Spanned s = (Spanned) text.getText();
        // Every span whose text starts with link is clicked. If two links shared a prefix, both
        // would open and only the latest dialog would be returned.
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().startsWith(link)) {
                span.onClick(text);
            }
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void assertPage(AlertDialog page, String title, String url) {
        assertTrue(page.isShowing());
        assertEquals(title, shadowOf(page).getTitle().toString());
        // The dialog's own view is a WebView, and its last loaded URL identifies the page that was
        // opened.
        assertEquals(url, shadowOf((WebView) shadowOf(page).getView()).getLastLoadedUrl());
    }

    @Test
    public void firstRunAgreeIsStoredAndNextCheckSkipsDialog() {
        AlertDialog consent = start();
        assertTrue(consent.isShowing());
        assertEquals("用户须知", shadowOf(consent).getTitle().toString());
        assertEquals("同意", consent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", consent.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("1.00.00", ((ProtocolDialog) activity.getFragmentManager().findFragmentByTag("ProtocolDialog")).getVerName());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(consent.isShowing());
        assertTrue(PermissionPrefs.isPrivacyAgreed());
        // The first agreement logs updateProtocol=true, while the check that follows reports
        // update as false.
        assertTrue(logs(Utils.TAG).contains("privacy agreed=true updateProtocol=true"));

        List<String> results = new ArrayList<>();
        // The callback must run before checkProtocol returns, since results is asserted on the
        // next line.
        PrivacyDialogHelper.checkProtocol(activity, (agreed, update) -> results.add(agreed + "," + update));
        assertEquals(List.of("true,false"), results);
        // A second launch finds no ProtocolDialog fragment, so the dialog is skipped.
        assertNull(start());
    }

    @Test
    public void disagreeFinishesWithoutStoringConsent() {
        start().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(logs(Utils.TAG).contains("privacy agreed=false updateProtocol=false"));
        assertTrue(activity.isFinishing());
        assertFalse(PermissionPrefs.isPrivacyAgreed());
        // Nothing was stored, so a new launch shows the dialog again.
        assertTrue(start().isShowing());
    }

    @Test
    public void linksOpenPolicyPagesOverConsentDialog() throws Exception {
        AlertDialog consent = start();
        assertPage(tap(consent, "《用户协议》"), "《用户协议》", PrivacyDialogHelper.userAgreementUrl);
        assertPage(tap(consent, "《隐私政策》"), "《隐私政策》", PrivacyDialogHelper.privacyUrl);
        // The policy pages open on top and leave the consent dialog showing.
        assertTrue(consent.isShowing());

        PrivacyDialogHelper.showRewardProbabilities();
        assertPage((AlertDialog) ShadowDialog.getLatestDialog(), "《奖励概率》", "file:///android_asset/RewardProbabilities.html");
        // open throws if the asset is missing, so this proves the page that was loaded exists in
        // the app's assets.
        activity.getAssets().open("RewardProbabilities.html").close();
    }
}
