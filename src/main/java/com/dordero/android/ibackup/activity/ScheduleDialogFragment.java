/*
 * Lets the user choose weekdays and a time for a scheduled backup, stores the choice in the app's
 * SharedPreferences and arms AlarmManager broadcasts to ScheduleBroadcastReciever. Checkbox clicks
 * in onClick keep the selectedDays buffer of comma-terminated day names and selectedDayCount in
 * step, while the time picker fills timeText and pickedTime. Save checks that both a day and a
 * time exist, commits days, hour, minute and time text, then calls setAlarmManager, which reads
 * those values back from preferences. The preferences, editor, scheduleMode, savedDays and
 * savedTime are static, so every instance shares them, and hostContext must be set through
 * setContext before Save runs.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;

import app.backup.Logger;
import app.backup.ScheduleBackupAdapter;
import app.backup.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields below are shared by every instance and survive a rebuilt view; instance fields
 * hold the selection being edited.
 */
@SuppressLint({"NewApi", "ValidFragment"})
public class ScheduleDialogFragment extends BaseFragment implements android.view.View.OnClickListener
        , RecognitionListener {
    Button timeButton;
    Button saveButton;
    Button cancelButton;
    // One of "none" (custom days), "daily" or "noSchedule"; Save and the back key act only in the
    // first two, and onClick and saveDaysToPrefs switch it.
    public static String scheduleMode = "none";
    static int scheduleHour;
    static int scheduleMinute;
    // Replaced with a fresh editor each time onCreateView runs; other methods build one from prefs
    // only when it is null, which needs prefs already loaded.
    static SharedPreferences.Editor prefsEditor;
    // Holds the keys that saveSelectedDaysToPrefs writes; being static, setDaySelection on any
    // instance changes it for all.
    static ScheduleBackupAdapter.SelectionStore daySelection;
    // Day string read from PREF_SCHEDULE_DAY when the view was built; the back key treats null or
    // empty as no saved days.
    static String savedDays;
    // Time text last loaded or saved; the back key treats null as no saved time.
    static String savedTime;
    CheckBox monCheck;
    CheckBox tueCheck;
    CheckBox wedCheck;
    CheckBox thuCheck;
    CheckBox friCheck;
    CheckBox satCheck;
    CheckBox sunCheck;
    CheckBox dailyCheck;
    CheckBox scheduleCheck;
    // While true, onPause leaves the speech recognizer alive.
    boolean speechActive;
    // Set by setContext and used for preference lookups, logging and the finish check after Save;
    // it stays null until that call.
    Context hostContext;
    // Application context taken in onAttach, used for the toasts.
    Context appContext;
    private Calendar calendar;
    private int currentHour;
    private int currentMinute;
    private int currentAmPm;
    // Empty until the time picker fires; Save stores hour, minute and time only when it holds
    // text.
    private String timeText = "";
    private Date pickedTime;
    private View rootView;

    // Count of checked weekday boxes; onClick turns 7 into daily mode and 0 into no-schedule mode.
    int selectedDayCount = 0;
    public static SharedPreferences prefs;
    int currentYear;
    int currentMonth;
    int currentDay;
    public boolean saveClicked = false;
    // Comma-terminated day names in click order, e.g. "Friday,Monday,"; Save hands it to
    // saveDaysToPrefs.
    StringBuffer selectedDays = new StringBuffer(50);
    // Filled by initDayNumbers; maps names such as "Monday" to Calendar's DAY_OF_WEEK values 1
    // (Sunday) to 7 (Saturday).
    HashMap<String, Integer> dayNumbers = new HashMap<String, Integer>();
    ArrayList<String> dayList = new ArrayList<String>(10);
    private SpeechRecognizer speechRecognizer = null;
    private Timer speechTimer = null;
    boolean isDetached = true;

    /**
     * Selects all days of week
     */
    private void selectAllDays() {
        // Only the count changes here; the caller fills selectedDays. setChecked does not call the
        // OnClickListener, so onClick does not run again for each box.
        selectedDayCount = 7;
        monCheck.setChecked(true);
        tueCheck.setChecked(true);
        wedCheck.setChecked(true);
        thuCheck.setChecked(true);
        friCheck.setChecked(true);
        satCheck.setChecked(true);
        sunCheck.setChecked(true);
    }

    /**
     * Deselects all days of week and clears the selected days
     */
    private void clearAllDays() {
        // Unlike selectAllDays this also empties the buffer and unchecks Daily, but leaves the
        // no-schedule box as it is.
        selectedDayCount = 0;
        selectedDays.delete(0, selectedDays.length());
        monCheck.setChecked(false);
        tueCheck.setChecked(false);
        wedCheck.setChecked(false);
        thuCheck.setChecked(false);
        friCheck.setChecked(false);
        satCheck.setChecked(false);
        sunCheck.setChecked(false);
        dailyCheck.setChecked(false);
    }

    // Returns a fragment without arguments; hostContext and daySelection remain null until
    // setContext and setDaySelection are called.
    public static ScheduleDialogFragment newInstance() {
        return new ScheduleDialogFragment();
    }

    // Turns a day string into the seven per-day flags that onCreateView reads to restore the
    // boxes, plus the daily flag and the raw string. Matching uses contains, so order and
    // separators do not matter: "Monday,Friday," sets monday and friday true and the other five
    // and daily false. Needs prefsEditor to be non-null.
    private void saveDaysToPrefs(String dayFrequency) {


        if (dayFrequency.contains("Monday")) {
            prefsEditor.putBoolean("monday", true);

        } else {
            prefsEditor.putBoolean("monday", false);
        }

        if (dayFrequency.contains("Tuesday")) {
            prefsEditor.putBoolean("tuesday", true);

        } else {
            prefsEditor.putBoolean("tuesday", false);
        }

        if (dayFrequency.contains("Wednesday")) {
            prefsEditor.putBoolean("wednesday", true);

        } else {
            prefsEditor.putBoolean("wednesday", false);
        }

        if (dayFrequency.contains("Thursday")) {
            prefsEditor.putBoolean("thursday", true);

        } else {
            prefsEditor.putBoolean("thursday", false);
        }

        if (dayFrequency.contains("Friday")) {
            prefsEditor.putBoolean("friday", true);

        } else {
            prefsEditor.putBoolean("friday", false);
        }

        if (dayFrequency.contains("Saturday")) {
            prefsEditor.putBoolean("saturday", true);

        } else {
            prefsEditor.putBoolean("saturday", false);
        }

        if (dayFrequency.contains("Sunday")) {
            prefsEditor.putBoolean("sunday", true);

        } else {
            prefsEditor.putBoolean("sunday", false);
        }

        // Matches when all seven names appear, in any order, as setAlarmManager checks them.
        if (dayFrequency.contains("Monday") && dayFrequency.contains("Tuesday") && dayFrequency.contains("Wednesday")
                && dayFrequency.contains("Thursday") && dayFrequency.contains("Friday")
                && dayFrequency.contains("Saturday") && dayFrequency.contains("Sunday")) {
            // scheduleMode also becomes "daily" here.
            prefsEditor.putBoolean("daily", true);
            scheduleMode = "daily";

        } else {
            prefsEditor.putBoolean("daily", false);
        }


        // setAlarmManager reads this key; commit writes synchronously, so the values are stored
        // before Save calls it.
        prefsEditor.putString("PREF_SCHEDULE_DAY", dayFrequency);
        prefsEditor.commit();


    }

    // Opens in 12-hour mode at the hour and minute captured in onCreateView, not at the stored
    // time.
    private void showTimePicker() {
        new TimePickerDialog(hostContext, timeSetListener, currentHour, currentMinute, false).show();
    }

    // Builds the button label in "hh:mm AM" form from the 24-hour values the picker delivers.
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

            // calendar is created in onCreateView, so the picker can only be used after the view
            // exists.
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);
            // Only the hour and minute of this Date are read back, by saveHour and saveMinute
            // through getHours and getMinutes; saveScheduleDate stores its millisecond value as it
            // is.
            Date d = new Date();
            d.setHours(selectedHour);
            d.setMinutes(selectedMinute);
            d.setDate(0);
            d.setMonth(0);
            d.setSeconds(0);
            d.setYear(0);
            // Kept until Save, which stores it with the time string.
            pickedTime = d;
            // Calendar.HOUR runs 0 to 11; 0 is padded to "00" and then shown as "12". Example:
            // selectedHour 0 gives "12", selectedHour 13 gives "01".
            String hour = "" + calendar.get(Calendar.HOUR);
            if (hour.length() == 1) {
                hour = "0" + hour;
            }
            if (hour.equals("00")) {
                hour = "12";
            }
            // Pads single-digit minutes, so 5 becomes "05".
            String minute = "" + calendar.get(Calendar.MINUTE);
            if (minute.length() == 1) {
                minute = "0" + minute;
            }
            // AM_PM is 0 before noon and 1 after; 13:05 gives the label "01:05 PM".
            currentAmPm = calendar.get(Calendar.AM_PM);
            String amPm = "AM";
            if (currentAmPm == 0) {
                amPm = "AM";
            } else {
                amPm = "PM";
            }

            timeText = new String(
                    hour + ":" + minute + " " + amPm);
            // Replacing "Set Time" is what Save's checks read as a chosen time.
            timeButton.setText(timeText);

        }
    };

    /**
     * Map days of week to int constants
     */
    public void initDayNumbers() {
        // Calendar.SUNDAY is 1 and SATURDAY is 7; setAlarmManager uses these numbers as request
        // codes and in the data URI.
        dayNumbers.put("Sunday", Calendar.SUNDAY);
        dayNumbers.put("Monday", Calendar.MONDAY);
        dayNumbers.put("Tuesday", Calendar.TUESDAY);
        dayNumbers.put("Wednesday", Calendar.WEDNESDAY);
        dayNumbers.put("Thursday", Calendar.THURSDAY);
        dayNumbers.put("Friday", Calendar.FRIDAY);
        dayNumbers.put("Saturday", Calendar.SATURDAY);
    }

    /**
     * Removes every occurrence of the day from the buffer after the day has been deselected
     */
    void removeDay(StringBuffer selBuffer, String day) {
        // Loops until no copy is left and lowers selectedDayCount once per removed copy, so
        // "Monday,Friday,Monday," minus "Monday," leaves "Friday," and the count two lower. A null
        // buffer does nothing.
        while (selBuffer != null && selBuffer.indexOf(day) != -1) {
            selBuffer.delete(selBuffer.indexOf(day),
                    selBuffer.indexOf(day) + day.length());

            selectedDayCount--;
        }
    }

    // Rebuilds the backup alarms from stored preferences: cancels earlier ones, then arms either
    // one daily alarm or one alarm per chosen weekday at the stored hour and minute. Missing keys
    // default to 00:00, and an empty day string leaves no alarm armed. Logging uses hostContext,
    // while preferences and alarms use ctx.
    public void setAlarmManager(Context ctx) {

        //The PREF_SCHEDULE_HOUR and PREF_SCHEDULE_MINUTE tells the pick time by user
        //Extract the stored hour and minute and set  ALARAM accordingly

        prefs = ctx.getSharedPreferences(Utility.getPreferenceName(ctx), Context.MODE_PRIVATE);
        int picked_hour = prefs.getInt("PREF_SCHEDULE_HOUR", 0);
        int picked_min = prefs.getInt("PREF_SCHEDULE_MINUTE", 0);
        Logger.log(ctx, "In setAlarmManager1:::HOUR::" + picked_hour + "MINUTE::" + picked_min);
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Cancel the daily alarm and every per-day alarm, those armed here (with the day's data
        // URI) and those AlarmScheduler arms after each alarm (without), before arming the current
        // choice.
        for (int d = 0; d <= Calendar.SATURDAY; d++) {
            // d runs from 0 to 7, covering request code 0 of the daily alarm and codes 1 to 7 of
            // the weekday alarms; cancel matches on request code plus the intent's component and
            // data, hence two variants per code.
            mgr.cancel(PendingIntent.getBroadcast(ctx.getApplicationContext(), d, new Intent(ctx, ScheduleBroadcastReciever.class), PendingIntent.FLAG_IMMUTABLE));
            Intent oldIntent = new Intent(ctx, ScheduleBroadcastReciever.class);
            oldIntent.setData(Uri.parse("myalarms://" + d));
            mgr.cancel(PendingIntent.getBroadcast(ctx.getApplicationContext(), d, oldIntent, PendingIntent.FLAG_IMMUTABLE));
        }

        //The PREF_SCHEDULE_DAY tells the  days of week user selected
        //It contains either all days or selected
        //If all days are selected a single alarm is set, otherwise a separate alarm is set for each day
        String dayString = prefs.getString("PREF_SCHEDULE_DAY", "");
        // Example: "Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday," from the Daily box
        // takes this branch.
        if (dayString.contains("Sunday") && dayString.contains("Monday") && dayString.contains("Tuesday") && dayString.contains("Wednesday") &&
                dayString.contains("Thursday") && dayString.contains("Friday") && dayString.contains("Saturday")) {
          /* If it is daily, backup will be starting at the given hour and minute */
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, picked_hour);
            calendar.set(Calendar.MINUTE, picked_min);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Intent alarmIntent = new Intent(ctx, ScheduleBroadcastReciever.class);

            // Request code 0 and no data URI, matching the plain intent cancelled above for d = 0.
            PendingIntent pi = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mgr.cancel(pi);

            // When today's time has passed the alarm moves to tomorrow: at 14:00 with 09:30 picked
            // it fires at 09:30 the next day. Either way it is a one-shot alarm.
            if (calendar.getTimeInMillis() < (new Date()).getTime()) {
                calendar.add(Calendar.DATE, 1);
                // From KitKat on, set may be delivered inexactly, so setExact is used there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Logger.log(hostContext, " In SetAlarmForScheduleBackup  calendar  2 = " + calendar.getTimeInMillis());
                    mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                } else {
                    Logger.log(hostContext, " In SetAlarmForScheduleBackup below marshmallow  calendar  1 = " + calendar.getTimeInMillis());
                    mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Logger.log(hostContext, " In SetAlarmForScheduleBackup below marshmallow  calendar  4 = " + calendar.getTimeInMillis());
                    mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                } else {
                    Logger.log(hostContext, " In SetAlarmForScheduleBackup below marshmallow  calendar  3 = " + calendar.getTimeInMillis());
                    mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                }
            }
            Logger.log(ctx, "In setAlarmManager1 below marshmallow:::ALARAM Daily");

            //Otherwise an alarm is set for each selected weekday
        } else if (!dayString.equals("")) {

            // split drops the trailing empty piece: "Monday,Friday," gives ["Monday", "Friday"],
            // mapped to 2 and 6.
            String[] dayStrings = dayString.split(",");
            int alarmDays[] = new int[dayStrings.length];
            initDayNumbers();

            for (int i = 0; i < dayStrings.length; i++) {
                String day = dayStrings[i].trim();
                alarmDays[i] = dayNumbers.get(day);
            }

            // Today at the picked time, used to compare weekdays and to decide whether today's
            // slot has passed.
            Calendar current_calendar = Calendar.getInstance();
            current_calendar.set(Calendar.HOUR_OF_DAY, picked_hour);
            current_calendar.set(Calendar.MINUTE, picked_min);
            current_calendar.set(Calendar.SECOND, 0);
            current_calendar.set(Calendar.MILLISECOND, 0);

            for (int i = 0; i < alarmDays.length; i++) {

                // Each day gets its own Calendar so the day offsets do not add up across
                // iterations.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, picked_hour);
                calendar.set(Calendar.MINUTE, picked_min);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Same weekday: today at the picked time, or seven days later if that time has
                // passed.
                if (current_calendar.get(Calendar.DAY_OF_WEEK) == alarmDays[i])  // If current day matches with stored, check it is already passed the hour
                {
                    if (current_calendar.getTimeInMillis() < (new Date()).getTime()) {
                        calendar.add(Calendar.DATE, 7);// If it is already passed time, backup to occur after a week
                    }
                } else if (current_calendar.get(Calendar.DAY_OF_WEEK) <= alarmDays[i]) {// if current day is less than schedule day, then difference of day is added , to occur in that week
                    calendar.add(Calendar.DATE, (alarmDays[i] - current_calendar.get(Calendar.DAY_OF_WEEK)));
                } else {// if current day is after schedule day, the backup occurs in the next week
                    // Earlier weekday, so next week: today Friday (6) and target Monday (2) give 7
                    // - 6 + 2 = 3 days.
                    int day = 7 - current_calendar.get(Calendar.DAY_OF_WEEK) + alarmDays[i];

                    calendar.add(Calendar.DATE, (day));
                }
                Intent alarmIntent = new Intent(ctx, ScheduleBroadcastReciever.class);
                alarmIntent.setData(Uri.parse("myalarms://" + alarmDays[i]));  //this data uri  make each alarm intent unique
                // The request code equals the weekday number, so each day's alarm is replaced or
                // cancelled on its own.
                PendingIntent pi = PendingIntent.getBroadcast(ctx.getApplicationContext(), alarmDays[i], alarmIntent, PendingIntent.FLAG_IMMUTABLE);

                if (mgr != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Logger.log(hostContext, " In SetAlarmForScheduleBackup below marshmallow  calendar  5 = " + calendar.getTimeInMillis());
                        mgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                    } else {
                        Logger.log(hostContext, " In SetAlarmForScheduleBackup below marshmallow  calendar  6 = " + calendar.getTimeInMillis());
                        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
                    }
                }
                Logger.log(hostContext, "In setAlarmManager1 below marshmallow :::setting ALARAM weekday:::" + alarmDays[i]);
            }
        }
    }

    // Must run before Save, saveScheduleDate, saveHour or saveSelectedDaysToPrefs, which read
    // hostContext.
    public void setContext(Context ctx) {
        this.hostContext = ctx;
    }

    // Stores the picked Date's milliseconds under "Shedule_Date", loading prefs from hostContext
    // first if no editor exists yet.
    public void saveScheduleDate(Date d) {
        if (prefsEditor == null) {
            prefs = hostContext.getSharedPreferences(Utility.getPreferenceName(hostContext), Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
        prefsEditor.putLong("Shedule_Date", d.getTime());
        prefsEditor.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity, so the toasts keep a valid context.
        appContext = activity.getApplicationContext();
        isDetached = false;
    }


    // Writes the 24-hour value that setAlarmManager reads, loading prefs from hostContext when no
    // editor exists.
    public void saveHour(int hour) {
        if (prefsEditor == null) {
            prefs = hostContext.getSharedPreferences(Utility.getPreferenceName(hostContext), Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }
        prefsEditor.putInt("PREF_SCHEDULE_HOUR", hour);
        prefsEditor.commit();
        scheduleHour = hour;
    }

    public void setDaySelection(ScheduleBackupAdapter.SelectionStore daySelection) {
        // Writes the static field through this, so the store is shared by every instance.
        this.daySelection = daySelection;
    }

    // Unlike saveHour this does not load prefs, so it relies on prefs already being set; on the
    // Save path the editor already exists.
    public void saveMinute(int minute) {
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        prefsEditor.putInt("PREF_SCHEDULE_MINUTE", minute);
        prefsEditor.commit();
        scheduleMinute = minute;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives configuration changes, so selectedDays, timeText and pickedTime
        // survive rotation with the dialog.
        setRetainInstance(true);
    }

    // Marks Save as clicked, resets boolean keys "0" to "8" to false, then sets true the key of
    // each entry in daySelection, which must be set beforehand.
    public void saveSelectedDaysToPrefs() {

        prefs = hostContext.getSharedPreferences(Utility.getPreferenceName(hostContext), Context.MODE_PRIVATE);

        Set<String> daysSelected = daySelection.keys();

        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }

        prefsEditor.putBoolean("Save Clicked", true);

        for (int i = 0; i <= 8; i++) {
            prefsEditor.putBoolean("" + i, false);
        }

        for (String temp : daysSelected) {
            prefsEditor.putBoolean(temp, true);
        }

        prefsEditor.commit();
    }

    // Stores the label text, e.g. "01:05 PM", which onCreateView shows on the time button next
    // time.
    public void saveTime(String text) {
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        prefsEditor.putString("PREF_SCHEDULE_TIME", text);
        savedTime = text;
        prefsEditor.commit();
    }

    // Nulls the field after destroy, so a repeated call does nothing.
    public void releaseSpeechRecognizer() {

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    // Binds the widgets, restores the day boxes, buffer and time label from preferences, and wires
    // Save, Cancel, the time button and the back key.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.schedulebackup, container, false);
        // The null check lets the view be built when the fragment has no dialog.
        if (getDialog() != null) {
            getDialog().setTitle("Backup Scheduler");
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }


        timeButton = (Button) rootView.findViewById(R.id.id_time);
        dailyCheck = (CheckBox) rootView.findViewById(R.id.checkBox_Daily);
        scheduleCheck = (CheckBox) rootView.findViewById(R.id.id_schedule);
        monCheck = (CheckBox) rootView.findViewById(R.id.checkBox_mon);
        tueCheck = (CheckBox) rootView.findViewById(R.id.checkBox_tue);
        wedCheck = (CheckBox) rootView.findViewById(R.id.checkBox_wed);
        thuCheck = (CheckBox) rootView.findViewById(R.id.checkBox_thu);
        friCheck = (CheckBox) rootView.findViewById(R.id.checkBox_fri);
        satCheck = (CheckBox) rootView.findViewById(R.id.checkBox_sat);
        sunCheck = (CheckBox) rootView.findViewById(R.id.checkBox_sun);

        monCheck.setOnClickListener(this);
        tueCheck.setOnClickListener(this);
        wedCheck.setOnClickListener(this);
        thuCheck.setOnClickListener(this);
        friCheck.setOnClickListener(this);
        satCheck.setOnClickListener(this);
        sunCheck.setOnClickListener(this);
        dailyCheck.setOnClickListener(this);
        scheduleCheck.setOnClickListener(this);

        // prefs and prefsEditor are reloaded on every view creation, replacing whatever another
        // instance left in the static fields.
        prefs = getActivity().getApplicationContext().getSharedPreferences(Utility.getPreferenceName(getActivity().getApplicationContext()), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The buffer is rebuilt from the stored string, so later clicks append to or remove from
        // the saved selection: stored "Monday,Friday," stays "Monday,Friday,".
        savedDays = prefs.getString("PREF_SCHEDULE_DAY", null);
        selectedDays.delete(0, selectedDays.length());
        if (savedDays != null) {
            selectedDays = selectedDays.append(savedDays);
        }

        rootView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back and Home are both consumed by returning true. In daily or custom mode a
                // half-made schedule is cleared in pairs: no saved days drops the stored time, and
                // no saved time or an unset label drops the stored days; Save Clicked is reset and
                // apply writes asynchronously.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                    if (scheduleMode.equals("daily") || scheduleMode.equals("none")) {
                        if (savedDays == null || savedDays.equals("")) {

                            prefsEditor.putString("PREF_SCHEDULE_TIME", null);
                        }

                        if (savedTime == null || timeButton.getText().equals("Set Time")) {
                            prefsEditor.putString("PREF_SCHEDULE_DAY", null);
                        }
                        prefsEditor.putBoolean("Save Clicked", false);

                        prefsEditor.apply();

                    }
                    return true;
                }
                return false;
            }
        });

        // initialize the check boxes
        dailyCheck.setChecked(prefs.getBoolean("daily", false));
        scheduleCheck.setChecked(prefs.getBoolean("id_schedule", false));
        // Count rebuilt from the stored flags so the 7 and 0 rules in onClick start from the saved
        // state.
        selectedDayCount = 0;

        if (prefs.getBoolean("monday", false)) {
            monCheck.setChecked(true);
            selectedDayCount++;
        } else {
            monCheck.setChecked(false);
        }

        if (prefs.getBoolean("tuesday", false)) {
            tueCheck.setChecked(true);
            selectedDayCount++;
        } else {
            tueCheck.setChecked(false);
        }

        if (prefs.getBoolean("wednesday", false)) {
            wedCheck.setChecked(true);
            selectedDayCount++;
        } else {
            wedCheck.setChecked(false);
        }

        if (prefs.getBoolean("thursday", false)) {
            thuCheck.setChecked(true);
            selectedDayCount++;
        } else {
            thuCheck.setChecked(false);
        }

        if (prefs.getBoolean("friday", false)) {
            friCheck.setChecked(true);
            selectedDayCount++;
        } else {
            friCheck.setChecked(false);
        }

        if (prefs.getBoolean("saturday", false)) {
            satCheck.setChecked(true);
            selectedDayCount++;
        } else {
            satCheck.setChecked(false);
        }

        if (prefs.getBoolean("sunday", false)) {
            sunCheck.setChecked(true);
            selectedDayCount++;
        } else {
            sunCheck.setChecked(false);
        }

        // The time button is rebound here to id_setTime; this one gets the listener and the label.
        timeButton = (Button) rootView.findViewById(R.id.id_setTime);
        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Picking a time clears the no-schedule flag and box before the picker opens.
                prefsEditor.putBoolean("id_schedule", false);
                scheduleCheck.setChecked(false);
                prefsEditor.commit();
                showTimePicker();
            }
        });

        // "Set Time" stands for no time chosen; Save and the back key compare the label with it.
        savedTime = prefs.getString("PREF_SCHEDULE_TIME", null);
        timeButton.setText((savedTime == null || savedTime.equals("")) ? "Set Time" : savedTime);
        saveButton = (Button) rootView.findViewById(R.id.id_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // In noSchedule mode Save only shows a toast.
                if (scheduleMode.equals("daily") || scheduleMode.equals("none")) {

                    // Trace: no day and no time gives this toast, no day with a time gives "select
                    // Day", a day without a time gives "select time", and only a day plus a time
                    // reaches the save.
                    if (!monCheck.isChecked() && !friCheck.isChecked() && !satCheck.isChecked() && !thuCheck.isChecked() && !tueCheck.isChecked() && !wedCheck.isChecked() && !sunCheck.isChecked() && (timeButton.getText().toString().equals("Set Time"))) {
                        Toast.makeText(appContext, "Please select Day and  time to schedule backup", Toast.LENGTH_SHORT).show();
                    } else if (monCheck.isChecked() || friCheck.isChecked() || satCheck.isChecked() || thuCheck.isChecked() || tueCheck.isChecked() || wedCheck.isChecked() || sunCheck.isChecked() || !timeButton.getText().toString().equals("Set Time")) {
                        if (!monCheck.isChecked() && !sunCheck.isChecked() && !friCheck.isChecked() && !satCheck.isChecked() && !thuCheck.isChecked() && !tueCheck.isChecked() && !wedCheck.isChecked() && !timeButton.getText().toString().equals("Set Time")) {
                            Toast.makeText(appContext, "Please select Day to schedule backup", Toast.LENGTH_SHORT).show();
                        } else if ((monCheck.isChecked() || sunCheck.isChecked() || friCheck.isChecked() || satCheck.isChecked() || thuCheck.isChecked() || tueCheck.isChecked() || wedCheck.isChecked()) && (timeButton.getText().toString().equals("Set Time"))) {
                            Toast.makeText(appContext, "Please select time to schedule backup", Toast.LENGTH_SHORT).show();
                        } else {
                            Logger.log(hostContext, "In save::selectedDays::" + selectedDays);
                            Logger.log(hostContext, "In save::timeFrequency_temp::" + timeText);
                            saveClicked = true;
                            // Order matters: every value is committed synchronously before
                            // setAlarmManager reads preferences back.
                            saveSelectedDaysToPrefs();
                            saveDaysToPrefs(selectedDays.toString());
                            // Without a time picked in this dialog the stored hour and minute
                            // stay, and the alarm uses them.
                            if (timeText != "") {
                                saveScheduleDate(pickedTime);
                                saveHour(pickedTime.getHours());
                                saveMinute(pickedTime.getMinutes());
                                saveTime(timeText);
                            }
                            setAlarmManager(hostContext);
                            dismiss();
                            // Close the Activity
                            if (hostContext instanceof ScheduleBackupSettingsActivity) {
                                ((ScheduleBackupSettingsActivity) hostContext).finish();
                            }
                        }
                    }

                } else if (scheduleMode.equals("noSchedule")) {
                    Toast.makeText(appContext, "Please select Day and  time to schedule backup",
                            Toast.LENGTH_SHORT).show();
                }


            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.id_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Cancel writes nothing further; flags committed by earlier checkbox clicks stay
                // committed.
                dismiss();

            }
        });

        // initialize the calendar fields
        calendar = Calendar.getInstance();
        // The current time becomes the time picker's starting value.
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = calendar.get(Calendar.MINUTE);
        currentAmPm = calendar.get(Calendar.AM_PM);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        initDayNumbers();
        return rootView;
    }

@Override
public void onDestroyView() {
    // With the instance retained, clearing the dismiss message keeps the dialog's teardown during
    // a configuration change from dismissing the retained fragment.
    if (getDialog() != null && isAdded()) {
        getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
}

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!speechActive) {
            releaseSpeechRecognizer();
        }
    }

    // Runs on the Timer's own thread and reports a speech timeout through onError.
    public class SpeechTimeoutTask extends TimerTask {
        // After timeout, deliver a
        // recognition failure
        public void run() {
            onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        }
    }
    // Speech recognition listener callbacks
    public void onResults(Bundle results) {
    }

    public void onPartialResults(Bundle partialResults) {
    }

    public void onEvent(int eventType, Bundle params) {
    }

    public void onReadyForSpeech(Bundle params) {
        // Start a timer so that a recognition failure is delivered
        // through onError if no response is given in time
        speechTimer = new Timer();
        // Fires 3000 ms after the recognizer reports it is ready.
        speechTimer.schedule(new SpeechTimeoutTask(), 3000);
    }

    public void onBeginningOfSpeech() {
    }

    public void onEndOfSpeech() {
    }

    public void onError(int errorCode) {
        // Busy errors are ignored; other codes, including the timeout from SpeechTimeoutTask, are
        // posted to the UI thread only while an activity is attached.
        boolean recognizerBusy = (errorCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        if (!recognizerBusy && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    public void onBufferReceived(byte[] buffer) {

    }

    // Handles the nine checkboxes: Daily fills or clears all days, no-schedule clears them, and
    // each day box appends or removes its name and adjusts the count; afterwards the count decides
    // the mode.
    public void onClick(View v) {
        // Builds an editor from the static prefs when none exists, which needs prefs loaded.
        if (prefsEditor == null) {
            prefsEditor = prefs.edit();
        }
        switch (v.getId()) {
            case R.id.checkBox_Daily: {
                if (((CheckBox) v).isChecked()) {
                    scheduleMode = "daily";
                    scheduleCheck.setChecked(false);
                    prefsEditor.putBoolean("id_schedule", false);
                    selectedDays.delete(0, selectedDays.length());
                    // All seven names, each with its trailing comma, so saveDaysToPrefs sets
                    // "daily".
                    selectedDays.append("Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,");
                    selectAllDays();
                } else {
                    scheduleMode = "noSchedule";
                    clearAllDays();
                }
                break;
            }

            case R.id.id_schedule: {
                if (((CheckBox) v).isChecked()) {
                    scheduleMode = "noSchedule";
                    clearAllDays();
                } else
                    prefsEditor.putBoolean("id_schedule", false);
                break;
            }
            case R.id.checkBox_mon:
                // A single day click means custom days; the steps after the switch may turn this
                // into daily or noSchedule.
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Monday,");
                } else {
                    removeDay(selectedDays, "Monday,");
                }
                break;
            case R.id.checkBox_tue:
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Tuesday,");
                } else {
                    removeDay(selectedDays, "Tuesday,");
                }
                break;
            case R.id.checkBox_wed:
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Wednesday,");
                } else {
                    removeDay(selectedDays, "Wednesday,");
                }
                break;
            case R.id.checkBox_thu:
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Thursday,");
                } else {
                    removeDay(selectedDays, "Thursday,");
                }
                break;
            case R.id.checkBox_fri:
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Friday,");
                } else {
                    removeDay(selectedDays, "Friday,");
                }
                break;
            case R.id.checkBox_sat:
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Saturday,");
                } else {
                    removeDay(selectedDays, "Saturday,");
                }
                break;
            case R.id.checkBox_sun:
                scheduleMode = "none";
                if (((CheckBox) v).isChecked()) {
                    selectedDayCount++;
                    scheduleCheck.setChecked(false);
                    selectedDays.append("Sunday,");
                } else {
                    removeDay(selectedDays, "Sunday,");
                }
                break;
        }
        // Example: six days checked and Sunday clicked gives 7, so Daily is checked and the mode
        // becomes daily; dropping below 7 unchecks Daily.
        if (selectedDayCount == 7) {
            dailyCheck.setChecked(true);
            scheduleMode = "daily";
        } else {
            dailyCheck.setChecked(false);
        }
        // Zero checked days checks no-schedule and empties the buffer through clearAllDays.
        if (selectedDayCount == 0) {
            scheduleCheck.setChecked(true);
            clearAllDays();
            scheduleMode = "noSchedule";
        }

        // Only id_schedule writes reach preferences from here; the day choices are stored on Save.
        prefsEditor.commit();
    }

    // Sound level updates are ignored.
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
