/*
 * Schedules the backup alarms that fire ScheduleBroadcastReciever, using the hour, minute and
 * comma-separated day list saved in the app's shared preferences. setAlarms first cancels every
 * alarm this class or the schedule dialog may have armed under request codes 0 to 7. It then arms
 * either one alarm under request code 0, when all seven day names are saved, or one alarm per
 * listed weekday under that day's Calendar number. initDayNumbers fills the name-to-number map,
 * and setAlarms calls it itself before any lookup, so callers only need the constructor and
 * setAlarms.
 */
package com.dordero.android.ibackup.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;

import app.backup.Logger;
import app.backup.Utility;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AlarmScheduler {

	private Context context;

	/**
	 * Request code of the every-day alarm; weekday alarms use 1 to 7, so the two kinds never share
	 * a PendingIntent.
	 */
	private int requestCode = 0;

	private SharedPreferences prefs;

	private SharedPreferences.Editor editor = null;

	/**
	 * Maps a day name to its Calendar.DAY_OF_WEEK value, Sunday 1 through Saturday 7, so the
	 * switch in setAlarms can compare against the Calendar constants directly; empty until
	 * initDayNumbers runs.
	 */
	HashMap<String, Integer> dayNumbers;

	public AlarmScheduler(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(
				Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		editor = prefs.edit();
		dayNumbers = new HashMap<String, Integer>();
	}

	/**
	 * Keys are case-sensitive and must equal the saved day names exactly, after trimming, for a
	 * lookup to succeed.
	 */
	public void initDayNumbers() {
		dayNumbers.put("Sunday", 1);
		dayNumbers.put("Monday", 2);
		dayNumbers.put("Tuesday", 3);
		dayNumbers.put("Wednesday", 4);
		dayNumbers.put("Thursday", 5);
		dayNumbers.put("Friday", 6);
		dayNumbers.put("Saturday", 7);
	}

	/**
	 * Rebuilds the whole schedule from preferences each time: cancel first, then arm the next
	 * occurrence of the saved time for each selected day, so calling it repeatedly leaves only the
	 * current schedule armed.
	 */
	public void setAlarms() {
		prefs = context.getSharedPreferences(
				Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		// With nothing saved, both default to 0, so the alarm time is midnight.
		int hourOfDay = prefs.getInt("PREF_SCHEDULE_HOUR", 0);
		int minute = prefs.getInt("PREF_SCHEDULE_MINUTE", 0);
		Logger.log(context, "In setAlarmManager1:::" + "HOUR::" + hourOfDay + "MINUTE::" + minute);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// An empty day list arms nothing, so the method then only cancels.
		String scheduleDay = prefs.getString("PREF_SCHEDULE_DAY", "");
		Intent cancelIntent = new Intent(context, ScheduleBroadcastReciever.class);

		// Cancel the daily alarm (request code 0) and every weekday alarm (1-7), also those the
		// schedule dialog arms with the day's data URI
		for(int n = 0; n <= 7; ++n) {
			// An alarm is matched by request code and by the intent's component and data, so the
			// plain intent and the URI-tagged intent for the same code are different alarms and
			// each needs its own cancel.
			PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), n, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_IMMUTABLE);
			Intent dayIntent = new Intent(context, ScheduleBroadcastReciever.class).setData(Uri.parse("myalarms://" + n));
			if(am != null) {
				am.cancel(sender);
				am.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), n, dayIntent, PendingIntent.FLAG_IMMUTABLE));
			}
		}

		// Having all seven names anywhere in the string, in any order, selects a single alarm
		// under request code 0 instead of seven weekday alarms.
		if(scheduleDay.contains("Sunday") && scheduleDay.contains("Monday") && scheduleDay.contains("Tuesday")
				&& scheduleDay.contains("Wednesday") && scheduleDay.contains("Thursday") && scheduleDay.contains("Friday")
				&& scheduleDay.contains("Saturday")) {

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			Intent Myintent = new Intent(context, ScheduleBroadcastReciever.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),requestCode, Myintent,PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_IMMUTABLE);
			if(am != null) {
				// If today's slot has already passed, the alarm moves to tomorrow. Example: at
				// 14:00 with 09:30 saved it is set for 09:30 tomorrow; at 08:00 it stays at 09:30
				// today.
				if(calendar.getTimeInMillis() < new Date().getTime()) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					// API 23 and up uses setExactAndAllowWhileIdle so the alarm can fire during
					// Doze; API 19 to 22 uses setExact because set may be deferred there; older
					// releases use set, which is exact on those versions.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar 2 = " + calendar.getTimeInMillis());
							am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						} else {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar 3 = " + calendar.getTimeInMillis());
							am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						}
					} else {
						Logger.log(context, " In SetAlarmForScheduleBackup  calendar  1 = " + calendar.getTimeInMillis());
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					}
				} else {
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar  5 = " + calendar.getTimeInMillis());
							am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						} else {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar  6 = " + calendar.getTimeInMillis());
							am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						}
					} else {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar 4 = " + calendar.getTimeInMillis());
							am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					}
					}
			}
			Logger.log(context, "In setAlarmManager1:::" + "ALARAM Daily");
		} else if(!scheduleDay.equals("")) {
			// Each entry is trimmed and looked up by name; a name missing from dayNumbers gives
			// null, and unboxing it into the int array throws NullPointerException.
			String[] scheduleDaysArr = scheduleDay.split(",");
			int[] dayNum = new int[scheduleDaysArr.length];
			this.initDayNumbers();
			for (int i = 0; i < scheduleDaysArr.length; i++) {
				String day = scheduleDaysArr[i].trim();
				dayNum[i] = dayNumbers.get(day);
			}

			// scheduledToday is today at the scheduled time and is only compared against. Each cal is
			// shifted forward to its own weekday.
			Calendar scheduledToday = Calendar.getInstance();
			scheduledToday.set(Calendar.HOUR_OF_DAY, hourOfDay);
			scheduledToday.set(Calendar.MINUTE, minute);
			scheduledToday.set(Calendar.SECOND, 0);
			scheduledToday.set(Calendar.MILLISECOND, 0);

			// One alarm per selected weekday, moved forward to that day's next occurrence
			for (int i = 0; i < dayNum.length; i++) {
				int alarmDay = dayNum[i];
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				// Each case adds days until cal lands on the selected weekday: 0 or 7 days on that
				// same weekday, otherwise the forward distance.
				switch (alarmDay) {
					case 1:

						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							// On the selected weekday itself, a time already past moves the alarm
							// a week ahead; otherwise it fires today.
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else if (scheduledToday.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY) {
							// Sunday lies behind every other day, so the gap wraps around the
							// week. Example: on Wednesday (4) the gap is 7 - 4 + 1 = 4 days.
							int diff = 7 - scheduledToday.get(Calendar.DAY_OF_WEEK) + Calendar.SUNDAY;
							cal.add(Calendar.DATE, diff);
						}
						break;
					case 2:

						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else if (scheduledToday.get(Calendar.DAY_OF_WEEK) > Calendar.MONDAY) {
							// A later weekday wraps around. Example: on Friday (6) the gap to
							// Monday is 7 - 6 + 2 = 3 days.
							int diff = 7 - scheduledToday.get(Calendar.DAY_OF_WEEK) + Calendar.MONDAY;
							cal.add(Calendar.DATE, diff);
						} else {
							// An earlier weekday needs only the difference. Example: on Sunday (1)
							// the gap to Monday is 2 - 1 = 1 day.
							int diff = Calendar.MONDAY - scheduledToday.get(Calendar.DAY_OF_WEEK);
							cal.add(Calendar.DATE, diff);
						}
						break;
					case 3:
						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else if (scheduledToday.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY) {
							int diff = 7 - scheduledToday.get(Calendar.DAY_OF_WEEK) + Calendar.TUESDAY;
							cal.add(Calendar.DATE, diff);
						} else {
							int diff = Calendar.TUESDAY - scheduledToday.get(Calendar.DAY_OF_WEEK);
							cal.add(Calendar.DATE, diff);
						}
						break;
					case 4:

						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else if (scheduledToday.get(Calendar.DAY_OF_WEEK) > Calendar.WEDNESDAY) {
							int diff = 7 - scheduledToday.get(Calendar.DAY_OF_WEEK) + Calendar.WEDNESDAY;
							cal.add(Calendar.DATE, diff);
						} else {
							int diff = Calendar.WEDNESDAY - scheduledToday.get(Calendar.DAY_OF_WEEK);
							cal.add(Calendar.DATE, diff);
						}
						break;
					case 5:

						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else if (scheduledToday.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY) {
							int diff = 7 - scheduledToday.get(Calendar.DAY_OF_WEEK) + Calendar.THURSDAY;
							cal.add(Calendar.DATE, diff);
						} else {
							int diff = Calendar.THURSDAY - scheduledToday.get(Calendar.DAY_OF_WEEK);
							cal.add(Calendar.DATE, diff);
						}
						break;
					case 6:

						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else if (scheduledToday.get(Calendar.DAY_OF_WEEK) > Calendar.FRIDAY) {
							int diff = 7 - scheduledToday.get(Calendar.DAY_OF_WEEK) + Calendar.FRIDAY;
							cal.add(Calendar.DATE, diff);
						} else {
							int diff = Calendar.FRIDAY - scheduledToday.get(Calendar.DAY_OF_WEEK);
							cal.add(Calendar.DATE, diff);
						}
						break;
					case 7:

						if (scheduledToday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							if(scheduledToday.getTimeInMillis() < new Date().getTime()) {
								cal.add(Calendar.DATE, 7);
							} else {
								cal.add(Calendar.DATE, 0);
							}
						} else {
							// No weekday comes after Saturday, so the gap is always the plain
							// difference. Example: on Sunday (1) it is 7 - 1 = 6 days.
							int diff = Calendar.SATURDAY - scheduledToday.get(Calendar.DAY_OF_WEEK);
							cal.add(Calendar.DATE, diff);
						}

						break;

					default:
						break;
				}
				Intent Myintent = new Intent(context, ScheduleBroadcastReciever.class);
				// The request code is the weekday number, so each selected day keeps its own
				// alarm, and re-arming a day replaces only that day's alarm.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmDay,Myintent,PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
				if(am != null) {
					// Same API-level choice as the every-day alarm, applied to each weekday's
					// computed time.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Logger.log(context, " In SetAlarmForScheduleBackup  calendar  7 = " + cal.getTimeInMillis());
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar 8 = " + cal.getTimeInMillis());
							am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
						} else {
							Logger.log(context, " In SetAlarmForScheduleBackup  calendar 9 = " + cal.getTimeInMillis());
							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
						}
					}
				}
				Logger.log(context, "In setAlarmManager1:::" + "setting ALARAM weekday:::" + Arrays.toString(scheduleDaysArr));
			}
		}
	}

}
