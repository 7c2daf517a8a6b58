/*
 * Stand-in for the Unity engine's UnityPlayer, which a Unity game supplies at run time. It holds
 * only the members that the plug-in calls, and it is left out of the plug-in's jar. Each message
 * is shown on standard output, so a run shows what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /** The game's activity; Unity sets it, and here whoever stands for the game does. */
    public static Activity currentActivity;

    /**
     * Unlike Unity, this calls no script method, and printing is its only effect.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
