package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 7: the backup notifications open the screen that deals with them. Done and paused (a full account) come from
 * the upload worker in BackupallActivtiyTest's photos test; here the cellular prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupNotificationsTest {

    @Test
    public void theCellularPromptOpensSettings() {
        Context context = BackupTestSupport.signIn();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // auto camera upload switched on over mobile data, which the settings allow: the prompt opens Settings
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        BackupTestSupport.userPrefs(context).edit().putString("UploadMethod", "data").putString("UploadVideo", "enable").commit();
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit().putString("currentbackup", "Photos").commit();
        FakeMediaStore.install();
        BackupallActivtiy main = Robolectric.buildActivity(BackupallActivtiy.class).setup().get();
        ((SwitchCompat) main.findViewById(R.id.toggleButton)).setChecked(true);
        assertEquals("com.dordero.android.ibackup.activity.settings.SettingsActivity",
                opens(shadowOf(notifications).getNotification(3456789)));
    }

    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
