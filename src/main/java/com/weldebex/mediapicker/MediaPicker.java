/*
 * MediaPicker keeps the receiving game object's name in the shared static instance, and the two
 * senders read that name, so init must run before GalleryActivity reports anything. openGallery
 * passes the pick type and count to GalleryActivity only as intent extras. backToUnity brings
 * Unity's running activity back to the front rather than stacking a new one.
 */
package com.weldebex.mediapicker;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

/**
 * The plug-in's entry point for Unity's scripts. init names the game object that receives the
 * callbacks, openGallery starts GalleryActivity, and GalleryActivity reports back through the
 * senders here.
 */
public class MediaPicker {

    /**
     * Null until init runs, and each init replaces it, so callbacks go to the game object named
     * most recently.
     */
    public static MediaPicker instance;

    private final String gameObjectName;

    private MediaPicker(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    public static void init(String gameObjectName) {
        instance = new MediaPicker(gameObjectName);
    }

    /**
     * type is one of image, video, MultiSelectImage, MultiSelectVideo and MultiSelectImageVideo;
     * count caps how many items the multi-select types report.
     */
    public static void openGallery(String type, int count) {
        // Unity's current activity is both the context and the starter, so
        // UnityPlayer.currentActivity must be set before a script calls this.
        Intent intent = new Intent(UnityPlayer.currentActivity, GalleryActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("count", count);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void sendMessageToUnityObject(String method, String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, method, message);
    }

    public void sendMessageToMPObject(String method, JSONArray items) {
        // UnitySendMessage carries only strings, so the array goes over as its JSON text, such as
        // [{"path":...,"file_type":...}].
        UnityPlayer.UnitySendMessage(gameObjectName, method, items.toString());
    }

    public void backToUnity(Activity activity) {
        Intent intent = new Intent(activity, UnityPlayer.currentActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
}
