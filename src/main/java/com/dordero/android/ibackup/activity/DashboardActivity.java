package com.dordero.android.ibackup.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.FolderDetailsTask;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.count.PhotoVideoCountTask;

/**
 * The main screen that sign-in, the backup screen's back, home and up, the other screens' home and the upload notices
 * open: the backed-up photo and video totals, the progress of a running photo or video backup, and one entry each to
 * the backup screen, the remote files and the starred list.
 */
public class DashboardActivity extends BaseActivity implements TokenFetchTask.ResultListener {

	private TextView photosText;
	private TextView videosText;
	private TextView progressText;

	/** The counts of what is not backed up yet changed: the totals are drawn again. */
	private final BroadcastReceiver countReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showTotals();
		}
	};

	/** A photo or video backup's progress, beside which the upload worker writes the backed-up totals. */
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showTotals();
			showUploadProgress();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "com.dordero.android.ibackup.dashBoardActivity");
		setContentView(R.layout.dashboard);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		setSupportActionBar(toolbar);
		photosText = (TextView) findViewById(R.id.id_dashboard_photos);
		videosText = (TextView) findViewById(R.id.id_dashboard_videos);
		progressText = (TextView) findViewById(R.id.id_dashboard_progress);

		findViewById(R.id.id_dashboard_backup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DashboardActivity.this, BackupallActivtiy.class), 0);
			}
		});
		findViewById(R.id.id_dashboard_files).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fileList = new Intent(DashboardActivity.this, FileListActivity.class);
				fileList.putExtra("drivename", "");
				fileList.putExtra("drivepath", "");
				startActivityForResult(fileList, 0);
			}
		});
		findViewById(R.id.id_dashboard_starred).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DashboardActivity.this, ShortcutActivity.class), 0);
			}
		});

		Utility.registerReceiverCompat(this, countReceiver,
				new IntentFilter("com.dordero.android.idriveonline.DashboardActivity.updatecount"));
		Utility.registerReceiverCompat(this, progressReceiver,
				new IntentFilter("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress"));

		// The counts of what is not backed up yet, which the backup screen's rows show.
		new PhotoVideoCountTask(getApplicationContext()).execute();
		new FolderDetailsTask(getApplicationContext()).execute();
		if (getIntent().getBooleanExtra("showAutoUploadDailog", false)) {
			askAutoUpload();
		}
	}

	/** The auto-upload question as the file list asks it: once, and only while camera auto upload is off. */
	private void askAutoUpload() {
		SharedPreferences autoPref = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE);
		SharedPreferences prefs = AppPreferences.getPreferences();
		if (!autoPref.getBoolean("Autocameraupload", false) && !prefs.getBoolean("canshowdailog", false)) {
			prefs.edit().putBoolean("canshowdailog", true).apply();
			new ActionDialogFragment(17).show(getSupportFragmentManager(), "auto");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTotals();
		showUploadProgress();
	}

	@Override
	protected void onDestroy() {
		Utility.unregisterReceiverCompat(this, countReceiver);
		Utility.unregisterReceiverCompat(this, progressReceiver);
		super.onDestroy();
	}

	private void showTotals() {
		SharedPreferences prefs = AppPreferences.getPreferences();
		photosText.setText(getString(R.string.dashboard_photos_backed_up, prefs.getInt("totalProcessedPhotosCountDashboard", 0)));
		videosText.setText(getString(R.string.dashboard_videos_backed_up, prefs.getInt("totalProcessedVideosCountDashboard", 0)));
	}

	/** The running category's "uploaded/total" label (empty when no photo or video backup runs). */
	private void showUploadProgress() {
		String count = UtilityBackupAll.getCount_Type(String.valueOf(Utility.getBackupTypeIndexFromPref(this)));
		progressText.setText(TextUtils.isEmpty(count) ? ""
				: getString(R.string.dashboard_uploading, Utility.getCurrentBackupType(this), count));
	}

	/** The quota dialog's upgrade: a token for the upgrade page, then the page in the browser. */
	public void upgradeAccount() {
		new AppDialogFragment(0).show(getSupportFragmentManager(), "upgrade");
		new TokenFetchTask(getApplicationContext(), this).executeOnExecutor(BackgroundTask.EXECUTOR, "upgrade");
	}

	@Override
	public void onResult(String response) {
		Fragment progress = getSupportFragmentManager().findFragmentByTag("upgrade");
		if (progress != null) {
			getSupportFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
		}
		// "SUCCESS:token" opens the page; "ERROR:message" shows the message.
		String[] result = response.split(":", 2);
		if (result.length < 2) {
			return;
		}
		if (result[0].equalsIgnoreCase("SUCCESS")) {
			startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www5.portal.example/newportal/desktop/Auto?token=" + result[1])), 0);
		} else {
			Utility.showShortToast(getApplicationContext(), result[1]);
		}
	}
}
