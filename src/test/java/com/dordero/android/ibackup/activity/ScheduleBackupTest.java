package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.ListView;

import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 5: a scheduled backup, from the main screen's schedule picker to the alarm that starts it and sets the next. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleBackupTest {

    @Test
    public void theChosenDayAndTimeSetAnAlarmThatStartsTheBackupAndSetsTheNextOne() throws Exception {
        Context context = BackupTestSupport.signIn();
        BackupallActivtiy main = Robolectric.buildActivity(BackupallActivtiy.class).setup().get();

        // the main screen's command "Schedule backup" opens the category picker; Contacts, then the days and time
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Schedule backup")));
        ScheduleDialogFragment schedule = openSchedule(main, spoken);
        schedule.getView().findViewById(R.id.checkBox_mon).performClick();
        schedule.getView().findViewById(R.id.id_setTime).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(21, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.getView().findViewById(R.id.id_save).performClick();

        SharedPreferences user = BackupTestSupport.userPrefs(context);
        assertTrue(user.getBoolean("0", false));
        assertEquals("09:30 PM", user.getString("PREF_SCHEDULE_TIME", ""));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ScheduleBroadcastReciever.class.getName(), fired.getComponent().getClassName());

        // the alarm goes off: the backup of the scheduled categories starts and the next alarm is set
        SharedPreferences app = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        CountDownLatch hold = BackupTestSupport.holdWork(context);
        new ScheduleBroadcastReciever().onReceive(context, fired);
        // the next alarm is set by the time the receiver returns (what it leaves to a thread of its own may never run)
        assertEquals(1, alarms.getScheduledAlarms().size());
        // the contacts backup is handed to the upload worker
        BackupTestSupport.await(() -> BackupTestSupport.contactsWork(context) == 1);
        assertEquals(1, BackupTestSupport.contactsWork(context));
        assertEquals("started", app.getString("schedulestatus", ""));

        // the run ends; the next alarm starts the scheduled backup again
        hold.countDown();
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", "")));
        hold = BackupTestSupport.holdWork(context);
        new ScheduleBroadcastReciever().onReceive(context, fired);
        BackupTestSupport.await(() -> "Contacts".equals(app.getString("currentbackup", "")));
        assertEquals("Contacts", app.getString("currentbackup", ""));
        hold.countDown();
        BackupTestSupport.await(() -> "empty".equals(app.getString("currentbackup", "")));

        // a time picked, then cancelled; the schedule moved from Monday to Tuesday: one alarm, Tuesday at the saved time
        schedule = openSchedule(main, spoken);
        schedule.getView().findViewById(R.id.id_setTime).performClick();
        timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 15);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.getView().findViewById(R.id.id_cancel).performClick();
        schedule = openSchedule(main, spoken);
        schedule.getView().findViewById(R.id.checkBox_mon).performClick();
        schedule.getView().findViewById(R.id.checkBox_tue).performClick();
        schedule.getView().findViewById(R.id.id_save).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        assertEquals(Calendar.TUESDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(21, next.get(Calendar.HOUR_OF_DAY));
    }

    /** The main screen's command "Schedule backup", Contacts ticked in the picker and Done: the days and time dialog. */
    private static ScheduleDialogFragment openSchedule(BackupallActivtiy main, Intent spoken) {
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult", ClassParameter.from(int.class, 1100),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, spoken));
        shadowOf(Looper.getMainLooper()).idle();
        SelectiveScheduleFragment picker =
                (SelectiveScheduleFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView categories = picker.getView().findViewById(R.id.mylistview);
        shadowOf(categories).populateItems();
        categories.performItemClick(categories.getChildAt(0), 0, 0); // Contacts
        picker.getView().findViewById(R.id.id_doneButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ScheduleDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }
}
