/*
 * The receiver, pick type, count and files come from -DgameObject, -Dtype, -Dcount and -Dmedia,
 * defaulting to MediaPickerReceiver, image, 1 and no files. The printed UnitySendMessage lines are
 * what a run yields.
 */
package com.weldebex.mediapicker;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.weldebex.mediapicker.standin.MediaProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the plug-in as a Unity game does and picks the files given in -Dmedia (comma-separated;
 * "photos:FILE" serves FILE through the Photos app's provider). Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void pick() {
        UnityHost.start(System.getProperty("gameObject", "MediaPickerReceiver"));
        List<Uri> uris = new ArrayList<>();
        // An empty -Dmedia splits into one empty string, which is skipped, so no files means the
        // picker is answered as cancelled.
        for (String item : System.getProperty("media", "").split(",")) {
            if (!item.isEmpty()) {
                boolean photos = item.startsWith("photos:");
                // substring(7) drops the seven characters of "photos:". Paths are made absolute so
                // that relative ones resolve against the working directory.
                uris.add(MediaProviderStandIn.add(new File(photos ? item.substring(7) : item).getAbsoluteFile(), photos));
            }
        }
        GalleryActivity gallery = UnityHost.open(System.getProperty("type", "image"), Integer.getInteger("count", 1));
        UnityHost.answer(gallery, uris);
        assertTrue("returned to Unity's activity", UnityHost.returnedToUnity(gallery));
    }
}
