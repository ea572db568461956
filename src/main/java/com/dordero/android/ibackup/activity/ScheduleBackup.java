/*
 * Runs a dialog where the user picks weekdays and a time of day for scheduled backups, saves those
 * choices to the per-user SharedPreferences file, and arms AlarmManager broadcasts to
 * ScheduleBroadcastReciever from them. Checkbox clicks maintain the selectedDays string, the
 * noOfDaysSelected count and the static frequency mode. Save validates the selection, writes the
 * items, days and time, and only then lets setAlarmManager1 read them back to arm the alarms.
 * startAutoBackup reads the stored schedule, checks connectivity and the upload method, and hands
 * off to CallBackup, which marks the schedule started and starts or merges a backup through
 * UtilityBackupAll. The static pref, editor, frequency and items fields are shared by every
 * instance, and most methods need setContext to have been called first.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.SchedulebackAdaptor;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener for the weekday, daily and no-schedule checkboxes, and
 * RecognitionListener so that a SpeechRecognizer created in startVoiceRecognitionCycle can report
 * back to this fragment.
 */
public class ScheduleBackup extends BaseFragment implements
		View.OnClickListener, RecognitionListener {
	Button cancel;
	Button save;
	View list_v;
	private View dialogView;
	CheckBox daily;
	CheckBox no_schedule;
	int day;
	int month;
	int year;
	boolean hasconnected;
	boolean isFromVoiceCommands;
	BroadcastReceiver rece;
	CheckBox check_mon, check_tue, check_wed, check_thu, check_fri, check_sat,
			check_sun;
	/**
	 * Number of weekday boxes currently checked. onClick turns a count of 7 into daily mode and a
	 * count of 0 into no-schedule mode, so every change to selectedDays has to keep this count in
	 * step.
	 */
	int noOfDaysSelected = 0;
	public boolean save_clicked = false;
	/**
	 * Comma-terminated day names in click order, for example "Thursday,Monday,". setDays and the
	 * alarm code only test for the names, so their order does not matter.
	 */
	StringBuffer selectedDays = new StringBuffer(50);
	Button set_time;
	/**
	 * Filled by initialiseDaymap with the java.util.Calendar DAY_OF_WEEK numbering, so that parsed
	 * day names can be compared with and added to Calendar fields.
	 */
	HashMap<String, Integer> dayMap = new HashMap<String, Integer>();
	/**
	 * Item names at indexes 0–7, matching the preference keys "0"–"7" that CallBackup reads.
	 */
	ArrayList<String> oArrayList = new ArrayList<String>(10);
	Context context, splContext;
	private Calendar cal;
	private int hourOfDay;
	private int minute;
	private int ampm;
	/**
	 * Holds the formatted time picked in this instance, for example "07:30 PM". It stays the
	 * initial literal until onTimeSet replaces it.
	 */
	private String timeFrequency_temp = "";
	/**
	 * daysSelected and timeSelected hold the stored day and time strings read when the view is
	 * created, and are updated by setDaySelected and setTimeFrequency. The back-key listener tests
	 * these static copies, not the live widgets.
	 */
	static String dayToDisplay;
	static String daysSelected;
	static String timeSelected;

	/**
	 * Writes to the static items field, so the selection is visible to every instance, including
	 * one used later only for startAutoBackup and CallBackup.
	 */
	public void setItem(SchedulebackAdaptor.Checkeditems items) {
		this.items = items;

	}

	/**
	 * Must be called before Save, the alarm methods or the preference getters run, because they
	 * resolve the per-user preference file through this context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Static and shared by every instance. Most setters create editor lazily when it is null and
	 * commit through it, so writes from different methods all go to this one editor.
	 */
	public static SharedPreferences pref;
	static SharedPreferences.Editor editor;
	/**
	 * Scheduling mode: "daily" when all seven days are chosen, "none" when specific days are
	 * chosen, and "noSchedule" when nothing is scheduled. Save, the key listener and
	 * setAlarmManager_new1 branch on it.
	 */
	public static String frequency = "none";

	public static ScheduleBackup newInstance() {
		final ScheduleBackup dialog = new ScheduleBackup();
		return dialog;
	}

	static int hour_of_day;
	static int minute_of_hour;
	/**
	 * Backup item selection, set through setItem. setScheduleInPreference stores its keys as true
	 * flags, and startAutoBackup passes it on to CallBackup.
	 */
	static SchedulebackAdaptor.Checkeditems items;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context outlives this fragment's attachment, so the toasts in the Save
		// handler use it.
		splContext = activity.getApplicationContext();
		isFirstTime = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isFirstTime = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps this fragment instance, with its fields and selectedDays, across configuration
		// changes. onDestroyView relies on this.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// With the instance retained, the dialog's dismiss message would otherwise be sent when
		// the view is torn down on a configuration change, which would close the dialog. Clearing
		// it keeps the dialog open.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer,
			Bundle savedInstanceState) {
		dialogView = aInflater.inflate(R.layout.schedulebackup, aContainer,
				false);

		if (getDialog() != null) {
			getDialog().setTitle("Backup Scheduler");
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);
		}
		set_time = (Button) dialogView.findViewById(R.id.id_time);
		daily = (CheckBox) dialogView.findViewById(R.id.checkBox_Daily);
		no_schedule = (CheckBox) dialogView.findViewById(R.id.id_schedule);
		check_mon = (CheckBox) dialogView.findViewById(R.id.checkBox_mon);
		check_tue = (CheckBox) dialogView.findViewById(R.id.checkBox_tue);
		check_wed = (CheckBox) dialogView.findViewById(R.id.checkBox_wed);
		check_thu = (CheckBox) dialogView.findViewById(R.id.checkBox_thu);
		check_fri = (CheckBox) dialogView.findViewById(R.id.checkBox_fri);
		check_sat = (CheckBox) dialogView.findViewById(R.id.checkBox_sat);
		check_sun = (CheckBox) dialogView.findViewById(R.id.checkBox_sun);

		check_mon.setOnClickListener(this);
		check_tue.setOnClickListener(this);
		check_wed.setOnClickListener(this);
		check_thu.setOnClickListener(this);
		check_fri.setOnClickListener(this);
		check_sat.setOnClickListener(this);
		check_sun.setOnClickListener(this);
		daily.setOnClickListener(this);
		no_schedule.setOnClickListener(this);

		// The preference file name is derived from the current user, so each account keeps its own
		// schedule. The same lookup is repeated by every getter and alarm method below.
		pref = getActivity().getApplicationContext().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getActivity()
						.getApplicationContext()), Context.MODE_PRIVATE);
		editor = pref.edit();
		daysSelected = pref.getString("PREF_SCHEDULE_DAY", null);
		// Rebuilds the buffer from the stored day string so that unchecking a day can remove a
		// name saved in an earlier session. Without this, a stored day could never be removed from
		// the string.
		selectedDays.setLength(0);
		// Reset here and recounted below from the per-day boolean flags. These flags are stored
		// separately from PREF_SCHEDULE_DAY, and setDays writes both together.
		noOfDaysSelected = 0;
		if (daysSelected != null) {
			selectedDays = selectedDays.append(daysSelected);
		}

		dialogView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent arg2) {

				// Key codes 4 and 3 are consumed on every path (the listener returns true), but
				// stored preferences are tidied only while the mode is "daily" or "none".
				if (keyCode == 4 || keyCode == 3) {
					if (frequency.equals("daily") || frequency.equals("none")) {

						// A time without any day is treated as no schedule, so the stored time is
						// dropped.
						if (daysSelected == null || daysSelected.equals("")) {
							editor.putString("PREF_SCHEDULE_TIME", null);
						}
						// Likewise a day list without a time is dropped. The check uses the static
						// timeSelected or the button's placeholder text.
						if (timeSelected == null
								|| set_time.getText().equals("Set Time")) {
							editor.putString("PREF_SCHEDULE_DAY", null);
						}
						editor.putBoolean("Save Clicked", false);
						editor.apply();
					}
					return true;
				}
				return false;
			}
		});

		// The daily and no-schedule boxes are restored from their own flags, while the weekday
		// boxes below also rebuild noOfDaysSelected.
		daily.setChecked(pref.getBoolean("daily", false));
		no_schedule.setChecked(pref.getBoolean("id_schedule", false));
		if (pref.getBoolean("monday", false) == true) {
			check_mon.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_mon.setChecked(false);
		}
		if (pref.getBoolean("tuesday", false) == true) {
			check_tue.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_tue.setChecked(false);
		}
		if (pref.getBoolean("wednesday", false) == true) {
			check_wed.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_wed.setChecked(false);
		}

		if (pref.getBoolean("thursday", false) == true) {
			check_thu.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_thu.setChecked(false);
		}

		if (pref.getBoolean("friday", false) == true) {
			check_fri.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_fri.setChecked(false);
		}

		if (pref.getBoolean("saturday", false) == true) {

			check_sat.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_sat.setChecked(false);
		}
		if (pref.getBoolean("sunday", false) == true) {
			check_sun.setChecked(true);
			noOfDaysSelected++;
		} else {
			check_sun.setChecked(false);
		}
		// set_time is rebound here, so from this point the time button is the id_setTime view. The
		// Save checks, the key listener and onTimeSet all read its text.
		set_time = (Button) dialogView.findViewById(R.id.id_setTime);
		set_time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing a time clears the no-schedule flag and commits before the picker opens,
				// so an abandoned picker still leaves that flag cleared.
				editor.putBoolean("id_schedule", false);
				no_schedule.setChecked(false);
				editor.commit();
				showTimePickerDialog();

			}
		});
		// The button shows the stored time or the literal "Set Time". The Save checks use that
		// literal as the marker for "no time chosen".
		timeSelected = pref.getString("PREF_SCHEDULE_TIME", null);
		if (timeSelected != null && !timeSelected.equals("")) {
			set_time.setText(timeSelected);
		} else {
			set_time.setText("Set Time");
		}
		save = (Button) dialogView.findViewById(R.id.id_save);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save works only in "daily" or "none" mode. The three checks distinguish no day
				// and no time, no day only, and no time only, and each case shows its own toast.
				if (frequency.equals("daily") || frequency.equals("none")) {
					if (!(check_mon.isChecked()) && !(check_fri.isChecked())
							&& !(check_sat.isChecked())
							&& !(check_thu.isChecked())
							&& !(check_tue.isChecked())
							&& !(check_wed.isChecked())
							&& !(check_sun.isChecked())
							&& set_time.getText().toString().equals("Set Time")) {
						Toast.makeText(splContext,
								"Please select Day and  time to schedule backup",
								Toast.LENGTH_SHORT).show();

					} else if (!(check_mon.isChecked())
							&& !(check_sun.isChecked())
							&& !(check_fri.isChecked())
							&& !(check_sat.isChecked())
							&& !(check_thu.isChecked())
							&& !(check_tue.isChecked())
							&& !(check_wed.isChecked())
							&& !(set_time.getText().toString()
									.equals("Set Time"))) {
						Toast.makeText(splContext,
								"Please select Day to schedule backup",
								Toast.LENGTH_SHORT).show();
					} else if (set_time.getText().toString()
									.equals("Set Time")) {
						// at least one day is selected here, but no time yet
						Toast.makeText(splContext,
								"Please select time to schedule backup",
								Toast.LENGTH_SHORT).show();
					} else {
						// Both a day and a time are present. From here the order of steps matters:
						// each step writes preferences that a later step reads.
						AppLogger.log(context, "In save::selectedDays::"
								+ selectedDays);
						AppLogger.log(context, "In save::timeFrequency_temp::"
								+ timeFrequency_temp);
						save_clicked = true;
						// Stores the backup item flags first, then the day flags and string, then
						// the time string. setAlarmManager1 reads PREF_SCHEDULE_DAY, HOUR and
						// MINUTE back from preferences, so it must run last.
						setScheduleInPreference();
						setDays(selectedDays.toString());
						// timeFrequency_temp still holds its initial literal unless onTimeSet ran
						// in this instance. In that case the previously stored time string is left
						// unchanged.
						if (timeFrequency_temp != "") {
							setTimeFrequency(timeFrequency_temp);
						}
						// The hour and minute used here were already persisted by onTimeSet
						// through setHour_of_day and setMinute_of_hour.
						setAlarmManager1(context);
						dismiss();
						// When the dialog is hosted by ScheduleBackupSettingsActivity, that screen
						// is closed together with the dialog after a successful save.
						if (context instanceof ScheduleBackupSettingsActivity) {

							((ScheduleBackupSettingsActivity) context).finish();
						}

					}
				} else if (frequency.equals("noSchedule")) {
					// In no-schedule mode Save only shows a toast; nothing is written and no alarm
					// is changed.
					Toast.makeText(splContext,
							"Please select Day and  time to schedule backup",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancel = (Button) dialogView.findViewById(R.id.id_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The current time taken here seeds the picker's initial hour and minute. cal is the same
		// field that onTimeSet and the alarm methods later change.
		cal = Calendar.getInstance();
		hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		ampm = cal.get(Calendar.AM_PM);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);

		initialiseDaymap();
		return dialogView;
	}

	/**
	 * Sends an implicit broadcast with this action; any receiver registered for it elsewhere is
	 * notified.
	 */
	public static void sendbroadcastForSaveClicked(final Context context) {
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.ibackup.scheduleBackup");
		context.sendBroadcast(intent);
	}

	/**
	 * Rewrites the backup item flags from scratch: keys "0" to "8" are first set false, then each
	 * key of items is set true, so items not chosen now do not stay enabled from earlier saves.
	 */
	public void setScheduleInPreference() {

		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		Set<String> keySet = items.keySet();
		// The static editor may still be null when this runs on an instance whose view was never
		// created.
		if (editor == null) {
			editor = pref.edit();
		}
		editor.putBoolean("Save Clicked", true);
		for (int i = 0; i <= 8; i++) {
			editor.putBoolean("" + i, false);
		}
		for (String o : keySet) {
			editor.putBoolean(o, true);

		}
		editor.commit();
	}

	/**
	 * Maps the comma list to one boolean per weekday by substring match. For example
	 * "Monday,Friday," sets monday and friday true and the other five false.
	 */
	private void setDays(String selecteddays)

	{
		if (selecteddays.contains("Monday")) {
			editor.putBoolean("monday", true);
		} else {
			editor.putBoolean("monday", false);
		}
		if (selecteddays.contains("Tuesday")) {
			editor.putBoolean("tuesday", true);
		} else {
			editor.putBoolean("tuesday", false);
		}
		if (selecteddays.contains("Wednesday")) {
			editor.putBoolean("wednesday", true);
		} else {
			editor.putBoolean("wednesday", false);
		}
		if (selecteddays.contains("Thursday")) {
			editor.putBoolean("thursday", true);
		} else {
			editor.putBoolean("thursday", false);
		}
		if (selecteddays.contains("Friday")) {
			editor.putBoolean("friday", true);
		} else {
			editor.putBoolean("friday", false);
		}
		if (selecteddays.contains("Saturday")) {
			editor.putBoolean("saturday", true);
		} else {
			editor.putBoolean("saturday", false);
		}
		if (selecteddays.contains("Sunday")) {
			editor.putBoolean("sunday", true);
		} else {
			editor.putBoolean("sunday", false);
		}
		// The daily flag is set when all seven names appear, in any order.
		if (selecteddays.contains("Monday") && selecteddays.contains("Tuesday")
				&& selecteddays.contains("Wednesday") && selecteddays.contains("Thursday")
				&& selecteddays.contains("Friday") && selecteddays.contains("Saturday")
				&& selecteddays.contains("Sunday")) {
			editor.putBoolean("daily", true);
			frequency = "daily";
		} else {
			editor.putBoolean("daily", false);

		}

		// The raw string is stored as well, because setAlarmManager1, getDayToDisplay and
		// startAutoBackup split it again later.
		editor.putString("PREF_SCHEDULE_DAY", selecteddays);
		editor.commit();

	}

	/**
	 * The numbers follow Calendar.DAY_OF_WEEK (SUNDAY is 1, SATURDAY is 7). Calling this again
	 * only overwrites the same seven entries.
	 */
	public void initialiseDaymap() {

		dayMap.put("Sunday", 1);
		dayMap.put("Monday", 2);
		dayMap.put("Tuesday", 3);
		dayMap.put("Wednesday", 4);
		dayMap.put("Thursday", 5);
		dayMap.put("Friday", 6);
		dayMap.put("Saturday", 7);
	}

	/**
	 * Opens in 12-hour mode at the hour and minute captured in onCreateView. It uses the context
	 * passed to setContext, which must be able to show a dialog.
	 */
	private void showTimePickerDialog() {
		TimePickerDialog timePickerDialog = new TimePickerDialog(context,
				TimePickerListener, hourOfDay, minute, false);
		timePickerDialog.show();
	}

	private TimePickerDialog.OnTimeSetListener TimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);

			// Only the hour and minute come from the picker. The date and the seconds go through
			// the same setter sequence that getDayToDisplay applies to the current time, so both
			// values are built alike.
			Date d = new Date();
			d.setHours(hourOfDay);
			d.setMinutes(minute);
			d.setDate(0);
			d.setMonth(0);
			d.setSeconds(0);
			d.setYear(0);

			setDate(d);

			setHour_of_day(hourOfDay);
			setMinute_of_hour(minute);
			// Calendar.HOUR gives 0–11, so hour 0 is shown as 12. For example hourOfDay 0 and
			// minute 5 become "12:05 AM", and hourOfDay 14 and minute 7 become "02:07 PM".
			// startAutoBackup parses exactly this "hh:mm a" shape.
			String hour = cal.get(Calendar.HOUR) + "";
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			if (hour.equals("00")) {
				hour = "12";
			}
			String min = cal.get(Calendar.MINUTE) + "";
			if (min.length() == 1) {
				min = "0" + min;
			}
			ampm = cal.get(Calendar.AM_PM);
			String am_pm = (ampm == Calendar.AM) ? "AM" : "PM";
			timeFrequency_temp = new String(hour + ":" + min + " " + am_pm);
			set_time.setText(timeFrequency_temp);
		}
	};

	/**
	 * Checks the boxes programmatically, which does not call onClick. The caller must set
	 * selectedDays itself, as the Daily case does.
	 */
	private void checkalldays() {

		noOfDaysSelected = 7;
		check_mon.setChecked(true);
		check_tue.setChecked(true);
		check_wed.setChecked(true);
		check_thu.setChecked(true);
		check_fri.setChecked(true);
		check_sat.setChecked(true);
		check_sun.setChecked(true);

	}

	/**
	 * Resets the buffer, the count and every day box, plus the daily box. The no-schedule box and
	 * the static frequency are left to the caller.
	 */
	private void clearFields() {

		noOfDaysSelected = 0;
		selectedDays.delete(0, selectedDays.length());
		check_mon.setChecked(false);
		check_tue.setChecked(false);
		check_wed.setChecked(false);
		check_thu.setChecked(false);
		check_fri.setChecked(false);
		check_sat.setChecked(false);
		check_sun.setChecked(false);
		daily.setChecked(false);
	}

	/**
	 * Every click updates the buffer and count, then normalises the mode: a count of 7 forces
	 * daily and a count of 0 forces no-schedule. The editor is committed once at the end.
	 */
	@Override
	public void onClick(View v) {
		// pref is static, so the editor can be rebuilt even when it is null at this point.
		if (editor == null) {
			editor = pref.edit();
		}
		switch (v.getId()) {
		case R.id.checkBox_mon:
			// Any single-day toggle switches back to specific-day mode. If all seven end up
			// checked, the test after the switch turns it back to daily.
			frequency = "none";

			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays.append("Monday,");

			} else {

				// Unchecking removes every copy of the name and decrements the count once per
				// removed copy.
				remove(selectedDays, "Monday,");
			}
			break;
		case R.id.checkBox_tue:
			frequency = "none";
			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays.append("Tuesday,");

			} else {
				remove(selectedDays, "Tuesday,");
			}

			break;
		case R.id.checkBox_wed:
			frequency = "none";
			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays.append("Wednesday,");

			} else {
				remove(selectedDays, "Wednesday,");
			}
			break;
		case R.id.checkBox_thu:
			frequency = "none";
			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);

				selectedDays.append("Thursday,");

			} else {
				remove(selectedDays, "Thursday,");

			}
			break;
		case R.id.checkBox_fri:
			frequency = "none";

			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays.append("Friday,");

			} else {
				remove(selectedDays, "Friday,");
			}
			break;
		case R.id.checkBox_sat:
			frequency = "none";

			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays.append("Saturday,");

			} else {
				remove(selectedDays, "Saturday,");
			}
			break;

		case R.id.checkBox_sun:
			frequency = "none";

			if (((CheckBox) v).isChecked()) {
				noOfDaysSelected++;
				no_schedule.setChecked(false);
				selectedDays.append("Sunday,");

			} else {
				remove(selectedDays, "Sunday,");
			}
			break;
		// Checking "no schedule" clears all day selections. The count drops to 0, so the test
		// below also checks the box again and sets the mode to noSchedule.
		case R.id.id_schedule:
			if (((CheckBox) v).isChecked()) {
				frequency = "noSchedule";
				clearFields();

			}

			else {
				// Only the stored flag is cleared. The count test below can check the box again
				// right away if no day is selected.
				editor.putBoolean("id_schedule", false);
			}
			break;
		// Daily replaces the buffer with all seven names and checks every box, which sets the
		// count to 7, so the test below keeps daily checked.
		case R.id.checkBox_Daily:
			if (((CheckBox) v).isChecked()) {
				frequency = "daily";
				no_schedule.setChecked(false);
				editor.putBoolean("id_schedule", false);
				selectedDays.delete(0, selectedDays.length());

				selectedDays
						.append("Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,");
				checkalldays();
			} else {
				// Unticking daily clears everything, which makes the count 0, so the test below
				// switches to no schedule.
				frequency = "noSchedule";
				clearFields();
			}
		}
		// Example: with six days checked, ticking the seventh makes the count 7, so the daily box
		// is checked and the mode becomes daily. Any other count unchecks daily.
		if (noOfDaysSelected == 7) {
			daily.setChecked(true);
			frequency = "daily";
		} else {
			daily.setChecked(false);
		}
		// At 0 the fields are cleared again, which also empties selectedDays, so a stale name
		// cannot survive into Save.
		if (noOfDaysSelected == 0) {
			no_schedule.setChecked(true);
			clearFields();
			frequency = "noSchedule";
		}
		// Flags put through the editor by the Daily and no-schedule branches are saved here.
		editor.commit();
	}

	/**
	 * Deletes every occurrence, not just the first. For example, removing "Monday," from
	 * "Monday,Friday,Monday," leaves "Friday," and lowers the count by 2.
	 */
	void remove(StringBuffer source, String subString) {
		if (source != null) {
			while (source.indexOf(subString) != -1) {
				source.delete(source.indexOf(subString),
						source.indexOf(subString) + subString.length());
				noOfDaysSelected--;
			}
		}
	}

	/**
	 * Arms one-shot alarms from stored preferences only: one alarm with request code 0 when all
	 * seven days are present, otherwise one alarm per chosen weekday with request code 1–7.
	 */
	public void setAlarmManager1(Context context) {

		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		// Defaults of 0 mean midnight when no time was ever stored.
		int hourPref = pref.getInt("PREF_SCHEDULE_HOUR", 0);
		int minutePref = pref.getInt("PREF_SCHEDULE_MINUTE", 0);
		AppLogger.log(context, "In setAlarmManager1:::HOUR::" + hourPref
				+ "MINUTE::" + minutePref);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Clears the daily alarm and every weekday alarm before arming the stored selection.
		alarmManager.cancel(PendingIntent.getBroadcast(
				context.getApplicationContext(), 0,
				new Intent(context, ScheduleBroadcastReciever.class),
				PendingIntent.FLAG_UPDATE_CURRENT));
		for (int d = 1; d <= 7; d++) {
			Intent oldIntent = new Intent(context, ScheduleBroadcastReciever.class);
			oldIntent.setData(Uri.parse("myalarms://" + d));
			alarmManager.cancel(PendingIntent.getBroadcast(
					context.getApplicationContext(), d, oldIntent, 0));
		}

		// Read back from preferences, not from selectedDays, so this method also works on an
		// instance that has no view.
		String daySelectedToSchedule = pref.getString("PREF_SCHEDULE_DAY", "");

		// All seven names in any order select the single daily alarm. The day names are checked as
		// substrings, the same way setDays checks them.
		if (daySelectedToSchedule.contains("Sunday")
				&& daySelectedToSchedule.contains("Monday")
				&& daySelectedToSchedule.contains("Tuesday")
				&& daySelectedToSchedule.contains("Wednesday")
				&& daySelectedToSchedule.contains("Thursday")
				&& daySelectedToSchedule.contains("Friday")
				&& daySelectedToSchedule.contains("Saturday")) {

			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.HOUR_OF_DAY, hourPref);
			calendar.set(Calendar.MINUTE, minutePref);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			Intent intent = new Intent(context, ScheduleBroadcastReciever.class);

			PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
					context.getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent2);
			// Example: stored 07:00 and now 09:30 gives tomorrow at 07:00. set and setExact arm
			// one firing only, and nothing in this method repeats it.
			if (calendar.getTimeInMillis() < new Date().getTime()) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				// setExact exists only from API level 19. Older versions use set, whose delivery
				// time the system may shift.
				if (Build.VERSION.SDK_INT < 19)
				{

					AppLogger
							.log(this.context,
									" In SetAlarmForScheduleBackup  calendar  2 = "
											+ calendar.getTimeInMillis());
					alarmManager.set(0, calendar.getTimeInMillis(),
							pendingIntent2);
				} else {
					AppLogger
							.log(this.context,
									" In SetAlarmForScheduleBackup below marshmallow  calendar  1 = "
											+ calendar.getTimeInMillis());

					alarmManager.setExact(0, calendar.getTimeInMillis(),
							pendingIntent2);
				}

			} else {
				if (Build.VERSION.SDK_INT < 19)
				{
					AppLogger
							.log(this.context,
									" In SetAlarmForScheduleBackup below marshmallow  calendar  4 = "
											+ calendar.getTimeInMillis());
					alarmManager.set(0, calendar.getTimeInMillis(),
							pendingIntent2);
				} else {
					AppLogger
							.log(this.context,
									" In SetAlarmForScheduleBackup below marshmallow  calendar  3 = "
											+ calendar.getTimeInMillis());
					alarmManager.setExact(0, calendar.getTimeInMillis(),
							pendingIntent2);
				}

			}
			AppLogger
					.log(context,
							"In setAlarmManager1 below marshmallow:::ALARAM Daily");

		} else if (daySelectedToSchedule != null
				&& !daySelectedToSchedule.equals("")) {
			// String.split drops the trailing empty entry, so "Monday,Thursday," yields two names.
			// Each name must be a dayMap key, because the lookup result is unboxed into an int.
			String[] days = daySelectedToSchedule.split(",");
			int[] dayResult = new int[days.length];
			initialiseDaymap();

			for (int i = 0; i < days.length; i++) {
				String d = days[i].trim();
				dayResult[i] = dayMap.get(d);
			}

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourPref);
			calendar.set(Calendar.MINUTE, minutePref);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			for (int i = 0; i < dayResult.length; i++) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, hourPref);
				c.set(Calendar.MINUTE, minutePref);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				// When today is the target day, today's time is used unless it has already passed;
				// in that case the alarm moves to the same weekday next week.
				if (calendar.get(Calendar.DAY_OF_WEEK) == dayResult[i]) {
					if (calendar.getTimeInMillis() < new Date().getTime()) {
						c.add(Calendar.DAY_OF_MONTH, 7);
					}
				}

				else if (calendar.get(Calendar.DAY_OF_WEEK) > dayResult[i]) {

					// Target earlier in the week: wrap around. For example today Thursday (5) and
					// target Monday (2) gives 7 - 5 + 2 = 4 days ahead.
					c.add(Calendar.DAY_OF_MONTH,
							7 - calendar.get(Calendar.DAY_OF_WEEK)
									+ dayResult[i]);
				} else {
					// Target later in the week. For example today Thursday (5) and target Saturday
					// (7) gives 2 days ahead.
					c.add(Calendar.DAY_OF_MONTH,
							dayResult[i] - calendar.get(Calendar.DAY_OF_WEEK));
				}

				Intent intent = new Intent(context,
						ScheduleBroadcastReciever.class);
				// The data URI and the request code make each weekday's PendingIntent distinct.
				// Otherwise the seven alarms would replace one another.
				Uri data = Uri.parse("myalarms://" + dayResult[i]);
				intent.setData(data);
				PendingIntent pendingIntent3 = PendingIntent.getBroadcast(
						context.getApplicationContext(), dayResult[i], intent,
						0);

				if (alarmManager != null) {
					if (Build.VERSION.SDK_INT < 19)
					{
						AppLogger
								.log(this.context,
										" In SetAlarmForScheduleBackup below marshmallow  calendar  6 = "
												+ c.getTimeInMillis());

						alarmManager.set(0, c.getTimeInMillis(),
								pendingIntent3);
					} else {
						AppLogger
								.log(this.context,
										" In SetAlarmForScheduleBackup below marshmallow  calendar  5 = "
												+ c.getTimeInMillis());

						alarmManager.setExact(0, c.getTimeInMillis(),
								pendingIntent3);
					}
				}

				AppLogger
						.log(this.context,
								"In setAlarmManager1 below marshmallow :::setting ALARAM weekday:::"
										+ dayResult[i]);

			}
		}
	}

	/**
	 * A variant that arms repeating alarms: daily mode is chosen by the static frequency rather
	 * than by the stored day string. Preferences are read through this.context, while AlarmManager
	 * comes from the parameter.
	 */
	public void setAlarmManager_new1(Context context) {
		int hourPref = 0;
		int minutePref = 0;
		AlarmManager alarmManager;

		pref = this.context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this.context),
				Context.MODE_PRIVATE);
		hourPref = pref.getInt("PREF_SCHEDULE_HOUR", 0);
		minutePref = pref.getInt("PREF_SCHEDULE_MINUTE", 0);

		// cal is the shared field. This method overwrites its time and, in the loop, its day of
		// week, which also changes what onTimeSet and later calls see.
		if (cal == null) {
			cal = Calendar.getInstance();
		}
		cal.set(Calendar.HOUR_OF_DAY, hourPref);
		cal.set(Calendar.MINUTE, minutePref);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		ArrayList<PendingIntent> pIntents = new ArrayList<PendingIntent>();
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (frequency.equals("daily")) {
			Intent intent = new Intent(context,
					ScheduleBroadcastReciever.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context.getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
			// Daily: one alarm with request code 0 at today's stored time, or tomorrow's once it has
			// passed, allowed to fire within a 1,000 ms window.
			alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis() < new Date().getTime()
							? cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY : cal.getTimeInMillis(), 1000L,
					pendingIntent);
		} else {
			// Each chosen weekday gets its own repeating alarm, keyed by request code and data URI
			// in the same way setAlarmManager1 keys its one-shot alarms, so either method's alarms
			// can be cancelled by the other's scheme.
			String daySelectedToSchedule = pref.getString("PREF_SCHEDULE_DAY",
					"");
			if (daySelectedToSchedule != null
					&& !daySelectedToSchedule.equals("")) {
				String[] days = daySelectedToSchedule.split(",");
				int[] dayResult = new int[days.length];
				initialiseDaymap();

				for (int i = 0; i < days.length; i++) {
					String d = days[i].trim();
					dayResult[i] = dayMap.get(d);
				}
				for (int i = 0; i < dayResult.length; i++) {
					// DAY_OF_WEEK moves cal within the current week; a day whose time has passed
					// there starts a week later. Each day then repeats every 7 * INTERVAL_DAY =
					// 604,800,000 ms.
					cal.set(Calendar.DAY_OF_WEEK, dayResult[i]);
					long firstTime = cal.getTimeInMillis() < new Date().getTime()
							? cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7 : cal.getTimeInMillis();

					Intent intent = new Intent(context,
							ScheduleBroadcastReciever.class);
					Uri data = Uri.parse("myalarms://" + dayResult[i]);
					intent.setData(data);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context.getApplicationContext(), dayResult[i],
							intent, 0);
					// setRepeating fires again every 604,800,000 ms after firstTime. On newer
					// Android versions the system may deliver these repeats inexactly.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY*7, pendingIntent);

					pIntents.add(pendingIntent);
				}
			}
		}
	}
	
	/**
	 * Same layout as setAlarmManager_new1, except that daily mode arms a single exact alarm one
	 * day after cal's stored time instead of using a delivery window.
	 */
	public void setAlarmManager_new_recuring1(Context context) {
		int hourPref = 0;
		int minutePref = 0;
		AlarmManager alarmManager;

		pref = this.context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this.context),
				Context.MODE_PRIVATE);
		hourPref = pref.getInt("PREF_SCHEDULE_HOUR", 0);
		minutePref = pref.getInt("PREF_SCHEDULE_MINUTE", 0);

		if (cal == null) {
			cal = Calendar.getInstance();
		}
		cal.set(Calendar.HOUR_OF_DAY, hourPref);
		cal.set(Calendar.MINUTE, minutePref);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		ArrayList<PendingIntent> pIntents = new ArrayList<PendingIntent>();
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (frequency.equals("daily")) {
			Intent intent = new Intent(context,
					ScheduleBroadcastReciever.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context.getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);
			// Always cal's date plus one day, at the stored hour and minute, whether or not
			// today's time has already passed.
			alarmManager.setExact(AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis()
					+ (AlarmManager.INTERVAL_DAY), pendingIntent);
		} else {
			String daySelectedToSchedule = pref.getString("PREF_SCHEDULE_DAY",
					"");
			if (daySelectedToSchedule != null
					&& !daySelectedToSchedule.equals("")) {
				String[] days = daySelectedToSchedule.split(",");
				int[] dayResult = new int[days.length];
				initialiseDaymap();

				for (int i = 0; i < days.length; i++) {
					String d = days[i].trim();
					dayResult[i] = dayMap.get(d);
				}
				for (int i = 0; i < dayResult.length; i++) {
					cal.set(Calendar.DAY_OF_WEEK, dayResult[i]);
					// A day whose time has passed in the current week starts a week later.
					long firstTime = cal.getTimeInMillis() < new Date().getTime()
							? cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7 : cal.getTimeInMillis();

					Intent intent = new Intent(context,
							ScheduleBroadcastReciever.class);
					Uri data = Uri.parse("myalarms://" + dayResult[i]);
					intent.setData(data);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context.getApplicationContext(), dayResult[i],
							intent, 0);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
							firstTime,
							AlarmManager.INTERVAL_DAY * 7, pendingIntent);
					pIntents.add(pendingIntent);
				}
			}
		}
	}
	
	/**
	 * Returns a three-letter name, such as "Thu", for the next scheduled weekday, or " " when no
	 * day is stored.
	 */
	public String getDayToDisplay(Context context) {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		String daySelectedToSchedule = pref.getString("PREF_SCHEDULE_DAY", "");
		initialiseDaymap();

		int day = 0;
		if (daySelectedToSchedule != null && !daySelectedToSchedule.equals("")) {
			String[] days = daySelectedToSchedule.split(",");
			int[] dayResult = new int[days.length];

			for (int i = 0; i < days.length; i++) {
				String d = days[i].trim();
				dayResult[i] = dayMap.get(d);
			}

			int dayFirst = 0;

			// cal is replaced with a fresh instance here, which drops any changes earlier alarm
			// calls made to the shared field.
			cal = Calendar.getInstance();
			dayFirst = cal.get(Calendar.DAY_OF_WEEK);

			DateFormat.getDateTimeInstance().format(new Date());
			pref.getString("PREF_SCHEDULE_TIME", "");
			// The current hour and minute go through the same setter sequence that onTimeSet used
			// for Shedule_Date. Dividing both values by 1000 below drops the milliseconds, which
			// neither Date clears.
			Date d11 = new Date();
			Date timee = new Date();
			timee.setHours(d11.getHours());
			timee.setMinutes(d11.getMinutes());
			timee.setDate(0);
			timee.setMonth(0);
			timee.setSeconds(0);
			timee.setYear(0);
			long d3 = getDate();
			Date dd = new Date(d3);

			// The days are sorted so that the first day greater than today is the next one in the
			// week, and dayResult[0] is the wrap-around choice.
			Arrays.sort(dayResult);
			for (int i = 0; i < dayResult.length; i++) {
				if (dayFirst == dayResult[i]) {
					// Today is a scheduled day but its time has passed, so the next scheduled day
					// is shown, wrapping to the first. Example: days {2,5}, today 5 and now past
					// the time gives 2, shown as "Mon".
					if (timee.getTime() / 1000 >= dd.getTime() / 1000) {
						if (dayResult.length > 1) {
							if (i + 1 == dayResult.length) {
								day = dayResult[0];
							} else {
								day = dayResult[i + 1];
							}
						} else {
							day = dayResult[i];
						}
					} else {
						day = dayResult[i];
					}
					break;
				} else if (dayFirst < dayResult[i]) {
					// Example: days {2,5} and today 3 gives 2 at index 0 (smaller, so the wrap
					// choice), then 5 at index 1, which is shown as "Thu".
					day = dayResult[i];
					break;
				} else {
					// While every day seen so far is earlier than today, the wrap choice
					// dayResult[0] is held. If no later day follows, it is the result.
					day = dayResult[0];
				}
			}
		}
		String day1 = getKey(day);
		return day1;
	}

	/**
	 * Linear search of dayMap by value, returning the first three letters of the matching name.
	 * For example 5 gives "Thu", and a value of 0 matches nothing and leaves " ".
	 */
	private String getKey(Integer day) {
		String day123 = " ";

		Set<String> s = dayMap.keySet();
		Iterator<String> iterator = s.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			int value = dayMap.get(key);
			if (value == day) {
				day123 = key.substring(0, 3);
				return day123;

			}

		}
		return day123;
	}

	/**
	 * Runs the scheduled backup now when preconditions hold. It is skipped unless the stored time
	 * parses; offline it defers to a polling thread; online it needs at least one enabled item and
	 * an allowed network type.
	 */
	public void startAutoBackup(final Context context) {
		String uploadMethod;
		SharedPreferences sharedPreferences;

		// This fixed-name file, unlike the per-user one, holds the schedulestatus flag that
		// CallBackup sets.
		sharedPreferences = this.context.getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);

		AppLogger.log(this.context, "In startAutoBackup");

		
		String daySelectedToSchedule = getDaySelected();
		String[] days = null;
		if (daySelectedToSchedule != null) {
			days = daySelectedToSchedule.split(",");
		}

		String scheduledTimeFrequency = getTimeFrequency();

		
		AppLogger.log(this.context, "ALARAM TRIGGERED::In startAutoBackup:::Days::"
				+ daySelectedToSchedule + "TIME::" + scheduledTimeFrequency);

		Date d11 = new Date();
		
		// Uses the same "hh:mm a" pattern that onTimeSet writes, with an English locale so that
		// "AM" and "PM" parse whatever the device language.
		DateFormat f = new SimpleDateFormat("hh:mm a", new Locale("en"));
		String todayTime = f.format(d11);
		
		DateFormat df = new SimpleDateFormat("EEEE", new Locale("en"));
		String dayOfTheWeek = df.format(d11);
		
	    Calendar cd = Calendar.getInstance();
	    String dayOfTheWeekWithCalendar = df.format(cd.getTime());

		AppLogger.log(this.context, "In startAutoBackup:::Scheduled time::"
				+ scheduledTimeFrequency + "::Current time::" + todayTime);
		AppLogger.log(this.context, "In startAutoBackup:::dayOfTheWeek::"
				+ dayOfTheWeek+"::dayOfTheWeekWithCalendar::"+dayOfTheWeekWithCalendar);
		
		// contains becomes true only after both time strings parse, so an empty or malformed
		// PREF_SCHEDULE_TIME ends in the "Contains=false" branch and nothing runs.
		boolean contains = false;
		
		try {
            Long scheduleTimeInMilli = f.parse( scheduledTimeFrequency ).getTime();
            Long currentDateInMilli = f.parse( todayTime ).getTime();
            
            AppLogger.log(this.context, "In startAutoBackup:::currentDateInMilli"
    				+ currentDateInMilli + "scheduleTimeInMilli::"+scheduleTimeInMilli);

            // getDaySelected returns "" rather than null when nothing is stored, so this holds
            // whenever the parse above succeeded.
            if ((days!=null)) {
            	contains = true;
                AppLogger.log(this.context, "In startAutoBackup:::Contains=true");
			}

        } catch (java.text.ParseException e1) {
			AppLogger.log(this.context, "In startAutoBackup:::parser exception");
        }
		
		if (contains) {
			SharedPreferences pref2 = null;
			pref2 = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);

			// All eight keys "0" to "7" are read, in this listed order. Only the resulting set
			// size is used, so the order has no effect.
			int keyArray[] = { 0, 5, 1, 2, 3, 7, 4, 6 };

			// non-empty as soon as any backup item is selected
			Set<Boolean> backupAllSet=new HashSet<Boolean>();
			
			for (int i = 0; i < 8; i++) {
				boolean isChecked_key = pref2.getBoolean("" + keyArray[i], false);
				if (isChecked_key)
					backupAllSet.add(isChecked_key);
			}

			AppLogger.log(this.context, "In startAutoBackup::is currently using wifi::"+Utility.isCurrentlyUsingWifi(context));
			AppLogger.log(this.context, "In startAutoBackup::isOnline::"+Utility.isOnline(context));
			try {
				// Offline with no backup already marked started: a background thread keeps
				// checking the network and either backs up or shows a notification.
				if (!Utility.isOnline(context)) {
					AppLogger.log(this.context, "In startAutoBackup:::In if::Interenet not available");
					String scheduledStatus = sharedPreferences.getString(
							"schedulestatus", "");
					if (!scheduledStatus.equalsIgnoreCase("started")) {
						(new Thread(new Runnable() {

							@Override
							public void run() {

								String scheduledTimeFrequency = getTimeFrequency();
								DateFormat f = new SimpleDateFormat("hh:mm a",
								new Locale("en"));

								// If the stored time fails to parse, getStringTimeinLong computes
								// milliseconds since midnight from the same string instead.
								long scheduled_time_long=0;
								try {
									scheduled_time_long = f.parse(scheduledTimeFrequency).getTime();
									AppLogger.log(ScheduleBackup.this.context, "In startAutoBackup:::scheduled_time_string::" + scheduledTimeFrequency+":::+scheduled_time_long::"+scheduled_time_long);
									
								} catch (ParseException e2) {
									scheduled_time_long = getStringTimeinLong(scheduledTimeFrequency);
									e2.printStackTrace();
								}

								// keep retrying for ten minutes after the scheduled time
								long timeTriggerBackupAt2 = scheduled_time_long
										+ 600000L;

								// Starting at the scheduled time guarantees that the loop body
								// runs at least once, so the network is always checked
								// immediately.
								long currentTime2 = scheduled_time_long;
								boolean notificationShownOnFailure = false;
								while (currentTime2 <= timeTriggerBackupAt2) {
									
									// Once a connection appears, the backup starts and the thread
									// ends without any failure notification.
									if (Utility.haveNetworkConnection(ScheduleBackup.this.context)) {
										AppLogger
												.log(ScheduleBackup.this.context,
														"In startAutoBackup:::haveNetworkConnection=true");
										CallBackup(ScheduleBackup.this.context, items);
										Utility.sendbroadcastForUpdate(ScheduleBackup.this.context,"Schedule");

										return;
									}
									AppLogger.log(ScheduleBackup.this.context,
											"In startAutoBackup:::haveNetworkConnection=false");
									try {
										// Sleeps 60,000 ms between checks, so roughly ten checks
										// fit in the 600,000 ms window before it gives up.
										Thread.sleep(1*60*1000);
										currentTime2 = f.parse( f.format(new Date()) ).getTime();

									} catch (ParseException e) {
										currentTime2 = getStringTimeinLong(f.format(new Date()));
										e.printStackTrace();
									} catch (InterruptedException e) {
										currentTime2 = getStringTimeinLong(f.format(new Date()));
										e.printStackTrace();
									}catch (Exception e) {
										currentTime2 = getStringTimeinLong(f.format(new Date()));
										e.printStackTrace();
									}
									// A time of day before the scheduled one has passed midnight.
									if (currentTime2 < scheduled_time_long) {
										currentTime2 += AlarmManager.INTERVAL_DAY;
									}
									// Set after the first failed check, so the notification after
									// the loop appears only when the window expired without a
									// connection.
									notificationShownOnFailure = true;

								}
								if(notificationShownOnFailure){
									AppLogger
									.log(ScheduleBackup.this.context,
											"In startAutoBackup:::showing no network notification::1");

									sendNotification(ScheduleBackup.this.context.getResources().getString(R.string.NOINTERNET_SCHEDULEBACKUP),
											ScheduleBackup.this.context.getResources().getString(R.string.NO_NETWORK));
								}
							}
						})).start();
					}
				} else if (backupAllSet.size() > 0) {
					// Online with at least one item enabled: Wi-Fi always proceeds, and mobile
					// data proceeds only when UploadMethod contains "data".
					AppLogger.log(this.context, "In startAutoBackup:::In else if::Interenet available");
					SharedPreferences pref = context
							.getSharedPreferences(
									Utility.getPreferenceNameWithUsername(context),
									Context.MODE_PRIVATE);
					uploadMethod = pref.getString("UploadMethod", "");

					if (Utility.isCurrentlyUsingWifi(context)) {
						AppLogger.log(this.context, "In startAutoBackup:::currentlyUsingWifi");		
						CallBackup(context, items);
						Utility.sendbroadcastForUpdate(context,"Schedule");
					} else if (Utility.isCurrentlyUsingMobileData(context)
							&& uploadMethod.contains("data")) {
						AppLogger.log(this.context, "In startAutoBackup:::currentlyUsingMobiledata");
						CallBackup(context, items);
						Utility.sendbroadcastForUpdate(context,"Schedule");
					} else {
						// Any other online case, such as mobile data without the "data" upload
						// method, logs diagnostics and posts the same no-network notification that
						// the offline path uses.
						AppLogger.log(this.context,"printing::Utility.isMobileNetwork(con)==="+Utility.isMobileNetwork(context));
						AppLogger.log(this.context,"printing::Utility.isMobileNetwork1(con)==="+Utility.isMobileNetwork1(context));
						AppLogger.log(this.context, "In startAutoBackup:::plan not enabled for mobile network::showing no network notification::2");

						sendNotification(this.context.getResources().getString(R.string.NOINTERNET_SCHEDULEBACKUP),
								this.context.getResources().getString(R.string.NO_NETWORK));
					}
				} else {
					AppLogger.log(this.context, "In startAutoBackup:::In else");

				}
			} catch (Exception e) {
				AppLogger.log(this.context, "Exception occured:::In else"+e.toString());
				e.printStackTrace();
			}

		}
		else{
			AppLogger.log(this.context, "In startAutoBackup:::Contains=false");

		}
	}

	/**
	 * The first argument becomes the content text and the second the ticker. The notification
	 * opens DashboardActivity when tapped.
	 */
	protected void sendNotification(String tickertext, String contenttext) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		
		NotificationCompat.Builder mBuilder;
		mBuilder = new NotificationCompat.Builder(
				context, "435263");
		mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		mBuilder.setContentTitle(context
				.getResources().getString(R.string.app_name));
		mBuilder.setContentText(tickertext);
		mBuilder.setTicker(contenttext);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);

		Intent intent = new Intent(context, DashboardActivity.class);
		
		mBuilder.setContentIntent(PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// The channel is created before notify, because from Android 8 a notification posted on a
		// channel that does not exist is not shown.
		Utility.createNotificationsForOreoAndAbove(notificationManager,
				"435263", "Backup");
		if (notificationManager != null) {
			// A fixed id means each new notification replaces the previous one instead of
			// stacking.
			notificationManager.notify(92345678, mBuilder.build());
		}

	}
	/**
	 * Converts "hh:mm a" to milliseconds since midnight. For example "07:30 PM" gives 19 hours and
	 * 30 minutes, which is 70,200,000; "12:15 AM" maps hour 12 to 0 and gives 900,000. The string
	 * must contain ':' and a space before AM or PM.
	 */
	private long getStringTimeinLong(String timeString) {
		long scheduledTimeLong = 0;
		String[] separated = timeString.split(":");
		int hours = 00;
		if (separated[0].toString() != null)
			hours = Integer.parseInt(separated[0].toString()); 
		int mins = 00;
		String[] separated1 = null;
		if (!separated[1].equals("")) {
			separated1 = separated[1].split(" ");
		}
		if (!separated1[0].equals("")) {
			mins = Integer.parseInt(separated1[0].toString()); 
		}
		// In 12-hour text, 12 means hour 0 of its half-day, so 12 PM becomes 0 + 12 = 12.
		if (hours == 12)
			hours = 0;
		if (separated1[1].equals("PM")) {
			if (!separated1[1].equals(""))
				hours = hours + 12;
		}
		long hoursLong = hours*60*60*1000;
		long minsLong = mins*60*1000;
		scheduledTimeLong = hoursLong + minsLong;
		return scheduledTimeLong;
	}
	/**
	 * Returns null when there is no active network, so callers must check for null before
	 * comparing the type.
	 */
	public Integer getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info == null ? null : info.getType();
	}

	/**
	 * Returns false when there is no active network; otherwise compares the network type with 1.
	 */
	boolean isCurrentlyUsingWifi(Context context) {
		Integer networkType = getNetworkType(context);
		return networkType != null && networkType.equals(1);
	}

	/**
	 * The same UploadMethod test that startAutoBackup performs inline before using mobile data.
	 */
	boolean shouldUploadInDataPlan(Context context) {
		return context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE).getString("UploadMethod", "")
				.contains("data");
	}

	/**
	 * Also updates the static timeSelected, so the back-key listener sees the new time without
	 * rereading preferences.
	 */
	public void setTimeFrequency(final String timeFrequency) {
		if (editor == null)
			editor = pref.edit();
		editor.putString("PREF_SCHEDULE_TIME", timeFrequency);
		timeSelected = timeFrequency;
		editor.commit();
	}

	/**
	 * Each getter reopens the per-user file through context, so it reflects commits made by other
	 * instances.
	 */
	public String getTimeFrequency() {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		return pref.getString("PREF_SCHEDULE_TIME", "");
	}

	public String getDaySelected() {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		return pref.getString("PREF_SCHEDULE_DAY", "");

	}

	/**
	 * Keeps the static daysSelected in step with the stored string, as setTimeFrequency does for
	 * the time.
	 */
	public void setDaySelected(String daySelected) {
		if (editor == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);

			editor = pref.edit();
		}
		editor.putString("PREF_SCHEDULE_DAY", daySelected.toString());
		daysSelected = daySelected;
		editor.commit();

	}

	public int getHour_of_day() {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		return pref.getInt("PREF_SCHEDULE_HOUR", 0);
	}

	/**
	 * Persists the picked hour that setAlarmManager1 and the other alarm methods read back as
	 * PREF_SCHEDULE_HOUR.
	 */
	public void setHour_of_day(int hour) {

		if (editor == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		editor.putInt("PREF_SCHEDULE_HOUR", hour);
		editor.commit();
		hour_of_day = hour;
	}

	public int getMinute_of_hour() {
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		return pref.getInt("PREF_SCHEDULE_MINUTE", 0);
	}

	/**
	 * Stored as epoch milliseconds of the zeroed-date Date from onTimeSet. getDayToDisplay reads
	 * it back through getDate.
	 */
	public void setDate(Date ddd) {

		if (editor == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		editor.putLong("Shedule_Date", ddd.getTime());
		editor.commit();

	}

	/**
	 * Returns 0 when no time was ever picked. The editor is created here only to keep the shared
	 * editor initialised.
	 */
	public long getDate() {
		if (editor == null) {
			pref = context.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(context),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		long d = pref.getLong("Shedule_Date", 0);
		return d;

	}

	public void setMinute_of_hour(int minute) {
		if (editor == null)
			editor = pref.edit();
		editor.putInt("PREF_SCHEDULE_MINUTE", minute);
		editor.commit();
		minute_of_hour = minute;

	}

	/**
	 * Starts or extends a backup from the per-user item flags. It does nothing while
	 * schedulestatus is already "started", and it sets that flag before doing any work.
	 */
	public void CallBackup(Context context, final SchedulebackAdaptor.Checkeditems item2) {

		if (oArrayList == null)
			oArrayList = new ArrayList<String>(10);
		// Inserting at fixed indexes keeps the first eight entries in this order on every call, so
		// index i always names the item for key "i".
		oArrayList.add(0, "Contacts");
		oArrayList.add(1, "Calendar");
		oArrayList.add(2, "Sms");
		oArrayList.add(3, "CallLogs");
		oArrayList.add(4, "Photos");
		oArrayList.add(5, "Videos");
		oArrayList.add(6, "Music");
		oArrayList.add(7, "OtherFiles");

		final HashMap<String, String> map = new HashMap<String, String>();
		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);

		// Only items flagged true are mapped. For example flags "2" and "5" give
		// {"2":"Sms","5":"Videos"}.
		if (pref.getBoolean("0", false))
			map.put("0", "Contacts");
		if (pref.getBoolean("1", false))
			map.put("1", "Calendar");
		if (pref.getBoolean("2", false))
			map.put("2", "Sms");
		if (pref.getBoolean("3", false))
			map.put("3", "CallLogs");

		if (pref.getBoolean("4", false))
			map.put("4", "Photos");

		if (pref.getBoolean("5", false))
			map.put("5", "Videos");


		if (pref.getBoolean("6", false))
			map.put("6", "Music");
		if (pref.getBoolean("7", false))
			map.put("7", "OtherFiles");

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPreferences.edit();

		String currentBackupType = sharedPreferences.getString(
				"currentbackup", "");
		String scheduledStatus = sharedPreferences.getString(
				"schedulestatus", "");

		AppLogger.log(context, ":CallBackup:: backupItems::"+map.values()+"::currentBackupType::"+currentBackupType+"::ScheduleStatus::"+scheduledStatus);

			
		// The flag is committed before the work starts, so a second call that arrives meanwhile
		// finds "started" and returns without doing anything.
		if (!scheduledStatus.equalsIgnoreCase("started")) {
			prefEditor.putString("schedulestatus", "started");
			prefEditor.commit();

			Set<String> keySet = new HashSet<String>();
			keySet.addAll(map.keySet());
			UtilityBackupAll.setScheduleBackupSet((HashSet<String>) keySet);
			// For each of the file-type items 4 to 7 that is selected, matching entries are
			// removed from the upload store with UtilityBackupAll.DeletefromUploadDB before the
			// backup starts.
			if (keySet.contains("4"))
				UtilityBackupAll.DeletefromUploadDB(context, "0", "3");
			if (keySet.contains("5"))
				UtilityBackupAll.DeletefromUploadDB(context, "1", "3");
			if (keySet.contains("6"))
				UtilityBackupAll.DeletefromUploadDB(context, "4", "3");
			if (keySet.contains("7"))
				UtilityBackupAll.DeletefromUploadDB(context, "3", "3");
			SharedPreferences sharedPreferences2 = context
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);
			// Copied into a new HashSet because the set returned by getStringSet must not be
			// modified in place.
			Set<String> prefset = new HashSet<String>(sharedPreferences2.getStringSet(
					"backupAllSet", new HashSet<String>()));

			AppLogger.log(context, "Callbackup:: prefsetsize:"+prefset.size());
			// No backup set stored yet: the selection becomes the set, every selected item shows
			// "waiting", and the lowest-indexed item is started. For example keys {"2","5"} start
			// "Sms".
			if (prefset.size() == 0) {
				SharedPreferences sp3 = context.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp3.edit();
				ed.putStringSet("backupAllSet", keySet);
				ed.commit();
				for (int i = 0; i < oArrayList.size(); i++) {
					if (keySet.contains(i + "")) {
						UtilityBackupAll.settext_Type(oArrayList.get(i),
								context.getResources().getString(
										R.string.waiting_for_upload));
					}
				}
				for (int i = 0; i < oArrayList.size(); i++) {
					if (map.containsKey(i + "")) {
						map.clear();

						UtilityBackupAll.Backupnext(context, oArrayList.get(i));
						return;
					}
				}
			}
			// a backup set already exists: merge the new items into it
			else {
				// For each file-type item that is already in the stored set and selected again: if
				// it is the type currently uploading, new files are added to that upload;
				// otherwise its status is reset and its pending upload entries are cleared.
				if (prefset.contains("4")
						&& map.containsKey("4")) {
					if (currentBackupType.equalsIgnoreCase("Photos")) {
						AppLogger.log(context, "STart PHoTO backup");	
						UtilityBackupAll.addDataForUpload(context, "photo");

					} else {

						AppLogger.log(context, "STart PHoTO backup2");
						UtilityBackupAll.settext_Type(
								"Photos",
								context.getResources().getString(
										R.string.ALLPHOTOS_SELECTED));
						Utility.sendbroadcastForUpdate(context);
						UtilityBackupAll.clearPhotosidList();
						UtilityBackupAll.DeletefromUploadDB(context, "0", "3");
					}

				}
				if (prefset.contains("5")
						&& map.containsKey("5")) {

					if (currentBackupType.equalsIgnoreCase("Videos")) {
						AppLogger.log(context, "STart video backup");	
						UtilityBackupAll.addDataForUpload(context, "video");

					} else {
						
						AppLogger.log(context, "STart video backup2");
						UtilityBackupAll.settext_Type(
								"Videos",
								context.getResources().getString(
										R.string.ALLVIDEO_SELECTED));
						Utility.sendbroadcastForUpdate(context);
						UtilityBackupAll.clearVideosidList();
						UtilityBackupAll.DeletefromUploadDB(context,
								"1", "3");
					}

				}
				if (prefset.contains("6")
						&& map.containsKey("6")) {
					
					if (currentBackupType.equalsIgnoreCase("Music")) {

						if (Utility.isAccountCreatedNewely(context))
							UtilityBackupAll.backupMusic2(context,
									Utility.getdeviceModel_deviceId(context));
						else
							UtilityBackupAll.backupMusic(context,
									Utility.getdeviceModel_deviceId(context));
					} else {
						UtilityBackupAll.settext_Type(
								"Music",
								context.getResources().getString(
										R.string.ALLMUSIC_SELECTED));
						Utility.sendbroadcastForUpdate(context);
						UtilityBackupAll.DeletefromUploadDB(context,
								"4", "3");
					}
				}
				if (prefset.contains("7")
						&& map.containsKey("7")) {
					
					if (currentBackupType.equalsIgnoreCase("OtherFiles")) {
						UtilityBackupAll.BackupAllDocuments(context);
						

					} else {
						UtilityBackupAll.settext_Type(
								"OtherFiles",
								context.getResources().getString(
										R.string.ALL_OTHERFILES_SELECTED));
						Utility.sendbroadcastForUpdate(context);
						UtilityBackupAll.DeletefromUploadDB(context,
								"3", "3");
					}
				}
				// Newly selected items are merged into the stored set, marked as waiting, and the
				// set is written back so that later steps pick them up.
				for (int i = 0; i < oArrayList.size(); i++) {
					if (map.containsKey("" + i) && !(prefset.contains("" + i))) {
						prefset.add("" + i);
					}
				}
				for (int i = 0; i < oArrayList.size(); i++) {
					if (keySet.contains(i + "")) {
						UtilityBackupAll.settext_Type(oArrayList.get(i),
								context.getResources().getString(
										R.string.waiting_for_upload));
					}
				}
				map.clear();
				SharedPreferences.Editor innerEditor = sharedPreferences2.edit();
				innerEditor.putStringSet("backupAllSet", (Set<String>) prefset);
				innerEditor.commit();

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onPause() {
		super.onPause();
		// Recognition stays running across a pause only when isFromVoiceCommands is set.
		if (!isFromVoiceCommands) {
			stopVoiceRecognition();
		}

	}
	private SpeechRecognizer speech = null;
	private Timer speechTimeout = null;
	boolean isFirstTime = true;

	/**
	 * Creates a new recognizer each time, with this fragment as its listener. onReadyForSpeech
	 * then starts the silence timer, and stopVoiceRecognition releases the recognizer.
	 */
	public void startVoiceRecognitionCycle() {
		speech = SpeechRecognizer.createSpeechRecognizer(context);
		speech.setRecognitionListener(this);
		final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-US");
		i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "free_form");
		i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		speech.startListening(i);
		Toast.makeText(getActivity().getApplicationContext(),
				"Listening Voice for schedule backup", Toast.LENGTH_SHORT)
				.show();

	}

	/**
	 * Destroys the recognizer and sets the field to null, so the next start creates a fresh one
	 * and repeated stops do nothing.
	 */
	public void stopVoiceRecognition() {
		if (speech != null) {
			speech.destroy();
			speech = null;
		}
	}

	/**
	 * Runs on the Timer's background thread, so onError is entered off the UI thread. onError
	 * moves any UI work onto that thread with runOnUiThread.
	 */
	public class SilenceTimer extends TimerTask {
		@Override
		public void run() {
			onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		}

	}

	@Override
	public void onBeginningOfSpeech() {

	}

	@Override
	public void onBufferReceived(byte[] buffer) {

	}

	@Override
	public void onEndOfSpeech() {

	}

	@Override
	public void onError(int error) {
		// Busy errors are ignored; other errors reach the UI thread only while the fragment is
		// attached to an activity.
		boolean restart = error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY;
		if (restart && getActivity() != null) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	@Override
	public void onEvent(int eventType, Bundle params) {

	}

	@Override
	public void onPartialResults(Bundle partialResults) {

	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		// A new one-shot Timer is started for each ready event and fires SilenceTimer after 3,000
		// ms.
		speechTimeout = new Timer();
		speechTimeout.schedule(new SilenceTimer(), 3000);
	}

	@Override
	public void onResults(Bundle results) {
	}

	@Override
	public void onRmsChanged(float rmsdB) {

	}

}
