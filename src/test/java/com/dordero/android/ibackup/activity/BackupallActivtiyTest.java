package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.upload.AutoCameraEventReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.upload.LoadImagesFromSDCardActivity;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 1, 2 and 4 from the main screen: categories and counts, photos backed up (all, or picked in an album), auto camera upload (job 3, device data: pim.PimBackupTest). */
@RunWith(RobolectricTestRunner.class)
public class BackupallActivtiyTest {

    private Context context;
    private SharedPreferences app;

    @Before
    public void signedInOnWifi() {
        context = BackupTestSupport.signedInOnWifi();
        app = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    }

    @Test
    public void listsTheCategoriesWithTheirCountsAndBacksUpTheSelectedOnes() throws Exception {
        FakeMediaStore.cameraPhoto("IMG_1.jpg");
        FakeMediaStore.cameraPhoto("IMG_2.jpg");
        // the dashboard counts the photos not yet backed up (the account has none of them); its Backup entry opens the backup screen
        DashboardActivity dashboard = BackupTestSupport.dashboard();
        BackupTestSupport.await(() -> "2".equals(BackupTestSupport.userPrefs(context).getString("photoscountnotprotected", null)));
        BackupallActivtiy main = BackupTestSupport.backupScreen(dashboard);
        ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        assertEquals(8, rows.getAdapter().getCount());
        assertEquals("2 Photos not backed up yet",
                ((android.widget.TextView) rows.getChildAt(4).findViewById(R.id.waitingTextview)).getText().toString());

        rows.getChildAt(4).findViewById(R.id.id_checkBoxImage).performClick(); // Photos
        assertEquals("2 Photo(s) selected", UtilityBackupAll.getTextPhoto());
        main.findViewById(R.id.id_backup_button).performClick();
        assertEquals(Collections.singleton("4"), app.getStringSet("backupAllSet", null));
        assertEquals("Photos", app.getString("currentbackup", ""));
        // the run ends here, not in the next test (its worker would still hold the backup when that one presses Backup)
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", "")));
    }

    @Test
    public void photosAreQueuedAndUploadedAndAFullQuotaShowsTheUpgradeDialog() throws Exception {
        FakeMediaStore.cameraPhoto("IMG_3.jpg");
        BackupallActivtiy main = BackupTestSupport.backupScreen(BackupTestSupport.dashboard());
        BackupTestSupport.backUpPhotos(main);

        File uploaded = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/IMG_3.jpg").toFile();
        BackupTestSupport.await(() -> queued("IMG_3.jpg") || uploaded.exists());
        assertTrue(queued("IMG_3.jpg") || uploaded.exists());
        BackupTestSupport.await(uploaded::exists);
        assertTrue(uploaded.exists());
        // done: the notification tells so and opens the main screen
        ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
        BackupTestSupport.await(() -> notifications.getNotification(345678) != null);
        Notification done = notifications.getNotification(345678);
        assertTrue(shadowOf(done).getContentText().toString().endsWith(" File(s) uploaded"));
        assertEquals(BackupallActivtiy.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // the run ends after the notice (Photos leaves the queue): a Backup while it is still queued starts nothing new
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", "")));

        // the account is full (a sparse file of the whole quota on the server): the server refuses the next photo
        Path filler = LocalServer.files().resolve("filler.bin");
        try (RandomAccessFile f = new RandomAccessFile(filler.toFile(), "rw")) {
            f.setLength(5368709120L);
        }
        try {
            FakeMediaStore.cameraPhoto("IMG_4.jpg");
            BackupTestSupport.backUpPhotos(main);
            BackupTestSupport.await(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
            // and the paused notice, which opens the main screen (job 7)
            Notification paused = notifications.getNotification(345678901);
            assertEquals(BackupallActivtiy.class.getName(), shadowOf(paused.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            Files.delete(filler);
            app.edit().remove("isquotafull").commit();
        }
    }

    @Test
    public void aPhotoPickedInAnAlbumIsQueuedAndBackedUp() throws Exception {
        FakeMediaStore.cameraPhoto("IMG_8.jpg");
        FakeMediaStore.cameraPhoto("IMG_9.jpg");
        BackupallActivtiy main = BackupTestSupport.backupScreen(BackupTestSupport.dashboard());
        ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        rows.getChildAt(4).findViewById(R.id.id_checkBoxImage).performClick();
        rows.performItemClick(rows.getChildAt(4), 4, 4); // the chosen Photos row opens its albums
        Intent toAlbums = shadowOf(main).getNextStartedActivityForResult().intent;
        AlbumListDailogActivity albums = Robolectric.buildActivity(AlbumListDailogActivity.class, toAlbums).setup().get();
        ListView albumRows = albums.findViewById(R.id.id_gallery_album_list);
        BackupTestSupport.await(() -> albumRows.getAdapter() != null && albumRows.getAdapter().getCount() == 1);
        shadowOf(albumRows).performItemClick(0);
        Intent toGrid = shadowOf(albums).getNextStartedActivityForResult().intent;
        LoadImagesFromSDCardActivity grid = Robolectric.buildActivity(LoadImagesFromSDCardActivity.class, toGrid).setup().get();
        GridView cells = grid.findViewById(R.id.PhoneImageGrid);
        BackupTestSupport.await(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 2);
        shadowOf(cells).populateItems();
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        grid.findViewById(R.id.id_upload).performClick();
        BackupTestSupport.await(grid::isFinishing);

        assertTrue(queued("IMG_8.jpg") ^ queued("IMG_9.jpg")); // the tapped cell only, for the Photos backup
        String picked = queued("IMG_8.jpg") ? "IMG_8.jpg" : "IMG_9.jpg";
        // the answer goes back through the album screen; the main screen's Backup uploads the picked photo
        shadowOf(albums).receiveResult(toGrid, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        shadowOf(main).receiveResult(toAlbums, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        main.findViewById(R.id.id_backup_button).performClick();
        File uploaded = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/" + picked).toFile();
        BackupTestSupport.await(uploaded::exists);
        assertTrue(uploaded.exists());
        // and the picked one only: the run ends without the other photo of the library
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", "")));
        String other = picked.equals("IMG_8.jpg") ? "IMG_9.jpg" : "IMG_8.jpg";
        assertFalse(LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/" + other).toFile().exists());
    }

    @Test
    public void autoCameraUploadWatchesTheMediaStoreAndUploadsANewPhoto() throws Exception {
        BackupTestSupport.userPrefs(context).edit().putString("UploadVideo", "enable").commit();
        BackupallActivtiy main = BackupTestSupport.backupScreen(BackupTestSupport.dashboard());
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertNotNull(job);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.getTriggerContentUris()[0].getUri());

        // on: new photos and videos are uploaded as they come (the phone has none yet, so the run ends at once)
        ((SwitchCompat) main.findViewById(R.id.toggleButton)).setChecked(true);
        assertTrue(BackupTestSupport.userPrefs(context).getBoolean("Autocameraupload", false));
        assertTrue(app.getBoolean("startautoupload", false));
        assertTrue(UtilityBackupAll.getAutoCameraPhotosStatus() && UtilityBackupAll.getAutoCameraVideosStatus());
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", ""))); // that run (Photos, Videos) has ended

        // a photo is taken: MediaStore tells the job, which uploads it
        cameraJob(FakeMediaStore.cameraPhoto("IMG_5.jpg"));
        File uploaded = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/IMG_5.jpg").toFile();
        BackupTestSupport.await(uploaded::exists);
        assertTrue(uploaded.exists());

        // one taken while Videos backs up (a video handed to the worker, which has not started yet) waits behind them
        // (Photos queued), and goes up when the Videos run ends
        FakeMediaStore.cameraVideo("VID_1.mp4");
        CountDownLatch hold = BackupTestSupport.holdWork(context);
        BackupallActivtiy backup = BackupTestSupport.backupScreen(BackupTestSupport.dashboard());
        ListView rows = backup.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        rows.getChildAt(5).findViewById(R.id.id_checkBoxImage).performClick(); // Videos
        backup.findViewById(R.id.id_backup_button).performClick();
        BackupTestSupport.await(() -> queued("VID_1.mp4"));
        assertEquals("Videos", app.getString("currentbackup", ""));
        cameraJob(FakeMediaStore.cameraPhoto("IMG_6.jpg"));
        BackupTestSupport.await(() -> app.getStringSet("backupAllSet", Collections.emptySet()).contains("4"));
        hold.countDown();
        File waited = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/IMG_6.jpg").toFile();
        BackupTestSupport.await(waited::exists);
        assertTrue(waited.exists());

        // the auto upload info dialog's Disable button turns it off, as the switch does
        backup.findViewById(R.id.id_Autoupload_info).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) backup.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.id_enable_auto_camera).performClick();
        assertFalse(((SwitchCompat) backup.findViewById(R.id.toggleButton)).isChecked());
        assertFalse(BackupTestSupport.userPrefs(context).getBoolean("Autocameraupload", true));
    }

    /** MediaStore tells the auto camera upload job of a new photo. */
    private void cameraJob(Uri taken) {
        Robolectric.buildService(AutoCameraEventReceiverForNougatAndAbove.class).create().get().onStartJob(new JobParameters(null, null, 0,
                new PersistableBundle(), new Bundle(), null, 0, false, false, false, new Uri[] { taken }, new String[] { "media" }, null));
    }

    private boolean queued(String name) {
        try (Cursor rows = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, null,
                "uploadfilename=?", new String[] { name }, null)) {
            return rows != null && rows.getCount() > 0;
        }
    }
}
