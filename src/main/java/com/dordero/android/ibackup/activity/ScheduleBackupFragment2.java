/*
 * Lets the user pick backup weekdays with seven toggle buttons and a time with a time picker, and
 * stores the choice in the app's shared preferences. onCreateView loads the stored day string,
 * time text and per-day flags, restores the toggles, and wires listeners that keep selectedDays, a
 * comma-terminated list of day names, in step with the toggles. Picking a time writes the date,
 * hour and minute at once and fills the time field. Save checks that a day and a time are both
 * present, then writes the selection-store keys, the per-day flags and the time text, dismisses
 * the dialog and calls AlarmScheduler.setAlarms. Static fields (prefs, editor, scheduleMode, the
 * saved values, selectionSource) are shared, so setSelectionSource must be called before Save, and
 * the context must be set by onAttach or setContext before any save method runs.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.backup.Logger;
import app.backup.ScheduleBackupAdapter;
import app.backup.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Used as a dialog: onCreateView titles getDialog() when there is one, and the save and cancel
 * handlers call dismiss().
 */
@SuppressLint({"ValidFragment", "NewApi"}) public class ScheduleBackupFragment2 extends BaseFragment {

    // Created in onCreateView at the current time; onTimeSet overwrites its hour and minute and
    // reads the 12-hour hour and AM/PM back from it, so it must exist before the picker reports a
    // time.
    private Calendar calendar;
    // Starts true, is set to false in onAttach and back to true in onDetach.
    boolean active = true;
    View rootView;
    ToggleButton mondayToggle, tuesdayToggle, wednesdayToggle, thursdayToggle, fridayToggle, saturdayToggle, sundayToggle;
    // Static and shared by all instances. Restoring or checking any day sets it to "none", and
    // saveDaySchedule sets "daily". The save and key handlers only act when it is "daily" or
    // "none".
    public static String scheduleMode = "none";
    // Holds day names each followed by a comma, such as "Monday,Friday,". It is seeded from
    // PREF_SCHEDULE_DAY, grown or trimmed by the toggle listeners, and read by saveDaySchedule
    // through substring tests.
    StringBuffer selectedDays = new StringBuffer(50);
    // The count rises by one for each stored day restored and each toggle checked, and falls by
    // one for each name removeDayName deletes. year, month and dayOfMonth hold the date at view
    // creation.
    int selectedDayCount = 0, year, month, dayOfMonth;
    // Maps day names to the java.util.Calendar DAY_OF_WEEK numbering, Sunday 1 through Saturday 7.
    HashMap<String, Integer> dayNumbers = new HashMap<String, Integer>();
    Context context;
    // Static. saveSelectedDays writes each of its keys as true, so it has to be set through
    // setSelectionSource before Save is pressed.
    static ScheduleBackupAdapter.SelectionStore selectionSource;
    public boolean saved = false;
    // One editor is shared by every method here. Because edits pile up on that single editor, a
    // commit or apply in one method also writes keys that another method put earlier.
    public static SharedPreferences prefs;
    static SharedPreferences.Editor editor;
    EditText timeField;
    Button saveButton, cancelButton;
    private int hour, minute;
    // Both are read from preferences in onCreateView, and savedTime is also updated by
    // saveScheduleTime. The key handler tests them to decide which stored values to remove.
    static String savedDays, savedTime;
    static int savedHour, savedMinute;
    // Empty until the picker sets it to text like "02:30 PM". Save treats an empty timeText
    // together with a field that still shows currentTime as "no time picked".
    String timeText = "";

    // Returns a new instance with no arguments. The context, the selection source and the
    // preferences are supplied afterwards.
    public static ScheduleBackupFragment2 newInstance() {
        ScheduleBackupFragment2 frag = new ScheduleBackupFragment2();
        return frag;
    }

    // Turns the list into one boolean key per weekday using substring tests, so order and
    // duplicates don't matter. For example, "Friday,Monday," sets monday and friday true and the
    // other five false. The raw string is stored as well so onCreateView can reseed selectedDays.
    // commit writes synchronously and also flushes anything still pending on the shared editor,
    // which must already exist.
    @SuppressWarnings("deprecation") private void saveDaySchedule(String days) {
        if (days.contains("Monday")) {
            editor.putBoolean("monday", true);
        } else {
            editor.putBoolean("monday", false);
        }
        if (days.contains("Tuesday")) {
            editor.putBoolean("tuesday", true);
        } else {
            editor.putBoolean("tuesday", false);
        }
        if (days.contains("Wednesday")) {
            editor.putBoolean("wednesday", true);
        } else {
            editor.putBoolean("wednesday", false);
        }
        if (days.contains("Thursday")) {
            editor.putBoolean("thursday", true);
        } else {
            editor.putBoolean("thursday", false);
        }
        if (days.contains("Friday")) {
            editor.putBoolean("friday", true);
        } else {
            editor.putBoolean("friday", false);
        }
        if (days.contains("Saturday")) {
            editor.putBoolean("saturday", true);
        } else {
            editor.putBoolean("saturday", false);
        }
        if (days.contains("Sunday")) {
            editor.putBoolean("sunday", true);
        } else {
            editor.putBoolean("sunday", false);
        }
        // This flag is true only when the string holds all seven names, in any order. Names are
        // appended in the order the toggles are checked.
        if (days.contains("Monday") && days.contains("Tuesday") && days.contains("Wednesday") && days.contains("Thursday")
                && days.contains("Friday") && days.contains("Saturday") && days.contains("Sunday")) {
            editor.putBoolean("daily", true);
            scheduleMode = "daily";

        } else {
            editor.putBoolean("daily", false);
        }
        editor.putString("PREF_SCHEDULE_DAY", days);
        editor.commit();
    }

    // Opens a 12-hour picker starting at hour and minute, which onCreateView sets to the current
    // time. The chosen time comes back through timeSetListener.
    private void showTimePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener, hour, minute, false);

        // Show the time picker dialog
        timePickerDialog.show();

    }

    // Fills dayNumbers. put replaces existing entries, so calling it again leaves the same seven
    // entries.
    public void populateDayNumbers() {
        dayNumbers.put("Sunday", (int) 1);
        dayNumbers.put("Monday", (int) 2);
        dayNumbers.put("Tuesday", (int) 3);
        dayNumbers.put("Wednesday", (int) 4);
        dayNumbers.put("Thursday", (int) 5);
        dayNumbers.put("Friday", (int) 6);
        dayNumbers.put("Saturday", (int) 7);
    }

    // Deletes every occurrence of the name, not just the first, and lowers selectedDayCount once
    // per deletion. For example, "Monday,Sunday,Monday," minus "Monday," leaves "Sunday," and
    // lowers the count by two. A null buffer or a name that isn't present changes nothing. Callers
    // pass the name with its comma, so the rest of the list stays comma-terminated.
    void removeDayName(StringBuffer builder, String day) {
        while (builder != null && builder.indexOf(day) != -1) {
            builder.delete(builder.indexOf(day), builder.indexOf(day) + day.length());
            --selectedDayCount;
        }
    }

    // An alternative to onAttach for supplying the context used by the save methods, the toasts
    // and the picker.
    public void setContext(Context context) {
        this.context = context;
    }

    // If no editor exists yet, builds prefs and the editor from context. It then stores the date's
    // epoch milliseconds under "Shedule_Date". apply updates the in-memory preferences at once and
    // writes to disk asynchronously.
    public void saveScheduleDate(Date date) {
        if (editor == null) {
            prefs = context.getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
            editor = (prefs).edit();
        }

        long d;
        d = date.getTime();
        editor.putLong("Shedule_Date", d);
        editor.apply();
    }

    // Uses the same lazy setup as saveScheduleDate. It stores the 24-hour value (0 to 23 from the
    // picker) and copies it into savedHour.
    public void saveScheduleHour(int hour) {
        if (editor == null) {
            prefs = context.getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
            editor = (prefs).edit();
        }

        editor.putInt("PREF_SCHEDULE_HOUR", hour);
        editor.apply();
        savedHour = hour;
    }

    public void setSelectionSource(ScheduleBackupAdapter.SelectionStore selectionStore) {
        selectionSource = selectionStore;
    }

    // When no editor exists, this only takes one from prefs and doesn't load prefs itself. prefs
    // must therefore already be set, as onCreateView and saveScheduleHour do. The value is copied
    // into savedMinute.
    public void saveScheduleMinute(int minute) {
        if (editor == null) {
            editor = (prefs).edit();
        }

        editor.putInt("PREF_SCHEDULE_MINUTE", minute);
        editor.apply();
        savedMinute = minute;
    }

    // Reloads prefs on each call and reuses any editor that already exists. It marks "Save
    // Clicked" true and resets the nine keys "0" through "8" to false. It then sets every key from
    // selectionSource to true; because that loop runs second, a key in both groups ends up true.
    @SuppressWarnings("deprecation") public void saveSelectedDays() {

        prefs = context.getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
        Set<String> set = selectionSource.keys();
        if (editor == null) {
            editor = (prefs).edit();
        }
        editor.putBoolean("Save Clicked", true);

        for (int i = 0; i <= 8; i++) {

            editor.putBoolean(i + "", false);
        }

        for (String a : set) {

            editor.putBoolean(a, true);
        }

        editor.apply();
    }

    // Like saveScheduleMinute, this needs prefs already set. It stores the display text, for
    // example "02:30 PM", and updates savedTime so the key handler sees the new value.
    @SuppressWarnings("deprecation") public void saveScheduleTime(String date) {
        if (editor == null) {
            editor = (prefs).edit();
        }
        editor.putString("PREF_SCHEDULE_TIME", date);
        savedTime = date;
        editor.apply();
    }

    // Stores the host as context before onCreateView runs, which needs it to get the preference
    // name.
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
        active = false;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    // Holds the Calendar.AM_PM value: 0 for AM, 1 for PM. It is set at view creation and again in
    // onTimeSet.
    private int amPmIndicator;

    @SuppressLint("InlinedApi") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.schedulebackupfragment, container, false);

        // When shown as a dialog, it gets a title, and touches outside it don't close it.
        if (getDialog() != null) {
            getDialog().setTitle(R.string.backup_scheduler);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(false);
        }
        // Reads prefs through the application context and takes a fresh editor, replacing any
        // static editor left from earlier. The stored day string is appended to selectedDays so
        // the toggle listeners extend that list rather than starting from empty.
        prefs = requireActivity().getApplicationContext().getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
        editor = (prefs).edit();
        savedDays = prefs.getString("PREF_SCHEDULE_DAY", null);
        if (savedDays != null) {
            selectedDays = selectedDays.append(savedDays);
        }

        sundayToggle = (ToggleButton) rootView.findViewById(R.id.toggleSunday);
        mondayToggle = (ToggleButton) rootView.findViewById(R.id.toggleMonday);
        tuesdayToggle = (ToggleButton) rootView.findViewById(R.id.toggleTuesday);
        wednesdayToggle = (ToggleButton) rootView.findViewById(R.id.toggleWednesday);
        thursdayToggle = (ToggleButton) rootView.findViewById(R.id.toggleThursday);
        fridayToggle = (ToggleButton) rootView.findViewById(R.id.toggleFriday);
        saturdayToggle = (ToggleButton) rootView.findViewById(R.id.toggleSaturday);

        // hour and minute only seed the picker. onTimeSet doesn't change them, so each time the
        // picker opens it starts from the view-creation time.
        calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        amPmIndicator = calendar.get(Calendar.AM_PM);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // The pattern pairs a 12-hour hour with an AM/PM marker, e.g. "02:05 PM", the same form as
        // the picker text. Save treats the field as "no time chosen" when it equals currentTime and
        // no time was picked; the key handler uses equality with currentTime alone.
        // The value is captured once, when the view is created.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String currentTime = sdf.format(Calendar.getInstance().getTime());

        // Consumes Home and Back by returning true and passes other keys on. In "daily" or "none"
        // mode, both keys run the same steps: remove the stored time when no day string was
        // stored, remove the day string when no time text is stored or the field still shows
        // currentTime, and set "Save Clicked" false. Passing null to putString removes the key.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_HOME: {
                    if (scheduleMode.equals("daily") || scheduleMode.equals("none")) {

                        if (savedDays == null || savedDays.equals("")) {
                            editor.putString("PREF_SCHEDULE_TIME", null);
                        }
                        // Picking a time doesn't call saveScheduleTime. So with no stored time
                        // text, the day string is removed even if a time was picked in this
                        // session.
                        if (savedTime == null || timeField.getText().toString().equals(currentTime)) {
                            editor.putString("PREF_SCHEDULE_DAY", null);
                        }
                        editor.putBoolean("Save Clicked", false);
                        editor.apply();

                    }

                }
                return true;
                case KeyEvent.KEYCODE_BACK: {
                    if (scheduleMode.equals("daily") || scheduleMode.equals("none")) {

                        if (savedDays == null || savedDays.equals("")) {
                            editor.putString("PREF_SCHEDULE_TIME", null);
                        }
                        if (savedTime == null || timeField.getText().toString().equals(currentTime)) {
                            editor.putString("PREF_SCHEDULE_DAY", null);
                        }
                        editor.putBoolean("Save Clicked", false);
                        editor.apply();

                    }
                    return true;
                }
                }
                return false;
            }
        });

        String t;

        // The field shows the stored time text if it is non-empty and currentTime otherwise; Save
        // relies on that when it compares the field with currentTime.
        timeField = (EditText) rootView.findViewById(R.id.textClock);
        savedTime = prefs.getString("PREF_SCHEDULE_TIME", null);
        if (savedTime != null && !savedTime.equals("")) {
            t = savedTime;
            timeField.setText(t);
        } else {
            timeField.setText(currentTime);
        }

        // Sets "id_schedule" false with a synchronous commit, which also flushes any edits pending
        // on the shared editor, then opens the picker.
        timeField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putBoolean("id_schedule", false);
                editor.commit();
                showTimePicker();
            }
        });

        // Toggles are restored before any change listener is attached, so these setChecked calls
        // don't append day names to selectedDays, which already holds the stored string. Each
        // stored day adds one to the count and sets the mode to "none".
        if (prefs.getBoolean("sunday", false)) {
            sundayToggle.setChecked(true);

            sundayToggle.setBackgroundResource(R.drawable.button_gradient);
            ++selectedDayCount;
            scheduleMode = "none";
        } else {
            sundayToggle.setChecked(false);
            sundayToggle.setBackgroundResource(R.drawable.button_disable);

        }

        if (prefs.getBoolean("monday", false)) {
            mondayToggle.setChecked(true);

            mondayToggle.setBackgroundResource(R.drawable.button_gradient);
            selectedDayCount++;
            scheduleMode = "none";
        } else {
            mondayToggle.setChecked(false);
            mondayToggle.setBackgroundResource(R.drawable.button_disable);
        }

        if (prefs.getBoolean("tuesday", false)) {
            tuesdayToggle.setChecked(true);
            tuesdayToggle.setBackgroundResource(R.drawable.button_gradient);
            selectedDayCount++;
            scheduleMode = "none";
        } else {
            tuesdayToggle.setChecked(false);
            tuesdayToggle.setBackgroundResource(R.drawable.button_disable);
        }

        if (prefs.getBoolean("wednesday", false)) {
            wednesdayToggle.setChecked(true);

            wednesdayToggle.setBackgroundResource(R.drawable.button_gradient);
            ++selectedDayCount;
            scheduleMode = "none";
        } else {
            wednesdayToggle.setChecked(false);
            wednesdayToggle.setBackgroundResource(R.drawable.button_disable);
        }

        if (prefs.getBoolean("thursday", false)) {
            thursdayToggle.setChecked(true);

            thursdayToggle.setBackgroundResource(R.drawable.button_gradient);
            ++selectedDayCount;
            scheduleMode = "none";
        } else {
            thursdayToggle.setChecked(false);
            thursdayToggle.setBackgroundResource(R.drawable.button_disable);
        }

        if (prefs.getBoolean("friday", false)) {
            fridayToggle.setChecked(true);

            fridayToggle.setBackgroundResource(R.drawable.button_gradient);
            ++selectedDayCount;
            scheduleMode = "none";
        } else {
            fridayToggle.setChecked(false);
            fridayToggle.setBackgroundResource(R.drawable.button_disable);
        }

        if (prefs.getBoolean("saturday", false)) {
            saturdayToggle.setChecked(true);
            saturdayToggle.setBackgroundResource(R.drawable.button_gradient);
            ++selectedDayCount;
            scheduleMode = "none";
        } else {
            saturdayToggle.setChecked(false);
            saturdayToggle.setBackgroundResource(R.drawable.button_disable);
        }

        // Checking a toggle appends "Sunday," and unchecking removes every "Sunday,". The same
        // pattern repeats for each day below. Unchecking leaves scheduleMode as it was.
        sundayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    sundayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Sunday,");
                    ++selectedDayCount;

                    scheduleMode = "none";
                } else {
                    sundayToggle.setBackgroundResource(R.drawable.button_disable);
                    removeDayName(selectedDays, "Sunday,");
                }
            }

        });

        mondayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    mondayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Monday,");
                    ++selectedDayCount;
                    scheduleMode = "none";
                } else {
                    mondayToggle.setBackgroundResource(R.drawable.button_disable);

                    removeDayName(selectedDays, "Monday,");
                }
            }
        });

        tuesdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    tuesdayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Tuesday,");
                    ++selectedDayCount;
                    scheduleMode = "none";
                } else {
                    tuesdayToggle.setBackgroundResource(R.drawable.button_disable);
                    removeDayName(selectedDays, "Tuesday,");
                }
            }
        });

        wednesdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    wednesdayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Wednesday,");
                    ++selectedDayCount;
                    scheduleMode = "none";
                } else {
                    wednesdayToggle.setBackgroundResource(R.drawable.button_disable);

                    removeDayName(selectedDays, "Wednesday,");

                }
            }
        });

        thursdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    thursdayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Thursday,");
                    ++selectedDayCount;
                    scheduleMode = "none";
                } else {
                    thursdayToggle.setBackgroundResource(R.drawable.button_disable);
                    removeDayName(selectedDays, "Thursday,");
                }

            }
        });

        fridayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    fridayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Friday,");
                    ++selectedDayCount;
                    scheduleMode = "none";
                } else {
                    fridayToggle.setBackgroundResource(R.drawable.button_disable);

                    removeDayName(selectedDays, "Friday,");
                }

            }
        });

        saturdayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {

                if (isChecked) {
                    saturdayToggle.setBackgroundResource(R.drawable.button_gradient);
                    selectedDays.append("Saturday,");
                    ++selectedDayCount;
                    scheduleMode = "none";
                } else {
                    saturdayToggle.setBackgroundResource(R.drawable.button_disable);

                    removeDayName(selectedDays, "Saturday,");
                }
            }
        });

        saveButton = (Button) rootView.findViewById(R.id.id_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (scheduleMode.equals("daily") || scheduleMode.equals("none")) {

                    // Let D mean at least one toggle is checked, and T mean a time is present:
                    // timeText is non-empty or the field no longer shows currentTime. No D and no
                    // T gives SELECT_DAY_TIME, T without D gives SELECT_DAY, D without T gives
                    // SELECT_TIME, and D with T goes on to save. For example, a stored "07:00 AM"
                    // loaded at 02:05 PM counts as T even though timeText is empty.
                    if (mondayToggle.isChecked() || fridayToggle.isChecked() || saturdayToggle.isChecked() || thursdayToggle.isChecked() || tuesdayToggle.isChecked() || wednesdayToggle
                            .isChecked() || sundayToggle.isChecked() || !(timeText.equals("") && timeField.getText().toString().equals(currentTime))) {
                        if (!mondayToggle.isChecked() && !sundayToggle.isChecked() && !fridayToggle.isChecked() && !saturdayToggle.isChecked() && !thursdayToggle.isChecked() && !tuesdayToggle
                                .isChecked() && !wednesdayToggle.isChecked() && !(timeText.equals("") && timeField.getText().toString().equals(currentTime))) {

                            Toast.makeText(context, R.string.SELECT_DAY, Toast.LENGTH_SHORT).show();

                        } else {
                            if ((mondayToggle.isChecked() || sundayToggle.isChecked() || fridayToggle.isChecked() || saturdayToggle.isChecked() || thursdayToggle.isChecked() || tuesdayToggle
                                    .isChecked() || wednesdayToggle.isChecked()) && timeText.equals("") && timeField.getText().toString().equals(currentTime)) {
                                Toast.makeText(context, R.string.SELECT_TIME, Toast.LENGTH_SHORT).show();
                            } else {

                                Logger.log(context, "In save::selectedDays::" + selectedDays);
                                Logger.log(context, "In save::timeFrequency_temp::" + timeText);
                                saved = true;
                                // Writes go in a fixed order: the selection keys, then the day
                                // flags with a commit that also flushes the keys put just before,
                                // then the time text. All of this happens before the dialog is
                                // dismissed and alarms are set.
                                saveSelectedDays();
                                saveDaySchedule(selectedDays.toString());
                                // With an empty timeText, the stored time text stays as it was,
                                // such as a time loaded from preferences.
                                if (!timeText.contentEquals("")) {
                                    saveScheduleTime(timeText);
                                }
                                dismiss();

                                // Both commit and apply update the in-memory preferences
                                // immediately, so every value written above is in place when
                                // setAlarms is called. The host is finished only when it is
                                // ScheduleBackupSettingsActivity.
                                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                                alarmScheduler.setAlarms();
                                if (context instanceof ScheduleBackupSettingsActivity) {
                                    ((ScheduleBackupSettingsActivity) context).finish();
                                }

                            }
                        }

                    } else {
                        Toast.makeText(context, R.string.SELECT_DAY_TIME, Toast.LENGTH_SHORT).show();
                    }
                } else if (scheduleMode.equals("noSchedule")) {
                    Toast.makeText(context, R.string.SELECT_DAY_TIME, Toast.LENGTH_SHORT).show();

                }

            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.id_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only dismisses. Values already stored by picking a time (the date, hour and
                // minute, plus "id_schedule") stay stored.
                dismiss();
            }
        });

        //Populate DayNumbers
        populateDayNumbers();
        return rootView;
    }

    // Handles the time picker dialog callbacks
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Stores the picked time right away, as a Date, an hour and a minute, before Save is
        // pressed, then builds the display text. The Date keeps the picked hour and minute with
        // seconds set to zero, and its year field is set to 0, which Date counts from 1900.
        @SuppressWarnings("deprecation") @Override
        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);

            Date date = new Date();
            date.setHours(selectedHour);
            date.setMinutes(selectedMinute);
            date.setDate(0);
            date.setMonth(0);
            date.setSeconds(0);
            date.setYear(0);
            saveScheduleDate(date);
            saveScheduleHour(selectedHour);
            saveScheduleMinute(selectedMinute);

            // Calendar.HOUR runs from 0 to 11. The code pads it to two digits and shows 0 as 12,
            // so picking 0:05 gives "12:05 AM" and 14:30 gives "02:30 PM", the same shape as
            // currentTime in an English locale.
            String hourOfDay = calendar.get(Calendar.HOUR) + "";
            if (hourOfDay.length() == 1) {
                hourOfDay = "0" + hourOfDay;
            }
            if (hourOfDay.equals("00")) {
                hourOfDay = "12";

            }
            // This local minute shadows the field of the same name, so the value that seeds the
            // picker stays unchanged.
            String minute = calendar.get(Calendar.MINUTE) + "";
            if (minute.length() == 1) {
                minute = "0" + minute;
            }
            // 0 is Calendar.AM, and any other value is shown as PM.
            amPmIndicator = calendar.get(Calendar.AM_PM);
            String a = "";
            if (amPmIndicator == 0) {
                a = "AM";
            } else {
                a = "PM";
            }
            timeText = hourOfDay + ":" + minute + " " + a;
            timeField.setText(timeText);
        }

    };

    @Override
    public void onDetach() {
        // Sets active back to true once the fragment leaves its host.
        super.onDetach();
        active = true;

    }

}
