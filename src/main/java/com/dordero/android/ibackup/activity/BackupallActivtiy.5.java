package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.work.WorkManager;

import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.cursor.DataSourceCursorLoader;
import app.dao.UploadDao;
import app.backup.notification.BackupNotificationManager;
import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {
	ListView listView;
	boolean allSelected;
	public static ArrayList<String> backupFolders = new ArrayList<String>();
	int pendingCount;
	int selectionIndex;
	private ArrayList<String> filePaths;
	File backupDir;
	private String currentPath;
	private boolean isRunning;
	private String[] backupItemLabels;
	Button selectAllButton;
	public static int selectedCount = 0;
	boolean isLoading;
	File backupDirectory;
	ImageView checkBoxImage;
	CheckBox selectAllCheckBox;
	TextView countLabel;
	boolean isSelectionEnabled;
	ProgressBar progressBar ;
	ArrayList<String> pendingTypes;
	String[] permissionList;
	private TextView quotaWarningView;
	int failedCount;
	DataSourceCursorLoader uploadStatusLoader;
	BackupAllAdapter adapter;
	boolean autoUploadInProgress;
	SharedPreferences.Editor prefsEditor;
	boolean cancelPending;
	public static boolean isBackupStarted = false;
	public static boolean videosDone = false;
	SwitchCompat autoUploadSwitch;
	File cacheFile;
	String currentStatus;
	private String pendingResult;
	private BroadcastReceiver networkReceiver;
	private Boolean calendarReady;
	private BroadcastReceiver dashboardCountReceiver;
	private BackupNotificationManager settingsManager;
	BackupStatusReceiver backupStatusReceiver;



	/**
	 * The last value, "empty", is also matched against the stored current-backup text.
	 */
	public enum BackupCategory {

		Contacts, Calendar, Sms, CallLogs, Music, Photos, Videos, OtherFiles,empty;
	}

	private String[] activeTypes;


	final AdapterView.OnItemClickListener itemClickListener;


	public void clearSchedule(){
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Utility.getPreferenceName(BackupallActivtiy.this), 0).edit();

		// For SharedPreferences, storing null is the same as removing the key.
		editor.putString("PREF_SCHEDULE_DAY", null);
		editor.putString("PREF_SCHEDULE_TIME", null);
		editor.putBoolean("id_schedule", true);
		editor.putBoolean("daily", false);
		editor.putBoolean("Save Clicked", false);
		// This static status changes at once, before the preference writes below are applied.
		ScheduleDialogFragment.scheduleStatus = "noSchedule";



		editor.putBoolean("monday", false);
		editor.putBoolean("tuesday", false);
		editor.putBoolean("wednesday", false);
		editor.putBoolean("thursday", false);
		editor.putBoolean("friday", false);
		editor.putBoolean("saturday", false);
		editor.putBoolean("sunday", false);
		editor.putBoolean("daily", false);

		editor.apply();

	}


	public class MediaUploadTask extends AsyncTask<Uri, Void, String> {
		private  BackupallActivtiy activity;
		private String statusText = "";
		private String uploadType;

		private MediaUploadTask(BackupallActivtiy activity, String uploadType) {
			this.activity = activity;
			this.uploadType = uploadType;
		}

		@Override
		protected void onPreExecute() {


		}

		@Override
		protected String doInBackground(Uri... params) {
			// Only "Photos" and "Videos", in any case, trigger a refresh. Any other type does
			// nothing, and the result is always null.
			if(uploadType.equalsIgnoreCase("Photos")){
				refreshPhotos();
			}
			else if(uploadType.equalsIgnoreCase("Videos")){
				refreshVideos();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	public void scanFolderForFiles(File folder) {
		if (folder.isDirectory() && folder.exists()) {
			FilenameFilter dirFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					// Dot-prefixed directories are skipped. The file filter below has no such
					// check, so dot-prefixed files are still collected.
					return file.isDirectory() && !file.getName().startsWith(".");
				}
			};
			FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					return file.isFile();
				}
			};
			// list returns null when the folder cannot be read, and both null results are checked
			// before use.
			String[] subdirs = folder.list(dirFilter);
			String[] files = folder.list(fileFilter);

			if ((files != null) && (files.length > 0)) {
				// This counts every listed file before the existence check below, so it can exceed
				// the number of paths actually added.
				selectionIndex += files.length;
				for (String file : files) {
					File f = new File(folder + "/" + file);
					String absolutePath = f.getAbsolutePath();
					String substr = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
					if ((!f.exists()) || (!f.isFile())) {
						continue;
					}
					this.filePaths.add(f.getAbsolutePath());
					// One parent-folder entry is added for each file, so a folder appears once for
					// every file it holds.
					backupFolders.add(substr);
				}
			}
			if (subdirs != null) {
				String subdir;
				File f;
				for (int i = 0; i < subdirs.length; i++) {
					// The first subfolder is resolved against the backup directory
					if(isLoading)
					{
						 subdir = subdirs[i];
						f = new File(backupDirectory + "/" + subdir);
						isLoading = false;
					}
					else
					{
						subdir = subdirs[i];
						f = new File(folder + "/" + subdir);
					}

					if (f.isDirectory()) {
						// The recursion goes as deep as the directory tree.
						scanFolderForFiles(f);
					} else {
						new File(backupDirectory + "/" + subdir);
					}
				}
			}
		}
	}

	@Override
	public void onResult(String result) {
		dismissProgressDialog();
		// A result without a colon is ignored and the dialog is simply dismissed. Otherwise only
		// the text between the first and second colon is used. For example, "SUCCESS:abc" opens
		// "abc", and "ERROR:abc" shows "abc" as a toast.
		int index = result.indexOf(":");

		if(index != -1){
			String[] tokens = result.split(":");
			String url = tokens[1];
			if(tokens[0].equalsIgnoreCase("SUCCESS"))
			{
				openAutoBackupUrl(url);
			}
			else
			{
				Utility.showShortToast(getApplicationContext(), url);
			}
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {


		UploadDao uploadDao = new UploadDao(getApplicationContext());
		String selection = "";
		String selectionArgs[] = null;
		// The real filter is the fifth argument: rows whose uploadstatus is 0 or 2. The selection
		// is empty and there are no arguments.
		String select = "uploadstatus=0 OR uploadstatus=2";

		uploadStatusLoader = new DataSourceCursorLoader(
				BackupallActivtiy.this,
				uploadDao,
				selection,
				selectionArgs,
				select,
				null,
				null);

		new BackupManager(uploadStatusLoader);
		return uploadStatusLoader;
	}




	public void cancelBackup(String cancelType)
	{

		SharedPreferences sharedPref = AppPreferences.getPreferences();
		String currentschedulestatus = sharedPref.getString("schedulestatus","");
		SharedPreferences.Editor editor = sharedPref.edit();

		String currentbackupType = sharedPref.getString("currentbackup","");
		Log.e(" onCancelClick", " cancelType = "  + cancelType);

		Log.e(" onCancelClick", " currentbackup = "  + currentbackupType);

		String savedType = "";
		updateSelectionButtons();
		// valueOf matches the constant name exactly, including case, so any other text throws
		// IllegalArgumentException before anything is cancelled. A null cancelType becomes the
		// text "null" and throws the same way.
		switch (BackupCategory.valueOf(cancelType+"")) {


			case Contacts:

				WorkManager notifier = WorkManager.getInstance(getApplicationContext());
				String tag = "ibackupUploadServiceWorkManagerTag";




				// This tag is the same in every case, so cancelling one category cancels all
				// queued upload work that carries it, not only this category's.
				notifier.cancelAllWorkByTag(tag);
				BackupManager.setContactsCancelled(true);
				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				BackupManager.cancelBackupNotification(getApplicationContext(), 123456789, "Contacts", 0);


				// A cancel time is recorded only while a scheduled run is in progress. The pattern
				// gives a 12-hour clock with an AM/PM marker.
				if(currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setContactsSchedule("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));

				}
				savedType = "backupProgressContact";
					break;

			case OtherFiles:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				WorkManager otherFileNotifier = WorkManager.getInstance(getApplicationContext());
				String otherFileTag = "ibackupUploadServiceWorkManagerTag";

				otherFileNotifier.cancelAllWorkByTag(otherFileTag);

				BackupManager.applySetting(cancelType, Boolean.FALSE);
				BackupManager.setFileBackupCancelled(true);
				BackupManager.setOtherFilesCancelled(true);
				// Everything after the flags runs inside this Runnable, including the next-step
				// start. runOnUiThread runs it at once when already on the UI thread and queues it
				// otherwise.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						clearCachedLists();

						// If fileScanThread is null, the NullPointerException is caught and
						// printed, and the cancellation goes on.
						try {
							BackupManager.fileScanThread.interrupt();
							BackupManager.fileScanThread = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

						if (currentschedulestatus.equalsIgnoreCase("started")) {

							BackupManager.setOtherFilesSchedule("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

						}


						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						refreshOtherFiles();
						adapter.notifyDataSetChanged();

						// The next backup-all step starts only when no backup is recorded as
						// running, meaning the stored value is empty or "empty". The number passed
						// to advanceBackupAll differs for each category.
						if (currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty"))
							BackupManager.startBackup(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 7));
					}
				});


				return;



			case Music:

				Log.d(" onCancelClick", " cancelType = " + cancelType);
				WorkManager notifierMusic = WorkManager.getInstance(getApplicationContext());
				String musictag = "ibackupUploadServiceWorkManagerTag";

				notifierMusic.cancelAllWorkByTag(musictag);

				BackupManager.applySetting(cancelType, Boolean.FALSE);
				BackupManager.setFileBackupCancelled(true);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setMusicSchedule("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

				}

				BackupManager.setMusicCancelled(true);

				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				// refreshMusic may be queued to the UI thread, so the startBackup and
				// notifyDataSetChanged below can run before it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						refreshMusic();

					}
				});
				if(currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty"))
					BackupManager.startBackup(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 6));

				adapter.notifyDataSetChanged();
				Log.d("onCancelClick", "music");


				return;

			case CallLogs:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				WorkManager otherDocsNotifier = WorkManager.getInstance(getApplicationContext());
				String otherDocstag = "ibackupUploadServiceWorkManagerTag";

				otherDocsNotifier.cancelAllWorkByTag(otherDocstag);

				BackupManager.setCallLogsCancelled(true);

				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				BackupManager.cancelBackupNotification(getApplicationContext(), 823456789, "CallLogs", 3);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setCallLogSchedule("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));
				}

				savedType = "backupProgressCalllog";
				break;
			case Sms:



				WorkManager otherSMSNotifier = WorkManager.getInstance(getApplicationContext());
				String otherSMStag = "ibackupUploadServiceWorkManagerTag";

				otherSMSNotifier.cancelAllWorkByTag(otherSMStag);
				BackupManager.setSmsCancelled(true);
				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				BackupManager.cancelBackupNotification(getApplicationContext(), 623456789, "Sms", 2);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setSmsSchedule("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));



				}
				savedType = "backupProgressSms";
				break;

			case Calendar:


				WorkManager otherCallNotifier = WorkManager.getInstance(getApplicationContext());
				String otherCalltag = "ibackupUploadServiceWorkManagerTag";

				otherCallNotifier.cancelAllWorkByTag(otherCalltag);

				BackupManager.setCalendarCancelled(true);
				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				BackupManager.cancelBackupNotification(getApplicationContext(), 23456789, "Calendar", 1);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setCalendarSchedule("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));

				}

				savedType = "backupProgressCalendar";
				break;


			case Photos:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				resetUploadCounter(4);

				WorkManager otherProfileNotifier = WorkManager.getInstance(getApplicationContext());
				String otherProfiletag = "ibackupUploadServiceWorkManagerTag";

				otherProfileNotifier.cancelAllWorkByTag(otherProfiletag);


				BackupManager.applySetting(cancelType, Boolean.FALSE);
				BackupManager.setPhotosCancelled(true);
				BackupManager.setPhotosEnabled(false);
				BackupManager.dispatchUploadType(cancelType, "Waiting to upload...");

				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setPhotosSchedule("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

				}
				MediaUploadTask getPhotosTask = new MediaUploadTask(BackupallActivtiy.this, cancelType);
				// This runs on the parallel pool rather than the default serial executor, so the
				// refresh is not held behind other AsyncTasks.
				getPhotosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				if (currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty")) {

					BackupManager.startBackup(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 4));
				}
				adapter.notifyDataSetChanged();

				return;
		
			case Videos:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				resetUploadCounter(5);

				WorkManager otherVideoNotifier = WorkManager.getInstance(getApplicationContext());
				String othervideotag = "ibackupUploadServiceWorkManagerTag";

				otherVideoNotifier.cancelAllWorkByTag(othervideotag);

				BackupManager.applySetting(cancelType, Boolean.FALSE);
				BackupManager.setVideosCancelled(true);
				BackupManager.setRunning(true);

				BackupManager.setCancelRequested(false);

				BackupManager.removeFromBackupAll(getApplicationContext(), cancelType);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					BackupManager.setVideosSchedule("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

				}


				MediaUploadTask getVideosTask = new MediaUploadTask(BackupallActivtiy.this, cancelType);
				getVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


				BackupManager.dispatchUploadType(cancelType, "Waiting to upload...");

				if (currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty")) {

					BackupManager.startBackup(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 5));
				}

				adapter.notifyDataSetChanged();

				return;

			default:
				return;

		}

		// Only Contacts, CallLogs, Sms and Calendar reach this write, which clears their saved
		// progress flag. The media and file cases return early, and an unknown type returns
		// through default, so neither writes here.
		editor.putBoolean(savedType, false);
		editor.apply();


	}


	public void updateItemState(String type){

		// Only rows currently laid out are searched, so a category scrolled off screen is not
		// matched.
		int numberOfVisibleItems = listView.getChildCount();
		SharedPreferences sharedPref = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		String currentschedulestatus = sharedPref.getString("schedulestatus", "");
		for (int i = 0; i < numberOfVisibleItems; i++) {
			try {
				View childView = listView.getChildAt(i);


				// Each row is identified by its content description. A row without one throws, and
				// the catch below skips just that row.
				if (childView.getContentDescription().equals(type)) {


					countLabel = (TextView) childView.findViewById(R.id.waitingTextview);
					selectAllCheckBox = (CheckBox) childView.findViewById(R.id.id_checkBox);
					progressBar = (ProgressBar) childView.findViewById(R.id.title_progress_bar);
					checkBoxImage = (ImageView) childView.findViewById(R.id.id_checkBoxImage);




						if (type.equalsIgnoreCase("Music"))

						{

							// Music and OtherFiles stop the search here once their row is found.
							// Their toggle runs only if storage access is granted.
							if(requestStorageAccessForKey(type))
								toggleMusicCategory(type);
							break;

						}
					else	if (type.equalsIgnoreCase("OtherFiles")){


							if(requestStorageAccessForKey(type))
							   toggleOtherFilesCategory(childView,type);
							break;


							}

						else if(!countLabel.getText().equals((getResources().getString(R.string.Waiting_ForAutoUpload)))) {

							// A checked, visible row is deselected and its queue is cleared. An
							// unchecked row is selected instead, unless a scheduled run has
							// started.
							if (selectAllCheckBox.isChecked() && selectAllCheckBox.getVisibility() == View.VISIBLE){

								{

								if(type.equalsIgnoreCase("Photos")) {

									if (sharedPref.contains("typeID_Photo")) {
										editor.remove("typeID_Photo");
									}

									Utility.savePhotosCount(getApplicationContext(), 0);


									BackupManager.clearPhotoQueue();


									BackupManager.uploadFile(getApplicationContext(), "0", "3");
									resetUploadCounter(4);

									isBackupStarted = false;


									}
								else
								{
									if (sharedPref.contains("typeID_Video")) {
										editor.remove("typeID_Video");
									}

									Utility.saveVideosCount(getApplicationContext(), 0);


									BackupManager.clearVideoQueue();


									BackupManager.uploadFile(getApplicationContext(), "1", "3");
									resetUploadCounter(5);


									videosDone = false;


								}

								}
								editor.apply();

								selectAllCheckBox.setChecked(false);
								// selectedCount is static, so this change is seen by every
								// instance.
								selectedCount--;
								adapter.selection.deselect(Utility.getBackupTypeIndex(type));
								updateSelectionButtons();
								countLabel.setText("");
								countLabel.setVisibility(View.VISIBLE);

							}
							else if (currentschedulestatus.equalsIgnoreCase("started"))
							{

							}
							else
							{

								// Below Android M, no runtime storage permission is requested
								// before selecting.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
								{

									selectCategory(type);

								}
								else
								{
									if (requestStorageAccessForKey(type))

									{

										selectCategory(type);


									}
								}

							}

					}

					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}




		// Eight is the number of selectable categories: the enum's named values without "empty".
		if (adapter.selection.getSelectedCount() == 8) {

				allSelected = true;

				selectAllButton.setText(R.string.restore_deselect_all);


		} else {

				allSelected = false;

				selectAllButton.setText(R.string.restore_select_all);
		}


		updateSelectionButtons();
		adapter.notifyDataSetChanged();




	}

	public void clearSelectAll()
	{
		autoUploadSwitch.setChecked(false);

	}

	public void resetAllBackups()
	{
		// A failure at any step skips all the steps after it, including the apply and the count
		// resets.
		try {
			selectedCount = 0;
			for (int i = 0; i < 8; i++) {
				// Selection keys are the category indexes written as text, "0" to "7".
				adapter.selection.deselect("" + i);

				updateSelectionButtons();

			}

			adapter.notifyDataSetChanged();

			SharedPreferences sharedPref = AppPreferences.getPreferences();
			SharedPreferences.Editor editor = sharedPref.edit();

			if (sharedPref.contains("typeID_Photo")) {
				editor.remove("typeID_Photo");
			}

			BackupManager.clearPhotoQueue();


			BackupManager.uploadFile(getApplicationContext(), "0", "3");
			resetUploadCounter(4);

			if (sharedPref.contains("typeID_Video")) {
				editor.remove("typeID_Video");
			}

			BackupManager.clearVideoQueue();

			BackupManager.uploadFile(getApplicationContext(), "1", "3");


			if (sharedPref.contains("typeID_Music")) {
				editor.remove("typeID_Music");
			}
			BackupManager.uploadFile(getApplicationContext(), "4", "3");


			if (sharedPref.contains("typeID_OtherFiles")) {
				editor.remove("typeID_OtherFiles");
			}
			BackupManager.uploadFile(getApplicationContext(), "3", "3");

			BackupManager.clearMusicQueue();
			BackupManager.clearOtherFilesQueue();

			resetUploadCounter(5);

			// The key removals above take effect only with this apply.
			editor.apply();


			Utility.savePhotosCount(getApplicationContext(), 0);
			Utility.saveVideosCount(getApplicationContext(), 0);


			isBackupStarted = false;


			videosDone = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}



	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// The cursor is not read here. Finishing the load only dismisses the dialog.
		dismissDialogFragment();

	}




}
