package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player activity: a blank black player view, and the activity
 * recorded as UnityPlayer.currentActivity, as the engine does.
 */
public class UnityPlayerActivity extends Activity {
    protected FrameLayout mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // Unity runs its engine view here; this stub shows only black.
        mUnityPlayer = new FrameLayout(this);
        mUnityPlayer.setBackgroundColor(Color.BLACK);
        setContentView(mUnityPlayer);
    }
}
