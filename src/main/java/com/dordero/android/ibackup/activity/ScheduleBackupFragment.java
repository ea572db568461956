/*
 * Lets the user choose the weekdays and time of a recurring backup, saves the choice in a per-user
 * SharedPreferences file, and then sets the backup alarm. onCreateView loads the saved days and
 * time into seven toggle buttons and a time field. It then wires listeners that keep a
 * comma-joined day string and a day counter in step with the toggles, and the time field opens a
 * 12-hour picker whose result is held until save. On save, the code either shows a toast or writes
 * the items, days, picked time, hour and minute, then dismisses and schedules the alarm. The
 * preferences, editor, frequency and the saved day and time strings are static and so shared by
 * every instance; the getters and setters reopen the preferences from splContext when needed, and
 * getDayToDisplay reads the same keys back to name the next scheduled day.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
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

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.SchedulebackAdaptor;
import com.dordero.android.ibackup.activity.util.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ScheduleBackupFragment extends BaseFragment {
	
	/**
	 * Captured when the view is built; onTimeSet writes the picked hour and minute into it to read
	 * back the 12-hour fields, and getDayToDisplay replaces it with a fresh instance.
	 */
	private Calendar cal;
	private int hourOfDay;
	private int minute;
	private int ampm;
	int year, month, day;
	/**
	 * Static copies of the last hour and minute written by setHour_of_day and setMinute_of_hour,
	 * shared by every instance.
	 */
	static int hour_of_day;
	static int minute_of_hour;
	/**
	 * Static, so every instance writes through the same editor; several methods create the editor
	 * from splContext only when it is still null.
	 */
	public static SharedPreferences pref;
	static SharedPreferences.Editor editor;
	/**
	 * Set to "none" whenever a day is toggled on, and set to "daily" by setDays once all seven
	 * days are saved; the save handler checks days and time only while it holds one of these two
	 * values.
	 */
	public static String frequency = "none";
	ToggleButton check_sun, check_mon, check_tue, check_wed, check_thu,
			check_fri, check_sat;
	EditText scheduledTime;
	Context splContext;
	Activity activityNew;
	static String scheduledTimeSelected;
	View dialogView;
	Button save, cancel;
	boolean isFirstTime = true;
	public boolean save_clicked = false;

	private static ScheduleBackupFragment INSTANCE;
	
	/**
	 * Day string loaded from PREF_SCHEDULE_DAY in onCreateView; the back-key handler reads it to
	 * decide whether the saved time is cleared.
	 */
	static String daysSelected;
	
	/**
	 * Comma-terminated list of toggled days, e.g. "Monday,Friday,"; it becomes PREF_SCHEDULE_DAY
	 * on save.
	 */
	StringBuffer selectedDays = new StringBuffer(50);
	
	/**
	 * Maps day names to the Calendar DAY_OF_WEEK numbers, Sunday = 1 through Saturday = 7, so
	 * getDayToDisplay can compare them with today's value.
	 */
	HashMap<String, Integer> dayMap = new HashMap<String, Integer>();
	/**
	 * Label of the last picked time, such as "01:30 PM"; it stays empty until the picker returns,
	 * and save then leaves the stored time untouched.
	 */
	String timeFrequency_temp = "";
	/**
	 * Holds only a meaningful hour and minute; it is set in the same call that fills
	 * timeFrequency_temp, so save reads it only after a pick.
	 */
	private Date pickedTime;
	int noOfDaysSelected = 0;
	/**
	 * Given through setItem and read by setScheduleInPreference; being static it is shared by
	 * every instance.
	 */
	static SchedulebackAdaptor.Checkeditems items;

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		splContext = context;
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
	}

	public void setItem(SchedulebackAdaptor.Checkeditems itemTemp1) {

		items = itemTemp1;
	}

	public static ScheduleBackupFragment newInstance() {

		return new ScheduleBackupFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState, String from) {

		super.onCreate(savedInstanceState, from);

		// Keeps this fragment instance across configuration changes, so selectedDays, pickedTime
		// and the counters survive a rotation.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		dialogView = inflater.inflate(R.layout.schedulebackupfragment,
				container, false);

		if (getDialog() != null) {
			getDialog().setTitle(R.string.backup_scheduler);
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);
		}
		// The file name is derived from splContext, so onAttach or setContext must have run first.
		pref = getActivity().getApplicationContext().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(splContext),

				Context.MODE_PRIVATE);

		editor = pref.edit();
		daysSelected = pref.getString("PREF_SCHEDULE_DAY", null);
		// Seeding the buffer with the saved string lets the uncheck listeners remove restored
		// days; without it a restored day unchecked here would still be saved.
		if (daysSelected != null)
			selectedDays.append(daysSelected);
		check_sun = (ToggleButton) dialogView.findViewById(R.id.toggleSunday);
		check_mon = (ToggleButton) dialogView.findViewById(R.id.toggleMonday);
		check_tue = (ToggleButton) dialogView.findViewById(R.id.toggleTuesday);
		check_wed = (ToggleButton) dialogView
				.findViewById(R.id.toggleWednesday);
		check_thu = (ToggleButton) dialogView.findViewById(R.id.toggleThursday);
		check_fri = (ToggleButton) dialogView.findViewById(R.id.toggleFriday);
		check_sat = (ToggleButton) dialogView
				.findViewById(R.id.toggleSaturday);
		cal = Calendar.getInstance();
		hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		ampm = cal.get(Calendar.AM_PM);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		// Formatted once at view creation with pattern "HH:mm a"; the save and back handlers treat
		// a time field still equal to this text as no time picked.
		final String currentTime = new SimpleDateFormat("HH:mm a",
				Locale.getDefault()).format(Calendar.getInstance()
				.getTime());
		dialogView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only back and home are consumed, returning true; all other keys pass through
				// with false.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						|| (keyCode == KeyEvent.KEYCODE_HOME)) {
					if (ScheduleBackupFragment.frequency.equals("daily")
							|| ScheduleBackupFragment.frequency.equals("none")) {
						// No saved days: the saved time is dropped. Putting null through
						// SharedPreferences.Editor removes the key.
						if (daysSelected == null || daysSelected.equals("")) {
							editor.putString("PREF_SCHEDULE_TIME", null);
						}

						// No saved time, or the field still shows the opening text: the saved day
						// list is dropped, so half a schedule is never left behind.
						if (scheduledTimeSelected == null
								|| scheduledTime.getText().toString()
								.equals(currentTime)) {
							editor.putString("PREF_SCHEDULE_DAY", null);
						}

						editor.putBoolean("Save Clicked", false);
						editor.apply();
					}
					return true;
				} else
					return false;
			}
		});

		scheduledTime = (EditText) dialogView.findViewById(R.id.textClock);
		scheduledTimeSelected = pref
				.getString("PREF_SCHEDULE_TIME", null);

		// Shows the saved time label, falling back to the current time when nothing is saved or it
		// is empty.
		if ((scheduledTimeSelected == null)
				|| (scheduledTimeSelected.equals(""))) {
			scheduledTime.setText(currentTime);
		} else {
			scheduledTime.setText(scheduledTimeSelected);
		}

		scheduledTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Written with commit, which is synchronous, before the picker opens.
				editor.putBoolean("id_schedule", false);
				editor.commit();
				showTimePickerDialog();
			}
		});

		/** Restores the saved day selection */
		if (pref.getBoolean("sunday", false)) {
			// The toggle listeners are attached only after this restore block, so setChecked here
			// fires none of them: the counter is raised by hand and the day is already in
			// selectedDays from the saved string.
			check_sun.setChecked(true);
			check_sun.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_sun.setChecked(false);
			check_sun.setBackgroundResource(R.drawable.button_disable);
		}

		if (pref.getBoolean("monday", false)) {
			check_mon.setChecked(true);
			check_mon.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_mon.setChecked(false);
			check_mon.setBackgroundResource(R.drawable.button_disable);
		}

		if (pref.getBoolean("tuesday", false)) {
			check_tue.setChecked(true);
			check_tue.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_tue.setChecked(false);
			check_tue.setBackgroundResource(R.drawable.button_disable);
		}

		if (pref.getBoolean("wednesday", false)) {
			check_wed.setChecked(true);
			check_wed.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_wed.setChecked(false);
			check_wed.setBackgroundResource(R.drawable.button_disable);
		}

		if (pref.getBoolean("thursday", false)) {
			check_thu.setChecked(true);
			check_thu.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_thu.setChecked(false);
			check_thu.setBackgroundResource(R.drawable.button_disable);
		}

		if (pref.getBoolean("friday", false)) {
			check_fri.setChecked(true);
			check_fri.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_fri.setChecked(false);
			check_fri.setBackgroundResource(R.drawable.button_disable);
		}

		if (pref.getBoolean("saturday", false)) {
			check_sat.setChecked(true);
			check_sat.setBackgroundResource(R.drawable.button_gradient);
			noOfDaysSelected++;
			frequency = "none";
		} else {
			check_sat.setChecked(false);
			check_sat.setBackgroundResource(R.drawable.button_disable);
		}

		/** check box sunday */
		check_sun
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checking appends "Sunday," and unchecking removes it; starting empty, checking
				// Monday then Friday gives "Monday,Friday,", and unchecking Monday leaves
				// "Friday,". The other six listeners follow the same pattern.
				if (isChecked) {
					check_sun.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Sunday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_sun.setBackgroundResource(R.drawable.button_disable);
					// remove deletes every occurrence, so a day appended twice is cleared by one
					// uncheck.
					remove(selectedDays, "Sunday,");
				}
			}
		});

		check_mon
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					check_mon.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Monday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_mon.setBackgroundResource(R.drawable.button_disable);
					remove(selectedDays, "Monday,");
				}
			}
		});

		check_tue
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					check_tue.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Tuesday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_tue.setBackgroundResource(R.drawable.button_disable);
					remove(selectedDays, "Tuesday,");
				}
			}
		});

		check_wed
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					check_wed.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Wednesday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_wed.setBackgroundResource(R.drawable.button_disable);
					remove(selectedDays, "Wednesday,");
				}

			}
		});
		check_thu
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					check_thu.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Thursday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_thu.setBackgroundResource(R.drawable.button_disable);
					remove(selectedDays, "Thursday,");
				}
			}
		});

		check_fri
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					check_fri.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Friday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_fri.setBackgroundResource(R.drawable.button_disable);
					remove(selectedDays, "Friday,");
				}
			}
		});

		check_sat
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					check_sat.setBackgroundResource(R.drawable.button_gradient);
					selectedDays.append("Saturday,");
					noOfDaysSelected++;
					frequency = "none";
				} else {
					check_sat.setBackgroundResource(R.drawable.button_disable);
					remove(selectedDays, "Saturday,");
				}
			}
		});

		save = (Button) dialogView.findViewById(R.id.id_save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Any frequency other than "daily" or "none" skips checking and saving; only
				// "noSchedule" shows a message.
				if (!frequency.equals("daily") && !frequency.equals("none")) {
					if (frequency.equals("noSchedule")) {
						Toast.makeText(splContext, R.string.SELECT_DAY_TIME,
								Toast.LENGTH_SHORT).show();
					}
				} else if (!check_mon.isChecked() && !check_fri.isChecked()
						&& !check_sat.isChecked() && !check_thu.isChecked()
						&& !check_tue.isChecked() && !check_wed.isChecked()
						&& !check_sun.isChecked()
						&& scheduledTime.getText().toString()
						.equals(currentTime)) {
					// No day checked and the time text still equals the opening time: neither day
					// nor time was chosen.
					Toast.makeText(splContext, R.string.SELECT_DAY_TIME,
							Toast.LENGTH_SHORT).show();
				} else if (!check_mon.isChecked() && !check_sun.isChecked()
						&& !check_fri.isChecked()
						&& !check_sat.isChecked()
						&& !check_thu.isChecked()
						&& !check_tue.isChecked()
						&& !check_wed.isChecked()
						&& !scheduledTime.getText().toString()
						.equals(currentTime)) {
					// No day checked but the time was changed.
					Toast.makeText(splContext, R.string.SELECT_DAY,
							Toast.LENGTH_SHORT).show();
				} else if ((!check_mon.isChecked() && !check_sun.isChecked()
						&& !check_fri.isChecked()
						&& !check_sat.isChecked()
						&& !check_thu.isChecked()
						&& !check_tue.isChecked()
						&& !check_wed.isChecked())
						|| !scheduledTime.getText().toString()
						.equals(currentTime)) {
					// Every case with no day checked is handled above, so this branch runs only
					// when at least one day is checked and the time differs from the opening text;
					// the final else is a checked day with an unchanged time.
					AppLogger.log(splContext,
							"In save::selectedDays::"
									+ selectedDays);
					AppLogger.log(splContext,
							"In save::timeFrequency_temp::"
									+ timeFrequency_temp);

					save_clicked = true;

					// Order of writes: item keys, then the days (which may switch frequency to
					// "daily" and commit), then the picked time.
					setScheduleInPreference();

					setDays(selectedDays.toString());

					// With no time picked in this dialog, the saved date, hour, minute and label
					// stay as they are.
					if (!timeFrequency_temp.contentEquals("")) {
						setDate(pickedTime);
						setHour_of_day(pickedTime.getHours());
						setMinute_of_hour(pickedTime.getMinutes());
						setTimeFrequency(timeFrequency_temp);
					}

					// After all preference writes, dismisses, sets the alarm from splContext, and
					// closes the host when it is a ScheduleBackupSettingsActivity.
					dismiss();
					/** sets sdcard backup schedule */
					new SetAlarmForScheduleBackup(splContext)
					.setAlarmManager();
					if (splContext instanceof ScheduleBackupSettingsActivity) {
						((ScheduleBackupSettingsActivity) splContext)
								.finish();
					}
				} else {
					Toast.makeText(splContext, R.string.SELECT_TIME,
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
		initialiseDaymap();
		return dialogView;
	}



	/**
	 * Deletes every occurrence of day and lowers noOfDaysSelected once per deletion;
	 * "Monday,Sunday,Monday," minus "Monday," gives "Sunday," and lowers the count by two. A null
	 * buffer or an absent day changes nothing.
	 */
	void remove(StringBuffer input, String day) {

		while (input != null && input.indexOf(day) != -1) {
			input.delete(input.indexOf(day), input.indexOf(day) + day.length());
			noOfDaysSelected--;
		}
	}

	/**
	 * Writes one boolean per weekday from substring tests on value, then the daily flag and the
	 * raw string, and commits synchronously; an empty value sets all seven days false.
	 */
	private void setDays(String value) {

		if (value.contains("Monday")) {
			editor.putBoolean("monday", true);
		} else
			editor.putBoolean("monday", false);

		if (value.contains("Tuesday")) {
			editor.putBoolean("tuesday", true);
		} else
			editor.putBoolean("tuesday", false);

		if (value.contains("Wednesday")) {
			editor.putBoolean("wednesday", true);
		} else
			editor.putBoolean("wednesday", false);

		if (value.contains("Thursday")) {
			editor.putBoolean("thursday", true);
		} else
			editor.putBoolean("thursday", false);
		if (value.contains("Friday")) {
			editor.putBoolean("friday", true);
		} else
			editor.putBoolean("friday", false);

		if (value.contains("Saturday")) {
			editor.putBoolean("saturday", true);
		} else
			editor.putBoolean("saturday", false);

		if (value.contains("Sunday")) {
			editor.putBoolean("sunday", true);
		} else
			editor.putBoolean("sunday", false);

		// This is true when all seven names appear, in any order.
		if (value.contains("Monday") && value.contains("Tuesday") && value.contains("Wednesday")
				&& value.contains("Thursday") && value.contains("Friday")
				&& value.contains("Saturday") && value.contains("Sunday")) {
			editor.putBoolean("daily", true);
			// Only changed here when all seven days are present; with fewer days, frequency keeps
			// its current value.
			frequency = "daily";
		} else
			editor.putBoolean("daily", false);

		editor.putString("PREF_SCHEDULE_DAY", value);
		editor.commit();
	}

	/**
	 * Reloads the preferences, sets "Save Clicked", sets keys "0" through "8" to false, then sets
	 * each key of items to true, so any of those keys missing from items end false. Written with
	 * apply, which is asynchronous.
	 */
	public void setScheduleInPreference() {

		Context context = splContext;
		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(splContext),
				Context.MODE_PRIVATE);
		// Uses the items given earlier through setItem.
		Set<String> s = items.keySet();

		if (editor == null){
			editor = pref.edit();}
		editor.putBoolean("Save Clicked", true);

		for(int i= 0; i<= 8; i++) {
			editor.putBoolean(""+i, false);
		}

		for (String key : s) {
			editor.putBoolean(key, true);

		}
		editor.apply();
	}
	/**
	 * put overwrites existing keys, so the repeated calls from onCreateView and getDayToDisplay
	 * leave exactly seven entries.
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
	 * Shows the time picker dialog for the backup time
	 */

	private void showTimePickerDialog() {

		// Opens at the hour and minute captured when the view was built, not at the saved time, in
		// 12-hour mode.
		new TimePickerDialog(splContext, TimePickerListener, hourOfDay,
				minute, false).show();
	}

	/** From time picker user will receive hour and minutes of the day */
	private TimePickerDialog.OnTimeSetListener TimePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectMinute) {

			// Used only to read back the 12-hour HOUR and AM_PM fields for the label.
			cal.set(Calendar.HOUR_OF_DAY, selectedHour);
			cal.set(Calendar.MINUTE, selectMinute);

			// Starts from now and overwrites year, month, day and seconds, so only the hour and
			// minute carry meaning.
			Date selectedTime = new Date();
			selectedTime.setHours(selectedHour);
			selectedTime.setMinutes(selectMinute);
			selectedTime.setDate(0);
			selectedTime.setMonth(0);
			selectedTime.setSeconds(0);
			selectedTime.setYear(0);
			pickedTime = selectedTime;

			// HOUR runs 0 to 11. Picking 0:05 gives "00", which becomes "12", so "12:05 AM";
			// picking 13:30 gives "01:30 PM".
			String curTimeStr = "" + cal.get(Calendar.HOUR);
			if (curTimeStr.length() == 1) {
				curTimeStr = "0" + curTimeStr;
			}

			if (curTimeStr.equals("00")) {
				curTimeStr = "12";
			}

			int minuteVal = cal.get(Calendar.MINUTE);
			String mTimeStr = "" + minuteVal;
			if (mTimeStr.length() == 1) {
				mTimeStr = "0" + mTimeStr;
			}
			ampm = cal.get(Calendar.AM_PM);
			// AM_PM 0 is Calendar.AM.
			String status = (ampm == 0) ? "AM" : "PM";
			timeFrequency_temp = curTimeStr + ":" + mTimeStr + " " + status;
			scheduledTime.setText(timeFrequency_temp);
		}
	};

	/**
	 * Creates the editor from splContext when it is null, stores the hour with apply and mirrors
	 * it in the static field.
	 */
	public void setHour_of_day(int hour_of_day) {

		if(editor== null)
		{ 
			Context context = splContext;
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(splContext),
					Context.MODE_PRIVATE);
			editor = pref.edit();
			}
		editor.putInt("PREF_SCHEDULE_HOUR", hour_of_day);
		editor.apply();
		ScheduleBackupFragment.hour_of_day = hour_of_day;
	}

	public void setMinute_of_hour(int minute_of_hour) {

		// Unlike setHour_of_day, this creates the editor from the static pref as it stands.
		if (editor== null)
			editor = pref.edit(); 
		editor.putInt("PREF_SCHEDULE_MINUTE", minute_of_hour);
		editor.apply();
		ScheduleBackupFragment.minute_of_hour = minute_of_hour;
	}
	

	public void setTimeFrequency(String timeFrequency) {
        
 	    if(editor==null)
		   editor = pref.edit();
		// The label is mirrored into scheduledTimeSelected, which the back-key handler reads.
		editor.putString("PREF_SCHEDULE_TIME", timeFrequency);
		scheduledTimeSelected=timeFrequency;
		editor.apply();
	}
	
	/**
	 * Returns "" when no time is saved.
	 */
	public String getTimeFrequency()
	{
		Context context = splContext;
		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(splContext),
				Context.MODE_PRIVATE);
		return pref.getString("PREF_SCHEDULE_TIME", "");
		
	}

	/**
	 * Uses the given context rather than splContext, so it works on an instance that is not
	 * attached.
	 */
	public String getDaySelected(Context context) {

		pref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		return pref.getString("PREF_SCHEDULE_DAY", "");
	}
	
	protected void sendNotification(String mBody, String mTitle) {
		NotificationManager mNotifyMgr = (NotificationManager) splContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		// The channel id here and in the channel creation below are the same string; a builder
		// channel with no created channel would not show on newer Android versions.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(splContext, "435263");
		mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		mBuilder.setContentTitle(splContext.getResources().getString(
				R.string.app_name));
		mBuilder.setContentText(mBody);
		mBuilder.setTicker(mTitle);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);
		Intent mIntent = new Intent(splContext, DashboardActivity.class);
		// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this request and updates it;
		// tapping opens DashboardActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(splContext, 0,
				mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		Utility.createNotificationsForOreoAndAbove(mNotifyMgr, "435263","Backup");
		if (mNotifyMgr != null) {
			// The same id on each call replaces the previous notification instead of adding
			// another.
			mNotifyMgr.notify(51231231, mBuilder.build());
		}
	}

	/**
	 * Returns the three-letter name of the next scheduled day, judged from today's weekday and the
	 * stored reference time, or " " when no days are saved.
	 */
	public String getDayToDisplay() {

		int dayofWeek = 0;
		Context context = splContext;
		pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(splContext),
				Context.MODE_PRIVATE);
		String schedulePref = pref.getString(
				"PREF_SCHEDULE_DAY", "");
		initialiseDaymap();
		if (schedulePref != null && !schedulePref.equals("")) {
			// split drops the trailing empty string, so "Monday,Friday," yields two names.
			String[] dayArr = schedulePref.split(",");
			int scheduledDays[] = new int[dayArr.length];
			for (int i = 0; i < dayArr.length; i++) {
				String day = dayArr[i].trim();
				scheduledDays[i] = dayMap.get(day);
			}

			int todayNumber = 1;
			cal = Calendar.getInstance();
			todayNumber = cal.get(Calendar.DAY_OF_WEEK);
			DateFormat format = DateFormat.getDateTimeInstance();
			String startTime = format.format(new Date());
			String timePref = pref.getString("PREF_SCHEDULE_TIME",
					"");
			// Check if Today's Date is selected
			Date currentDate = new Date();
			Date currentTime = new Date();
			currentTime.setHours(currentDate.getHours());
			currentTime.setMinutes(currentDate.getMinutes());
			currentTime.setDate(0);
			currentTime.setMonth(0);
			currentTime.setSeconds(0);
			currentTime.setYear(0);
			long recordedDate = getDate();
			Date againstDate = new Date(recordedDate);
			// setDate(0) gives a day that depends on the current month: the stored time's day is used
			currentTime.setDate(againstDate.getDate());
			// Sorting puts the days in week order from Sunday, so index i + 1 is the next
			// scheduled day and index 0 is the wrap into next week.
			Arrays.sort(scheduledDays);

			// With [2, 6] (Monday, Friday) and today Wednesday (4): 4 > 2 sets Monday, then 4 < 6
			// picks Friday. On Saturday (7) no later day exists, so the value stays at the first
			// day, Monday.
			for (int i = 0; i < scheduledDays.length; i++) {
				if (todayNumber == scheduledDays[i]) {

					// Today is scheduled and the time of day has reached the stored time: the next
					// scheduled day is chosen, wrapping to the first, or the same day again when
					// only one day is saved. Before that time, today itself is chosen.
					if (currentTime.getTime() / 1000 >= (againstDate.getTime() / 1000)) {

						if (scheduledDays.length > 1) {

							int nextIndex = i + 1;
							if (nextIndex == scheduledDays.length)
								dayofWeek = scheduledDays[0];
							else
								dayofWeek = scheduledDays[nextIndex];
						}

						else
							dayofWeek = scheduledDays[i];
						break;
					} else {
						dayofWeek = scheduledDays[i];
						break;
					}
				} else if (todayNumber < scheduledDays[i]) {
					// The first scheduled day later in the week than today is the next one.
					dayofWeek = scheduledDays[i];

					break;
				} else
					dayofWeek = scheduledDays[0];
			}
		}
		// dayofWeek stays 0 when no days are saved, and getKey then returns " ".
		String daytoDisplay = getKey(dayofWeek);

		return daytoDisplay;
	}

	/**
	 * Returns 0 when no date was ever saved; it also creates the shared editor when it is null.
	 */
	public long getDate() {

		if (editor == null) {
			Context context = splContext;
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(splContext),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		return pref.getLong("Shedule_Date", 0);
	}

	/**
	 * Linear scan of dayMap for the name with this number, returning its first three letters, e.g.
	 * 6 gives "Fri"; no match returns " ".
	 */
	private String getKey(Integer value) {
		String result = " ";
		Set<String> keys = dayMap.keySet();
		for (String key : keys) {

			if (dayMap.get(key).intValue() == value.intValue()) {
				result = key.substring(0, 3);
				break;
			}
		}
		return result;
	}

	/**
	 * Stores the time in milliseconds under "Shedule_Date", which getDayToDisplay reads back as
	 * the reference time of day.
	 */
	public void setDate(Date date) {
		if(editor == null)
		{      
			Context context = splContext;
			pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(splContext),
					Context.MODE_PRIVATE);
			editor = pref.edit();
		}
		editor.putLong("Shedule_Date", date.getTime());
		editor.apply();
	}

	/**
	 * Lets the preference getters and setters be used on an instance that was never attached.
	 */
	public void setContext(Context context) {

		splContext = context;
	}
}
