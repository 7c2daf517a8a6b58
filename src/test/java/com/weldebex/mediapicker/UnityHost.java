/*
 * start sets the static game activity that open, answer and returnedToUnity rely on, so for each
 * pick they run in that order after it. Robolectric launches nothing by itself. Each step
 * therefore takes from a shadow the intent that the previous step started, and builds or answers
 * it by hand. Each getNext call takes that intent from the shadow's record, so each step reads it
 * only once.
 */
package com.weldebex.mediapicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.weldebex.mediapicker.standin.MediaProviderStandIn;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Does, under Robolectric, the parts that Unity and the device's gallery app play around the
 * plug-in: a plain activity stands for the game's, and the picker is answered with given URIs.
 */
final class UnityHost {

    static Activity game;

    /** Registers the media stand-in, sets up the game's activity and MediaPicker. */
    static void start(String gameObjectName) {
        // Both authorities map to the same provider class, so MediaStore URIs and Photos URIs
        // resolve against the one static file list that add fills.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaProviderStandIn.PHOTOS_AUTHORITY);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init and open, because openGallery builds and starts its intent from
        // currentActivity.
        UnityPlayer.currentActivity = game;
        MediaPicker.init(gameObjectName);
    }

    /** Asks MediaPicker to open the gallery, as a game's script does, and starts what it asked for. */
    static GalleryActivity open(String type, int count) {
        MediaPicker.openGallery(type, count);
        // This is the intent MediaPicker.openGallery started, with its type and count extras,
        // built into a real GalleryActivity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    /**
     * Answers the gallery's picker as a gallery app does: one URI as getData(), several as ClipData
     * alone, with RESULT_OK; no URI answers RESULT_CANCELED.
     */
    static void answer(GalleryActivity gallery, List<Uri> uris) {
        // This is the picker request that GalleryActivity started for a result, and it must be the
        // one answered.
        Intent request = shadowOf(gallery).getNextStartedActivityForResult().intent;
        if (uris.isEmpty()) {
            shadowOf(gallery).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        // One URI goes in getData with no ClipData. Two or more go only in ClipData with no data
        // URI, so three URIs give a ClipData of three items.
        Intent data = uris.size() == 1 ? new Intent().setData(uris.get(0)) : new Intent();
        if (uris.size() > 1) {
            // ClipData needs its first item at construction, so the loop adds only the rest.
            ClipData clip = new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(uris.get(0)));
            for (Uri uri : uris.subList(1, uris.size())) {
                clip.addItem(new ClipData.Item(uri));
            }
            data.setClipData(clip);
        }
        shadowOf(gallery).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** Whether the gallery brought the game's activity back to the front and finished. */
    static boolean returnedToUnity(GalleryActivity gallery) {
        // The gallery must be finishing, and the activity it started next must be the game's
        // class, as backToUnity's intent names it.
        Intent next = shadowOf(gallery).getNextStartedActivity();
        return gallery.isFinishing() && next != null
                && next.getComponent().getClassName().equals(game.getClass().getName());
    }
}
