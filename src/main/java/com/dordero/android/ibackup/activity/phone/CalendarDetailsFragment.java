/*
 * Shows one backed-up calendar event passed in the arguments bundle and restores it on request.
 * onCreateView fills in the title, the start and end times formatted in the event's own time zone,
 * the location, the notes and one row per reminder. On Android 6.0 or later, pressing restore
 * first checks four runtime permissions. If any is missing, it either requests all four with code
 * 228 or, after a permanent denial, shows a dialog that opens the app's settings; a full grant
 * sets restoreClicked so onResume starts the restore. launchRestoreTask shows a progress dialog
 * through CalendarDialogFragment and runs RestoreCalendarEventsTask, whose completion callback
 * closes the dialog and shows a toast.
 */
package com.dordero.android.ibackup.activity.phone;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

public class CalendarDetailsFragment extends Fragment implements View.OnClickListener,
																RestoreCalendarEventsTask.RestoreCalendarTaskInterface,DialogInterface.OnCancelListener
{
	ImageView imgView;
	private TextView calendar_title;
	private TextView calendar_date;
	private TextView calendar_enddate;
	private TextView location_text;
	private TextView notes_text;
	private LinearLayout alarm_linear;
	private Button restoreButton;
	/**
	 * Replaced in onCreateView by the serialized event stored under the "calendar" argument.
	 */
	CalendarInfo calendarInfo= new CalendarInfo();
	/**
	 * Null until onCreateView reads the "isMyPhone" argument; it is then handed to the restore
	 * task along with strversion and path.
	 */
	private Boolean isMyPhone = null;
	private String strversion="";
	private String path="";
	LayoutInflater inflater;
	RestoreContactsTask restoreContactsTask;
	private RestoreCalendarEventsTask restoreCalendarEventsTask;
	private boolean isfromShare=false; 
	/**
	 * Set only after every requested permission is granted; onResume consumes it once and starts
	 * the restore.
	 */
	private boolean restoreClicked=false;
	
	/**
	 * All four are requested together with code 228, even when only some of them are missing.
	 */
	private String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR};
	/**
	 * Becomes true once a denied permission no longer warrants a rationale, and nothing in this
	 * class resets it; from then on a restore click shows the settings dialog instead of asking
	 * again.
	 */
	private Boolean neverAskAgainClickedForStorage = false;
	private Boolean hasStoragePermissionsForSave = true;
	/**
	 * Holds the permissions found missing by the last checkStoragePermissions call; an empty list
	 * means the restore may proceed.
	 */
	public ArrayList<String> list = new ArrayList<String>();
	private TextView textDialogSettings;
	private Dialog dialogForOpenSettings = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The bundle must carry the keys onCreateView reads: "calendar", "isMyPhone", "strversion",
	 * "path" and "isfromShare".
	 */
	public static CalendarDetailsFragment newInstance(Bundle bundle)
	{
		CalendarDetailsFragment f = new CalendarDetailsFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(imgView != null)
			imgView.setImageBitmap(null);
	}
	/**
	 * Asks the hosting ContactActivity whether it is showing two panes.
	 */
	boolean isDualPane()
	{
		return ((ContactActivity)getActivity()).isDualPane();
	}
	/**
	 * Requires non-null arguments, since getArguments is dereferenced without a check. The
	 * settings dialog is built once per view so that the permission flow can reuse it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		View v= inflater.inflate(R.layout.calendar_detailview, null);
		this.inflater = inflater;
		calendar_title = (TextView)v.findViewById(R.id.calendar_event_title);
		calendar_date = (TextView)v.findViewById(R.id.calendar_date);
		calendar_enddate = (TextView)v.findViewById(R.id.calendar_enddate);
		notes_text = (TextView)v.findViewById(R.id.note_text);
		location_text = (TextView)v.findViewById(R.id.location_text);
		alarm_linear = (LinearLayout)v.findViewById(R.id.alarmtext_linear);
		restoreButton    = (Button) v.findViewById(R.id.restore_button_calendar);
		 dialogForOpenSettings = new Dialog(getActivity());
		 dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		 textDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
		restoreButton.setOnClickListener(this);
		Bundle mBundle = getArguments();
		this.calendarInfo = (CalendarInfo)mBundle.getSerializable("calendar");
		this.isMyPhone = mBundle.getBoolean("isMyPhone");
		this.strversion= mBundle.getString("strversion");
		this.path= mBundle.getString("path");
		this.isfromShare =mBundle.getBoolean("isfromShare");
		calendar_title.setText(calendarInfo.gettitle());
		
		// The pattern gives the weekday and month as short names, a two-digit day, the year, and a
		// 12-hour clock with an AM/PM marker.
		SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm aa");

		// Without a stored zone the formatter keeps the device's default zone, so the shown times
		// follow the phone's setting.
		if(calendarInfo.geteventTimezone() != null)
			df.setTimeZone(TimeZone.getTimeZone(calendarInfo.geteventTimezone()));

		// The Long is passed as a Number and read as milliseconds since the epoch; a null start or
		// end time makes DateFormat.format throw IllegalArgumentException.
		String strDateStart = df.format(calendarInfo.getStartTime());
		String strDateEnd = df.format(calendarInfo.getEndTime());

		calendar_date.setText("Start Date: "+strDateStart);
		calendar_enddate.setText("End Date: "+strDateEnd);
		location_text.setText(calendarInfo.getEventLocation());
		notes_text.setText(calendarInfo.getDescription());
		// This local list shadows the permission field of the same name. Empty reminder strings
		// get no row.
		ArrayList<String> list = calendarInfo.getReminderMin();
		if(list != null && list.size()>0){
			for(int i=0; i<list.size();i++){
				if(list.get(i).equalsIgnoreCase("")){
				}else{
					alarm_linear.addView(addAlertView(list.get(i)),i);
				}
			}
		}
		return v;

	}

	View addAlertView(String alert)
	{
		View v = inflater.inflate(R.layout.detailview_remainder_text, null);
		TextView tv = (TextView)v.findViewById(R.id.textView1);
		
		// The value is parsed as a double, divided by 60 and truncated: "900" gives 15 and the
		// text "15Minutes", while "90" gives 1. A non-numeric string throws NumberFormatException.
		long mins = (long) (Double.valueOf(alert)/60);
		
		tv.setText(mins+"Minutes");
		return v;
	}

	@Override
	public void onClick(View view)
	{
		// Below Android 6.0 permissions are granted at install, so the restore starts at once.
		// From 6.0 on it starts here only if nothing is missing; otherwise a later grant defers it
		// to onResume.
		if (view.getId() == R.id.restore_button_calendar) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(hasStoragePermissionsForSave()){
					// false keeps existing events, giving a plain restore rather than
					// delete-then-restore.
					launchRestoreTask(false);
				}
			}else{
				launchRestoreTask(false);
			}
		}
	}
	/**
	 * Returns true only when checkStoragePermissions finds nothing missing. Otherwise it returns
	 * false after either showing the settings dialog or requesting the permissions, and the result
	 * also stays in hasStoragePermissionsForSave.
	 */
	private boolean hasStoragePermissionsForSave(){
		checkStoragePermissions();
		if(list != null && list.size()>0){
			hasStoragePermissionsForSave = false;
			
			if(neverAskAgainClickedForStorage){
				showneverAskAgainDialogForStorage();
			}else{
				requestPermissions(storagePermissions, 228);
			}
		}else{
			hasStoragePermissionsForSave = true;
			
		}
		return hasStoragePermissionsForSave;
	}
	
	/**
	 * Rebuilds list from scratch on each call, adding each of the four permissions the context
	 * reports as not granted.
	 */
	private void checkStoragePermissions() {
		list.clear();
		if(getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
	            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	        }
		}
		if(getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if (!list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        }
		}
		if(getContext().checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED){
			if (!list.contains(Manifest.permission.READ_CALENDAR)) {
	            list.add(Manifest.permission.READ_CALENDAR);
	        }
		}
		if(getContext().checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
			if (!list.contains(Manifest.permission.WRITE_CALENDAR)) {
	            list.add(Manifest.permission.WRITE_CALENDAR);
	        }
		}
		
	}

	/**
	 * The local list shadows the field. Its toString gives "[Storage, Calendar]", and stripping
	 * the brackets leaves "Storage, Calendar", which is appended to the rationale text. The button
	 * closes the dialog and opens the app's details screen through Utility.
	 */
	private void showneverAskAgainDialogForStorage() {
		ArrayList<String> list = new ArrayList<String>();
		if (!list.contains("Storage")) {
            list.add("Storage");
        }
		if (!list.contains("Calendar")) {
            list.add("Calendar");
        }
		String dialogUnableString = list.toString().replace("[", "").replace("]", "");
		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+" "+dialogUnableString);
		Button btnDialogOpenSetting = (Button)dialogForOpenSettings.findViewById(R.id.button);
		btnDialogOpenSetting.setText("Open Settings");
		btnDialogOpenSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(getActivity());
			}
		});
		dialogForOpenSettings.show();
	}	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 228){
			
			hasStoragePermissionsForSave = true;
			for (int i = 0; i < permissions.length; i++) {
				String permission1 = permissions[i];
	            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
	            	hasStoragePermissionsForSave = false;
	            	if (!shouldShowRequestPermissionRationale(permission1)) {
	            		neverAskAgainClickedForStorage = true;
	            	}
	            }
	        }
			
			if(hasStoragePermissionsForSave){
				restoreClicked = true;
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before launching so that a later resume does not restore again.
		if(restoreClicked){
			restoreClicked = false;
			launchRestoreTask(false);
		}
	}
		
	/**
	 * Passes no cancel listener and registers this fragment as owner, so choices in the
	 * restore-option dialogs call launchRestoreTask here. Any fragment already tagged "dialog" is
	 * detached in the same transaction.
	 */
	void showOptionDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		CalendarDialogFragment newFragment = new CalendarDialogFragment(id, null);
		newFragment.show(ft, "dialog",this);
	}
	/**
	 * Dismisses whatever fragment holds the "dialog" tag; any exception is swallowed so that
	 * callers continue.
	 */
	public void  removeDialog() {
		try{
			DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if(dialog != null)
				dialog.dismiss();
		}catch(Exception e) {
		}
	}
	/**
	 * Passes this fragment as the cancel listener, so cancelling the dialog reaches onCancel and
	 * stops the restore task.
	 */
	void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		DialogFragment newFragment = new CalendarDialogFragment(id,this);
        newFragment.show(ft, "dialog");
	}
	/**
	 * Takes the same steps as showOptionDialog.
	 */
	void showOptionsDialogFromListing(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		CalendarDialogFragment newFragment = new CalendarDialogFragment(id, null);
		newFragment.show(ft, "dialog",this);

	}
	/**
	 * Removes any open dialog first so that the progress dialog (id 6) replaces it. The task gets
	 * single-entry inputs: the table maps key "1" to this event, fileNameList holds "1" and
	 * restoreCalendarList holds true. The two constructor calls differ only in the final flag,
	 * which is isfromShare.
	 */
	void launchRestoreTask(boolean restoreFullCalendar){
		removeDialog();  
		showDialog(6);
		Hashtable<String, CalendarInfo> calendarInfoHashtable = new Hashtable<String, CalendarInfo>();
		ArrayList<String> fileNameList = new ArrayList<String>();
		calendarInfoHashtable.put("1", this.calendarInfo);
		fileNameList.add("1");
		ArrayList<Boolean> restoreCalendarList = new ArrayList<Boolean>();
		restoreCalendarList.add(true);
		if(this.isfromShare)
			restoreCalendarEventsTask = new RestoreCalendarEventsTask(CalendarDetailsFragment.this,getActivity() ,restoreFullCalendar,restoreCalendarList,calendarInfoHashtable,this.strversion,this.isMyPhone,this.path,fileNameList,true);
		else
			restoreCalendarEventsTask = new RestoreCalendarEventsTask(CalendarDetailsFragment.this,getActivity() ,restoreFullCalendar,restoreCalendarList,calendarInfoHashtable,this.strversion,this.isMyPhone,this.path,fileNameList,false);
		// On API 14 and later the task runs on the shared thread pool instead of the serial
		// default executor, so it does not wait behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			restoreCalendarEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			restoreCalendarEventsTask.execute();
	}
	
	@Override
	public void onRestoreCalendarTaskCompleted() {
		removeDialog();
		if (getActivity() == null)
			return;
		Utility.showToast(getActivity().getApplicationContext(),"Calendar events restored");
	}
	@Override
	public void onCancel(DialogInterface dialog){
		cancelRestoreCalendarEventsTask();
	}
	/**
	 * cancel(true) may interrupt the running task; it does nothing before the first launch.
	 */
	void cancelRestoreCalendarEventsTask() {
		if (restoreCalendarEventsTask != null)
			restoreCalendarEventsTask.cancel(true);
	}
	
}
