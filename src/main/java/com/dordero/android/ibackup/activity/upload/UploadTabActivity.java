/*
 * Hosts two action-bar tabs, one for uploads in progress and one for uploaded files, and shows one
 * of two fragments in the content area at a time. onCreate reads the drive path, drive name and
 * backup type from the intent extras and gives the same bundle to both fragments before it adds
 * the tabs. Choosing a tab replaces the content with that tab's fragment. The remove menu action
 * restarts the upload for the current backup type on the in-progress fragment. The home button and
 * Back both leave this activity.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.BackupManager;
import app.backup.Utility;

import app.backup.notification.UploadProgressFragment;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.R;

import java.util.ArrayList;
import java.util.List;

public class UploadTabActivity extends BaseActivity
implements ActionBar.TabListener {

	/**
	 * Set from the intent extras in onCreate; each stays null when the intent carries no extras.
	 */
	String drivePath = null;
	String backupType = null;
	String driveName = null;
	/**
	 * onTabUnselected only removes a fragment whose tab position is below this list's size.
	 */
	List<Fragment> fragments = new ArrayList<Fragment>();
	// Tab titles
	private String[] tabTitles = {"Upload In Progress", "Uploaded Files"};

	/**
	 * Both fragments are built once in onCreate and reused, so going back to a tab shows the same
	 * instance.
	 */
	UploadProgressFragment uploadInProgressFragment = null;
	UploadedFragment uploadedFilesFragment = null;
	private boolean stateFlag = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.upload_tab);
		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		final ActionBar actionBar = getSupportActionBar();

		// getExtras() can return null; the fragments then receive a null bundle.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			this.drivePath = bundle.getString("drivepath");
			this.driveName = bundle.getString("drivename");
		}

		if(bundle != null) {
			this.backupType = bundle.getString("backuptype");
		}

		// Both fragments get the same bundle, so both see the same drive and backup type.
		uploadInProgressFragment = UploadProgressFragment.newInstance(bundle);
		uploadedFilesFragment = UploadedFragment.newInstance(bundle);

		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("IBackup");
		actionBar.setIcon(R.drawable.home_icon_blue);
		actionBar.setDisplayUseLogoEnabled(true);

		// Specify that we will be displaying tabs in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Create and add the tabs.
		for (String tabTitle : this.tabTitles) {

			actionBar.addTab(actionBar.newTab().setText(tabTitle)
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The content fragment is the one last placed by showFirstTab or showSecondTab, which
		// decides whether the remove item is shown.
		getMenuInflater().inflate(R.menu.uploadqueuemenu, menu);
		// Hide the action while the uploaded files tab is shown
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof UploadedFragment) {
			menu.findItem(R.id.menu_removephoto).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens the backup-all screen and finishes this activity, so Back from there does not return
	 * here.
	 */
	private void returnToBackupAll() {
		Intent backupIntent = new Intent(this, BackupallActivtiy.class);
		this.startActivity(backupIntent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a backup type neither the home action nor the remove action is handled here.
		if(this.backupType == null) {
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			returnToBackupAll();
			break;

		case R.id.menu_removephoto:
			Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);

			if(f instanceof UploadProgressFragment) {
	 			UploadProgressFragment ff = (UploadProgressFragment)f;
	 			// Integer.valueOf throws NumberFormatException on a non-numeric type. Types 0, 1,
	 			// 3 and 4 set their status flag and restart uploading, and any other value does
	 			// nothing. For "1", video status is set to true, automatic camera videos to false,
	 			// and the queue restarts with "1".
	 			switch(Integer.valueOf(this.backupType)) {
					case 0:
						UtilityBackupAll.setPhotoStatus(true);
						UtilityBackupAll.setAutoCameraPhotosStatus(false);
						ff.startUploadQueue(this.backupType, null);
						break;

					case 1:
						UtilityBackupAll.setVideoStatus(true);
						UtilityBackupAll.setAutoCameraVideosStatus(false);
						ff.startUploadQueue(this.backupType, null);
						break;

					case 3:
						UtilityBackupAll.setOtherfileStatus(true);
						ff.startUploadQueue(this.backupType, null);
						break;

					case 4:
						UtilityBackupAll.setMusicStatus(true);
						// Music uses startFileUpload instead of startUploadQueue.
						ff.startFileUpload(this.backupType);
						break;
	 			}
		 	}

			break;
		}

		// super runs even after an item has been handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * The replace is committed at once, and the transaction that the action bar passes to
	 * onTabSelected is not used.
	 */
	protected void showFirstTab(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
		.replace(android.R.id.content, fragment).commit();
	}

	protected void showSecondTab(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
		.replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction transaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction transaction) {
		if (fragments.size() <= tab.getPosition())
			return;

		// Attach the new Fragment instance to display
		transaction.remove(fragments.get(tab.getPosition()));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction transaction) {
		// Position 0 shows the in-progress fragment and position 1 the uploaded-files fragment.
		// Any other position changes nothing.
		int position = tab.getPosition();

		switch (position) {
		case 0:
			showFirstTab(uploadInProgressFragment);
			break;

		case 1:
			showSecondTab(uploadedFilesFragment);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
