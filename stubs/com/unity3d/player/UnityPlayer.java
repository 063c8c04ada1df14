package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity host's player class: only the member the plug-in reads. The host (or the
 * example start) sets the activity the plug-in shows its views on.
 */
public class UnityPlayer
{
    public static Activity currentActivity;
}
