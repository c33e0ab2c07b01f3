package com.fire.unitybridge;

import android.os.Bundle;

import app.startup.PrivacyDialogHelper;

import com.ss.fire.utils.Utils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher: the Unity player, which asks for privacy consent as soon as it is created.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivacyDialogHelper.checkProtocol(this, new PrivacyDialogHelper.ProtocolCallback() {
            @Override
            public void onResult(boolean agreed, boolean updateProtocol) {
                Utils.i("privacy agreed=" + agreed + " updateProtocol=" + updateProtocol);
            }
        });
    }
}
