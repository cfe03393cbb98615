// Stand-in for Unity's player: Unity is not rebuilt here. It logs each message it is sent, under
// the tag "UnityPlayer", as "<GameObject>.<method> <message>", so a run and the tests see what
// Unity would get.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
