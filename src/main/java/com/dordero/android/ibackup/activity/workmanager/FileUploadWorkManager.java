/*
 * Runs the background work for backups queued through WorkManager: depending on the input category
 * it starts a contacts, calendar, call log or SMS backup, or uploads one file through
 * FileUploadHandler. For a file, doWork enters the path in the shared uploadStates map, hands the
 * file and this worker to FileUploadHandler, and afterwards may queue the next upload work; the
 * package-private synchronized methods record results, progress, successes and failures. When no
 * queue row with status "0" is left, finishBackupRun closes the upload notification, reports the
 * run's counts and moves the backup-all sequence to its next category. Static methods let other
 * code cancel, replace or query uploads by file path, which also serves as the unique work name.
 */
package com.dordero.android.ibackup.activity.workmanager;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dordero.android.ibackup.activity.R;

import app.backup.notification.BackupNotificationManager;
import app.backup.notification.UploadEntry;

import app.backup.Logger;
import app.backup.SummaryUploader;
import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.BackupManager;
import app.backup.XmlResponseHandler;

import app.calllog.UtilityWorkManager;
import app.calllog.ContactBackup;
import app.calllog.CalendarBackupService;
import app.calllog.CallLogBackup;
import app.calllog.SmsBackupTask;

import app.permission2.BuildFlags;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * WorkManager builds one instance per work request, so the instance fields last for a single
 * doWork call. uploadStates and finishedNotified are static and are shared by every worker in the
 * process.
 */
public class FileUploadWorkManager extends Worker {

	/**
	 * The Data that doWork reads (category, filepath, destpath) arrives through workerParams.
	 */
	public FileUploadWorkManager(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	// Current state and progress of each upload, keyed by the file path.
	private static ConcurrentHashMap<String, UploadEntry> uploadStates = new ConcurrentHashMap<String, UploadEntry>();

	/**
	 * onUploadFailed and onUploadSucceeded set this to true before calling finishBackupRun, so the
	 * end-of-run steps happen once. Nothing in this class sets it back to false; because it is
	 * public static, other code may.
	 */
	public static boolean finishedNotified = false;
	/**
	 * Source file path and server destination, read from the input data in the file branch of
	 * doWork.
	 */
	private String sourcePath = "";
	private String destPath = "";
	/**
	 * Passed to showCompletedUploads. startUpload only refreshes the notification when this value
	 * is non-zero.
	 */
	private int progress = 0;
	private int retryCount = 0;
	String lastError = "";
	private boolean isStarted = false;
	private boolean isCancelled = false;
	private boolean isRetrying = false;
	private boolean isSkipped = false;
	/**
	 * Number of queue rows with status "0". startUpload and onUploadSucceeded refresh it, and
	 * reportCurrentProgress only touches the notification while it is non-zero.
	 */
	private int pendingCount = 0;
	private String lastUser = "";
	private String lastServer = "";
	private String lastPath = "";
	private int errorCode = 0;
	private SharedPreferences appPreferences = null;
	/**
	 * Last pending count that made updateBackupStatus send an adapter update. Another update is
	 * sent only when the count changes, and it starts at 0 for each worker.
	 */
	private int lastPendingCount = 0;
	/**
	 * doWork sets this field and backupManager to the same BackupNotificationManager singleton.
	 */
	private BackupNotificationManager uploadManager = null;
	private BackupNotificationManager backupManager = null;
	/**
	 * Created in doWork and used to clear a category's progress flag before that category's backup
	 * starts.
	 */
	private SharedPreferences.Editor appPrefEditor = null;
	/**
	 * Holds what FileUploadHandler.startUploadProcess returned for this worker's file.
	 */
	private String uploadTaskResult = "";

	/**
	 * Reads the flag as a string. Any stored value other than exactly "false" counts as full and
	 * is logged, and a missing key falls back to "false", which means not full.
	 */
	private boolean isQuotaFull(Context context) {
		SharedPreferences cacheAppPreferences = AppPreferences.getPreferences();
		String quotastatus = cacheAppPreferences.getString("isquotafull", "false");
		if (quotastatus.equals("false"))
			return false;
		else {
			Logger.log(context, "quotaCheck():Quota is full");
			return true;
		}
	}

	/**
	 * Remove the specified upload from the queue
	 *
	 * @param path the file path that uniquely identifies the upload
	 */
	private static void removeFromQueue(String path) {
		// Removing a path that is not in the map does nothing.
		if (uploadStates.containsKey(path)) {
			uploadStates.remove(path);
		}
	}

	/**
	 * Cancel a specific upload task
	 * 
	 * @param context - application context
	 * @param path    - file path that was passed into the task
	 */
	public static void cancelUpload(Context context, String path) {
		// uploadPath enqueues each file under its own path as the unique work name, so this
		// cancels just that file's work.
		WorkManager notifier = WorkManager.getInstance(context);
		notifier.cancelUniqueWork(path);

		UtilityBackupAll.setgotonext(true);

		// The status is written before the entry is removed. setUploadStatus ignores unknown
		// paths, and after removal getUploadStatus reports "not in queue" in any case.
		setUploadStatus(path, "not in queue");
		removeFromQueue(path);
	}

	/*
	 * Cancels all queued upload work and stops the contacts and calendar backups.
	 */
	public static void cancelAllUploads(Context context, String path) {
		WorkManager notifier = WorkManager.getInstance(context);

		// uploadPath puts this tag on every file upload, so every queued and running file upload
		// is cancelled at once. Other work is reached only if it was enqueued with the same tag.
		notifier.cancelAllWorkByTag("ibackupUploadServiceWorkManagerTag");

		UtilityBackupAll.setgotonext(true);
		// Both cancel flags are set to false here, while cancelUpload leaves them unchanged.
		UtilityBackupAll.setProgress_cancel(false);
		UtilityBackupAll.setProgress_video_cancel(false);

		// Only the given path is marked and removed; any other entries in uploadStates stay in the
		// map.
		setUploadStatus(path, "not in queue");
		removeFromQueue(path);
	}

	/**
	 * Does the same as cancelUpload but leaves UtilityBackupAll's setgotonext flag unchanged.
	 */
	public static void removeUpload(Context context, String path) {
		WorkManager notifier = WorkManager.getInstance(context);
		notifier.cancelUniqueWork(path);

		setUploadStatus(path, "not in queue");
		removeFromQueue(path);
	}

	/**
	 * Hands one queued file to a new upload work under its path (the main screen restarts the
	 * queue path by path after cancelling the upload work). As in UtilityWorkManager.startUploadService2
	 * the row is marked handed over ("2") first; the work replaces any earlier one of that path.
	 * A path with no row waiting ("0") or handed over ("2") is left alone.
	 */
	public static void uploadPath(Context context, String path) {
		// Looks first for a row already marked "2", then for a waiting row marked "0".
		HashMap<String, String> record = Utility.getDeviceRecordMap(context.getApplicationContext(), path, "2");
		if (record == null) {
			record = Utility.getDeviceRecordMap(context.getApplicationContext(), path, "0");
		}
		if (record == null) {
			return;
		}
		// The destination is read from the row before the row is changed, because the new work's
		// input needs it.
		String dest = record.get("uploadpath");
		// Uses the destination just read, so it has to stay after the record lookup and before the
		// work is enqueued.
		Utility.deleteRecordsByKey(context.getApplicationContext(), path, "2", dest);

		// 121 selects the file branch in doWork. "filepath" and "destpath" are the keys doWork
		// reads back.
		Data sourceData = new Data.Builder()
				.putString("filepath", path)
				.putInt("uploadingCategoryType", 121)
				.putString("destpath", dest)
				.build();
		// The tag is what cancelAllUploads matches on.
		OneTimeWorkRequest uploadWork = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
				.setInputData(sourceData)
				.addTag("ibackupUploadServiceWorkManagerTag")
				.build();
		// REPLACE cancels any queued or running work under the same path before this one runs, so
		// one path never has two upload works at once.
		WorkManager.getInstance(context.getApplicationContext())
				.beginUniqueWork(path, ExistingWorkPolicy.REPLACE, uploadWork)
				.enqueue();
	}

	/**
	 * Shows the "done/total" progress of the current backup category and refreshes
	 * the upload notification.
	 */
	private void reportCurrentProgress() {
		int totalCount = 0;

		String mimetype = "";
		String msg = "";

		int recordcount = 0;
		int upload_row_count = 0;
		String currentType = null;
		SharedPreferences appPrefs = AppPreferences.getPreferences();
		// The current category decides the mime code used by the counts. An empty or unknown
		// category leaves mimetype as "", so the counts are still queried but none of the branches
		// below runs.
		currentType = appPrefs.getString("currentbackup", "");

		switch (currentType) {
		case "Photos":
			mimetype = "0";
			break;
		case "Music":
			mimetype = "4";
			break;
		case "Videos":
			mimetype = "1";
			break;
		case "OtherFiles":
			mimetype = "3";
			break;
		}

		// Example: 12 photos on the device and 5 rows marked "1" for mime "0" give the label
		// "5/12".
		totalCount = Utility.countFilesByMime(mimetype, getApplicationContext()); // Get the total number of each file

		recordcount = Utility.countSyncRecords(getApplicationContext(), "1", mimetype);

		// The dashboard's totals, written here also after the last upload (the branches below then
		// return before showCompletedUploads writes them), and the progress broadcast that redraws them.
		// None is written while no row of the category is uploaded: after the category's end deletes the
		// rows, a late progress message would count 0 over the run's total.
		if (recordcount > 0 && (currentType.equalsIgnoreCase("Photos") || currentType.equalsIgnoreCase("Videos"))) {
			if (currentType.equalsIgnoreCase("Photos")) {
				UtilityBackupAll.updateProcessedCountOfPhotosInPref(getApplicationContext(), recordcount);
			} else {
				UtilityBackupAll.updateProcessedCountOfVideosInPref(getApplicationContext(), recordcount);
			}
			FileUploadHandler.sendProgressBroadcast(getApplicationContext());
		}

		// Example: before the first file finishes, recordcount is 0, so the label reads "1/12"
		// rather than "0/12".
		recordcount = recordcount == 0 ? 1 : recordcount; // Show at least 1 as the current record

		// Each category counts its rows in progress with a different Utility counter, so the four
		// branches are not interchangeable.
		if (currentType.equalsIgnoreCase("Photos")) {
			upload_row_count = Utility.countInProgressRecords(getApplicationContext());

			// Only Photos returns early here with an empty label and skips the notification
			// refresh. The other categories still refresh the notification when their count is 0.
			if (upload_row_count == 0) {
				UtilityBackupAll.setcount_Type("Photos", "");
				return;
			}
			msg = recordcount + "/" + totalCount;
			UtilityBackupAll.setcount_Type("Photos", msg);

			try {
				// pendingCount comes from startUpload. While it is 0, the notification is left
				// alone.
				if (pendingCount != 0) {
					// Exceptions from the notification helper are caught, so a progress refresh
					// never aborts sendUploadResult.
					uploadManager.showCompletedUploads(getApplicationContext(), upload_row_count, progress);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (currentType.equalsIgnoreCase("Videos")) {
			upload_row_count = Utility.getRecordCountValue(getApplicationContext());

			if (upload_row_count != 0) {
				msg = recordcount + "/" + totalCount;
				UtilityBackupAll.setcount_Type("Videos", msg);
			} else {
				UtilityBackupAll.setcount_Type("Videos", "");
			}

			try {
				if (pendingCount != 0) {
					uploadManager.showCompletedUploads(getApplicationContext(), upload_row_count, progress);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (currentType.equalsIgnoreCase("OtherFiles")) {

			// For OtherFiles, a failing count or label update clears the label instead of stopping
			// the method.
			upload_row_count = Utility.getRecordTotal(getApplicationContext());
			try {
				if (upload_row_count != 0) {
					msg = recordcount + "/" + totalCount;
					UtilityBackupAll.setcount_Type("OtherFiles", msg);
				} else {
					UtilityBackupAll.setcount_Type("OtherFiles", "");
				}
			} catch (Exception e) {
				UtilityBackupAll.setcount_Type("OtherFiles", "");
			}
			try {
				if (pendingCount != 0)
					uploadManager.showCompletedUploads(getApplicationContext(), upload_row_count, progress);
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else if (currentType.equalsIgnoreCase("Music")) {

			// Music follows the same steps as Videos but uses its own in-progress counter.
			upload_row_count = Utility.countRecordsInProgress(getApplicationContext());
			if (upload_row_count != 0) {
				msg = recordcount + "/" + totalCount;
				UtilityBackupAll.setcount_Type("Music", msg);
			} else {
				UtilityBackupAll.setcount_Type("Music", "");
			}

			try {
				if (pendingCount != 0) {
					uploadManager.showCompletedUploads(getApplicationContext(), upload_row_count, progress);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Refreshes the progress of the current backup category and, when the category
	 * is done, starts the backup of the next one.
	 */
	private void updateBackupStatus(int totalCount, String categoryName) {

		int recordcount = 0;
		String mimetype = "";
		int totalFiles = 0;
		String msg = "";
		int upload_row_count = 0;
		String currentType = "";

		try {
			// The totalCount argument is replaced by the count of rows with status "0". If that
			// query throws, the value passed in is kept.
			totalCount = Utility.getRecordCountByPath(getApplicationContext(), "0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences appPrefs = AppPreferences.getPreferences();
		currentType = appPrefs.getString("currentbackup", "");
		switch (currentType) {
		case "Photos":
			mimetype = "0";
			break;
		case "Music":
			mimetype = "4";
			break;
		case "Videos":
			mimetype = "1";
			break;

		case "OtherFiles":
			mimetype = "3";
			break;
		}

		totalFiles = Utility.countFilesByMime(mimetype, getApplicationContext());
		recordcount = Utility.countSyncRecords(getApplicationContext(), "1", mimetype);

		// Example: with 0 rows done out of 20 files, the label shows "1/20".
		recordcount = recordcount == 0 ? 1 : recordcount; // Show at least 1 as the current record

		if (currentType.equalsIgnoreCase("Photos")) {

			upload_row_count = Utility.countInProgressRecords(getApplicationContext());

			if (upload_row_count != 0) {
				msg = recordcount + "/" + totalFiles;
				UtilityBackupAll.setcount_Type("Photos", msg);
			} else {
				UtilityBackupAll.setcount_Type("Photos", "");
			}

			// When the Photos status flag is false, the adapter is refreshed only on a change in
			// the pending count. The next category starts only when no photo row is in progress
			// and the caller passed "completed".
			if (!UtilityBackupAll.getPhotoStatus()) {

				// A pending count of 0 is skipped here. Example: counts 8, 8, 7 on three calls
				// send updates on the first and third calls only.
				if (totalCount != 0 && totalCount != lastPendingCount) {
					lastPendingCount = totalCount;

					Utility.sendAdapterUpdate(getApplicationContext());
				}

				if (upload_row_count == 0) {
					if (categoryName.equalsIgnoreCase("completed")) {
						// currentbackup is read again, so the sequence only advances while Photos
						// is still current. advanceBackupAll gets 4, the index reportUploadStats
						// maps to Photos' mime "0".
						if (appPrefs.getString("currentbackup", "").equalsIgnoreCase("Photos")) {
							UtilityBackupAll.Backupnext(getApplicationContext(),
									Utility.advanceBackupAll(getApplicationContext(), 4));
						}
					}
				}
			} else {
				Utility.sendAdapterUpdate(getApplicationContext());
				if (!categoryName.equalsIgnoreCase("")
						&& appPrefs.getString("currentbackup", "").equalsIgnoreCase("Photos")) {
					UtilityBackupAll.Backupnext(getApplicationContext(),
							Utility.advanceBackupAll(getApplicationContext(), 4));
				}
			}
		} else if (currentType.equalsIgnoreCase("Videos")) {

			upload_row_count = Utility.getRecordCountValue(getApplicationContext());

			if (upload_row_count != 0) {
				msg = recordcount + "/" + totalFiles;
				UtilityBackupAll.setcount_Type("Videos", msg);
			} else {
				UtilityBackupAll.setcount_Type("Videos", "");
			}

			// Same rules as Photos, with advance index 5 for Videos.
			if (!UtilityBackupAll.getVideoStatus()) {

				if (totalCount != 0 && totalCount != lastPendingCount) {
					lastPendingCount = totalCount;

					Utility.sendAdapterUpdate(getApplicationContext());
				}

				if (upload_row_count == 0) {
					if (categoryName.equalsIgnoreCase("completed")) {
						if (appPrefs.getString("currentbackup", "").equalsIgnoreCase("Videos")) {
							UtilityBackupAll.Backupnext(getApplicationContext(),
									Utility.advanceBackupAll(getApplicationContext(), 5));
						}
					}
				}
			} else {
				Utility.sendAdapterUpdate(getApplicationContext());
				if (!categoryName.equalsIgnoreCase("")
						&& appPrefs.getString("currentbackup", "").equalsIgnoreCase("Videos")) {
					UtilityBackupAll.Backupnext(getApplicationContext(),
							Utility.advanceBackupAll(getApplicationContext(), 5));
				}
			}
		} else if (currentType.equalsIgnoreCase("OtherFiles")) {

			upload_row_count = Utility.getRecordTotal(getApplicationContext());

			try {
				if (upload_row_count != 0) {
					msg = recordcount + "/" + totalFiles;
					UtilityBackupAll.setcount_Type("OtherFiles", msg);
				} else {
					UtilityBackupAll.setcount_Type("OtherFiles", "");
				}
			} catch (Exception e) {
				UtilityBackupAll.setcount_Type("OtherFiles", "");
			}

			if (!UtilityBackupAll.getOtherfileStatus()) {
				// Unlike Photos and Videos, a change to 0 pending also triggers an update here.
				// Example: going from 3 to 0 sends one.
				if (totalCount != lastPendingCount) {
					lastPendingCount = totalCount;

					Utility.sendAdapterUpdate(getApplicationContext());
				}

				if (upload_row_count == 0) {
					if (categoryName.equalsIgnoreCase("completed")) {
						if (appPrefs.getString("currentbackup", "").equalsIgnoreCase("OtherFiles"))
							UtilityBackupAll.Backupnext(getApplicationContext(),
									Utility.advanceBackupAll(getApplicationContext(), 7));

					}
				}
			} else {
				// In this branch categoryName is not checked, so any call made while the
				// OtherFiles flag is true advances with index 7.
				Utility.sendAdapterUpdate(getApplicationContext());
				if (appPrefs.getString("currentbackup", "").equalsIgnoreCase("OtherFiles")) {
					UtilityBackupAll.Backupnext(getApplicationContext(),
							Utility.advanceBackupAll(getApplicationContext(), 7));
				}

			}
		} else if (currentType.equalsIgnoreCase("Music")) {

			upload_row_count = Utility.countRecordsInProgress(getApplicationContext());

			if (upload_row_count != 0) {
				msg = recordcount + "/" + totalFiles;
				UtilityBackupAll.setcount_Type("Music", msg);
			} else {
				UtilityBackupAll.setcount_Type("Music", "");
			}

			// Same rules as OtherFiles, with index 6 for Music. When the flag is true it advances
			// without checking categoryName.
			if (!UtilityBackupAll.getMusicStatus()) {

				if (totalCount != lastPendingCount) {
					lastPendingCount = totalCount;

					Utility.sendAdapterUpdate(getApplicationContext());
				}

				if (upload_row_count == 0) {
					if (categoryName.equalsIgnoreCase("completed")) {
						if (appPrefs.getString("currentbackup", "").equalsIgnoreCase("Music")) {
							UtilityBackupAll.Backupnext(getApplicationContext(),
									Utility.advanceBackupAll(getApplicationContext(), 6));
						}
					}
				}
			} else {
				Utility.sendAdapterUpdate(getApplicationContext());
				if (appPrefs.getString("currentbackup", "").equalsIgnoreCase("Music")) {
					UtilityBackupAll.Backupnext(getApplicationContext(),
							Utility.advanceBackupAll(getApplicationContext(), 6));
				}
			}
		}
	}

	/**
	 * Recounts the unprotected items in the background and, when nothing of the
	 * current category is left, sends the upload summary and resets its counters.
	 */
	private void reportUploadStats() throws IOException {
		// The recount runs on its own thread and is not awaited, so the summary below can be sent
		// before the new counts are written.
		new Thread(new Runnable() {
			@Override
			public void run() {
				countUnprotectedItems(getApplicationContext());
			}
		}).start();
		String mimetype = "";
		// appPreferences is the field set in doWork, so doWork must have run before this method.
		String currentType = appPreferences.getString("currentbackup", "");
		if (!currentType.equals("")) {
			// Category index to mime code and summary type: 4 gives "0" and "12", 5 gives "1" and
			// "13", 6 gives "4" and "17", 7 gives "3" and "19". Any other index gives "" for both.
			String categoryIndex = Utility.getBackupTypeIndex(currentType);
			String summaryType;
			if (categoryIndex.equals(String.valueOf(4))) {
				mimetype = "0";
				summaryType = "12";
			} else if (categoryIndex.equals(String.valueOf(5))) {
				mimetype = "1";
				summaryType = "13";
			} else if (categoryIndex.equals(String.valueOf(6))) {
				mimetype = "4";
				summaryType = "17";
			} else if (categoryIndex.equals(String.valueOf(7))) {
				mimetype = "3";
				summaryType = "19";
			} else {
				summaryType = "";
			}
			// The summary is sent only when getPendingUploads returns null for the mime code.
			// Example: after 9 successes and 1 failure of photos, "S", "12", 9 and 1 are sent, and
			// both counters go back to 0 so the next run starts from zero.
			if (Utility.getPendingUploads(getApplicationContext(), mimetype) == null) {
				new SummaryUploader(getApplicationContext()).uploadSummary("S", summaryType,
						appPreferences.getInt("uploadsuccess_count", 0), appPreferences.getInt("uploadfail_count", 0));
				SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
				editor.putInt("uploadsuccess_count", 0);
				editor.putInt("uploadfail_count", 0);
				editor.apply();
			}
		}
	}

	/**
	 * Called when no upload is pending any more: closes the upload notification,
	 * sends the upload stats, continues with the next category and marks the first
	 * backup as done.
	 * 
	 * @param uploadResult server path of the last uploaded file
	 */
	private void finishBackupRun(final String uploadResult) {
		// Every step sits in one try whose catch ignores all exceptions. A throw partway through,
		// for example from the notification helper, silently skips the remaining steps, including
		// marking the first backup as done.
		try
		{
			// Runs only while no backup is running and the path is non-empty. onUploadFailed
			// passes "" when it had no result map, which skips this block but still reaches the
			// first-backup steps below.
			if (!Utility.isBackupRunning() && !uploadResult.isEmpty()) {
				UtilityBackupAll.setgotonext(false);
				uploadManager.cancelAndClear(getApplicationContext());

				// The helper's notification is cleared, and the id used by createForegroundInfo is
				// also cancelled directly, so the foreground notification does not stay on screen.
				NotificationManager notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancel(3456789);
				}
				uploadManager.finishUpload(getApplicationContext());

				try {
					// Errors in the stats are ignored so that the category advance below still
					// runs.
					reportUploadStats();
				} catch (Exception e) {

					e.printStackTrace();
				}
				// updateBackupStatus replaces pendingCount with its own count. "completed" is what
				// lets it start the next category.
				updateBackupStatus(pendingCount, "completed");
				sendQueueUpdateBroadcast();
				try
				{
					updateScheduleStatus();

				} catch (Exception v)
				{

				}
			}
			// The ratings helper is called only for an account flagged empty whose first backup is
			// not done yet. The flag set just after keeps this from happening twice.
			if(AppPreferences.getPreferences().getBoolean("isaccountempty", false))
			{
				if(!Utility.isFirstBackupDone(getApplicationContext()))
				{
					Utility.openGooglePlayRatings(getApplicationContext());
				}
			}
			// Runs whether or not the block at the top ran, as long as nothing threw earlier.
			Utility.setFirstBackupCompleted(getApplicationContext(),true);
		}
		catch (Exception e)
		{

		}

	}

	/**
	 * Sends an ordered broadcast telling the upload queue to refresh its list.
	 */
	private void sendQueueUpdateBroadcast() {
		// The upload queue listens for this action to refresh its list.
		Intent intent = new Intent("com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist");

		// Receivers get an ordered broadcast one at a time in priority order. The null permission
		// means receivers need no permission.
		getApplicationContext().sendOrderedBroadcast(intent, null);
	}

	/**
	 * Sets the status of a queued upload.
	 *
	 * @param path
	 * @param status
	 */
	public static synchronized void setUploadStatus(String path, String status) {
		// Paths missing from the map are ignored, so a status is kept only between startUpload's
		// put and removeFromQueue. The static synchronized method serializes these writes across
		// all workers.
		if (uploadStates.containsKey(path) == false) {
			return;
		}

		UploadEntry t = uploadStates.get(path);

		// The status is stored in the entry's source-path slot, which is the same slot
		// getUploadStatus reads back.
		t.setSourcePath(status);
	}

	/**
	 * Get current status of the specified upload
	 * 
	 * @param path the upload path used before as a key
	 * @return the status of the upload or "not in queue"
	 */
	public static String getUploadStatus(String path) {

		UploadEntry currentUpload = uploadStates.get(path);
		if (currentUpload == null) {
			return "not in queue";
		} else {
			// Returns the last status written by setUploadStatus, for example "started" or
			// "failed".
			return currentUpload.getSourcePath();
		}
	}

	/**
	 * Get current progress of the specified upload
	 * 
	 * @param path the upload path
	 * @return the current progress of the upload or null
	 */
	public static String getUploadProgress(String path) {

		UploadEntry currentUpload = uploadStates.get(path);
		if (currentUpload == null)
			return null;
		// The progress is the entry's number as last set by setUploadProgress, returned as text.
		return String.valueOf(currentUpload.getNumber());
	}

	/**
	 * Counts the local photos, videos, music and other files that are not on the
	 * server yet and stores the counts in the preferences.
	 * 
	 * @return an error message, or null
	 */
	private String countUnprotectedItems(Context context) {

		String errorMessage = null;

		InputStream inputStream = null;
		XmlResponseHandler xmlResponseHandler;

		HashMap<String, String> hashMapPathChecksums;

		String deviceLabel = Utility.getDeviceLabel(context);

		SharedPreferences appPreferences = AppPreferences.getPreferences();
		// The counts go to the per-user preference file named by Utility.getPreferenceName, not to
		// the shared app preferences.
		SharedPreferences myPref = context.getSharedPreferences(Utility.getPreferenceName(context),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = myPref.edit();

		String strServer = appPreferences.getString("servername", "");

		String strUserName = appPreferences.getString("username", "");

		String strPassword = appPreferences.getString("password", "");
		// The search key "*" is sent together with the five device folders that requestRemoteFiles
		// lists.
		String strURL = "https://" + strServer + "/sc/evs/searchFiles";
		String searchKey = "*";
		try {
			inputStream = requestRemoteFiles(strURL, strUserName, strPassword, "0", searchKey);

			// A null stream returns the no-response message, and nothing is counted.
			if (inputStream == null) {
				errorMessage = getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
				return errorMessage;
			}

			xmlResponseHandler = new XmlResponseHandler(26, context.getApplicationContext());
			xmlResponseHandler.parseStream(inputStream);
			// Each lookup below lower-cases the server path it builds before checking this map.
			// For music, the map's value is also compared with the local size.
			hashMapPathChecksums = xmlResponseHandler.getPathChecksums();

			String photosFile = "/Photos/";
			String videosFile = "/Videos/";

			int unprotectedPhotosCount = 0;
			int unprotectedVideosCount = 0;
			int unprotectedMusicCount = 0;

			Cursor cursorImages = UtilityBackupAll.getCursorForPhotos(context.getApplicationContext());

			if (cursorImages != null) {
				if (cursorImages.getCount() == 0) {
					edit.putString("photoscountnotprotected", "0");
					edit.commit();
					// The photo count is committed and the cursor closed inside each branch, while
					// videos and music commit once after their if/else.
					cursorImages.close();
				} else {
					cursorImages.moveToFirst();
					do {
						int indexBucketDisplayName = cursorImages
								.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
						int indexFileName = cursorImages.getColumnIndex(MediaStore.Images.Media.DATA);

						String strSubFolder = cursorImages.getString(indexBucketDisplayName);
						String filePath = cursorImages.getString(indexFileName);
						// Example: device label "Tab" and file /sdcard/DCIM/Camera/a.jpg in bucket
						// "Camera" are looked up as "/tab/photos/camera/a.jpg".
						String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

						String folder = "/" + deviceLabel + photosFile;
						String mainFolderPath = folder + strSubFolder + "/";

						// The server path is the key, so files with the same name in
						// different folders are told apart
						if (!hashMapPathChecksums.containsKey((mainFolderPath + fileName).toLowerCase())) {
							unprotectedPhotosCount = unprotectedPhotosCount + 1;
						}
					} while (cursorImages.moveToNext());

					edit.putString("photoscountnotprotected", String.valueOf(unprotectedPhotosCount));
					edit.commit();

					cursorImages.close();
				}
			}

			Cursor cursorVideos = UtilityBackupAll.getCursorForVideos(context.getApplicationContext());

			if (cursorVideos != null) {
				if (cursorVideos.getCount() == 0) {
					// An empty cursor writes "0", so an earlier count does not stay behind. A null
					// cursor leaves the stored value unchanged.
					edit.putString("videoscountnotprotected", "0");
				} else {
					cursorVideos.moveToFirst();
					do {
						int indexSubFolderName = cursorVideos
								.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
						int indexfileOriginalPath = cursorVideos.getColumnIndex(MediaStore.Video.Media.DATA);

						String subFolderName = cursorVideos.getString(indexSubFolderName);
						String fileOriginalPath = cursorVideos.getString(indexfileOriginalPath);

						String videoFileName = fileOriginalPath
								.substring(fileOriginalPath.lastIndexOf("/") + 1);

						// Videos use the media bucket name as the server subfolder, the same as
						// photos.
						String folderInServerName = "/" + deviceLabel + videosFile + subFolderName + "/"
								+ videoFileName;

						// to get the count of unprotected videos

						if (!hashMapPathChecksums.containsKey(folderInServerName.toLowerCase())) {
							unprotectedVideosCount++;
						}
					} while (cursorVideos.moveToNext());

					edit.putString("videoscountnotprotected", String.valueOf(unprotectedVideosCount));
				}
				edit.commit();
				cursorVideos.close();
			}

			Cursor cursorMusic = UtilityBackupAll.getCursorForMusic(context.getApplicationContext());

			if (cursorMusic != null) {
				if (cursorMusic.getCount() == 0) {
					edit.putString("musiccountnotprotected", "0");
				} else {
					cursorMusic.moveToFirst();
					do {
						int indexFilePath = cursorMusic.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

						String filePath = cursorMusic.getString(indexFilePath);
						String musicFile = "/Music/";

						String localFileName = filePath.substring(filePath.lastIndexOf("/") + 1);

						// Music uses the last folder of the file path instead of the bucket name.
						// Example: /sdcard/Songs/Live/t.mp3 gives "/tab/music/live/t.mp3".
						String fileFolder = filePath.substring(0, filePath.lastIndexOf("/"));
						String fileFolderName = fileFolder.substring(fileFolder.lastIndexOf("/") + 1);

						// remote file path: /<device>/Music/<folder>/<file>
						String serverFile = "/" + deviceLabel + musicFile + fileFolderName + "/" + localFileName;

						// SIZE is read as a string so it can be compared as text with the map
						// value.
						String fileLengthOnLocal = cursorMusic
								.getString(cursorMusic.getColumnIndex(MediaStore.Audio.Media.SIZE));

						// A music file counts as protected only if it is on the server with the same size
						if (!hashMapPathChecksums.containsKey(serverFile.toLowerCase())
								|| !hashMapPathChecksums.get(serverFile.toLowerCase()).equals(fileLengthOnLocal)) {
							unprotectedMusicCount++;
						}
					} while (cursorMusic.moveToNext());

					edit.putString("musiccountnotprotected", String.valueOf(unprotectedMusicCount));
				}
				edit.commit();

				cursorMusic.close();
			}

			ArrayList<String> listNotProtectedFiles = new ArrayList<String>();
			int otherFilesCount = 0;
			// On API 11 and later, the other-files list comes from getAllFilesForDoc_BackupAll.
			// Older versions walk the storage directories.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				listNotProtectedFiles = UtilityBackupAll.getAllFilesForDoc_BackupAll(context);
			} else {
				String externalDir = "";
				Environment2.updateDevices();
				try {
					// With no secondary storage, the exception is printed and externalDir stays
					// "", so only the primary storage list is used.
					if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
						externalDir = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
				String internalDir = Environment.getExternalStorageDirectory().getAbsolutePath();

				if (!internalDir.equalsIgnoreCase("")) {
					listNotProtectedFiles = UtilityBackupAll.getAllFiles(new File(internalDir), context,
							Utility.getDeviceLabel(context));
				}

				// A mounted SD card replaces the list from the primary storage
				if (!externalDir.equals("")) {
					listNotProtectedFiles = UtilityBackupAll.getAllFiles(new File(externalDir), context,
							Utility.getDeviceLabel(context));
				}

			}

			for (int fileCount = 0; fileCount < listNotProtectedFiles.size(); fileCount++) {
				String filePath = listNotProtectedFiles.get(fileCount);

				String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

				String folder = filePath.substring(0, filePath.lastIndexOf("/"));

				// The local folder goes through getTrimedPath and is then put under /<label>/Other
				// Files before the lookup.
				folder = UtilityBackupAll.getTrimedPath(context, folder);

				folder = "/" + deviceLabel + "/Other Files" + folder;

				if (!hashMapPathChecksums.containsKey((folder + "/" + fileName).toLowerCase())) {
					otherFilesCount++;
				}
			}
			edit.putString("otherfilescountnotprotected", String.valueOf(otherFilesCount));
			// apply writes the other-files count in the background, unlike the commit calls above.
			edit.apply();

		} catch (ClientProtocolException e) {
			// ClientProtocolException is caught before IOException because it is a subclass of it,
			// which keeps its own message.
			errorMessage = getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			return errorMessage;
		} catch (final IOException e) {
			errorMessage = Utility.getNoInternetMessage(getApplicationContext());
			return errorMessage;
		} catch (Exception exception) {
			return null;
		} finally {
			try {
				// Errors from close are ignored, including the case where the request failed and
				// inputStream is still null.
				inputStream.close();
			} catch (Exception linkedException) {

			}
		}

		// Returns null when the counts were written.
		return errorMessage;
	}

	/**
	 * Posts a file search for the device's backup folders to the server.
	 * 
	 * @return the response stream, unzipped if the server sent it gzipped
	 */
	private InputStream requestRemoteFiles(String connectToURL, String user, String pass, String replicaidtype,
			String searchType) throws IOException

	{
		String deviceLabel = Utility.getDeviceLabel(getApplicationContext());
		DataOutputStream outputStream;
		InputStream responseData = null;
		URL url;

		String postBody = "";

		try {
			// The form body has the credentials, the search key, no_meta_info=yes and one p per
			// folder, each URL-encoded as UTF-8. Example with label "Tab":
			// "&p=%2FTab%2FOther+Files%2F".
			postBody = "uid=" + URLEncoder.encode(user, "UTF-8");
			postBody += "&pwd=" + URLEncoder.encode(pass, "UTF-8");
			postBody += "&searchkey=" + URLEncoder.encode(searchType, "UTF-8");
			postBody += "&no_meta_info=" + URLEncoder.encode("yes", "UTF-8");
			postBody += "&p=" + URLEncoder.encode("/" + deviceLabel + "/Photos/", "UTF-8");
			postBody += "&p=" + URLEncoder.encode("/" + deviceLabel + "/Videos/", "UTF-8");
			postBody += "&p=" + URLEncoder.encode("/" + deviceLabel + "/Music/", "UTF-8");
			postBody += "&p=" + URLEncoder.encode("/" + deviceLabel + "/Apps/", "UTF-8");
			postBody += "&p=" + URLEncoder.encode("/" + deviceLabel + "/Other Files/", "UTF-8");

			url = new URL(connectToURL);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				// The socket factory comes from Utility.createPingSocketFactory. The IOException
				// thrown for its setup errors is inside the outer try, so the caller gets the
				// no-internet message instead of the certificate one.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
					| KeyManagementException e1) {
				String exceptoinMsg = getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception);
				throw new IOException(exceptoinMsg);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Whether the stream is wrapped is decided by the Content-Encoding the server returns,
			// not by this request header alone.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			outputStream = new DataOutputStream(conn.getOutputStream());
			outputStream.writeBytes(postBody);
			outputStream.flush();

			// The whole body is written and closed before the response is read.
			outputStream.close();
			String encoding;
			// An HTTP error status makes getInputStream throw, which also ends up as the
			// no-internet IOException.
			InputStream instream = conn.getInputStream();
			encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				responseData = new GZIPInputStream(instream);
			} else {
				responseData = instream;
			}

		} catch (ClientProtocolException exception) {
			// Rethrown with the same message, so countUnprotectedItems can still tell a protocol
			// error from a connection error.
			throw new ClientProtocolException(exception.getMessage());
		} catch (IOException exception) {
			String noConnectionMsg = Utility.getNoInternetMessage(getApplicationContext());

			throw new IOException(noConnectionMsg);
		}
		// The caller owns the returned stream and must close it. countUnprotectedItems does so in
		// its finally block.
		return responseData;
	}

	/**
	 * Foreground info for the upload notification.
	 */
	private ForegroundInfo createForegroundInfo() {
		// With BuildFlags enabled, the notification is posted with the data-sync foreground
		// service type; otherwise no type is given. Both use the id that finishBackupRun cancels.
		if (BuildFlags.INSTANCE.isEnabled()) {
			return new ForegroundInfo(3456789,
					BackupNotificationManager.getInstance().getCurrentNotification(),
					android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			return new ForegroundInfo(3456789,
					BackupNotificationManager.getInstance().getCurrentNotification());
		}
	}

	public void updateScheduleStatus() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = preferences.edit();
		// Only a schedule in the "started" state can move to "finished", and only once the
		// backup-all set is empty.
		String status = preferences.getString("schedulestatus", "");
		Set<String> backupAllQueueSet = new HashSet<String>();

		int leftItems = 0;
		if (status.equalsIgnoreCase("started")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				// The set returned by getStringSet is only read for its size here, never modified.
				backupAllQueueSet = preferences.getStringSet("backupAllSet", backupAllQueueSet);
			} else {

				backupAllQueueSet = UtilityBackupAll.getBackupSet();

			}

			leftItems = backupAllQueueSet.size();

			// Example: an empty set gives 0 left items and writes "finished" at once with commit.
			// One remaining category keeps the status at "started".
			if (leftItems <= 0) {
				editor.putString("schedulestatus", "finished");
				editor.commit();
			}
		}
	}

	@Override
	public Result doWork() {

		// The fields the callbacks use are filled here, so the callbacks rely on doWork having run
		// first in this worker.
		uploadManager = BackupNotificationManager.getInstance();
		appPreferences = AppPreferences.getPreferences();
		backupManager = BackupNotificationManager.getInstance();
		appPrefEditor = appPreferences.edit();

		Logger.log(getApplicationContext(), "FileUploadWorkManager -> doWork() called");
		// -1 when the key is missing matches no branch, so the work simply succeeds.
		int uploadingCategoryType = getInputData().getInt("uploadingCategoryType", -1);

		if (uploadingCategoryType == 0) {

			// Contacts (0), calendar (1), call log (3) and SMS (2) share one pattern: skip on the
			// low-battery flag, a full quota or no network, and run only when the category in
			// progress equals the requested one, clearing its progress flag first.
			if (!isBatteryLow(getApplicationContext())
					&& !isQuotaFull(getApplicationContext())) {
				if (Utility.isNetworkAvailable(getApplicationContext())) {
					// Go on only if this category is the one in progress
					if (UtilityBackupAll.getBackupInProgressCategory(getApplicationContext(), uploadingCategoryType) == 0) {
						appPrefEditor.putBoolean("backupProgressContact", false);
						appPrefEditor.apply();
						final ContactBackup contactBackup = new ContactBackup(getApplicationContext());
						contactBackup.startBackup(getApplicationContext());
						// The backup runs inside this worker. Returning right after it avoids
						// reaching the file branch.
						return Result.success();
					}
				}
			}
		} else if (uploadingCategoryType == 1) {

			if (!isBatteryLow(getApplicationContext())
					&& !isQuotaFull(getApplicationContext())) {
				if (Utility.isNetworkAvailable(getApplicationContext())
				) {
					// Go on only if this category is the one in progress
					if (UtilityBackupAll.getBackupInProgressCategory(getApplicationContext(), uploadingCategoryType) == 1) {
						appPrefEditor.putBoolean("backupProgressCalendar", false);
						appPrefEditor.apply();
						final CalendarBackupService calendarBackup = new CalendarBackupService(getApplicationContext());
						calendarBackup.startBackup(getApplicationContext());
						return Result.success();
					}
				}
			}
		} else if (uploadingCategoryType == 3) {

			if (!isBatteryLow(getApplicationContext())
					&& !isQuotaFull(getApplicationContext())) {
				if (Utility.isNetworkAvailable(getApplicationContext())
				) {
					// Go on only if this category is the one in progress
					if (UtilityBackupAll.getBackupInProgressCategory(getApplicationContext(), uploadingCategoryType) == 3) {
						appPrefEditor.putBoolean("backupProgressCalllog", false);
						appPrefEditor.apply();
						final CallLogBackup callLogBackup = new CallLogBackup(getApplicationContext());
						callLogBackup.startBackup(getApplicationContext());
						return Result.success();
					}
				}
			}
		} else if (uploadingCategoryType == 2) {

			if (!isBatteryLow(getApplicationContext())
					&& !isQuotaFull(getApplicationContext())) {
				if (Utility.isNetworkAvailable(getApplicationContext())
				) {
					// Go on only if this category is the one in progress
					if (UtilityBackupAll.getBackupInProgressCategory(getApplicationContext(), uploadingCategoryType) == 2) {
						appPrefEditor.putBoolean("backupProgressSms", false);
						appPrefEditor.apply();
						final SmsBackupTask smsBackupTask = new SmsBackupTask(getApplicationContext());
						smsBackupTask.startBackup(getApplicationContext());
						return Result.success();
					}
				}
			}
		} else if (uploadingCategoryType == 121) { // For files

			// File uploads ignore the battery flag and check only the quota and the network.
			if (!isQuotaFull(getApplicationContext())) {
				if (Utility.isNetworkAvailable(getApplicationContext())
				) {
					sourcePath = getInputData().getString("filepath");
					destPath = getInputData().getString("destpath");

					// setForegroundAsync is started from a separate thread and not awaited, so the
					// upload can begin before the work is in the foreground.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								setForegroundAsync(createForegroundInfo());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					// startUpload blocks until the upload handler returns. Only after that is the
					// next upload service started, and only while uploads may go on (Wi-Fi, or a
					// network with cellular data on): a file paused without them is back in the
					// queue, and the network receiver resumes the queue (startBackgroundTransfer).
					startUpload(getApplicationContext(), sourcePath, destPath);
					if (Utility.isWifiConnected(getApplicationContext()) || Utility.isNetworkAvailable(getApplicationContext())
							&& Utility.isMobileDataUpload(getApplicationContext()))
						UtilityWorkManager.startUploadServiceOnSuccess(getApplicationContext());
				}
			}
		}

		// Skipped work and finished uploads both report success, so WorkManager never retries this
		// work. A failed file goes back to the queue rows through onUploadFailed.
		return Result.success();
	}

	private boolean isBatteryLow(Context context) {
		SharedPreferences appprefern = AppPreferences.getPreferences();

		// Reads a stored flag and does not query the battery, so other code has to keep the flag
		// current.
		if (appprefern.getBoolean("isBatteryLow", false)) {
			return true;
		}
		return false;
	}

	private void startUpload(Context context, String path, String destPath) {
		Logger.log(getApplicationContext(), "FileUploadWorkManager -> initiate() Path :: " + path);

		// Counts the waiting rows before the handler starts, for the notification check below.
		pendingCount = Utility.getRecordCountByPath(context.getApplicationContext(), "0");

		UploadEntry t = uploadStates.get(path);
		// An existing entry is reused, so work that replaces earlier work for the same path keeps
		// that entry's last progress.
		if (t == null) {
			uploadStates.put(path, new UploadEntry(0, "new"));
		}
		if (pendingCount != 0) {
			if (progress != 0) {
				uploadManager.showCompletedUploads(context.getApplicationContext(), pendingCount, progress);
			}
		}
		// Has to come after the put, because setUploadStatus ignores paths that are not in the
		// map.
		setUploadStatus(path, "started");

		FileUploadHandler fileUploadHandler = new FileUploadHandler(path, getApplicationContext(), uploadManager, this);
		// Blocks this worker thread until the handler returns, which is why doWork can queue the
		// next upload right after.
		uploadTaskResult = fileUploadHandler.startUploadProcess();
	}

	@SuppressLint("NewApi")
	synchronized void onUploadFailed(String path, String filename, String final_result_value, HashMap<String, String> uploadResult, boolean processNext) {

		String uploadPath = "";
		// uploadPath stays "" when there is no result map, and finishBackupRun then skips its
		// notification and stats steps.
		if (uploadResult != null) {
			uploadPath = uploadResult.get("uploadpath");
		}
		// When processNext is false, the row is set back to "0" with the current time, so it is
		// waiting again. When it is true, the row is left as it is.
		if (processNext == false) {
			SharedPreferences appPrefs = AppPreferences.getPreferences();
			SharedPreferences.Editor edit = appPrefs.edit();
			String current_time = Utility.getCurrentTimeMillis().toString();
			Utility.updateRecordWithDetails(getApplicationContext(), filename, "0", current_time, uploadPath);

		}
		setUploadStatus(filename, "failed");
		removeFromQueue(filename);
		// Example: if the failed row was reset to "0", it counts here, so pending is at least 1
		// and the run stays open. With processNext true and no other waiting row, pending is 0 and
		// the run finishes.
		int pending = Utility.getRecordCountByPath(getApplicationContext(), "0");
		if (pending == 0) {
			// The static flag makes sure only the first worker that sees 0 pending runs
			// finishBackupRun.
			if (!finishedNotified) {
				finishedNotified = true;
				finishBackupRun(uploadPath);
			}
		}
	}

	/**
	 * Updates the upload counters after a file was uploaded and finishes the
	 * backup run when nothing is pending any more.
	 *
	 * @param filename           queue key of the uploaded file
	 * @param final_result_value server path of the uploaded file
	 */
	@SuppressLint("NewApi")
	synchronized void onUploadSucceeded(String path, String filename, String final_result_value) {

		// Any exception, for example from parsing a non-numeric count, ends the method silently,
		// and the steps after it are skipped.
		try {
			String deviceLabel = Utility.getDeviceLabel(getApplicationContext());

			SharedPreferences appPrefs = AppPreferences.getPreferences();
			SharedPreferences.Editor edit = appPrefs.edit();

			SharedPreferences myPref = getApplicationContext()
					.getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = myPref.edit();

			// upload_filecount and uploadsuccess_count each grow by one per success.
			// reportUploadStats sends uploadsuccess_count and then resets it.
			int savedFileCount = appPrefs.getInt("upload_filecount", 0);

			savedFileCount = savedFileCount + 1;

			edit.putInt("upload_filecount", savedFileCount);
			edit.apply();

			int successFileCount = appPrefs.getInt("uploadsuccess_count", 0);
			successFileCount = successFileCount + 1;

			edit.putInt("uploadsuccess_count", successFileCount);
			edit.apply();

			// The top folder of the server path picks which unprotected count drops by one, never
			// below zero. Example: "/Tab/Music/Live/t.mp3" with "3" stored writes "2".
			if (final_result_value.startsWith("/" + deviceLabel + "/Photos/")) {
				String photoscountnotprotected = myPref.getString("photoscountnotprotected", "0");

				int photosNotProtected = Integer.parseInt(photoscountnotprotected);
				if (photosNotProtected != 0) {
					photosNotProtected = photosNotProtected - 1;
				}

				editor.putString("photoscountnotprotected", String.valueOf(photosNotProtected));
				editor.apply();
			} else if (final_result_value.startsWith("/" + deviceLabel + "/Videos/")) {
				String videoscountnotprotected = myPref.getString("videoscountnotprotected", "0");
				int videoNotProtected = Integer.parseInt(videoscountnotprotected);
				if (videoNotProtected != 0) {
					videoNotProtected = videoNotProtected - 1;
				}
				editor.putString("videoscountnotprotected", String.valueOf(videoNotProtected));
				editor.apply();
			} else if (final_result_value.startsWith("/" + deviceLabel + "/Music/")) {
				String musiccountnotprotected = myPref.getString("musiccountnotprotected", "0");
				int musicNotProtected = Integer.parseInt(musiccountnotprotected);
				if (musicNotProtected != 0) {
					musicNotProtected = musicNotProtected - 1;
				}
				editor.putString("musiccountnotprotected", String.valueOf(musicNotProtected));
				editor.apply();
			} else if (final_result_value.startsWith("/" + deviceLabel + "/Other Files/")) {
				String otherfilescountnotprotected = myPref.getString("otherfilescountnotprotected", "0");
				int otherFilesNotProtected = Integer.parseInt(otherfilescountnotprotected);
				if (otherFilesNotProtected != 0) {
					otherFilesNotProtected = otherFilesNotProtected - 1;
				}
				editor.putString("otherfilescountnotprotected", String.valueOf(otherFilesNotProtected));
				editor.apply();

			}

			// The finish check and queue cleanup run only while no backup is running. Otherwise
			// the entry stays in uploadStates.
			if (Utility.isBackupRunning() == false) {
				pendingCount = Utility.getRecordCountByPath(getApplicationContext(), "0"); // check is there any pending

				if (pendingCount == 0) {
					if (!finishedNotified) {
						Log.e("FileUpload on success", "showFinishedNotification 1 =   true");
						finishedNotified = true;
						finishBackupRun(final_result_value);
					}
				}

				// The status is written and then the entry removed, so getUploadStatus returns
				// "not in queue" either way. pendingCount is only lowered locally.
				setUploadStatus(filename, "not in queue");
				if (pendingCount > 0) {

					pendingCount = pendingCount - 1;
				}
				removeFromQueue(filename);
			}
			// If the stored FILE_PATH is this file, the saved file credentials are replaced with
			// empty values.
			if (appPreferences.contains("FILE_PATH")) {
				String sourcePath = appPreferences.getString("FILE_PATH", "");
				if (sourcePath.equalsIgnoreCase(filename)) {

					Utility.saveFileCredentials(getApplicationContext(), "", "", "");

				}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Records a successful upload, broadcasts the upload result and refreshes the
	 * progress.
	 * 
	 * @param path         file path that was passed into the task
	 * @param progress_val upload progress
	 * @param action_key   upload result, e.g. "SUCCESS"
	 * @param final_result server path of the uploaded file
	 */
	synchronized void sendUploadResult(String path, int progress_val, String action_key, String final_result,
			String resName, String lmd, String size) {

		Intent intent = new Intent("com.dordero.android.ibackup.upload.MyUploadQueue");

		// Only a SUCCESS with a non-empty server path marks the row and fills the full set of
		// extras. Any other result sends just the path, progress and result.
		if (final_result != null && !final_result.equals("") && action_key.equalsIgnoreCase("SUCCESS")) {

			String current_time = Utility.getCurrentTimeMillis().toString();

			// reportCurrentProgress counts rows marked "1" as done, so this update has to come
			// before that call.
			Utility.updateRecordWithDetails(getApplicationContext(), path, "1", current_time, final_result);

			intent.putExtra("path", path);
			intent.putExtra("progress", progress_val);
			intent.putExtra("uploadresult", action_key);
			intent.putExtra("uploadpath", final_result);
			intent.putExtra("resname", resName);
			intent.putExtra("ver", "1");
			intent.putExtra("lmd", lmd);
			intent.putExtra("size", size);
			intent.putExtra("thumb", "n");
			intent.putExtra("attrib_star", "0");
			intent.putExtra("restype", "1");
			intent.putExtra("attrib_desc", "0");
			intent.putExtra("share", "-");
			intent.putExtra("capture_date", "0");
			intent.putExtra("save_time", "0");
			intent.putExtra("selectedDrivePath", final_result);
			intent.putExtra("isSyncFile", "0");
		} else {
			intent.putExtra("path", path);
			intent.putExtra("progress", progress_val);
			intent.putExtra("uploadresult", action_key);
		}
		// Runs for every result, so the labels and notification also refresh after failures.
		reportCurrentProgress();

		Utility.sendAdapterUpdate(getApplicationContext());
		// The broadcast goes out last, after the row and the counts are updated.
		Utility.sendUploadBroadcast(getApplicationContext(), intent);
	}

	/**
	 * Stores the progress of a queued upload.
	 * 
	 * @param path
	 * @param progress
	 */
	synchronized void setUploadProgress(String path, Integer progress) {

		UploadEntry t = uploadStates.get(path);

		// Progress for a path that is not in uploadStates is dropped.
		if (t != null) {

			t.setNumber(progress);
		}
	}

}
