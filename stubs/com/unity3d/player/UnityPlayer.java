// Stand-in for the Unity host's UnityPlayer: the game sets currentActivity, and each message that
// the plug-in sends to a game object is logged under the tag "Unity" as "object.method: text".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + "." + method + ": " + text);
    }
}
