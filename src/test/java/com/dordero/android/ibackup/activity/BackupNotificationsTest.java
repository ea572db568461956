package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.backup.notification.BackupNotificationManager;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the backup notifications open the screen that deals with them. */
@RunWith(RobolectricTestRunner.class)
public class BackupNotificationsTest {

    @Test
    public void pausedAndProgressOpenTheMainScreenAndTheCellularPromptOpensSettings() {
        Context context = BackupTestSupport.signIn();
        BackupNotificationManager notifier = BackupNotificationManager.getInstance();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notifier.showPausedNotification(context, "Account Quota is full. Upgrade to continue");
        assertEquals(BackupallActivtiy.class.getName(), opens(notifications.getActiveNotifications()[0].getNotification()));

        notifier.showStatusNotification(context, context.getString(R.string.wifi_disconnected_cellular_data));
        assertEquals("com.dordero.android.ibackup.activity.settings.SettingsActivity",
                opens(shadowOf(notifications).getNotification(3456789)));

        // the progress of a photos run (one photo queued) opens the main screen
        BackupTestSupport.wifi(context);
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit().putString("currentbackup", "Photos").commit();
        UtilityBackupAll.insertDataToUploadTable_loader(new ArrayList<>(Arrays.asList("IMG_1.jpg", "/sdcard/DCIM/Camera/IMG_1.jpg",
                "/phone/Photos/Camera", "0", "10", "0", "0", "0", "0", "10", "tester", "0", "x")), context);
        notifier.showCompletedUploads(context, 1, 50);
        assertEquals(BackupallActivtiy.class.getName(), opens(shadowOf(notifications).getNotification(3456789)));
    }

    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }
}
