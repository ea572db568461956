/*
 * Restores selected call-log entries from a backup into the device call log on a background
 * thread. The constructor receives a selection flag list and an entries table keyed by the same
 * positions. doInBackground collects the flagged entries, optionally deletes every existing call
 * log, and inserts each entry through the ContentResolver. onPostExecute reports success to the
 * listener, counting any exception during the restore as a failure.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;


import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class CallLogRestoreTask extends AsyncTask<Void,Void,Void> {
	
	/**
	 * Receives true in onRestoreFinished when the restore ended without an exception.
	 */
	interface RestoreListener {
		void onRestoreFinished(boolean restored);
	} 
	
	Activity activity;
	String backupPath;
	RestoreListener listener;
	boolean deleteExisting;
	/**
	 * Position i set to true means the entry stored under key i in entries is restored.
	 */
	ArrayList<Boolean> selected;
	Hashtable<Integer, CallLogInfo> entries;
	Boolean isMyPhone;
	String strVersion;
	private boolean fromShare = false;
	
	boolean active = true;
	private boolean failed = false;

	CallLogRestoreTask(RestoreListener listener, Activity activity, boolean deleteExisting, ArrayList<Boolean> selected, Hashtable<Integer, CallLogInfo> entries, String backupPath, Boolean isMyPhone, String strVersion, boolean fromShare)
	{
		this.listener = listener;
		this.activity = activity;
		this.deleteExisting = deleteExisting;
		this.selected = selected;
		this.entries = entries;
		this.backupPath = backupPath;
		this.isMyPhone = isMyPhone;
		this.strVersion = strVersion;
		this.fromShare = fromShare;
	}
	
	/**
	 * Deletion happens once, before any insert. Cancellation is checked only between inserts, so a
	 * cancel after the delete leaves just the entries inserted so far.
	 */
	private void restoreEntries(ArrayList<CallLogInfo> itemsToRestore)
	{
		if(deleteExisting)
			deleteCallLogs();
		
		for(int i=0;i<itemsToRestore.size();i++)
		{
			if(isCancelled())
				break;
			
			CallLogInfo entry =  itemsToRestore.get(i);
			insertCallLog(entry);
		}
	}
	
	private void insertCallLog(final CallLogInfo item){

		ContentResolver cr = activity.getContentResolver();
		ContentValues values = new ContentValues();

		values.clear();

		// The backup's event ID is reused as the row _ID.
		values.put(CallLog.Calls._ID, item.getEventID());
		values.put(CallLog.Calls.TYPE, item.getCallLogType());
		// A name of "Unknown" is stored as no cached name, so the device call log does not show
		// that text.
		values.put(CallLog.Calls.CACHED_NAME, "Unknown".equals(item.getName()) ? null : item.getName());
		values.put(CallLog.Calls.NUMBER, item.getNumber());
		// getDate() is treated as epoch milliseconds, which is the unit the DATE column holds.
		values.put(CallLog.Calls.DATE, new Date(item.getDate()).getTime());
		values.put(CallLog.Calls.DURATION, item.getDuration());

		cr.insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	/**
	 * Example: selected [true, false, true] gives indices [0, 2], so entries 0 and 2 are restored
	 * in that order; with no flags set, nothing is deleted or inserted.
	 */
	private void restoreSelected()
	{
		try
		{
			ArrayList<CallLogInfo> itemsToRestore = new ArrayList<>();
			ArrayList<Integer> indices = new ArrayList<>();
			for(int i=0;i<selected.size();i++)
			{
				if(selected.get(i).booleanValue())
				{
					indices.add(Integer.valueOf(i));
				}
			}
		
			if(indices.size() > 0)
			{
				for(int i=0;i<indices.size();i++)
				{
					itemsToRestore.add(entries.get(indices.get(i)));
				}
				
				restoreEntries(itemsToRestore);
			}
		}
		catch(Exception e)
		{
			failed = true;
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		restoreSelected();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// AsyncTask skips onPostExecute for a cancelled task, so cancellation does not reach
		// onRestoreFinished. A restore that stopped on an error is reported as not restored.
		listener.onRestoreFinished(!failed);
	}
		
	/**
	 * A null selection deletes every row of the call log; the returned value is the number of rows
	 * removed.
	 */
	public int deleteCallLogs() {
	    Uri uri = Uri.parse("content://call_log/calls");
	    return activity.getContentResolver().delete(uri, null, null);
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
}
