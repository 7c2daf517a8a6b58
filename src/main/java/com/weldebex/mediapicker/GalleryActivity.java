/*
 * Connects a Unity app to the Android gallery picker. An Intent extra selects one of five pick
 * modes, onCreate launches a chooser with a matching request code, and onActivityResult turns the
 * returned content URIs into file paths. Image URIs are resolved either through a MediaStore id
 * lookup or by copying the stream into the external cache, and JPEGs whose EXIF orientation maps
 * to a positive degree are replaced by the file Util.rotateImage returns. Each resolved entry
 * becomes a JSON object with path and file_type, and the array goes to MediaPicker.instance under
 * a mode-specific callback name; otherwise an error, cancel or done message is sent.
 * multipleSelectCount is set when a multi-select picker starts and caps how many clip items are
 * read back, after which the activity returns control through backToUnity and finishes.
 */
package com.weldebex.mediapicker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives for a single pick: it reads the mode from its launching Intent, starts the system chooser,
 * and calls finish() after the first result it handles.
 */
public class GalleryActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult. onActivityResult compares requestCode
     * against these to decide how to parse the returned Intent, so each value must stay distinct.
     */
    private static int RESULT_SELECT_IMAGE = 1;
    private static int RESULT_SELECT_VIDEO = 2;
    private static int RESULT_SELECT_MULTI_IMAGE = 3;
    private static int RESULT_SELECT_MULTI_VIDEO = 4;
    private static int RESULT_SELECT_MULTI_IMAGEVIDEO = 5;

    /**
     * Upper bound on the number of clip items read back. Each multi-select browse method writes it
     * before its picker starts, and onActivityResult reads it later on the same instance. It stays
     * 0 for the single-pick modes.
     */
    int multipleSelectCount = 0;

    /**
     * Callback names are passed as the first argument to MediaPicker.instance. Gallery_Error
     * carries a text reason, which is either a fixed message such as No Selected! or the caught
     * exception's toString().
     */
    public static final String GALLERY_ERROR_CALL_BACK = "Gallery_Error";

    /**
     * Success callbacks receive a JSONArray of objects with path and file_type keys. The
     * single-image and single-video variants also get an array, holding one entry.
     */
    public static final String GALLERY_SINGLE_IMAGE_CALL_BACK = "SingleImage_CallBack";

    public static final String GALLERY_SINGLE_VIDEO_CALL_BACK = "SingleVideo_CallBack";

    public static final String GALLERY_MULTIPLE_IMAGE_CALL_BACK = "MultipleImage_CallBack";

    public static final String GALLERY_MULTIPLE_VIDEO_CALL_BACK = "MultipleVideo_CallBack";

    public static final String GALLERY_MULTIPLE_IMAGEVIDEO_CALL_BACK = "MultipleImageVideo_CallBack";

    public static final String GALLERY_CANCEL_CALL_BACK = "Gallery_Cancel";

    /**
     * The multi-video and image-plus-video handlers send this as soon as an OK result with data
     * arrives, before any path is resolved. Unity can therefore receive it followed by either a
     * success callback or Gallery_Error.
     */
    public static final String GALLERY_CLICK_DONE_CALL_BACK = "Click_Done";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The type extra selects the mode, and the strings are matched exactly and
        // case-sensitively. A value that matches none of them starts no picker, so no result
        // arrives and the return to Unity in onActivityResult never runs.
        String type = intent.getExtras().getString("type");
        if (type.equals("image")) {
            browseImage();
        } else if (type.equals("video")) {
            browseVideo();
        } else if (type.equals("MultiSelectImage")) {
            // count comes from the same extras. Bundle.getInt returns 0 when the key is absent,
            // and a cap of 0 makes the clip-data loop read no items, which ends in the No Selected
            // error.
            browseMultipleImage(intent.getExtras().getInt("count"));
        } else if (type.equals("MultiSelectVideo")) {
            browseMultipleVideo(intent.getExtras().getInt("count"));
        } else if (type.equals("MultiSelectImageVideo")) {
            browseMultipleImageVideo(intent.getExtras().getInt("count"));
        }

    }

    public void browseImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(intent, "Select Photo"), RESULT_SELECT_IMAGE);
    }


    public void browseVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), RESULT_SELECT_VIDEO);
    }

    /**
     * EXTRA_ALLOW_MULTIPLE exists from API 18, which this annotation declares. The result handler
     * accepts either a ClipData list or a single getData() URI, so pickers that return only one
     * URI still produce an entry.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void browseMultipleImage(int count) {

        // Stored before launching so that onActivityResult, which runs later on this instance, can
        // cap the number of returned items.
        this.multipleSelectCount = count;
        Intent intent;
        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //ini boolean multi select
        startActivityForResult(Intent.createChooser(intent, "Select Photos"), RESULT_SELECT_MULTI_IMAGE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void browseMultipleVideo(int count) {

        this.multipleSelectCount = count;
        Intent intent;
        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //ini boolean multi select
        startActivityForResult(Intent.createChooser(intent, "Select Videos"), RESULT_SELECT_MULTI_VIDEO);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void browseMultipleImageVideo(int count) {

        this.multipleSelectCount = count;
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {    // for kitkat version and later versions
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); //ini boolean multi select
        } else {                                                    // for before kitkat versions
            // Before KitKat the intent carries only the images content URI, with no type filter
            // and no multi-select extra. The handler's single-URI branch reads the result when no
            // clip data comes back.
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(Intent.createChooser(intent, "Select Image&Video"), RESULT_SELECT_MULTI_IMAGEVIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel is reported whatever the request code was. A result code other than OK or
        // CANCELED sends nothing, and neither does an OK result with null data, yet both still
        // fall through to backToUnity below.
        if (resultCode == Activity.RESULT_CANCELED) {
            MediaPicker.instance.sendMessageToUnityObject(GALLERY_CANCEL_CALL_BACK, "Cancel Clicked!");
        } else if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == RESULT_SELECT_IMAGE) {

                    JSONArray jsonImgArray = new JSONArray();
                    try {
                        String mediaPath;
                        Uri imgUri = data.getData();
                        Log.d("MediaPickerPlugin", "imgUri: " + imgUri);
                        String fileName = Util.getFileName(UnityPlayer.currentActivity, imgUri);

                        // URIs whose text contains the photos-app authority string are copied byte
                        // for byte into the external cache instead of going through the MediaStore
                        // id lookup in getImagePath. Unity receives the path of that copy.
                        if (imgUri.toString().contains("com.google.android.apps.photos")) {
                            mediaPath = getImagePathFromInputStreamUri(imgUri, fileName);
                            Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);
                        } else {
                            mediaPath = getImagePath(imgUri);
                            Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath);
                        }

                        // The extension is whatever follows the last dot. For IMG_01.JPG,
                        // lastIndexOf returns 6 and the substring from 7 is JPG, which is
                        // lowercased to jpg for the MIME lookup and yields image/jpeg. A name with
                        // no dot gives -1, so the whole name is treated as the extension, and an
                        // unknown extension leaves fileType null.
                        String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                        // Only files with a jpg or jpeg extension are checked for rotation.
                        // ExifInterface reads the orientation tag from the resolved file path and
                        // falls back to ORIENTATION_NORMAL when the tag is absent.
                        if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                            //To calculate the rotate degree
                            ExifInterface exif = new ExifInterface(mediaPath);
                            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            int degree = Util.exifOrientationToDegrees(tag);

                            // A positive degree replaces mediaPath with the path Util.rotateImage
                            // returns, so Unity receives that file rather than the gallery
                            // original. A degree of 0 keeps the original path.
                            if (degree > 0) {
                                mediaPath = Util.rotateImage(degree, mediaPath);
                            }
                        }

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("path", mediaPath);
                            jsonObject.put("file_type", fileType);
                            jsonImgArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // With a single entry, the array is empty only if the JSON put above
                        // failed and was swallowed. That empty case becomes the No Selected error.
                        if (jsonImgArray.length() > 0) {
                            MediaPicker.instance.sendMessageToMPObject(GALLERY_SINGLE_IMAGE_CALL_BACK, jsonImgArray);
                        } else {
                            MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, "No Selected!");
                        }
                    } catch (Exception e) {
                        // Any failure in resolving, EXIF reading or rotation, including runtime
                        // exceptions, is reported as Gallery_Error with the exception's
                        // toString(). Control then continues to backToUnity.
                        MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, e.toString());
                    }
                } else if (requestCode == RESULT_SELECT_MULTI_IMAGE) {

                    JSONArray jsonImgArray = new JSONArray();
                    try {
                        String mediaPath;
                        // Several picks come back in clip data, often with a null getData(). When
                        // clip data is present, it takes precedence over the single URI.
                        if (data.getData() != null || data.getClipData() != null) {
                            if (data.getClipData() != null) {
                                ClipData mClipData = data.getClipData();
                                String fileType;
                                // Cap example: 7 items picked with multipleSelectCount 5 gives
                                // count 5, so items 5 and 6 are dropped; 3 items picked with a cap
                                // of 5 gives 3. Items beyond the cap are never resolved or copied.
                                int count = mClipData.getItemCount() >= multipleSelectCount ? multipleSelectCount : mClipData.getItemCount(); // cap at the requested count

                                Log.d("MediaPickerPlugin", "Selected Image count: " + mClipData.getItemCount());
                                for (int i = 0; i < count; i++) {
                                    Uri imgUri = mClipData.getItemAt(i).getUri();
                                    Log.d("MediaPickerPlugin", "imgUri: " + imgUri);
                                    String fileName = Util.getFileName(UnityPlayer.currentActivity, imgUri);

                                    if (imgUri.toString().contains("com.google.android.apps.photos")) {
                                        mediaPath = getImagePathFromInputStreamUri(imgUri, fileName);
                                        Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);
                                    } else {
                                        mediaPath = getImagePath(imgUri);
                                        Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath);
                                    }


                                    // Each item goes through the same extension, MIME and EXIF
                                    // rotation steps as a single image. An exception on any item
                                    // ends the loop, and the entries already built are discarded,
                                    // because the outer catch sends only the error.
                                    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                    fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                                    if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                                        //To calculate the rotate degree
                                        ExifInterface exif = new ExifInterface(mediaPath);
                                        int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        int degree = Util.exifOrientationToDegrees(tag);

                                        if (degree > 0) {
                                            mediaPath = Util.rotateImage(degree, mediaPath);
                                        }
                                    }

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("path", mediaPath);
                                        jsonObject.put("file_type", fileType);
                                        jsonImgArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Single-URI fallback for when the picker returns no clip data.
                                // The result is still sent under the multiple-image callback, as a
                                // one-entry array.
                                Uri imgUri = data.getData();
                                Log.d("MediaPickerPlugin", "imgUri: " + imgUri);

                                String fileName = Util.getFileName(UnityPlayer.currentActivity, imgUri);

                                if (imgUri.toString().contains("com.google.android.apps.photos")) {
                                    mediaPath = getImagePathFromInputStreamUri(imgUri, fileName);
                                    Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);
                                } else {
                                    mediaPath = getImagePath(imgUri);
                                    Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath);
                                }

                                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                                if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                                    //To calculate the rotate degree
                                    ExifInterface exif = new ExifInterface(mediaPath);
                                    int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    int degree = Util.exifOrientationToDegrees(tag);

                                    if (degree > 0) {
                                        mediaPath = Util.rotateImage(degree, mediaPath);
                                    }
                                }

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("path", mediaPath);
                                    jsonObject.put("file_type", fileType);
                                    jsonImgArray.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.d("MediaPickerPlugin", "Multi Image Single Uri: " + imgUri);
                            }
                        }

                        // The array is empty when neither getData() nor clip data was set, or when
                        // the cap was 0; that case becomes the No Selected error.
                        if (jsonImgArray.length() > 0) {
                            MediaPicker.instance.sendMessageToMPObject(GALLERY_MULTIPLE_IMAGE_CALL_BACK, jsonImgArray);
                        } else {
                            MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, "No Selected!");
                        }

                    } catch (Exception e) {
                        MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, e.toString());
                    }


                } else if (requestCode == RESULT_SELECT_VIDEO) {

                    JSONArray jsonArray = new JSONArray();
                    try {
                        String mediaPath;
                        // A single video is read only from getData(), and no EXIF rotation is
                        // applied.
                        Uri videoUri = data.getData();
                        Log.d("MediaPickerPlugin", "videoUri: " + videoUri);

                        String fileName = Util.getFileName(UnityPlayer.currentActivity, videoUri);
                        // For videos, the extension and MIME type are derived from the name
                        // returned by Util.getFileName before the path is resolved.
                        String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                        if (videoUri.toString().contains("com.google.android.apps.photos")) {
                            mediaPath = getImagePathFromInputStreamUri(videoUri, fileName);

                            Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);
                        } else {
                            // Other video URIs are resolved by Util.getUriPath, with the Unity
                            // current activity as context, rather than by the image-table lookup
                            // in getImagePath.
                            mediaPath = Util.getUriPath(UnityPlayer.currentActivity, videoUri);

                            Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath);
                        }

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("path", mediaPath);
                            jsonObject.put("file_type", fileType);
                            jsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (jsonArray.length() > 0) {
                            MediaPicker.instance.sendMessageToMPObject(GALLERY_SINGLE_VIDEO_CALL_BACK, jsonArray);
                        } else {
                            MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, "No Selected!");
                        }

                    } catch (Exception e) {
                        MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, e.toString());
                    }
                } else if (requestCode == RESULT_SELECT_MULTI_VIDEO) {

                    JSONArray jsonVideoArray = new JSONArray();
                    MediaPicker.instance.sendMessageToUnityObject(GALLERY_CLICK_DONE_CALL_BACK, "Done Clicked!");

                    try {
                        String mediaPath;
                        Log.d("MediaPickerPlugin", "getData: " + data.getData());
                        if (data.getData() != null || data.getClipData() != null) {

                            if (data.getClipData() != null) {
                                ClipData mClipData = data.getClipData();
                                Log.d("MediaPickerPlugin", "Selected Video count: " + mClipData.getItemCount());

                                // Same cap as in the multi-image case: the smaller of the picked
                                // item count and multipleSelectCount.
                                int count = mClipData.getItemCount() >= multipleSelectCount ? multipleSelectCount : mClipData.getItemCount(); // cap at the requested count

                                for (int i = 0; i < count; i++) {
                                    Uri videoUri = mClipData.getItemAt(i).getUri();
                                    String fileName = Util.getFileName(UnityPlayer.currentActivity, videoUri);
                                    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                    String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                                    if (videoUri.toString().contains("com.google.android.apps.photos")) {
                                        mediaPath = getImagePathFromInputStreamUri(videoUri, fileName);
                                    } else {
                                        mediaPath = Util.getUriPath(UnityPlayer.currentActivity, videoUri);
                                    }
                                    Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("path", mediaPath);
                                        jsonObject.put("file_type", fileType);
                                        jsonVideoArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Single-URI video fallback: the path is resolved through
                                // Util.getUriPath and sent as a one-entry array under the
                                // multiple-video callback.
                                Uri videoUri = data.getData();
                                mediaPath = Util.getUriPath(UnityPlayer.currentActivity, videoUri);
                                String fileName = Util.getFileName(UnityPlayer.currentActivity, videoUri);
                                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("path", mediaPath);
                                    jsonObject.put("file_type", fileType);
                                    jsonVideoArray.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.d("MediaPickerPlugin", "videoUri: " + videoUri + ", mediaPath: " + mediaPath);
                            }
                        }

                        if (jsonVideoArray.length() > 0) {
                            MediaPicker.instance.sendMessageToMPObject(GALLERY_MULTIPLE_VIDEO_CALL_BACK, jsonVideoArray);
                        } else {
                            MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, "No selected!");
                        }
                    } catch (Exception e) {
                        MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, e.toString());
                    }
                } else if (requestCode == RESULT_SELECT_MULTI_IMAGEVIDEO) {

                    JSONArray jsonImageVideoArray = new JSONArray();
                    MediaPicker.instance.sendMessageToUnityObject(GALLERY_CLICK_DONE_CALL_BACK, "Done Clicked!");

                    try {
                        String mediaPath;
                        // Clip data again takes precedence over getData() when both are set. With
                        // neither, the array stays empty and the No Selected error follows.
                        if (data.getData() != null || data.getClipData() != null) {

                            if (data.getClipData() != null) {
                                ClipData mClipData = data.getClipData();
                                Log.d("MediaPickerPlugin", "Selected Image and Video count: " + mClipData.getItemCount());

                                int count = mClipData.getItemCount() >= multipleSelectCount ? multipleSelectCount : mClipData.getItemCount(); // cap at the requested count

                                for (int i = 0; i < count; i++) {

                                    Uri mediaUri = mClipData.getItemAt(i).getUri();
                                    String fileName = Util.getFileName(UnityPlayer.currentActivity, mediaUri);
                                    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                    String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                                    // The major MIME type, the part before the slash, routes each
                                    // item: video/mp4 gives video and image/png gives image. An
                                    // item of any other type is skipped without an entry. A null
                                    // fileType from an unknown extension makes split throw, and
                                    // the outer catch reports that as Gallery_Error for the whole
                                    // batch.
                                    String mediaType = fileType.split("/")[0];

                                    System.out.println("  *mediaUri: " + mediaUri + ", fileName: " + fileName + ", fileExtension: " + fileExtension + ", mediaType: " + mediaType);

                                    // Image items follow the same authority check and JPEG
                                    // rotation as the image-only modes. The log line runs after
                                    // rotation, so it shows the final path.
                                    if (mediaType.equalsIgnoreCase("image")) {

                                        if (mediaUri.toString().contains("com.google.android.apps.photos")) {
                                            mediaPath = getImagePathFromInputStreamUri(mediaUri, fileName);
                                        } else {
                                            mediaPath = getImagePath(mediaUri);
                                        }

                                        if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                                            //To calculate the rotate degree
                                            ExifInterface exif = new ExifInterface(mediaPath);
                                            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                            int degree = Util.exifOrientationToDegrees(tag);

                                            if (degree > 0) {
                                                mediaPath = Util.rotateImage(degree, mediaPath);
                                            }
                                        }

                                        Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);

                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("path", mediaPath);
                                            jsonObject.put("file_type", fileType);
                                            jsonImageVideoArray.put(jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (mediaType.equalsIgnoreCase("video")) {
                                        if (mediaUri.toString().contains("com.google.android.apps.photos")) {
                                            mediaPath = getImagePathFromInputStreamUri(mediaUri, fileName);
                                        } else {
                                            mediaPath = Util.getUriPath(UnityPlayer.currentActivity, mediaUri);
                                        }
                                        Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);

                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("path", mediaPath);
                                            jsonObject.put("file_type", fileType);
                                            jsonImageVideoArray.put(jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                // Single-URI fallback with the same image/video routing. A type
                                // that is neither adds nothing and ends in the No Selected error.
                                Uri mediaUri = data.getData();
                                String fileName = Util.getFileName(UnityPlayer.currentActivity, mediaUri);
                                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                                String mediaType = fileType.split("/")[0];

                                System.out.println("  *mediaUri: " + mediaUri + ", fileName: " + fileName + ", fileExtension: " + fileExtension + ", mediaType: " + mediaType);

                                if (mediaType.equalsIgnoreCase("image")) {
                                    if (mediaUri.toString().contains("com.google.android.apps.photos")) {
                                        mediaPath = getImagePathFromInputStreamUri(mediaUri, fileName);
                                    } else {
                                        mediaPath = getImagePath(mediaUri);
                                    }

                                    Log.d("MediaPickerPlugin", "mediaPath: " + mediaPath + ", fileName: " + fileName);
                                    if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")) {
                                        //To calculate the rotate degree
                                        ExifInterface exif = new ExifInterface(mediaPath);
                                        int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        int degree = Util.exifOrientationToDegrees(tag);

                                        if (degree > 0) {
                                            mediaPath = Util.rotateImage(degree, mediaPath);
                                        }
                                    }

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("path", mediaPath);
                                        jsonObject.put("file_type", fileType);
                                        jsonImageVideoArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (mediaType.equalsIgnoreCase("video")) {
                                    mediaPath = Util.getUriPath(UnityPlayer.currentActivity, mediaUri);

                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("path", mediaPath);
                                        jsonObject.put("file_type", fileType);
                                        jsonImageVideoArray.put(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                Log.d("MediaPickerPlugin", "Multi ImageVideo Single Uri: " + mediaUri);
                            }
                        }

                        if (jsonImageVideoArray.length() > 0) {
                            MediaPicker.instance.sendMessageToMPObject(GALLERY_MULTIPLE_IMAGEVIDEO_CALL_BACK, jsonImageVideoArray);
                        } else {
                            MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, "No Selected!");
                        }
                    } catch (Exception e) {
                        MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, e.toString());
                    }
                } else {
                    // An OK result whose request code matches none of the five modes is reported
                    // as an error rather than ignored.
                    MediaPicker.instance.sendMessageToUnityObject(GALLERY_ERROR_CALL_BACK, "Unable to select");
                }
            }
        }

        // Runs after whichever branch handled the result, including a cancel and unrecognized
        // result codes, so MediaPicker can return to Unity. finish() then ends this activity along
        // with its multipleSelectCount.
        MediaPicker.instance.backToUnity(this);

        finish();
        System.gc();
    }

    /**
     * helper to retrieve the path of an image URI
     */
    public String getImagePath(Uri uri) {
        Cursor cursor = null;

        // Two-step lookup: the first query on the picked URI reads column 0 of its first row as a
        // document id. The second query looks that id up in the external images table and reads
        // its DATA column.
        cursor = getContentResolver().query(uri, null, null, null, null);

        cursor.moveToFirst();
        String document_id = cursor.getString(0);

        cursor.close();

        // The id is the text after the last colon, so image:1234 gives 1234. With no colon,
        // lastIndexOf returns -1, the substring starts at 0, and the whole value is used as the
        // id.
        String image_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor = getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media._ID + " = ? ", new String[]{image_id}, null
        );
        cursor.moveToFirst();
        // The path comes from the DATA column of the first matching row. Both cursors are closed
        // before returning, so only the string is passed back.
        String path = cursor.getString(cursor
                .getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return path;
    }

    /**
     * helper that copies the content of a URI into a cache file and returns that file's path
     */
    public String getImagePathFromInputStreamUri(Uri uri, String fileName) throws IOException {
        InputStream inputStream = null;
        String filePath = null;

        // A URI without an authority skips the copy, and null is returned as the path that goes
        // into the JSON.
        if (uri.getAuthority() != null) {
            try {
                // The input stream is opened through this activity's content resolver, and the
                // finally block below closes it whether the copy succeeds or throws.
                inputStream = getContentResolver().openInputStream(uri); // context needed
                File photoFile = createTemporalFileFrom(inputStream, fileName);

                filePath = photoFile.getPath();

            } catch (FileNotFoundException e) {
                Log.e("MediaPickerPlugin", "error msg: " + e.getLocalizedMessage());
                // Both kinds of IO failure are logged under the plugin tag and rethrown, so the
                // callers in onActivityResult turn them into Gallery_Error messages.
                throw e;
            } catch (IOException e) {
                Log.e("MediaPickerPlugin", "IOException error msg: " + e.getLocalizedMessage());
                throw e;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * Reads a single column from the first row of a query on uri. It returns null when the
     * resolver gives no cursor, and getColumnIndexOrThrow throws IllegalArgumentException when the
     * column is absent from the result.
     */
    static String getVideoPath(Context context, Uri uri, String column) {
        String[] projection = {column};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor == null) return null;

        int column_index = cursor.getColumnIndexOrThrow(column);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Streams the whole input into the cache file in 8 KiB chunks. A null stream returns null
     * without creating a file.
     */
    private File createTemporalFileFrom(InputStream inputStream, String fileName) throws IOException {
        File targetFile = null;

        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            targetFile = createTemporalFile(fileName);
            // FileOutputStream truncates an existing file, so two picks with the same file name
            // land on the same cache path, and the later copy replaces the earlier one.
            FileOutputStream outputStream = new FileOutputStream(targetFile);

            try {
                // read returns -1 only at end of stream. Each write copies just the bytes actually
                // read, so a short final chunk does not copy stale buffer contents.
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                // The output is flushed on success and closed in finally even when reading fails.
                // A failure to close is only printed, while a read or write failure propagates to
                // getImagePathFromInputStreamUri.
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return targetFile;
    }

    private File createTemporalFile(String fileName) {
        // Only the last path segment of fileName is kept, so a/b/c.jpg becomes c.jpg directly
        // under getExternalCacheDir(), and any directory parts in the name are dropped.
        return new File(getExternalCacheDir(), new File(fileName).getName());
    }
}
