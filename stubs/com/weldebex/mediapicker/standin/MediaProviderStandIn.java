/*
 * Stand-in for the device's media providers, which the Android host under Robolectric lacks: the
 * MediaStore (authority "media") and the Photos app's provider. It serves only the files handed to
 * add: rows of _id, _display_name, _data and mime_type for queries, and the file's bytes for
 * openFile. Register it under both authorities with Robolectric.setupContentProvider. It is left
 * out of the plug-in's jar.
 */
package com.weldebex.mediapicker.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProviderStandIn extends ContentProvider {

    public static final String PHOTOS_AUTHORITY = "com.google.android.apps.photos.contentprovider";

    private static final String[] COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};

    private static final List<File> files = new ArrayList<>();

    /**
     * Serves file and returns the URI that a gallery app would hand out for it: a Photos-provider
     * URI when photos is set, else a MediaStore item of the file's kind.
     */
    public static synchronized Uri add(File file, boolean photos) {
        files.add(file);
        String id = String.valueOf(files.size());
        if (photos) {
            return Uri.parse("content://" + PHOTOS_AUTHORITY + "/" + id);
        }
        String mimeType = mimeType(file);
        Uri collection = mimeType != null && mimeType.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return Uri.withAppendedPath(collection, id);
    }

    private static String mimeType(File file) {
        String name = file.getName();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    /** The id of an item URI, or the collection's "_id = ?" argument, when it is served; else 0. */
    private static synchronized int find(Uri uri, String[] selectionArgs) {
        // Unlike MediaStore, the selection string is ignored, and the first selection argument is
        // taken as the id whatever column it names.
        String id = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        try {
            int served = Integer.parseInt(id.trim());
            // Ids are 1-based positions in files and are shared across both authorities and both
            // collections.
            return served >= 1 && served <= files.size() ? served : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static synchronized File file(int id) {
        return id > 0 ? files.get(id - 1) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        int id = find(uri, selectionArgs);
        File file = file(id);
        if (file != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = String.valueOf(id); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                    case MediaStore.MediaColumns.DATA: row[i] = file.getPath(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = mimeType(file); break;
                    // Columns this provider doesn't know get null instead of the provider's real
                    // values.
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(find(uri, null));
        return file != null ? mimeType(file) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(find(uri, null));
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike MediaStore, insert stores nothing and returns null. delete and update below
        // likewise change nothing and return 0.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
