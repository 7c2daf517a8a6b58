/*
 * Each test starts a fresh UnityHost and redirects System.out, because UnityPlayer prints every
 * message rather than delivering it. pick then drives one full pick and turns the printed lines
 * into "method message" strings. Expected messages are compared as exact JSON text, so key order
 * and escaping matter. Tests that pick twice reset the captured output in between, so only the
 * second pick's messages are compared.
 */
package com.weldebex.mediapicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.weldebex.mediapicker.standin.MediaProviderStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each pick type through MediaPicker, GalleryActivity and the UnityPlayer stand-in, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * UnityPlayer prints "UnitySendMessage <object> <method> <message>", and setUp names the
     * object Receiver, so stripping this prefix leaves "method message".
     */
    private static final String PREFIX = "UnitySendMessage Receiver ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() {
        UnityHost.start("Receiver");
        out = System.out;
        // Autoflush makes each println land in shown before pick reads it. The original stream is
        // kept in out so tearDown can restore it.
        System.setOut(new PrintStream(shown, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
    }

    /** Picks uris with the given type and count; returns "method message" of each Unity message. */
    private List<String> pick(String type, int count, Uri... uris) {
        GalleryActivity gallery = UnityHost.open(type, count);
        UnityHost.answer(gallery, Arrays.asList(uris));
        // Checked before reading output, because every pick, including a cancel or an error, must
        // end by going back to Unity.
        assertTrue("returned to Unity's activity", UnityHost.returnedToUnity(gallery));
        List<String> messages = new ArrayList<>();
        // This reads everything captured since setUp or the last reset. A second pick without
        // shown.reset() would also see the first pick's messages.
        for (String line : shown.toString().split("\n")) {
            if (line.startsWith(PREFIX)) {
                messages.add(line.substring(PREFIX.length()));
            }
        }
        return messages;
    }

    private File file(String name) throws IOException {
        File file = folder.newFile(name);
        // These are arbitrary bytes, not a valid image. Only the name and MIME type matter, and
        // the Photos test compares its copy with these bytes one by one.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private File jpeg(String name, int orientation) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // The image is 4 wide and 2 high, so a 90-degree turn shows up as swapped bounds.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // saveAttributes rewrites the file in place with the orientation tag that the gallery
        // reads.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static Uri served(File file) {
        return MediaProviderStandIn.add(file, false);
    }

    private static String entry(File file, String type) {
        // Android's org.json escapes every slash and keeps keys in insertion order. So /tmp/a.png
        // is expected as \/tmp\/a.png, and path comes before file_type.
        return "{\"path\":\"" + file.getPath().replace("/", "\\/") + "\",\"file_type\":\"" + type.replace("/", "\\/") + "\"}";
    }

    @Test
    public void pickOneImage() throws IOException {
        File png = file("a.png");
        // Count 0 still reports the single image, whereas for MultiSelectImage count 0 gives an
        // error.
        assertEquals(List.of("SingleImage_CallBack [" + entry(png, "image/png") + "]"), pick("image", 0, served(png)));
    }

    @Test
    public void pickOneVideo() throws IOException {
        File mp4 = file("a.mp4");
        assertEquals(List.of("SingleVideo_CallBack [" + entry(mp4, "video/mp4") + "]"), pick("video", 0, served(mp4)));
    }

    @Test
    public void pickSeveralImages() throws IOException {
        File png = file("a.png");
        File jpg = jpeg("b.jpg", ExifInterface.ORIENTATION_NORMAL);
        assertEquals(List.of("MultipleImage_CallBack [" + entry(png, "image/png") + "," + entry(jpg, "image/jpeg") + "]"),
                pick("MultiSelectImage", 3, served(png), served(jpg)));
    }

    @Test
    public void pickSeveralVideosReportsOnce() throws IOException {
        File first = file("a.mp4");
        File second = file("b.mp4");
        // Multi-select videos are preceded by a Click_Done message, which the image-only
        // multi-select test does not expect.
        assertEquals(List.of("Click_Done Done Clicked!",
                        "MultipleVideo_CallBack [" + entry(first, "video/mp4") + "," + entry(second, "video/mp4") + "]"),
                pick("MultiSelectVideo", 2, served(first), served(second)));

        shown.reset();
        // The second pick must report only its own single item, not the first pick's two again.
        assertEquals(List.of("Click_Done Done Clicked!", "MultipleVideo_CallBack [" + entry(first, "video/mp4") + "]"),
                pick("MultiSelectVideo", 2, served(first)));
    }

    @Test
    public void pickImagesAndVideos() throws IOException {
        File png = file("a.png");
        File mp4 = file("b.mp4");
        assertEquals(List.of("Click_Done Done Clicked!",
                        "MultipleImageVideo_CallBack [" + entry(png, "image/png") + "," + entry(mp4, "video/mp4") + "]"),
                pick("MultiSelectImageVideo", 2, served(png), served(mp4)));
    }

    @Test
    public void cancel() {
        // With no URIs, UnityHost answers RESULT_CANCELED, which yields only the cancel message.
        assertEquals(List.of("Gallery_Cancel Cancel Clicked!"), pick("image", 0));
    }

    @Test
    public void countCapsTheItemsAndZeroGivesAnError() throws Exception {
        Uri[] three = {served(file("a.png")), served(file("b.png")), served(file("c.png"))};
        // Three picked with count 2 leaves two entries, and b.png is among them.
        JSONArray capped = new JSONArray(pick("MultiSelectImage", 2, three).get(0).substring("MultipleImage_CallBack ".length()));
        assertEquals(2, capped.length());
        assertTrue(capped.toString().contains("b.png"));

        shown.reset();
        // Count 0 yields only Gallery_Error and no callback.
        assertEquals(List.of("Gallery_Error No Selected!"), pick("MultiSelectImage", 0, three));
    }

    @Test
    public void turnedJpegComesBackAsUprightCopy() throws Exception {
        File turned = jpeg("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        File upright = jpeg("upright.jpg", ExifInterface.ORIENTATION_NORMAL);
        String path = new JSONArray(pick("image", 0, served(turned)).get(0).substring("SingleImage_CallBack ".length()))
                .getJSONObject(0).getString("path");
        // A JPEG tagged ROTATE_90 is reported as a copy under Unity's external cache, not by its
        // own path.
        assertTrue(path.startsWith(UnityHost.game.getExternalCacheDir().getPath()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // The 4-by-2 source decodes from the copy as 2 wide and 4 high.
        assertArrayEquals(new int[]{2, 4}, new int[]{bounds.outWidth, bounds.outHeight});

        shown.reset();
        // An upright JPEG is reported by its original path.
        assertEquals(List.of("SingleImage_CallBack [" + entry(upright, "image/jpeg") + "]"), pick("image", 0, served(upright)));
    }

    @Test
    public void photosItemComesBackAsCacheCopy() throws Exception {
        File mp4 = file("clip.mp4");
        // Served as a Photos-provider URI, the video comes back as a copy in the external cache
        // with the same name and the same bytes.
        String path = new JSONArray(pick("video", 0, MediaProviderStandIn.add(mp4, true)).get(0).substring("SingleVideo_CallBack ".length()))
                .getJSONObject(0).getString("path");
        assertEquals(new File(UnityHost.game.getExternalCacheDir(), "clip.mp4").getPath(), path);
        assertArrayEquals(Files.readAllBytes(mp4.toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void unknownExtensionAmongImagesAndVideosGivesAnError() throws IOException {
        // MimeTypeMap knows no type for this extension. The pick still sends two messages, and the
        // second is a Gallery_Error starting with the exception's class name.
        List<String> messages = pick("MultiSelectImageVideo", 2, served(file("a.png")), served(file("b.nosuchtype")));
        assertEquals(2, messages.size());
        assertTrue(messages.get(1), messages.get(1).startsWith("Gallery_Error java.lang.NullPointerException"));
    }

    @Test
    public void resultWithoutDataSendsNothingButReturns() {
        GalleryActivity gallery = UnityHost.open("image", 0);
        // This delivers RESULT_OK with null data, which answer never does. The gallery must still
        // go back to Unity and send no message.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(UnityHost.returnedToUnity(gallery));
        assertFalse(shown.toString().contains(PREFIX));
    }
}
