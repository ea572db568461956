/*
 * Runs an alarm-triggered scheduled backup. startAutoBackup reads the stored schedule time and the
 * per-type boolean flags, and calls runScheduledBackup when the time parses and at least one type
 * is enabled. runScheduledBackup maps the enabled index keys "0" to "7" to type names and blocks
 * re-entry through a "schedulestatus" value of "started" in the app-wide preferences. It then
 * either starts a fresh run from the lowest enabled type or, when a "backupAllSet" already exists,
 * resumes or resets media types and merges the new types into that set. Within this class the
 * status is cleared only when the run throws.
 */
package com.dordero.android.ibackup.activity;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ScheduleBackupHandler   {
	Context context = null;

	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Index-to-name table. Position i must hold the name for preference key ""+i, because
	 * runScheduledBackup looks names up by that same index.
	 */
	ArrayList<String> backupTypeNames = new ArrayList<String>(10);

	public ScheduleBackupHandler(Context context) {
		super();
		this.context = context;
		// Per-type flags and the schedule day and time are read from this store. The getters below
		// rebind the field to the same store on each call.
		this.preferences = context.getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}



	private void runScheduledBackup(final Context context) {
		if (backupTypeNames == null)
			backupTypeNames = new ArrayList<String>(10);

		// Inserts at fixed positions so that index 4 gives "Photos", matching the "4" flag.
		backupTypeNames.add(0, "Contacts");
		backupTypeNames.add(1, "Calendar");
		backupTypeNames.add(2, "Sms");
		backupTypeNames.add(3, "CallLogs");
		backupTypeNames.add(4, "Photos");
		backupTypeNames.add(5, "Videos");
		backupTypeNames.add(6, "Music");
		backupTypeNames.add(7, "OtherFiles");

		// Holds only the enabled types, keyed by index string. For example, flags 2 and 5 set give
		// {"2"=Sms, "5"=Videos}.
		HashMap<String, String> oMap = new HashMap<String, String>();

		SharedPreferences pref = context.getSharedPreferences(
				Utility.getPreferenceName(context), context.MODE_PRIVATE);

		// Backup types are stored as boolean preferences keyed by their index
		if (pref.getBoolean("0", false)) {
			oMap.put("0", "Contacts");
		}

		if (pref.getBoolean("1", false)) {
			oMap.put("1", "Calendar");
		}

		if (pref.getBoolean("2", false)) {
			oMap.put("2", "Sms");
		}

		if (pref.getBoolean("3", false)) {
			oMap.put("3", "CallLogs");
		}

		if (pref.getBoolean("4", false)) {
			oMap.put("4", "Photos");
		}
		if (pref.getBoolean("5", false)) {
			oMap.put("5", "Videos");
		}

		if (pref.getBoolean("6", false)) {
			oMap.put("6", "Music");
		}
		if (pref.getBoolean("7", false)) {
			oMap.put("7", "OtherFiles");
		}
		// This store holds run-wide state shared across alarms: the type currently uploading, the
		// schedule status and the set of types in the current run.
		SharedPreferences metaSharedPreferences = AppPreferences.getPreferences();
		SharedPreferences.Editor metaEditor = metaSharedPreferences.edit();
		String currentBackupType = metaSharedPreferences.getString("currentbackup", "");
		String backupStatus = metaSharedPreferences.getString("schedulestatus", "");
		Logger.log(context,":ScheduleBackupAlarmHandlerClass CallBackup:: backupItems::"+oMap.values()+"::currentBackupType::"+currentBackupType+"::ScheduleStatus::"+backupStatus);
		// If a previous run is still marked "started", the whole method does nothing.
		if(! backupStatus.equalsIgnoreCase("started"))
		{

			metaEditor.putString("schedulestatus", "started");
			// commit() writes synchronously, so the "started" mark is stored before any backup
			// work begins.
			metaEditor.commit();
			Set<String> pendingTypeSet=new HashSet<String>();

			pendingTypeSet.addAll(oMap.keySet());
			UtilityBackupAll.setScheduleBackupSet((HashSet<String>) pendingTypeSet);
			// Each enabled media type clears its queued upload entries using its own code: Photos
			// "0", Videos "1", Music "4" and OtherFiles "3".
			if(pendingTypeSet.contains("4"))
			{
				UtilityBackupAll.DeletefromUploadDB(context, "0", "3");
			}
			if(pendingTypeSet.contains("5"))
			{
				UtilityBackupAll.DeletefromUploadDB(context, "1", "3");
			}
			if(pendingTypeSet.contains("6"))
			{

				UtilityBackupAll.DeletefromUploadDB(context, "4", "3");
			}
			if(pendingTypeSet.contains("7"))
			{
				UtilityBackupAll.DeletefromUploadDB(context, "3", "3");
			}
			// check if all is selected
			Set<String> prefSet = new HashSet<String>(metaSharedPreferences.getStringSet("backupAllSet", new HashSet<String>()));
			Logger.log(context, " ScheduleBackupAlarmHandlerClass Callbackup:: prefsetsize:"+ prefSet.size());
			// An empty set means no run is in progress. The enabled types become the new run set
			// and all of them are shown as waiting.
			if (prefSet.size() == 0) {
				SharedPreferences.Editor backupSetEditor = metaSharedPreferences.edit();
				backupSetEditor.putStringSet("backupAllSet", pendingTypeSet);
				backupSetEditor.commit();
				Logger.log(context," ScheduleBackupAlarmHandlerClass :: prefsetsize == 0:");
				for(int typeName=0;typeName<backupTypeNames.size();typeName++)
				{
					if(pendingTypeSet.contains(""+typeName))
					{
						UtilityBackupAll.settext_Type(backupTypeNames.get(typeName),context.getResources().getString(R.string.waiting_for_upload));
					}
				}
				// Only the lowest enabled index is handed to Backupnext. With flags 2 and 5, only
				// "Sms" is started here and "5" stays in the stored set.
				for(int i=0;i<backupTypeNames.size();i++)
				{

					if (oMap.containsKey(""+i))
					{
						oMap.clear();
						Logger.log(context," ScheduleBackupAlarmHandlerClass :: oArrayList.get(i) == " + backupTypeNames.get(i));

						UtilityBackupAll.Backupnext(context, backupTypeNames.get(i));
						break;
					}
				}
			} else {
				// A run already exists. Each media type that is both enabled now and already in
				// the run is handled in one of two ways. If it is the type currently uploading,
				// more data is queued. Otherwise its status text is reset, its id list is cleared
				// where one exists, and its queued entries are deleted.
				if(prefSet.contains("4") && oMap.containsKey("4"))
				{
					if(currentBackupType.equalsIgnoreCase("Photos"))
					{
						Logger.log(context,"STart PHoTO backup");
						UtilityBackupAll.addDataForUpload(context, "photo");
					} else {
						Logger.log(context,"STart PHoTO backup2");
						UtilityBackupAll.settext_Type("Photos", context.getResources().getString(R.string.ALLPHOTOS_SELECTED));
						Utility.sendAdapterUpdate(context);
						UtilityBackupAll.clearPhotosidList();
						UtilityBackupAll.DeletefromUploadDB(context, "0", "3");
					}
				}
				if(prefSet.contains("5") && oMap.containsKey("5"))
				{
					if(currentBackupType.equalsIgnoreCase("Videos"))
					{
						Logger.log(context,"STart video backup");
						UtilityBackupAll.addDataForUpload(context, "video");
					}else {
						Logger.log(context,"STart video backup2");
						UtilityBackupAll.settext_Type("Videos",context.getResources().getString(R.string.ALLVIDEO_SELECTED));
						Utility.sendAdapterUpdate(context);
						UtilityBackupAll.clearVideosidList();
						UtilityBackupAll.DeletefromUploadDB(context, "1", "3");
					}
				}
				if(prefSet.contains("6") && oMap.containsKey("6"))
				{
					if(currentBackupType.equalsIgnoreCase("Music"))
					{
						if(Utility.isNewBackupApproach(context))
						{
							UtilityBackupAll.backupMusic2(context,Utility.getDeviceLabel(context));
						} else {
							UtilityBackupAll.backupMusic(context,Utility.getDeviceLabel(context));
						}
					}else{
						UtilityBackupAll.settext_Type("Music",context.getResources().getString(R.string.ALLMUSIC_SELECTED));
						Utility.sendAdapterUpdate(context);
						UtilityBackupAll.DeletefromUploadDB(context, "4", "3");
					}
				}
				if(prefSet.contains("7") && oMap.containsKey("7"))
				{
					if(currentBackupType.equalsIgnoreCase("OtherFiles"))
					{
						UtilityBackupAll.BackupAllDocuments(context);
					}else{
						UtilityBackupAll.settext_Type("OtherFiles", context.getResources().getString(R.string.ALL_OTHERFILES_SELECTED));
						Utility.sendAdapterUpdate(context);
						UtilityBackupAll.DeletefromUploadDB(context, "3", "3");
					}
				}

				// Newly enabled types join the existing run set, and no new type is started in
				// this branch.
				for(int typeName=0;typeName<backupTypeNames.size();typeName++)
				{
					if(oMap.containsKey(""+typeName))
					{
						if (!prefSet.contains(""+typeName)) { prefSet.add(""+typeName); }
					}
				}
				for(int typeName=0;typeName<backupTypeNames.size();typeName++)
				{
					if(pendingTypeSet.contains(""+typeName))
					{
						UtilityBackupAll.settext_Type(backupTypeNames.get(typeName),context.getResources().getString(R.string.waiting_for_upload));
					}
				}
//clear oMap
				oMap.clear();
				// The merged set replaces "backupAllSet", so the next alarm sees every type queued
				// so far.
				SharedPreferences.Editor backupSetEditor = metaSharedPreferences.edit();
				backupSetEditor.putStringSet("backupAllSet", prefSet);
				backupSetEditor.commit();
			}
		}
	}



	private String getScheduleDay(Context context) {
		preferences = context.getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
		return preferences.getString("PREF_SCHEDULE_DAY", "");
	}

	private String getScheduleTime() {
		preferences = context.getSharedPreferences(Utility.getPreferenceName(context), context.MODE_PRIVATE);
		return preferences.getString("PREF_SCHEDULE_TIME", "");
	}

	public void startAutoBackup() {
//scheduling parameters
		boolean contains=false;
		String selectedValues;
		String commaSeperatedValue;
		Logger.log(context, "In startAutoBackup");
		selectedValues=getScheduleDay(context);

		String[] spScheduleDayArray=null;
		if(selectedValues!=null)
		{
			// With "Monday,Friday" the array has two entries. It is used below only as a non-null
			// check.
			spScheduleDayArray=selectedValues.split(",");
		}

		commaSeperatedValue=getScheduleTime();
		Logger.log(context, "ALARAM TRIGGERED::In startAutoBackup:::Days::"+selectedValues+"TIME::"+commaSeperatedValue);
		Date dt=new Date();
		Locale locale=new Locale("en");
        // The pattern uses a 12-hour clock with AM/PM. Fixing the English locale lets "AM"/"PM"
        // format and parse the same way whatever the device language.
        SimpleDateFormat time_sdf=new SimpleDateFormat("hh:mm a",locale);
        String Time=time_sdf.format(dt);

		long scheduleTimeInMilli = 0L;
		long currentDateInMilli = 0L;

		SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE", locale);
       String dayOfTheWeek = dayFormatter.format(dt);
       String dayOfTheWeekWithCalendar = dayFormatter.format(Calendar.getInstance().getTime());
		Logger.log(context, "In startAutoBackup:::Scheduled time::"+commaSeperatedValue+"::Current time::"+Time);
		Logger.log(context, "In startAutoBackup:::dayOfTheWeek::"+dayOfTheWeek+"::dayOfTheWeekWithCalendar::"+dayOfTheWeekWithCalendar);

		try {
			// Both strings are parsed with the same time-only pattern, so they share one default
			// date and differ only by time of day. For example, "09:30 PM" and "09:00 PM" differ
			// by 1,800,000 ms. These values are only logged.
			scheduleTimeInMilli = time_sdf.parse(commaSeperatedValue).getTime();
			currentDateInMilli = time_sdf.parse(Time).getTime();

			Logger.log(context, "In startAutoBackup:::currentDateInMilli"+currentDateInMilli+"scheduleTimeInMilli::"+scheduleTimeInMilli);

			// split never returns null, so contains becomes true exactly when both parses succeed.
			// A missing schedule time falls back to "", which throws ParseException and skips the
			// run.
			if (spScheduleDayArray!=null) {
				Logger.log(context, "In startAutoBackup:::Contains=true");
				contains=true;
			}

		} catch (ParseException e) {
			Logger.log(context, "In startAutoBackup:::parser exception");

		}

		if(contains)
		{
			// backup type preference keys in check order
			int[] prefsPref={0,5,1,2,3,7,4,6};
			SharedPreferences pref = context.getSharedPreferences(
					Utility.getPreferenceName(context), context.MODE_PRIVATE);
			// holds true only if at least one backup type is enabled
			Set<Boolean> prefSet=new HashSet<>();
			// Every key is checked. The order of the array does not change the result, since only
			// whether any flag is true matters.
			for(int prefPref=0;prefPref<prefsPref.length;prefPref++)
			{
				boolean pref_bool;
				pref_bool = pref.getBoolean("" + prefsPref[prefPref], false);

				if(pref_bool)
				{
					prefSet.add(pref_bool);
				}
			}

			// Any exception from the run is logged, and the schedule status is cleared. If the run
			// throws, sendTypeUpdate is skipped.
			try {
				if(prefSet.size() > 0 )
				{
					Logger.log(context, "In startAutoBackup:::In else if::prefSet.size() > 0");
					// runScheduledBackup must return normally before the "Schedule" update is
					// sent.
					runScheduledBackup(context);
					Utility.sendTypeUpdate(context, "Schedule");
				}
				else
				{
					Logger.log(context, "In startAutoBackup:::In else");
				}
			} catch (Exception e)
			{
				Logger.log(context, "Exception occured:::In else"+Log.getStackTraceString(e));
				// Removing the status lets the next alarm pass the "started" guard in
				// runScheduledBackup instead of being blocked forever.
				AppPreferences.getPreferences().edit().remove("schedulestatus").commit();
			}
		}
		else
		{
			Logger.log(context, "In startAutoBackup:::Contains=false");
		}

	}
}
