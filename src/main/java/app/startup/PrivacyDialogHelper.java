/*
 * Gates startup on the privacy agreement. checkProtocol shows a ProtocolDialog until agreement is
 * saved in PermissionPrefs, and reports the outcome through ProtocolCallback. The dialog's links
 * open the user agreement or the privacy policy through GameHelper.
 */
package app.startup;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.extra.GameHelper;

public class PrivacyDialogHelper {

    public static String privacyUrl = "http://docs.example/permission/privacy.html";
    public static String userAgreementUrl = "http://docs.example/permission/user.html";
    public static Context context;

    /**
     * 显示隐私政策
     */
    public static void showPrivacyPolicy() {
        GameHelper.getInstance().openDialogWebView(PrivacyDialogHelper.privacyUrl, "《隐私政策》", "");
    }

    /**
     * 显示游戏福利概率(奖励概率)
     */
    public static void showRewardProbabilities() {
        GameHelper.getInstance().openDialogWebView("file:///android_asset/RewardProbabilities.html", "《奖励概率》", "");
    }

    /**
     * 显示游戏用户协议
     */
    public static void showUserAgreement() {
        GameHelper.getInstance().openUserAgreement(userAgreementUrl);
    }

    /**
     * 检查并处理隐私协议
     */
    public static void checkProtocol(final Activity activity,
                                     final ProtocolCallback callback
    ) {
        // GameHelper is given the activity before any dialog or web view from this class uses it.
        GameHelper.getInstance().init(activity);
        context = activity;
        if (!PermissionPrefs.isPrivacyAgreed()) {
            showProtocolDialog(activity, callback);
        } else {
            if (callback != null) {
                // An earlier agreement answers at once with updateProtocol false; only a fresh
                // agreement in the dialog passes true.
                callback.onResult(true, false);
            }
        }
    }

    /**
     * 回调接口
     */
    public interface ProtocolCallback {
        void onResult(boolean agreed, boolean updateProtocol);
    }

    /**
     * 显示协议弹窗
     */
    public static void showProtocolDialog(final Activity activity,
                                          final ProtocolCallback callback) {
        ProtocolDialog dialog = new ProtocolDialog();
        dialog.setActivity(activity);

        // The user-agreement anchor target here must match the string compared in onLinkClick; any
        // other link opens the privacy policy.
        dialog.setContent("欢迎使用我们的游戏，我们将依据《用户协议》和《隐私政策》来帮您了解我们在收集、使用、存储和共享您个人信息的情况以及您享有的有关权利。\n\n" +
                "点击同意即视为您已仔细阅读并同意" +
                "<a href='https://www.user.com'>《用户协议》</a>、" +
                "<a href='https://www.privacy.com'>《隐私政策》。</a>");
        dialog.setTitle("用户须知");
        dialog.setPositiveText("同意");
        dialog.setNegativeText("不同意");
        dialog.setListener(new ProtocolDialog.OnProtocolListener() {
            @Override
            public void onSuccess(String verName) {
                PermissionPrefs.savePrivacyAgreed();
                if (callback != null) {
                    callback.onResult(true, true);
                }
            }

            @Override
            public void onDisagree(String verName) {
                if (callback != null) {
                    callback.onResult(false, false);
                }
                // Disagreeing reports false and then finishes the activity; nothing is saved, so
                // the dialog appears again on the next checkProtocol.
                activity.finish();
            }

            @Override
            public void onLinkClick(String url) {
                if (TextUtils.equals(url, "https://www.user.com")) {
                    showUserAgreement();
                } else {
                    showPrivacyPolicy();
                }
            }
        });
        // Shown through the activity's platform fragment manager.
        dialog.show(activity.getFragmentManager(), "ProtocolDialog");
    }

}
