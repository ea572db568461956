/*
 * Runs a selective photo upload from the grid to the server and checks each place the result
 * shows. A fake provider gives the phone one photo, whose file the test writes. The upload screen
 * for /Holiday opens the picture grid. Picking the photo and tapping upload queues a row in the
 * selective-upload table. The upload service's onHandleWork then runs on the test thread. The
 * checks cover the server's bytes, the fields in its index file, the file list's row and the
 * finished notification.
 */
package com.dordero.android.ibackup.activity.JobIntentService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.upload.LoadGalleryForSelectiveBackupActivity;
import com.dordero.android.ibackup.activity.upload.MyUploadQueueOtherFolder;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: a photo picked in the picture grid (LoadGalleryForSelectiveBackupActivity, opened by the file list's upload screen for a server folder) is
 * queued and the selective upload service posts it there with its size and dates. */
@RunWith(RobolectricTestRunner.class)
public class PickedPhotosUploadTest {

    /** The phone's media table with one photo (Robolectric has no MediaStore). */
    public static class OnePhotoMediaStore extends ContentProvider {
        /**
         * Set by the test before the grid queries; every row's DATA column reads its path.
         */
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each requested column gets a value by name, so the cursor fits whatever projection
            // the app asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.ImageColumns._ID: row[i] = 1L; break;
                    // BUCKET_ID and DATE_TAKEN are kept as strings, _ID as a long.
                    case MediaStore.Images.ImageColumns.BUCKET_ID: row[i] = "101"; break;
                    case MediaStore.Images.ImageColumns.DATA: row[i] = photo.getPath(); break;
                    case MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME: row[i] = "Camera"; break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE: row[i] = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; break;
                    case MediaStore.Images.ImageColumns.DATE_TAKEN: row[i] = "1690000000000"; break;
                    // Any other column, such as a size or orientation, reads 0.
                    default: row[i] = 0;
                }
            }
            // One row whatever the uri or selection, so every query sees the same single photo.
            cursor.addRow(row);
            return cursor;
        }

        /**
         * Only reads are served; writes are accepted and ignored.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Context context;

    @Before
    public void signIn() {
        // Sign-in, mounted storage, Wi-Fi and all-files access are set up first. The provider is
        // then registered under MediaStore.AUTHORITY so the grid and the service read this one
        // photo.
        context = BackupTestSupport.signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BackupTestSupport.wifi(context);
        BackupTestSupport.allFilesAccess(context);
        Robolectric.setupContentProvider(OnePhotoMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Polls through BackupTestSupport.await; the assert turns a condition still false afterwards
     * into a failure here.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        com.dordero.android.ibackup.activity.BackupTestSupport.await(done);
        assertTrue(done.getAsBoolean());
    }

    /** The grid's first picture (the grid also holds the album's header row). */
    private static View photoCell(GridView grid) {
        // Only the grid's current children are searched; a cell without thumbImage, like the
        // album's header row, is skipped. Null means not yet shown, which waitFor keeps polling
        // on.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.findViewById(R.id.thumbImage) != null) return child;
        }
        return null;
    }

    @Test
    public void aPhotoPickedInTheGridArrivesInTheChosenFolder() throws Exception {
        File photo = new File(context.getFilesDir(), "sunset.jpg");
        byte[] bytes = new byte[36000];
        // The multiplier wraps in the byte cast, e.g. i = 20 gives 260, stored as 4. The content
        // varies, so the byte comparison on the server is meaningful.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 13);
        Files.write(photo.toPath(), bytes);
        // Must be set before the grid activity queries the provider.
        OnePhotoMediaStore.photo = photo;

        // the file list's upload action for /Holiday, then its Photos/Videos button
        MyUploadQueueOtherFolder choose = Robolectric.buildActivity(MyUploadQueueOtherFolder.class, new Intent(context,
                MyUploadQueueOtherFolder.class).putExtra("drivepath", "/Holiday").putExtra("drivename", "Holiday")).setup().get();
        choose.findViewById(R.id.id_photo_video).performClick();
        // The Photos/Videos button starts the grid with the intent this screen built, and the grid
        // is created from it.
        Intent open = shadowOf(choose).getNextStartedActivity();
        LoadGalleryForSelectiveBackupActivity grid = Robolectric.buildActivity(LoadGalleryForSelectiveBackupActivity.class, open).setup().get();
        GridView gridView = grid.findViewById(R.id.PhoneImageGrid);
        waitFor(() -> photoCell(gridView) != null);

        View cell = photoCell(gridView);
        // The cell's own position is passed, so the header row never shifts which item is picked.
        gridView.performItemClick(cell, gridView.getPositionForView(cell), 0);
        grid.findViewById(R.id.id_upload).performClick();
        // The upload button's result is one queued row; each poll's cursor is closed by
        // try-with-resources.
        waitFor(() -> {
            try (Cursor c = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri, null, null, null, null)) {
                return c.getCount() == 1;
            }
        });

        GalleryFileUploadJobIntentService service = Robolectric.buildService(GalleryFileUploadJobIntentService.class).create().get();
        // Called directly and synchronously, so the upload has finished when this returns.
        service.onHandleWork(new Intent(context, GalleryFileUploadJobIntentService.class));
        // The server keeps the file under its files root at the chosen folder and the picked
        // file's name.
        assertArrayEquals(bytes, Files.readAllBytes(LocalServer.files().resolve("Holiday/sunset.jpg")));
        // size, date (lmd) and capture time (the gallery's date taken) as the server keeps them
        Properties index = new Properties();
        // The path returned by LocalServer.start() is the base under which the server's
        // state/index.properties is read.
        try (Reader in = Files.newBufferedReader(LocalServer.start().resolve("state/index.properties"))) {
            index.load(in);
        }
        // The -1 limit keeps trailing empty fields, so field positions stay fixed: "a||b|" gives
        // four fields.
        String[] facts = index.getProperty("/Holiday/sunset.jpg").split("\\|", -1);
        // Field 6 holds colon-separated parts, the second being the file's last-modified time and
        // the third its size, e.g. "x:1234:36000".
        String[] version = facts[6].split(":");
        assertEquals(String.valueOf(photo.lastModified()), version[1]);
        assertEquals(String.valueOf(bytes.length), version[2]);
        // Field 3 must contain the DATE_TAKEN value the fake provider reported.
        assertTrue(facts[3].contains("1690000000000"));

        // the file list shows it uploaded, and the finished notification says so
        try (Cursor listed = context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[] {"uploadstatus", "contentlength"},
                "referencefolder=? AND filename=?", new String[] {"/Holiday", "sunset.jpg"}, null)) {
            // The file list's row for /Holiday/sunset.jpg must exist, be marked finished and carry
            // the full size.
            assertTrue(listed.moveToFirst());
            assertEquals("finished", listed.getString(0));
            assertEquals(String.valueOf(bytes.length), listed.getString(1));
        }
        // The finished notification, id 2001, counts one uploaded file.
        Notification done = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2001);
        assertEquals("1 " + context.getString(R.string.FILES_UPLOADED), shadowOf(done).getContentText().toString());
    }
}
