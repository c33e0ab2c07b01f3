/*
 * The launcher activity extends the Unity player and, after its own onCreate, hands consent to
 * PrivacyDialogHelper. Only an agreed result moves on to the READ_PHONE_STATE check. Permission is
 * recorded as completed when it is already granted or once the user answers. A refusal also saves
 * a time, and PermissionPrefs decides when asking again is allowed.
 */
package com.fire.unitybridge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.startup.PermissionPrefs;
import app.startup.PrivacyDialogHelper;

import com.ss.fire.utils.Utils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher: the Unity player, which asks for privacy consent as soon as it is created, then
 * for the phone-state permission that the device ids need.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, so the Unity player is set up before the consent check begins.
        super.onCreate(savedInstanceState);
        PrivacyDialogHelper.checkProtocol(this, new PrivacyDialogHelper.ProtocolCallback() {
            @Override
            public void onResult(boolean agreed, boolean updateProtocol) {
                Utils.i("privacy agreed=" + agreed + " updateProtocol=" + updateProtocol);
                if (agreed) {
                    checkPhoneStatePermission();
                }
            }
        });
    }

    /**
     * Below API 23 the permission is granted at install. 用户拒绝权限后，30分钟后才再次询问.
     */
    private void checkPhoneStatePermission() {
        // When the permission is missing and asking again is not yet allowed, neither branch runs
        // and nothing is saved.
        if (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            PermissionPrefs.savePermissionCompleted(this, true);
        } else if (PermissionPrefs.canRequestPermissionAgain()) {
            // Request code 1 is not checked in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    /**
     * Once the user has answered (在用户设置完权限后), the next start reads the device ids, with or
     * without the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which happens when the request is cancelled, counts as refused, the
        // same as a denial. Completed is saved in either case.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            PermissionPrefs.savePermissionRefuseTime();
        }
        PermissionPrefs.savePermissionCompleted(this, true);
    }
}
