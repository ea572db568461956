/*
 * Restores chosen call-log entries on a background thread. The positions marked true in
 * selectedList are looked up in the parsed table. When isDelete is set, every existing call-log
 * row is deleted first, and then each entry is inserted through the content resolver. The outcome
 * reaches the callback interface in onPostExecute on the main thread.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class RestoreCalllogTask extends AsyncTask<Void, Void, Void> 
{

	RestoreCalllogTaskInterface restoreInterface;
	Activity myCon;
	ArrayList<Boolean> selectedList;
	SharedPreferences settings;
	ArrayList<String> getevents_info_parsed;
	String strRestoreStatus;
	Boolean isMyPhone ;

	String strSelectedDrivePath;
	boolean accountInfoAdded = true;
	boolean isDelete =false;
	Hashtable<Integer,CallLogInfo> calllogList;
	String acctType;
	String strversion; 
	private boolean isfromShare =false;
	/**
	 * Set by any exception during the restore. onPostExecute reports its negation, so an empty
	 * selection still counts as a success.
	 */
	private boolean failed =false;
	RestoreCalllogTask(RestoreCalllogTaskInterface restoreInterface,Activity con,boolean isdelete,ArrayList<Boolean> selectedList, Hashtable<Integer,CallLogInfo> calllogs,String version,Boolean isMyPhone
			,String SelectedDrivePath,boolean isfromShare) 
	{
		this.restoreInterface = restoreInterface;
		this.myCon = con;
		this.isDelete =isdelete;
		this.selectedList = selectedList;
		this.calllogList = calllogs;
		strversion = version;
		this.isMyPhone =isMyPhone;
		this.strSelectedDrivePath =SelectedDrivePath;
		this.isfromShare = isfromShare;
	}

	@Override
	protected Void doInBackground(Void... params) {
	
		restoreCalllog();
		return null;
	}
	
	/**
	 * AsyncTask calls onCancelled instead of this method for a cancelled task, so the callback is
	 * not told about a cancelled restore.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		 restoreInterface.onRestoreCalllogTaskCompleted(!failed); 
		
	}

	interface RestoreCalllogTaskInterface{
		
		public void onRestoreCalllogTaskCompleted(boolean restored);
	}
	
	/**
	 * Replaces the callback that onPostExecute will invoke when the task finishes.
	 */
	void setActivity(RestoreCalllogTaskInterface activity)
	{
		this.restoreInterface = activity;
	}
	
	private void restoreCalllog() 
	{
		try {
			ArrayList<CallLogInfo> restoredata = new ArrayList<CallLogInfo>();
			
			ArrayList<Integer> checkedCalllogs = new ArrayList<Integer>();
			for(int i = 0; i < selectedList.size(); i++)
				if(selectedList.get(i))
					checkedCalllogs.add(i);
			
			if(checkedCalllogs.size() > 0)
			{
				for(int i = 0; i < checkedCalllogs.size(); i++)
					restoredata.add(calllogList.get(checkedCalllogs.get(i)));
				
				RestoreCalllog(restoredata);
			}
		} catch (Exception e) {
			failed = true;
		}
	}

	private void RestoreCalllog(ArrayList<CallLogInfo> caLllogdata)
	{
		if(isDelete== true)
		{
			// The deletion runs before any insert, so a failure partway through leaves the call
			// log with only the entries inserted up to that point.
			removeAllCalllog();
		}
		
		// Checking isCancelled on each step stops the inserts at the next entry once the task is
		// cancelled.
		for (int i = 0; i < caLllogdata.size() && !isCancelled(); i++) 
		{
			RestoreEvent(caLllogdata.get(i));
		}
		
	}
	
	private void RestoreEvent(CallLogInfo callLogData) 
	{
		
		ContentValues values = new ContentValues();			 
		values.clear(); 
		// Each row is inserted with the _ID taken from the backup entry.
		values.put(android.provider.CallLog.Calls._ID,callLogData.getEventID());//_id
		values.put(android.provider.CallLog.Calls.TYPE,callLogData.getCallLogType());//type
		// The null test comes first so equals is never called on null; a null name and "Unknown"
		// both store no cached name.
		values.put(android.provider.CallLog.Calls.CACHED_NAME,(callLogData.getName() ==null || callLogData.getName().equals("Unknown"))?null:callLogData.getName());
		values.put(android.provider.CallLog.Calls.NUMBER,callLogData.getNumber());
	
		Date date = new Date (callLogData.getDate());
		values.put(android.provider.CallLog.Calls.DATE,date.getTime());

		values.put(android.provider.CallLog.Calls.DURATION,callLogData.getDuration());
		myCon.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);

	}
	
	public int removeAllCalllog()
	{ 
		Uri callUriall = Uri.parse("content://call_log/calls");
		return myCon.getContentResolver().delete(callUriall, null, null);
	}
	

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		
	}
}
