// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it only logs each
// message a plug-in sends to a game object, so that a reader or a test sees what reached the engine.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
