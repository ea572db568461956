package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;

import com.dordero.android.ibackup.activity.JobServices.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.JobServices.NetworkChangeBroadcastReceiverForNougatAndAbove;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 6: a backup-all run waits for Wi-Fi when cellular data is not allowed, and for the network when it is lost, and
 * goes on when they return; it waits while the battery is low and goes on when charging.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

    private Context context;
    private SharedPreferences app;

    @Before
    public void signedInOnWifi() {
        context = BackupTestSupport.signedInOnWifi();
        app = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    }

    @Test
    public void uploadsWaitForWifiOrTheNetworkAndAllGoUpWhenItReturns() throws Exception {
        BackupTestSupport.userPrefs(context).edit().putString("UploadMethod", "wifi").commit();
        NetworkChangeBroadcastReceiverForNougatAndAbove job =
                Robolectric.buildService(NetworkChangeBroadcastReceiverForNougatAndAbove.class).create().get();

        // two photos backed up, handed to the worker (the network job the run scheduled starts); Wi-Fi goes, cellular
        // stays: the workers handed them pause
        File[] photos = { photo("IMG_P1.jpg"), photo("IMG_P2.jpg") };
        CountDownLatch hold = BackupTestSupport.holdWork(context);
        BackupTestSupport.backUpPhotos(BackupTestSupport.backupScreen(BackupTestSupport.dashboard()));
        BackupTestSupport.await(() -> handedOver() == 2);
        job.onStartJob(null);
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(context.getString(R.string.enable_cellular_data), UtilityBackupAll.gettext_Type("4"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2000));
        hold.countDown();
        BackupTestSupport.await(() -> uploadWorks().size() == 2 && uploadWorks().stream().allMatch(w -> w.getState().isFinished()));

        connect(ConnectivityManager.TYPE_WIFI);
        BackupTestSupport.await(() -> context.getString(R.string.Upload_wait).equals(UtilityBackupAll.gettext_Type("4")));
        assertEquals(context.getString(R.string.Upload_wait), UtilityBackupAll.gettext_Type("4"));
        // on Wi-Fi the run goes on with every photo and ends
        BooleanSupplier done = () -> "empty".equals(app.getString("currentbackup", "")) && Arrays.stream(photos).allMatch(File::exists);
        BackupTestSupport.await(done);
        assertTrue(done.getAsBoolean());

        // three more handed to the worker, then the network is lost before they go up: when it returns, all go up
        File[] more = { photo("IMG_P3.jpg"), photo("IMG_P4.jpg"), photo("IMG_P5.jpg") };
        hold = BackupTestSupport.holdWork(context);
        BackupTestSupport.backUpPhotos(BackupTestSupport.backupScreen(BackupTestSupport.dashboard()));
        BackupTestSupport.await(() -> handedOver() == 3);
        connect(-1);
        hold.countDown();
        BackupTestSupport.await(() -> uploadWorks().stream().allMatch(w -> w.getState().isFinished()));
        connect(ConnectivityManager.TYPE_WIFI);
        BooleanSupplier allUp = () -> "empty".equals(app.getString("currentbackup", "")) && Arrays.stream(more).allMatch(File::exists);
        BackupTestSupport.await(allUp);
        assertTrue(allUp.getAsBoolean());
    }

    @Test
    public void lowBatteryPausesTheBackupWithANoticeAndChargingResumesIt() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        BackupTestSupport.userPrefs(context).edit().putInt("battercheckpref", 20).commit();
        BatteryChangeBroadcastReceiverForNougatAndAbove job =
                Robolectric.buildService(BatteryChangeBroadcastReceiverForNougatAndAbove.class).create().get();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // the contacts backup handed to the upload worker (the battery job the run scheduled starts), then the battery
        // falls below the user's level, unplugged: the worker waits, the user is told
        BackupallActivtiy main = BackupTestSupport.backupScreen(BackupTestSupport.dashboard());
        CountDownLatch hold = BackupTestSupport.holdWork(context);
        ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(0), 0, 0); // Contacts
        main.findViewById(R.id.id_backup_button).performClick();
        job.onStartJob(null);
        battery(15, 0);
        assertTrue(app.getBoolean("isBatteryLow", false));
        Notification notice = shadowOf(notifications).getNotification(2000);
        assertEquals(context.getString(R.string.low_battery_charge_to_continue), shadowOf(notice).getContentText().toString());
        hold.countDown();
        BackupTestSupport.await(() -> uploadWorks().stream().allMatch(w -> w.getState().isFinished()));
        assertEquals("Contacts", app.getString("currentbackup", ""));

        // charging: the notice goes and the contacts backup is handed to the upload worker again, which ends the run
        battery(15, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(app.getBoolean("isBatteryLow", true));
        assertNull(shadowOf(notifications).getNotification(2000));
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", "")));
        assertEquals("empty", app.getString("currentbackup", ""));
    }

    /** Files in the upload queue handed to the upload worker ("2"). */
    private int handedOver() {
        try (Cursor rows = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, null, "uploadstatus=?",
                new String[] { "2" }, null)) {
            return rows == null ? 0 : rows.getCount();
        }
    }

    /** A photo on the phone; where the backup puts it on the server. */
    private File photo(String name) throws IOException {
        FakeMediaStore.cameraPhoto(name);
        return LocalServer.files().resolve(Utility.getDeviceLabel(context) + "/Photos/Camera/" + name).toFile();
    }

    private List<WorkInfo> uploadWorks() {
        try {
            return WorkManager.getInstance(context).getWorkInfosByTag("ibackupUploadServiceWorkManagerTag").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's network is now of that type (-1: none), and the platform says so. */
    private void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int level, int plugged) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
