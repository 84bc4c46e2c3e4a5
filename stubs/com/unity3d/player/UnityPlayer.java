// Stand-in for Unity's own UnityPlayer: Unity is an engine and is not rebuilt here. It holds only the
// members this plug-in calls, and keeps each message it is sent so the host example and tests can read it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.methodName message", oldest first. */
    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(gameObject + "." + methodName + " " + message);
    }
}
