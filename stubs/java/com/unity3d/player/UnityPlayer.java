package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: only the static current activity the app reads.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
