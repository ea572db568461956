package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import app.backup.Utility;
import app.backup.count.PhotoVideoCountTask;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2 and 4 from the main screen: categories and counts, photos backed up, auto camera upload (job 3, device data: pim.PimBackupTest). */
@RunWith(RobolectricTestRunner.class)
public class BackupallActivtiyTest {

    private Context context;
    private SharedPreferences app;

    @Before
    public void signedInOnWifi() {
        context = BackupTestSupport.signIn();
        BackupTestSupport.wifi(context);
        FakeMediaStore.install();
        app = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    }

    @Test
    public void listsTheCategoriesWithTheirCountsAndBacksUpTheSelectedOnes() throws Exception {
        photo("IMG_1.jpg");
        photo("IMG_2.jpg");
        // the count of photos not yet backed up (the account has none of them)
        new PhotoVideoCountTask(context).execute();
        BackupTestSupport.await(() -> "2".equals(BackupTestSupport.userPrefs(context).getString("photoscountnotprotected", null)));
        BackupallActivtiy main = Robolectric.buildActivity(BackupallActivtiy.class).setup().get();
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
    }

    @Test
    public void photosAreQueuedAndUploadedAndAFullQuotaShowsTheUpgradeDialog() throws Exception {
        photo("IMG_3.jpg");
        BackupallActivtiy main = Robolectric.buildActivity(BackupallActivtiy.class).setup().get();
        ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        rows.getChildAt(4).findViewById(R.id.id_checkBoxImage).performClick();
        main.findViewById(R.id.id_backup_button).performClick();

        File uploaded = LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/IMG_3.jpg").toFile();
        BackupTestSupport.await(() -> queued("IMG_3.jpg") || uploaded.exists());
        assertTrue(queued("IMG_3.jpg") || uploaded.exists());
        BackupTestSupport.await(uploaded::exists);
        assertTrue(uploaded.exists());

        // the upload engine reports a full quota
        context.sendBroadcast(new Intent("com.dordero.android.ibackup.upload.MyUploadQueue")
                .putExtra("uploadresult", "Your account has exceeded the quota. Upgrade to continue."));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void autoCameraUploadWatchesTheMediaStoreAndQueuesPhotosAndVideos() {
        BackupTestSupport.userPrefs(context).edit().putString("UploadVideo", "enable").commit();
        BackupallActivtiy main = Robolectric.buildActivity(BackupallActivtiy.class).setup().get();
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertNotNull(job);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.getTriggerContentUris()[0].getUri());

        // on: new photos and videos are uploaded as they come (the phone has none yet, so the run ends at once)
        ((SwitchCompat) main.findViewById(R.id.toggleButton)).setChecked(true);
        assertTrue(BackupTestSupport.userPrefs(context).getBoolean("Autocameraupload", false));
        assertTrue(app.getBoolean("startautoupload", false));
        assertTrue(UtilityBackupAll.getAutoCameraPhotosStatus() && UtilityBackupAll.getAutoCameraVideosStatus());
    }

    private void photo(String name) throws IOException {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File file = new File(camera, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("photo " + name).getBytes());
        }
        FakeMediaStore.addPhoto(file, "Camera");
    }

    private boolean queued(String name) {
        try (Cursor rows = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, null,
                "uploadfilename=?", new String[] { name }, null)) {
            return rows != null && rows.getCount() > 0;
        }
    }
}
