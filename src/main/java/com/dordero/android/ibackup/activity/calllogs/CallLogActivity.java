/*
 * Shows the call logs of one backup location, named by the launching intent's extras, in a list
 * fragment, plus a detail pane when the layout provides a second container. onCreate copies the
 * extras into fields, and showFragments passes them to a new CallLogListFragment as arguments. Up
 * and back first cancel the list fragment's two running tasks and then finish. The menu Home item
 * opens the dashboard instead. When another backup version is picked, onVersionReload replaces the
 * stored location fields and tells the existing list fragment to reload.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.AccountInfoFragment;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.BrandingFragment;
import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.R;


import java.io.Serializable;

public class CallLogActivity extends BaseActivity implements CallLogListFragment.OnCallLogListItemSelectedListener, CallLogVersionsDialog.VersionReloadListener {

	/**
	 * True only when the inflated layout contains the detail container; set in onCreate and read
	 * when a list item is selected.
	 */
	private boolean hasDetailPane = false;
	/**
	 * These fields start as the launching intent's extras; version, drivePath, driveName and
	 * backupTime are later replaced by onVersionReload.
	 */
	private String version = null;
	private String driveName = null;
	private String drivePath = null;
	private String fromShare = null;
	private boolean isMyPhone = false;
	private String backupTime = null;

	/**
	 * Builds the argument bundle for a fresh list fragment and places it in the list container;
	 * isTwoPane decides the back-stack behaviour and whether a placeholder fills the detail pane.
	 */
	private void showFragments(boolean isTwoPane)
	{
		CallLogListFragment listFragment;
		BrandingFragment sampleFragment;

		if(isTwoPane)
		{
			listFragment = new CallLogListFragment();
			Bundle box = new Bundle();
			box.putString("drivepath", drivePath);
			box.putString("drivename", driveName);
			// Optional keys are put only when non-null, so the fragment finds them absent rather
			// than present with a null value.
			if(this.version != null)
				box.putString("version", this.version);
			if(this.backupTime != null){
				box.putString("backup_time", backupTime);
			}
			if (this.fromShare != null){
				box.putString("isfromShare", fromShare);
			}
			box.putBoolean("ismyphone", isMyPhone);
			listFragment.setArguments(box);

			// Adds the fragment on first creation and replaces it otherwise, so a repeated call
			// swaps the list instead of stacking a second fragment in the container.
			if( getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment) == null )
				getSupportFragmentManager().beginTransaction().add(R.id.id_callloglistfragment,listFragment).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.id_callloglistfragment,listFragment).commit();

			// The branding placeholder is added only while the detail container is empty, and this
			// transaction goes on the back stack.
			if( getSupportFragmentManager().findFragmentById(R.id.id_calllogdetailfragment) == null)
			{
				sampleFragment = new BrandingFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.id_calllogdetailfragment,sampleFragment).addToBackStack(null).commit();
			}
		}
		else
		{
			listFragment = new CallLogListFragment();
			Bundle box = new Bundle();
			box.putString("drivepath", drivePath);
			box.putString("drivename", driveName);
			if(this.version != null)
				box.putString("version", this.version);
			if(this.backupTime != null){
				box.putString("backup_time", backupTime);
			}
			if (this.fromShare != null){
				box.putString("isfromShare", fromShare);
			}
			box.putBoolean("ismyphone", isMyPhone);
			listFragment.setArguments(box);
			// Unlike the two-pane case, the single-pane list transaction is put on the back stack.
			if( getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment) == null )
				getSupportFragmentManager().beginTransaction().add(R.id.id_callloglistfragment,listFragment).addToBackStack(null).commit();
			else
				getSupportFragmentManager().beginTransaction().replace(R.id.id_callloglistfragment,listFragment).addToBackStack(null).commit();
		}
	}

	/**
	 * cancel(true) may interrupt the running work; nulling each field afterwards keeps the
	 * fragment from holding a cancelled task.
	 */
	private void cancelAndClose()
	{
		CallLogListFragment listFragment = (CallLogListFragment) getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
		if(listFragment != null)
		{
			if(listFragment.displaycalllogTask != null)
			{
				listFragment.displaycalllogTask.cancel(true);
				listFragment.displaycalllogTask = null;
			}

			if(listFragment.fileExistTask != null)
			{
				listFragment.fileExistTask.cancel(true);
				listFragment.fileExistTask = null;
			}
		}

		finish();
	}

	private void goHome()
	{
		Intent myIntent = new Intent(this,DashboardActivity.class);
		startActivity(myIntent);
		finish();
	}

	private void showAccountInfo()
	{
		AccountInfoFragment dlgFrag = new AccountInfoFragment();
		dlgFrag.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onCalllogListItemSelected(CallLogInfo callLog, String strVersion, Boolean isMyPhone, String path, boolean sharedBackup){
		// Only the single-pane layout starts a new screen here; with a detail pane the selection
		// is not handled in this method. The share flag is written only for shared backups, so
		// otherwise the key is absent.
		if(! hasDetailPane)
		{
			Intent myIntent = new Intent(getApplicationContext(),CallLogListFragment.class);
			Bundle packet = new Bundle();
			packet.putSerializable("calllog",(Serializable) callLog);
			packet.putString("strversion", strVersion);
			packet.putBoolean("isMyPhone", isMyPhone);
			packet.putString("path", path);
			if (sharedBackup){
				packet.putString("isfromShare", "yes");
			}
			myIntent.putExtras(packet);
			startActivity(myIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.callogs);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.CALLLOGS_lISTITEM_TEXT);
		toolbar.setPadding(0,0,0,0);
		toolbar.setContentInsetsAbsolute(0,0);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		// The extras must be read before showFragments, which copies these fields into the
		// fragment's arguments.
		this.driveName = getIntent().getStringExtra("drivename");
		this.drivePath = getIntent().getStringExtra("drivepath");
		this.version = getIntent().getStringExtra("version");
		getIntent().getBooleanExtra("isrootphonefolder",false);
		this.isMyPhone = getIntent().getBooleanExtra("isrootmyphonefolder",false);
		this.backupTime = getIntent().getStringExtra("backup_time");
		this.fromShare = getIntent().getStringExtra("isfromShare");

		// Whether the detail container exists in the inflated layout picks the pane mode, and the
		// same check sets hasDetailPane.
		showFragments(findViewById(R.id.id_calllogdetailfragment) != null);
		hasDetailPane = findViewById(R.id.id_calllogdetailfragment) != null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		CallLogListFragment listFragment = (CallLogListFragment) getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
		MenuItem item = null;

		item = menu.findItem(R.id.menu_home);
		item.setVisible(true);

		// The search item is hidden in both branches; only the edit item depends on the list
		// fragment's isMenuEnable flag, and Home is always shown.
		if(listFragment.isMenuEnable ){
			item = menu.findItem(R.id.menu_search);
			item.setVisible(false);
			item = menu.findItem(R.id.menu_edit);
			item.setVisible(true);
		}
		else{
			item = menu.findItem(R.id.menu_search);
			item.setVisible(false);
			item = menu.findItem(R.id.menu_edit);
			item.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calendar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) 
	{
		// The superclass runs first, but its result is used only for keys other than back.
		boolean handled = super.onKeyDown(keyCode,evt);

		CallLogListFragment listFragment = (CallLogListFragment) getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);

		switch(keyCode)
		{
			// Back does the same task cancellation as cancelAndClose, finishes, and returns true
			// so the key is consumed.
			case KeyEvent.KEYCODE_BACK:
				if(listFragment != null)
				{
					if(listFragment.displaycalllogTask != null)
					{
						listFragment.displaycalllogTask.cancel(true);
						listFragment.displaycalllogTask = null;
					}

					if(listFragment.fileExistTask != null)
					{
						listFragment.fileExistTask.cancel(true);
						listFragment.fileExistTask = null;
					}
				}

				finish();
				return true;
			default:
				return handled;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
			// The Up arrow closes like back, while menu_home starts the dashboard and finishes
			// this screen.
			case android.R.id.home:
				cancelAndClose();
				break;
			case R.id.menu_home:
				goHome();
				break;
			case R.id.menu_accinfo:
				showAccountInfo();
				break;
			// Edit and search both assume a CallLogListFragment is present in the list container.
			case R.id.menu_edit:
				((CallLogListFragment) getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment)).showActionMode();
				break;
			case R.id.menu_search:
				CallLogListFragment listFrag = (CallLogListFragment) getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
				listFrag.filterField.setVisibility(View.VISIBLE);
				listFrag.filterField.setText("");
				break;
		}
		// Each case breaks out of the switch, so the superclass result is returned for every item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onVersionReload(String backupTime, String drivePath, String version, String driveName){
		this.backupTime = backupTime;
		this.drivePath = drivePath;
		// A version of "0" is stored as "latest" (for example "0" becomes "latest", while "3"
		// stays "3"); version must be non-null here.
		this.version = version.equals("0")?"latest":version;
		this.driveName = driveName;

		CallLogListFragment listFragment = (CallLogListFragment) getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
		// The list fragment already in place reloads with the new version; showFragments is not
		// called again.
		listFragment.fromVersion(this.version);
	}
}
