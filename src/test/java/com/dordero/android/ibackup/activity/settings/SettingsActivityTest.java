/*
 * Signs in on the launcher against LocalServer, then checks that each preference changes stored
 * state the rest of the app reads: mobile-data upload, video upload, upload quality, battery
 * threshold, password, the backup schedule with its alarm, the restore folder, and logout. It is
 * one long sequence because later steps reuse earlier state: the 10:30 saved at the start is the
 * time the day picker keeps, and logout comes last because it clears the username. userSettings
 * opens the per-user preference file named by Utility, and batteryAt sends a sticky battery
 * broadcast with a chosen level.
 */
package com.dordero.android.ibackup.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.backup.AppPreferences;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ScheduleBackupSettingsActivity;
import com.dordero.android.ibackup.activity.ShowSDCardActivity;
import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import localserver.LocalServer;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: each setting changes what the uploads, restores and schedule read; logout signs out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context context;

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        // The phone type is set to GSM before signInOnTheLauncher, so it is in place for the
        // sign-in and everything after it.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        BackupTestSupport.signInOnTheLauncher();
    }

    private SharedPreferences userSettings() {
        // The file name comes from Utility, so the test reads the same per-user file the settings
        // screen writes.
        return context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
    }

    private void batteryAt(int level) {
        // With a scale of 100 the level is a percentage: batteryAt(30) means 30%.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void eachSettingChangesWhatTheAppReadsAndLogoutSignsOut() throws Exception {
        // commit() writes synchronously, so Save Clicked with day Monday and time 10:30 are stored
        // before the screen reads them and gives the summary "Next backup: Mon 10:30".
        userSettings().edit().putBoolean("Save Clicked", true).putString("PREF_SCHEDULE_DAY", "Monday")
                .putString("PREF_SCHEDULE_TIME", "10:30").commit();
        // dashboard, Files, the list's Settings item
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                BackupTestSupport.fromFilesMenu(R.id.menu_settings)).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The summary is read only after hasNextBackup turns true.
        BackupTestSupport.await(() -> settings.hasNextBackup);
        assertEquals("Next backup: Mon 10:30", settings.findPreference("schedulebackup").getSummary().toString());

        // Each click toggles the preference, so two clicks check both directions.
        settings.findPreference("cellular_data").performClick();
        assertTrue(Utility.isMobileDataUpload(context));
        settings.findPreference("cellular_data").performClick();
        assertFalse(Utility.isMobileDataUpload(context));

        settings.findPreference("autocamera_settings").performClick(); // the auto camera upload takes videos too
        assertEquals("enable", userSettings().getString("UploadVideo", ""));
        settings.findPreference("autocamera_settings").performClick();
        assertEquals("disable", userSettings().getString("UploadVideo", ""));

        settings.findPreference("uplquality").performClick();
        // Item 1 of the quality dialog stores "original".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("original", userSettings().getString("uploadquality", null));

        settings.findPreference("batterycheck").performClick();
        Dialog battery = ShadowDialog.getLatestDialog();
        ((RangeSeekBar<Integer>) ((ViewGroup) battery.findViewById(R.id.relative)).getChildAt(0)).setSelectedMinValue(40);
        // With the minimum set to 40, a level of 30 counts as low and 50 does not.
        battery.findViewById(R.id.seek_ok).performClick();
        batteryAt(30);
        assertTrue(com.dordero.android.ibackup.activity.util.Utility.isBatteryLow(context));
        batteryAt(50);
        assertFalse(com.dordero.android.ibackup.activity.util.Utility.isBatteryLow(context));

        // change password: the server takes the new one, and the app keeps it
        settings.findPreference("Change_pwd").performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((ClearableEditText) change.findViewById(R.id.oldpassword)).setText(LocalServer.password());
        ((ClearableEditText) change.findViewById(R.id.newpassword)).setText("Settings-pass-3");
        ((ClearableEditText) change.findViewById(R.id.confirmnewpassword)).setText("Settings-pass-3");
        change.findViewById(R.id.id_but_ok).performClick();
        // The new password goes through the server before it is stored, so the stored value is
        // polled for before both sides are compared.
        BackupTestSupport.await(() -> "Settings-pass-3".equals(AppPreferences.getPreferences().getString("password", "")));
        assertEquals("Settings-pass-3", LocalServer.password());
        assertEquals("Settings-pass-3", AppPreferences.getPreferences().getString("password", ""));

        // Allows exact alarms so saving the schedule can set one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        settings.findPreference("schedulebackup").performClick();
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScheduleBackupSettingsActivity.class.getName(), schedule.getComponent().getClassName());
        ScheduleBackupSettingsActivity scheduleScreen = Robolectric.buildActivity(ScheduleBackupSettingsActivity.class, schedule).setup().get();
        DialogFragment categoryPicker = (DialogFragment) scheduleScreen.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView categories = categoryPicker.getView().findViewById(R.id.mylistview);
        // populateItems lays out the rows so getChildAt(4) exists for the click.
        shadowOf(categories).populateItems();
        categories.performItemClick(categories.getChildAt(4), 4, 4); // Photos
        categoryPicker.getView().findViewById(R.id.id_doneButton).performClick();
        // Running the main looper lets the days dialog take the "dialog" tag from the category
        // picker.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment days = (DialogFragment) scheduleScreen.getSupportFragmentManager().findFragmentByTag("dialog");
        days.getView().findViewById(R.id.checkBox_Daily).performClick();
        days.getView().findViewById(R.id.id_save).performClick(); // day and the saved time 10:30
        assertTrue(scheduleScreen.isFinishing());
        // The checked category is stored under its position as key: "4" for the Photos row clicked
        // above.
        assertTrue(userSettings().getBoolean("4", false));
        assertTrue(userSettings().getBoolean("daily", false));
        // The next scheduled alarm's PendingIntent targets ScheduleBroadcastReciever.
        assertEquals(ScheduleBroadcastReciever.class.getName(), shadowOf(shadowOf((AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        File folder = new File(Environment.getExternalStorageDirectory(), "Restored");
        // mkdirs returns false if the folder already exists, so this also asserts a fresh Restored
        // folder for the picker to list.
        assertTrue(folder.mkdirs());
        ShowSDCardActivity picker = Robolectric.buildActivity(ShowSDCardActivity.class).setup().get();
        ListView folders = picker.findViewById(R.id.listView1);
        // Every row named Restored is clicked, so the test does not depend on the list's order.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            TextView name = folders.getAdapter().getView(i, null, folders).findViewById(R.id.filefoldername);
            if (name.getText().toString().equals("Restored")) shadowOf(folders).performItemClick(i);
        }
        picker.findViewById(R.id.id_done).performClick();
        // The chosen folder becomes the root download path.
        assertEquals(folder.getAbsolutePath(), com.dordero.android.ibackup.activity.util.Utility.getRootDownloadPath(context));

        settings.findPreference("logout").performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] signIn = new Intent[1];
        // The sign-in screen's intent is read from the application's shadow, so the wait holds
        // until logout has started it.
        BackupTestSupport.await(() -> (signIn[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.dordero.android.ibackup.activity.HomescreenActivity", signIn[0].getComponent().getClassName());
        // Logout leaves no username stored.
        assertEquals("", AppPreferences.getPreferences().getString("username", ""));
    }
}
