/*
 * Shows a backup summary listing eight fixed categories through BackupTypeAdapter, redrawn
 * whenever the update broadcast arrives. onCreate sets up the toolbar, reads whether the screen
 * was opened from signup, builds a device label from the model and the phone state id, and
 * registers the receiver that onDestroy unregisters. Up navigation goes through finishToDashboard,
 * which opens DashboardActivity first only after signup.
 */
package com.dordero.android.ibackup.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.backup.BackupTypeAdapter;
import app.backup.Utility;
import app.cursor.BrowseCursor;

import java.util.ArrayList;

public class ScheduleDetailActivtiy extends BaseActivity {
	ListView listView;
	BackupTypeAdapter adapter;
	
	String deviceId;
	String model;
	String deviceLabel;
	String headerPrefix = "", itemPrefix = "";
	BrowseCursor  backupSummary = null;
	private boolean backedUp = false;
	
	
	boolean fromSignup = false;
	
	/**
	 * Filled in onCreate in the same order as categoryNames, indexes 0 to 7; the adapter takes the
	 * categoryNames array, not this list.
	 */
	ArrayList<String> categories = new ArrayList<>(10);
	boolean updated = false;
	
	/**
	 * The order here sets the row order in the adapter.
	 */
	String[] categoryNames = {"Contacts", "Calendar", "Sms", "CallLogs", "Photos", "Videos", "Music", "OtherFiles"}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState, getClass().getName());			
		setContentView(R.layout.scheduledetail);

		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		@SuppressWarnings("deprecation")
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.schedule_backup_summary_report);
		
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);		
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		listView = (ListView) findViewById(R.id.mylistview);
		
		// The flag stays false when the extra is absent or reading it fails.
		if(getIntent().getExtras() != null) {
			try {
				fromSignup = getIntent().getExtras().getBoolean("isfromsignup");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		deviceId = Utility.getPhoneState(getApplicationContext());
		model = Build.MODEL;
		// Model and id joined by an underscore, so model "X" and id "42" give "X_42".
		deviceLabel = model + "_" + deviceId;
		categories.add(0, categoryNames[0]); 	// Contacts
		categories.add(1, categoryNames[1]); 			// Calendar
		categories.add(2, categoryNames[2]);	// SMS
		categories.add(3, categoryNames[3]);	// CallLogs
		categories.add(4, categoryNames[4]);	// Photos
		categories.add(5, categoryNames[5]);	// Videos
		categories.add(6, categoryNames[6]);	// Music
		categories.add(7, categoryNames[7]);	// OtherFiles
		
		adapter = new BackupTypeAdapter(this, categoryNames); 
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Registered with the application context, which must match the context used to unregister
		// in onDestroy.
		Utility.registerReceiverCompat(getApplicationContext(), updateReceiver, new IntentFilter("com.dordero.android.ibackup.BackupallActivtiy.updateadapter"));
	}

	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	};
	
	/**
	 * Redraws the list from the adapter's own data on each update broadcast.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
	@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * After signup there is no dashboard underneath, so one is opened before this screen closes.
	 */
	private void finishToDashboard() {
		if(fromSignup) {
			startActivity(new Intent(this, DashboardActivity.class));
		}
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		
			
		// Finishes, then still passes the item to the default handling.
		case android.R.id.home:
			finishToDashboard();
			break;
	   	}
	return super.onOptionsItemSelected(item); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu); 
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters with the application context, matching registration in onCreate.
		if(updateReceiver != null) {
			Utility.unregisterReceiverCompat(getApplicationContext(), updateReceiver);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
