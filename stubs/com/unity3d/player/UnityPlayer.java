// Stand-in for Unity's player (an engine, not rebuilt here): only the member the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity, which Unity sets before the plug-in is created. */
    public static Activity currentActivity;
}
