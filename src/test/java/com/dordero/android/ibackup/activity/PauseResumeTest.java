package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.dordero.android.ibackup.activity.JobServices.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.JobServices.NetworkChangeBroadcastReceiverForNougatAndAbove;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 6: a backup-all run waits for Wi-Fi when cellular data is not allowed and goes on on Wi-Fi; it waits while the battery is low and goes on when charging. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {

    private Context context;

    @Before
    public void photosBackupRunning() {
        context = BackupTestSupport.signIn();
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit().putString("currentbackup", "Photos")
                .putStringSet("backupAllSet", Collections.singleton("4")).commit();
    }

    @Test
    public void wifiOnlyUploadWaitsOnCellularAndGoesOnOnWifi() throws Exception {
        BackupTestSupport.userPrefs(context).edit().putString("UploadMethod", "wifi").commit();
        NetworkChangeBroadcastReceiverForNougatAndAbove job =
                Robolectric.buildService(NetworkChangeBroadcastReceiverForNougatAndAbove.class).create().get();
        job.onStartJob(null);

        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(context.getString(R.string.enable_cellular_data), UtilityBackupAll.gettext_Type("4"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2000));

        // two photos backed up on cellular: the workers handed them pause
        FakeMediaStore.install();
        File[] photos = { photo("IMG_P1.jpg"), photo("IMG_P2.jpg") };
        UtilityBackupAll.Backupnext(context, "Photos");
        BackupTestSupport.await(() -> uploadWorks().size() == 2 && uploadWorks().stream().allMatch(w -> w.getState().isFinished()));

        connect(ConnectivityManager.TYPE_WIFI);
        BackupTestSupport.await(() -> context.getString(R.string.Upload_wait).equals(UtilityBackupAll.gettext_Type("4")));
        assertEquals(context.getString(R.string.Upload_wait), UtilityBackupAll.gettext_Type("4"));
        // on Wi-Fi the run goes on with every photo and ends
        SharedPreferences app = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        BooleanSupplier done = () -> "empty".equals(app.getString("currentbackup", "")) && Arrays.stream(photos).allMatch(File::exists);
        BackupTestSupport.await(done);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void lowBatteryPausesTheBackupWithANoticeAndChargingResumesIt() throws Exception {
        BackupTestSupport.wifi(context);
        SharedPreferences app = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        app.edit().putString("currentbackup", "Contacts").putStringSet("backupAllSet", Collections.singleton("0")).commit();
        BackupTestSupport.userPrefs(context).edit().putInt("battercheckpref", 20).commit();
        BatteryChangeBroadcastReceiverForNougatAndAbove job =
                Robolectric.buildService(BatteryChangeBroadcastReceiverForNougatAndAbove.class).create().get();
        job.onStartJob(null);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // below the user's level and unplugged: the workers wait, the user is told
        battery(15, 0);
        assertTrue(app.getBoolean("isBatteryLow", false));
        Notification notice = shadowOf(notifications).getNotification(2000);
        assertEquals(context.getString(R.string.low_battery_charge_to_continue), shadowOf(notice).getContentText().toString());
        assertEquals(0, BackupTestSupport.contactsWork(context));

        // charging: the notice goes and the contacts backup is handed to the upload worker again
        battery(15, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse(app.getBoolean("isBatteryLow", true));
        assertNull(shadowOf(notifications).getNotification(2000));
        BackupTestSupport.await(() -> BackupTestSupport.contactsWork(context) == 1);
        assertEquals(1, BackupTestSupport.contactsWork(context));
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

    private void connect(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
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
