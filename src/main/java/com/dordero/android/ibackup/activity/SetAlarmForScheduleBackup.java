/*
 * Arms the wake-up alarms that deliver a broadcast to ScheduleBroadcastReciever at the hour,
 * minute and weekdays stored in the preferences file named by
 * Utility.getPreferenceNameWithUsername. setAlarmManager first cancels every alarm this class can
 * create, request codes 0 through 7. It then sets one alarm under code 0 when all seven day names
 * are listed, or one alarm per listed day under that day's Calendar.DAY_OF_WEEK number. dayMap
 * turns day names into those numbers and is filled by initialiseDaymap, which setAlarmManager
 * calls before any lookup. Every alarm is one-shot, and nothing in this class sets it again after
 * it fires.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.Utility;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SetAlarmForScheduleBackup {
    private Context context;
    /**
     * Loaded in the constructor and reloaded at the start of setAlarmManager, so each call reads
     * the file for whatever name Utility returns at that moment.
     */
    private SharedPreferences pref = null;
    private int REQ_CODE_ALARM_DAILY = 0;
    private SharedPreferences.Editor editor = null;
    /**
     * Maps capitalized English day names to Calendar.DAY_OF_WEEK numbers, Sunday 1 to Saturday 7.
     * It stays empty until initialiseDaymap runs.
     */
    HashMap<String, Integer> dayMap;

    /**
     * Only loads preferences and creates an empty dayMap; no alarm is touched until
     * setAlarmManager is called.
     */
    public SetAlarmForScheduleBackup(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), context.MODE_PRIVATE);
        editor = pref.edit();
        dayMap = new HashMap<String, Integer>();
    }

    @SuppressLint("NewApi")
    public void setAlarmManager() {
        pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        // Missing keys default to 0, so an unset schedule falls on 00:00.
        int hour = pref.getInt("PREF_SCHEDULE_HOUR", 0);
        int minute = pref.getInt("PREF_SCHEDULE_MINUTE", 0);
        AppLogger.log(context, "In setAlarmManager1:::HOUR::" + hour + "MINUTE::" + minute);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Read as comma-separated full day names such as "Monday, Friday". When empty, neither
        // branch below runs and only the cancellation takes effect.
        String weekday = pref.getString("PREF_SCHEDULE_DAY", "");
        Intent i = new Intent(context, ScheduleBroadcastReciever.class);
        // Cancel any previously scheduled alarms (request codes 0..7)
        for (int j = 0; j <= 7; j++) {
            // A PendingIntent is matched by request code and an equal intent. Rebuilding the same
            // ScheduleBroadcastReciever intent under codes 0 to 7 therefore reaches the daily
            // alarm (0) and every per-day alarm (1 to 7), whichever mode set them.
            PendingIntent FirstPending = PendingIntent.getBroadcast(context.getApplicationContext(), j, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (manager != null) {
                manager.cancel(FirstPending);
            }
        }
        // All seven names present, in any order, counts as a daily schedule instead of seven
        // weekly alarms.
        if (weekday.contains("Sunday") && weekday.contains("Monday") && weekday.contains("Tuesday")
                && weekday.contains("Wednesday") && weekday.contains("Thursday") && weekday.contains("Friday")
                && weekday.contains("Saturday")) {
            Calendar cDaily = Calendar.getInstance();

            // Today at the chosen time with seconds and milliseconds zeroed, so the alarm fires on
            // the minute.
            cDaily.set(Calendar.HOUR_OF_DAY, hour);
            cDaily.set(Calendar.MINUTE, minute);
            cDaily.set(Calendar.SECOND, 0);
            cDaily.set(Calendar.MILLISECOND, 0);

            i = new Intent(context, ScheduleBroadcastReciever.class);
            // Request code 0 is kept for the daily alarm; the weekday alarms use 1 to 7, so the
            // two modes never overwrite each other.
            PendingIntent dummyIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (manager != null) {
                // If today's time has already passed, the alarm moves to tomorrow. At 21:30 with a
                // 20:00 schedule it is set for 20:00 tomorrow; with a 22:00 schedule it stays
                // today.
                if (cDaily.getTimeInMillis() < new Date().getTime()) {
                    cDaily.add(Calendar.DAY_OF_MONTH, 1);

                    // API 23 and up uses setExactAndAllowWhileIdle so the alarm can fire during
                    // Doze. API 19 to 22 uses setExact because set became inexact from API 19, and
                    // older releases use set, which is still exact there. The else branch below
                    // repeats the same choice.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar  1 = " + cDaily.getTimeInMillis());
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cDaily.getTimeInMillis(),
                                dummyIntent);
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 2 = " + cDaily.getTimeInMillis());
                        manager.setExact(AlarmManager.RTC_WAKEUP, cDaily.getTimeInMillis(), dummyIntent);
                    } else {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 3 = " + cDaily.getTimeInMillis());
                        manager.set(AlarmManager.RTC_WAKEUP, cDaily.getTimeInMillis(), dummyIntent);
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 4 = " + cDaily.getTimeInMillis());
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cDaily.getTimeInMillis(),
                                dummyIntent);
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar  5 = " + cDaily.getTimeInMillis());
                        manager.setExact(AlarmManager.RTC_WAKEUP, cDaily.getTimeInMillis(), dummyIntent);
                    } else {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar  6 = " + cDaily.getTimeInMillis());
                        manager.set(AlarmManager.RTC_WAKEUP, cDaily.getTimeInMillis(), dummyIntent);
                    }
                }
            }
            AppLogger.log(context, "In setAlarmManager1:::ALARAM Daily");
        } else if (!(weekday == null || weekday.equals(""))) {
            // Each entry must trim to exactly one key of dayMap. Any other text makes dayMap.get
            // return null, and unboxing it into int throws NullPointerException. Because this
            // mapping loop ends before any alarm is set, that leaves the old alarms cancelled and
            // no new ones set.
            String[] weekDay_list = weekday.split(",");
            int length = weekDay_list.length;

            int[] dateAlaram = new int[length];

            initialiseDaymap();

            for (int i1 = 0; i1 < weekDay_list.length; i1++) {
                String day = weekDay_list[i1].trim();
                int daynumber = dayMap.get(day);
                dateAlaram[i1] = daynumber;
            }

            // DAY_OF_WEEK // Sun=1,Monday=2,tues=3,wed=4,Thurs=5,Fri=6,sat=7
            Calendar c_current = Calendar.getInstance();

            c_current.set(Calendar.HOUR_OF_DAY, hour);
            c_current.set(Calendar.MINUTE, minute);
            c_current.set(Calendar.SECOND, 0);
            c_current.set(Calendar.MILLISECOND, 0);
            for (int i1 = 0; i1 < length; i1++) {
                int temp_day_int = dateAlaram[i1];

                // A fresh calendar for today at the chosen time on each pass, moved forward to the
                // next occurrence of the target weekday.
                Calendar c = Calendar.getInstance();

                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // If today is the target day, a case adds 0 days when the time is still ahead and
                // 7 when it has passed. If today is later in the week it adds 7 - today + target,
                // and if earlier it adds target - today. From Wednesday (4) to Monday (2) that is
                // 7 - 4 + 2 = 5 days; from Tuesday (3) to Friday (6) it is 6 - 3 = 3 days.
                switch (temp_day_int) {
                    case 1:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 1) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {

                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            // Sunday has the lowest number, so every other day is later and wraps
                            // to next week: from Thursday (5), 7 - 5 + 1 = 3 days.
                            if (c_current.get(Calendar.DAY_OF_WEEK) > 1) {
                                c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK) + 1);
                            }
                        }
                        break;
                    case 2:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 2) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            if (c_current.get(Calendar.DAY_OF_WEEK) > 2) {
                                c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK) + 2);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 2 - c_current.get(Calendar.DAY_OF_WEEK));
                            }
                        }
                        break;
                    case 3:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 3) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            if (c_current.get(Calendar.DAY_OF_WEEK) > 3) {
                                c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK) + 3);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 3 - c_current.get(Calendar.DAY_OF_WEEK));
                            }
                        }
                        break;
                    case 4:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 4) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            if (c_current.get(Calendar.DAY_OF_WEEK) > 4) {
                                c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK) + 4);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 4 - c_current.get(Calendar.DAY_OF_WEEK));
                            }

                        }
                        break;
                    case 5:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 5) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            if (c_current.get(Calendar.DAY_OF_WEEK) > 5) {
                                c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK) + 5);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 5 - c_current.get(Calendar.DAY_OF_WEEK));
                            }

                        }
                        break;
                    case 6:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 6) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            // Only Saturday (7) is greater, giving 7 - 7 + 6 = 6 days to the next
                            // Friday.
                            if (c_current.get(Calendar.DAY_OF_WEEK) > 6) {
                                c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK) + 6);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 6 - c_current.get(Calendar.DAY_OF_WEEK));
                            }
                        }
                        break;
                    case 7:

                        if (c_current.get(Calendar.DAY_OF_WEEK) == 7) {
                            if (c_current.getTimeInMillis() < new Date().getTime()) {

                                c.add(Calendar.DAY_OF_MONTH, 7);
                            } else {
                                c.add(Calendar.DAY_OF_MONTH, 0);
                            }
                        } else {
                            // Saturday has the highest number, so every other day is earlier: from
                            // Monday (2), 7 - 2 = 5 days.
                            c.add(Calendar.DAY_OF_MONTH, 7 - c_current.get(Calendar.DAY_OF_WEEK));
                        }
                        break;
                }
                i = new Intent(context, ScheduleBroadcastReciever.class);
                // The day number serves as the request code, so each weekday keeps its own alarm.
                // A repeated day name reuses its code, and the later set call replaces the earlier
                // alarm with the same time.
                PendingIntent FirstPending = PendingIntent.getBroadcast(context, temp_day_int, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                if (manager != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar  7 = " + c.getTimeInMillis());
                        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
                                FirstPending);
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 8 = " + c.getTimeInMillis());
                        manager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), FirstPending);
                    } else {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 9 = " + c.getTimeInMillis());
                        manager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), FirstPending);
                    }
                }
                // Logs the whole list on every pass, so the line appears once per listed day.
                AppLogger.log(context, "In setAlarmManager1:::setting ALARAM weekday:::" + Arrays.toString(weekDay_list));
            }
        }
    }

    /**
     * The values equal Calendar.SUNDAY through Calendar.SATURDAY. Calling this again only
     * overwrites the same seven keys.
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
}
