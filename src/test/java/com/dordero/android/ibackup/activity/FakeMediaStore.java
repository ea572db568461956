/*
 * Serves the tests' photos and videos as the device's MediaStore, from rows kept in a static list.
 * install clears the list and registers the provider under MediaStore.AUTHORITY. It must run
 * before the helpers so that ids start again at 1. cameraPhoto and cameraVideo write a small file
 * under DCIM/Camera in external storage. add then builds its row, and the caller turns the row's
 * id into a content uri. query picks rows by the media type named in the uri path, and by id when
 * the last segment is numeric. It then projects the requested columns, or all known ones. Writes
 * change nothing.
 */
package com.dordero.android.ibackup.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** The device's MediaStore for the tests: the photos and videos they put on the "phone" (Robolectric has none). */
public class FakeMediaStore extends ContentProvider {

    /**
     * Static so rows added by the static helpers are seen by the provider instance Robolectric
     * creates; it outlives a test, hence the clear in install.
     */
    private static final List<Map<String, Object>> photos = new ArrayList<>();

    static void install() {
        photos.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A photo taken with the camera (in DCIM/Camera on the phone's storage); its content uri. */
    static Uri cameraPhoto(String name) throws IOException {
        // Photos, like videos, land in the "Camera" bucket.
        return addPhoto(taken("photo", name), "Camera");
    }

    /** A video taken with the camera, the same way; its content uri. */
    static Uri cameraVideo(String name) throws IOException {
        // The row starts as a photo's; only media type and MIME type change. Ids are shared with
        // photos, so a photo then a video get ids 1 and 2.
        Map<String, Object> row = add(taken("video", name), "Camera");
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        row.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        // The id is boxed as a Long by add, so this cast holds.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, (Long) row.get(MediaStore.Video.Media._ID));
    }

    private static File taken(String kind, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        // The content is the kind and name as text, e.g. "photo a.jpg", so each file is non-empty
        // and has its own size.
        Files.write(file.toPath(), (kind + " " + name).getBytes());
        return file;
    }

    /** A photo file in a bucket (folder) of the phone; its content uri. */
    static Uri addPhoto(File file, String bucket) {
        Map<String, Object> row = add(file, bucket);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) row.get(MediaStore.Images.Media._ID));
    }

    /** A photo's row (a video's, with its type and MIME type changed). */
    private static Map<String, Object> add(File file, String bucket) {
        Map<String, Object> row = new HashMap<>();
        // Ids follow insertion order and rows are only removed all at once by install, so each id
        // is unique; the third row added gets 3.
        long id = photos.size() + 1;
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // The bucket id is derived from the name, so every file in "Camera" shares one bucket id.
        row.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds: a file modified at 5500 ms
        // gets 5500 and 5.
        row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(MediaStore.Images.Media.SIZE, file.length());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        row.put(MediaStore.Images.Media.LATITUDE, 0.0);
        row.put(MediaStore.Images.Media.LONGITUDE, 0.0);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        photos.add(row);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // For example, a path ending /images/media/2 selects photos and the id 2. A uri whose path
        // holds neither "/images/" nor "/video/" gets -1 and no rows, though still a cursor with
        // columns.
        int type = uri.getPath().contains("/images/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : uri.getPath().contains("/video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : -1;
        if (type >= 0) {
            for (Map<String, Object> row : photos) {
                String last = uri.getLastPathSegment();
                // The stored type is a boxed Integer and so is the int it is compared with, so
                // equals matches by value. A non-numeric last segment such as "media" keeps every
                // row of that type.
                if (row.get(MediaStore.Files.FileColumns.MEDIA_TYPE).equals(type)
                        && (!last.matches("\\d+") || row.get(MediaStore.Images.Media._ID).toString().equals(last))) {
                    rows.add(row);
                }
            }
        }
        // With no projection, the columns are the union of every stored row's keys in first-seen
        // order. _ID is added so that even an empty store yields a one-column cursor.
        if (projection == null) {
            LinkedHashSet<String> columns = new LinkedHashSet<>();
            for (Map<String, Object> row : photos) columns.addAll(row.keySet());
            columns.add(MediaStore.Images.Media._ID);
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            // Columns a row lacks come back as null.
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts, deletes and updates are accepted and ignored: null uri and zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
