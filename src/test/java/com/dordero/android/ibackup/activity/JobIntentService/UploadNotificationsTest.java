package com.dordero.android.ibackup.activity.JobIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.settings.SettingsActivity;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 5: upload notifications (progress, no Wi-Fi, completed; paused on a full quota) and the uploaded files shown in the file list;
 * a big photo goes up recompressed (the upload photo quality setting). */
@RunWith(RobolectricTestRunner.class)
public class UploadNotificationsTest {

    private Context context;

    @Before
    public void signIn() {
        context = BackupTestSupport.signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // on Wi-Fi (the upload method is Wi-Fi only), all-files access granted (the selective uploader needs it)
        BackupTestSupport.wifi(context);
        BackupTestSupport.allFilesAccess(context);
    }

    private File photo(String name, int size) throws Exception {
        File f = new File(context.getFilesDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 11 + size);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private void queue(File f) {
        ContentValues row = new ContentValues();
        row.put("uploadfilename", f.getName());
        row.put("uploadfilepath", f.getPath());
        row.put("uploaddestpath", "/Trip");
        row.put("uploadfileornt", "0");
        row.put("uploadfilesize", String.valueOf(f.length()));
        row.put("uploaddatetime", "1690000000000");
        row.put("uploadfilemd5", String.valueOf(f.length()));
        row.put("uploadlocation", "x");
        row.put("isphoto", "1");
        row.put("uploadfilemime", "0");
        row.put("uploadstatus", "0");
        context.getContentResolver().insert(MyIBackupProvider.selectiveUploadInfoUri, row);
        ArrayList<String> listed = new ArrayList<String>(Arrays.asList(f.getName(), "1", String.valueOf(f.length()), "/Trip",
                "1", "1690000000000", "2026-12-16", "0", "Y", "0", "0", "folder", f.getName(), "noname", "1690000000000",
                "1690000000000", String.valueOf(f.length()), "new", f.getPath()));
        Utility.addUploadEntry(listed, context);
    }

    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Mobile data that stands in for the Wi-Fi once {@code left} holds (a network's type as the app reads it). */
    private static NetworkInfo wifiUntil(BooleanSupplier left) {
        return new NetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)) {
            {
                shadowOf(this).setConnectionStatus(NetworkInfo.State.CONNECTED);
            }

            @Override
            public int getType() {
                return left.getAsBoolean() ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
            }
        };
    }

    @Test
    public void progressNoWifiAndCompletedNotificationsAndTheFileList() throws Exception {
        queue(photo("a.jpg", 30000));
        queue(photo("b.jpg", 50000));
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // the phone leaves Wi-Fi for mobile data once a.jpg has arrived (the upload method is Wi-Fi only)
        shadowOf(connectivity).setActiveNetworkInfo(wifiUntil(() -> Files.exists(LocalServer.files().resolve("Trip/a.jpg"))));

        GalleryFileUploadJobIntentService service = Robolectric.buildService(GalleryFileUploadJobIntentService.class).create().get();
        service.onHandleWork(new Intent(context, GalleryFileUploadJobIntentService.class));

        // progress: the ongoing notice the service posts before each file (here the last one it posted, before a.jpg)
        // counts the files and opens the file list
        Notification progress = notifications.getNotification(2000);
        assertEquals(context.getString(R.string.uploads_completed) + "0/2", shadowOf(progress).getContentText().toString());
        assertEquals(0, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(FileListActivity.class.getName(), opened(progress).getComponent().getClassName());
        assertEquals("/Trip", opened(progress).getStringExtra("drivepath"));

        // no Wi-Fi: b.jpg waits, and the notice says why and opens Settings
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Notification noWifi = notifications.getNotification(2000);
        assertEquals(context.getString(R.string.wifi_disconnected_cellular_data), shadowOf(noWifi).getContentText().toString());
        assertEquals(SettingsActivity.class.getName(), opened(noWifi).getComponent().getClassName());
        assertFalse(Files.exists(LocalServer.files().resolve("Trip/b.jpg")));

        // back on Wi-Fi the service's receiver queues its job again; the job (run here as the system runs it) goes on
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        service.onHandleWork(new Intent(context, GalleryFileUploadJobIntentService.class));
        service.onDestroy();

        // completed: the count, and a tap opens the file list at the folder; the progress notice is gone
        Notification done = notifications.getNotification(2001);
        assertEquals("2 " + context.getString(R.string.FILES_UPLOADED), shadowOf(done).getContentText().toString());
        assertEquals(FileListActivity.class.getName(), opened(done).getComponent().getClassName());
        assertEquals("/Trip", opened(done).getStringExtra("drivepath"));
        assertNull(notifications.getNotification(2000));
        // the file list shows both files uploaded
        try (Cursor rows = context.getContentResolver().query(MyIBackupProvider.fileInfoUri, new String[] {"filename", "uploadstatus"},
                "referencefolder=?", new String[] {"/Trip"}, "filename")) {
            assertEquals(2, rows.getCount());
            while (rows.moveToNext()) assertEquals("finished", rows.getString(1));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBigPhotoGoesUpRecompressedAtTheDefaultGoodQuality() throws Exception {
        // a camera-sized photo (noise at full JPEG quality: well over the 512000 bytes the step starts at)
        int[] noise = new Random(3).ints(800 * 800).toArray();
        File big = new File(context.getFilesDir(), "big.jpg");
        try (OutputStream out = Files.newOutputStream(big.toPath())) {
            Bitmap.createBitmap(noise, 800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        queue(big);
        Robolectric.buildService(GalleryFileUploadJobIntentService.class).create().get()
                .onHandleWork(new Intent(context, GalleryFileUploadJobIntentService.class));
        assertTrue(Files.size(LocalServer.files().resolve("Trip/big.jpg")) < big.length());
    }

    /** Needs the server's quota-full postFile reply in the form the app's parser reads (an item with message="fail" and the desc). */
    @Test
    public void aFullQuotaPausesTheUploadsWithANotice() throws Exception {
        // fill the account: a sparse file of the whole quota put into the server's storage by hand
        Path filler = LocalServer.files().resolve("filler.bin");
        Files.createDirectories(filler.getParent());
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(filler.toFile(), "rw")) {
            f.setLength(5368709120L);
        }
        try {
            queue(photo("e.jpg", 20000));
            GalleryFileUploadJobIntentService service = Robolectric.buildService(GalleryFileUploadJobIntentService.class).create().get();
            service.onHandleWork(new Intent(context, GalleryFileUploadJobIntentService.class));

            ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
            Notification paused = notifications.getNotification(345678901);
            assertEquals(context.getString(R.string.QUOTA_FULL_PAUSED), shadowOf(paused).getContentText().toString());
            assertEquals("true", context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("isquotafull", ""));
            assertFalse(Files.exists(LocalServer.files().resolve("Trip/e.jpg")));
        } finally {
            Files.delete(filler);
            context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit().remove("isquotafull").commit();
        }
    }
}
