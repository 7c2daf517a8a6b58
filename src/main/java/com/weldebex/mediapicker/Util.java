/*
 * Stateless static helpers. rotateImage writes into the external cache of
 * UnityPlayer.currentActivity, and getUriPath hands content URIs to GalleryActivity.getVideoPath,
 * so both need the game's activity and the plug-in around them.
 */
package com.weldebex.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers that GalleryActivity uses to name, locate and turn upright the picked items.
 */
public class Util {

    /** The picked item's display name, else the last segment of its URI. */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Only the three pure rotations map to angles. NORMAL, the flipped and transposed codes, and
     * any unknown value all give 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Writes the image at path, turned by degree, as a JPEG into the external cache of Unity's
     * activity and returns that file's path.
     */
    public static String rotateImage(int degree, String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Matrix matrix = new Matrix();
        // With 90 degrees, a bitmap 4 wide and 2 high comes out 2 wide and 4 high, which the
        // rotation test checks.
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // The copy's name is the source's name with a rotated_ prefix, so picking the same file
        // again overwrites the earlier copy. The extension is kept, though the bytes are always
        // JPEG.
        File file = new File(UnityPlayer.currentActivity.getExternalCacheDir(), "rotated_" + new File(path).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bitmap.compress writes only pixels, so the copy has no EXIF orientation tag that
            // would turn it a second time.
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    /** A picked video's file path: the DATA column of a content URI's row, or a file URI's path. */
    public static String getUriPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return GalleryActivity.getVideoPath(context, uri, MediaStore.Video.Media.DATA);
        }
        return uri.getPath();
    }
}
