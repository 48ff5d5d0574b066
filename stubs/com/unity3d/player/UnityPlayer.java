// Stand-in for the Unity engine's UnityPlayer, which no registry serves: it holds only the field
// the plug-in reads. Unity sets it before the game calls the plug-in; the example and tests set it here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
