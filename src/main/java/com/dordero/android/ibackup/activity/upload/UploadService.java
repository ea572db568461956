/*
 * Runs the file upload queue as an IntentService. Each onHandleIntent pass pulls file details from
 * the upload table through Utility. Each file must pass a login check, a quota check and
 * storage-permission, network, battery and SD card checks before it is handed to an UploadHandler
 * on a four-thread pool. While it runs, the file is recorded in uploadTaskMap, runningThreads and
 * runningTaskPaths, and its table row is marked "2". Handlers report back through setProgress,
 * sendBroadCastForProgressUpdate, onSuccess and onFailure, which clear that state, update
 * preference counters and call startService again so the queue keeps moving. Receivers for
 * storage, connectivity and battery changes pause running handlers or restart the service, and
 * showNotification runs the completion steps once no rows with status "0" and no handlers remain.
 */
package com.dordero.android.ibackup.activity.upload;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.UploadSummary;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * Upload handlers call back from pool threads while onHandleIntent runs on the IntentService
 * worker thread and receivers run on the main thread. The methods that touch shared counters and
 * the task map are therefore synchronized on this instance.
 */
public final class UploadService extends IntentService {

	/**
	 * Status strings stored in each UploadEntity; NOT_IN_QUEUE is also what
	 * getDownloadStatusForPath returns for a path that has no entity.
	 */
	static final String NOT_IN_QUEUE = "not in queue";
	static final String FAILED = "failed";
	static final String FINISHED = "finished";
	static final String STARTED = "started";
	static final String NEW = "new";
	/**
	 * Local file path to its progress and status; an entry exists from the time a file is queued
	 * or dispatched until removeFromQueue drops it.
	 */
	private ConcurrentHashMap<String, UploadEntity> uploadTaskMap = new ConcurrentHashMap<String, UploadEntity>();
	/**
	 * Local file path to the handler uploading it. The map comes from Utility in onCreate and is
	 * stored back there in onDestroy, so code outside this service sees the same handlers.
	 */
	private ConcurrentHashMap<String, UploadHandler> runningThreads;
	private HttpClient httpClient;
	private HttpPost postRequest;
	private HttpPut putRequest;
	private SDStateChangeReceiver stateChangeReceiver;
	private BatteryChangeReceiver batteryChangeReceiver;
	private NetworkChangeReceiver networkChangeReceiver;
	private IntentFilter sdcardIntentFilter;
	private IntentFilter batteryIntentFilter;
	private IntentFilter networkIntentFilter;
	private IntentFilter uploadIntentFilter;
	private SharedPreferences settings = null;
	/**
	 * Set while initiate dispatches a file and cleared after dispatch, on completion, on removal
	 * and on pause.
	 */
	boolean isSomeAsyncTaskRunning = false;
	private boolean isInternetAvailable = true;
	boolean showFinishedNotification = false;
	/**
	 * File path most recently passed to initiate, used to choose the tap target of a completion
	 * notification when no other path is given.
	 */
	String pathForNotification = "";
	private String PAUSE_REASON_ENABLE_CELLULAR = "";
	private String PAUSE_REASON_NETWORK = "";
	private String PAUSE_REASON_BATTERY = "";
	/**
	 * Pause flags written by networkCheck, batteryCheck, sdcardCheck and the broadcast receivers;
	 * initiate returns without dispatching while the one it just refreshed is true.
	 */
	private boolean pauseUpload = false;
	private boolean batterypauseUpload = false;
	private boolean sdcardpauseUpload = false;
	private String path = "";
	/**
	 * Pending count last announced by sendBroadcastToBackupAll, kept so the UI update broadcast
	 * goes out only when the count changes.
	 */
	private int templeft = 0;
	/**
	 * totalCount is refreshed from Utility.getUploadCount; totalCount_temp keeps its last nonzero
	 * value, so it is not lost when the count drops to 0 at the end of a run.
	 */
	private int totalCount = 0;
	private int totalCount_temp = 0;
	/**
	 * Last count of upload rows with status "0", as read from Utility.getFilesForUploadCount.
	 */
	private int uploadFileCount = 0;
	private int TotalUploadedFileCount = 0;
	private NotificationHelper mNotificationHelper = null;
	private NotificationHelper mNotificationHelper_networkchange = null;
	public ArrayList<String> runningTaskPaths = null;
	ExecutorService executorService = null;
	/**
	 * Static, so it is shared with any other instance; onHandleIntent stops dispatching while it
	 * is 4 or more, matching the pool size.
	 */
	public static int numberOfThreadsRunning;
	private UploadCountReceiver uploadCountReceiver;
	private OtherFilesBackupReceiver oOtherfilesBackupReceiver;
	/**
	 * Set by permissionCheck when external storage cannot be read; it makes onHandleIntent stop
	 * dispatching and clear the upload table.
	 */
	private boolean permissionDenied = false;

	public UploadService() {
		super("UploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Receivers are registered before anything else; the battery one can fire at once because
		// the battery broadcast is sticky.
		registerMyReceivers();
		// Clears what Utility holds and reads it back, so this instance starts from whatever map
		// Utility supplies after the reset.
		Utility.setRunningThreads(null);
		runningThreads = Utility.getRunningThreads();
		runningTaskPaths = new ArrayList<String>();
		numberOfThreadsRunning = 0;
		// 4 concurrent upload threads will be running
		executorService = Executors.newFixedThreadPool(4);
		settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		// To identify service is running
		SharedPreferences.Editor editor = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit();
		// The flag is written as false on every creation, whatever value an earlier instance left
		// behind.
		editor.putBoolean("uploadtaskrunning", false);
		editor.commit();
		// Resumes a contacts, calendar, SMS or call log backup recorded under "currentbackup" if
		// its progress flag is not set.
		shutDownCaseForOthers();
		// Pause reasons are loaded once here and reused by the checks and receivers when they post
		// notifications.
		PAUSE_REASON_ENABLE_CELLULAR = getResources().getString(R.string.wifi_disconnected_cellular_data);
		PAUSE_REASON_NETWORK = getResources().getString(R.string.internet_connection_not_available);
		PAUSE_REASON_BATTERY = getResources().getString(R.string.low_battery_charge_to_continue);
		mNotificationHelper = new NotificationHelper();
		mNotificationHelper_networkchange = new NotificationHelper();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Gives bound clients an UploadBinder holding this instance, so they can call the
		// package-level methods directly.
		return new UploadBinder<UploadService>(this);
	}

	@Override
	protected void onHandleIntent(Intent arg0) {
		try {
			HashMap<String, String> filePathDetails = Utility
					.getNextUploadFilePathDetails(getApplicationContext());
			// The loop ends only when Utility has no next file details or a permission denial
			// stops it.
			while (filePathDetails != null) {
				// If four threads are running, wait here until any of the
				// thread completes. (Wait is implemented using busy waiting.)
				if (numberOfThreadsRunning >= 4) {
					filePathDetails = Utility
							.getNextUploadFilePathDetails(getApplicationContext());
					continue;
				}
				// initiate can return without dispatching, for example while a pause flag is set;
				// the loop then simply fetches the next details.
				initiate(filePathDetails);
				if (permissionDenied) {
					break;
				} else {
					filePathDetails = Utility
							.getNextUploadFilePathDetails(getApplicationContext());
				}
			}
			// On denial, the whole upload table is cleared, running handlers are cancelled and the
			// backup-all preference set is updated, so nothing is retried without permission.
			if (permissionDenied) {
				Utility.removeUploadTable(getApplicationContext());
				removeTaskWithPermissionDenied();
				UtilityBackupAll
						.removefromPrefSetPermissionDenied(getApplicationContext());
			}
			// With handlers still registered, this thread spins until the map is empty and
			// returns, so the restart below runs only when nothing was running at this point.
			if (runningThreads != null && runningThreads.size() > 0) {
				while (runningThreads != null) {
					if (runningThreads.size() <= 0) {
						return;
					}
				}
				return;
			}
			int pendingCount = Utility
					.getUploadCount(getApplicationContext());
			// Rows are passed through changeUploadStatus_2to0 and the service is started again so
			// a new pass can pick up what is still counted.
			if (pendingCount > 0) {
				Utility.changeUploadStatus_2to0(getApplicationContext());
				startService(new Intent(getApplicationContext(),
						UploadService.class));
			}
		} catch (Exception ex) {
			// Any exception ends this pass quietly; the next startService call begins a fresh one.
			return;
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Receivers go first so no broadcast restarts or pauses uploads while the service
			// shuts down.
			unregisterMyReceivers();
			showFinishedNotification = false;
			mNotificationHelper = null;
			// Hands the handler map back to Utility, where a later instance's onCreate resets it.
			Utility.setRunningThreads(runningThreads);
			if (executorService != null) {
				// shutdown accepts no new tasks but lets already submitted uploads run to the end.
				executorService.shutdown();
			}
			super.onDestroy();
		} catch (Exception ex) {
			// Not much to do.
		}
	}

	/**
	 * Dispatches one file. Nothing happens unless the user is logged in and "isquotafull" is
	 * "false". Each gate check refreshes its own flag and returns early when blocked. A file that
	 * passes is marked STARTED, given a handler on the pool unless one is already registered for
	 * its path, and its table row is set to "2" with its destination path.
	 */
	private synchronized void initiate(
			HashMap<String, String> filePathDetails) {
		if (Utility.isLogin(getApplicationContext())) {
			String isQuotaFull = getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE).getString("isquotafull", "false");
			// Refreshed on every call; totalCount_temp copies it only when positive.
			totalCount = Utility.getUploadCount(getApplicationContext());
			// To maintain backupcount
			if (totalCount > 0) {
				totalCount_temp = totalCount;
			}

			// Only the exact text "false", in any letter case, allows uploads, so a missing
			// preference counts as not full.
			if (filePathDetails != null
					&& isQuotaFull.equalsIgnoreCase("false")) {
				String filePath = filePathDetails.get("filepath");
				String destPath = filePathDetails.get("destpath");
				if (filePath.equals("")) {
					return;
				} else {
					// Set before permissionCheck so that a denial notification can point at this
					// file.
					pathForNotification = filePath;

					// The checks run in the order permission, network, battery, storage. The first
					// one that blocks returns, so later checks are skipped and their flags keep
					// earlier values.
					permissionCheck();
					if (permissionDenied) {
						return;
					}
					networkCheck();
					if (pauseUpload) {
						return;
					}

					batteryCheck();
					if (batterypauseUpload) {
						return;
					}

					sdcardCheck();
					if (sdcardpauseUpload) {
						return;
					}

					// The count of rows with status "0" feeds the progress notification below.
					uploadFileCount = Utility.getFilesForUploadCount(
							getApplicationContext(), "0");
					// This will have upload entity for files that are in queue
					// and only one such object by key.
					UploadEntity entity = uploadTaskMap.get(filePath);
					// Only an absent entity is created, so an entry made by addTaskWithPath keeps
					// its progress.
					if (entity == null) {
						uploadTaskMap.put(filePath, new UploadEntity(0,
								NEW));
					}
					try {
						// May mark the current backup-all category as in progress when the first
						// running path belongs to it.
						shutDownCase();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (uploadFileCount != 0) {
						mNotificationHelper.totalRequestUpdate(getApplicationContext(),uploadFileCount,totalCount);
					}
					// The status is set even when a handler already exists, so repeated details
					// for a running file only refresh its status.
					updateStatus(filePath, STARTED);
					isSomeAsyncTaskRunning = true;

					// At most one handler per path; a second dispatch of the same file starts
					// nothing new.
					if (!runningThreads.containsKey(filePath)) {
						UploadHandler uploadThread = new UploadHandler(
								filePath, UploadService.this, mNotificationHelper);
						uploadThread.setPriority(Thread.MAX_PRIORITY);
						// Save the thread that will upload this file.
						if (runningThreads != null) {
							runningThreads.put(filePath, uploadThread);
						}
						// Marking the row "2" with its destination path records that the file was
						// handed to a handler; rows still at "0" are the ones counted as waiting.
						Utility.changeUploadStatus(getApplicationContext(),filePath,"2",destPath);
						try {

							if (!runningTaskPaths.contains(filePath)) {
								runningTaskPaths.add(filePath);
							}
							// The counter is raised only after execute succeeds; onFailure lowers
							// it again when the upload ends in failure.
							executorService.execute(uploadThread);
							increment_noOfThreadsRunning();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					isSomeAsyncTaskRunning = false;

				}
			}
		}

	}

	synchronized void setProgress(String key, Integer value) {
		// Progress for a path whose entity was already removed, for example after cancellation, is
		// dropped.
		UploadEntity entity = uploadTaskMap.get(key);
		if (entity != null) {
			entity.setProgress(value);
		}
	}

	/**
	 * Called by a handler after a file is uploaded. It updates the counters, drops the file from
	 * every tracking structure and, if the user is still logged in, either runs the completion
	 * steps or starts the service for the next file. Any exception, including a non-numeric stored
	 * count, ends it silently.
	 */
	synchronized void onSuccess(String result, String key, String uploadpath) {
		try {
			String device_Id = Utility.getdeviceModel_deviceId(getApplicationContext());
			int countLeft = 0;
			SharedPreferences pref = getApplicationContext().getSharedPreferences(
							"IBackupPrefFile", Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			SharedPreferences pref_backup = getApplicationContext()
					.getSharedPreferences(
							Utility.getPreferenceNameWithUsername(getApplicationContext()),
							Context.MODE_PRIVATE);
			Editor editor_backup = pref_backup.edit();

			// upload_filecount feeds the finished notification, which resets it;
			// uploadsuccess_count feeds the summary, which resets it in sendSummary.
			editor.putInt("upload_filecount",
					(pref.getInt("upload_filecount", 0) + 1));
			editor.commit();
			editor.putInt("uploadsuccess_count",
					(pref.getInt("uploadsuccess_count", 0) + 1));
			editor.commit();
			// The server path prefix picks which "not protected" count to lower. For device id D,
			// "/D/Videos/Camera/a.mp4" lowers "videoscountnotprotected" from "3" to "2"; a stored
			// "0" stays "0".
			if (uploadpath.startsWith("/"+device_Id+"/Photos/")) {
				String photoscountnotprotected = pref_backup.getString("photoscountnotprotected","0");
				countLeft = Integer.parseInt(photoscountnotprotected);
				if (countLeft != 0) {
					countLeft--;
				}
				editor_backup
						.putString("photoscountnotprotected", countLeft + "");
				editor_backup.commit();

			}else if (uploadpath.startsWith("/"+device_Id+"/Videos/")) {
				String photoscountnotprotected = pref_backup.getString("videoscountnotprotected","0");
				countLeft = Integer.parseInt(photoscountnotprotected);
				if (countLeft != 0) {
					countLeft--;
				}
				editor_backup
						.putString("videoscountnotprotected", countLeft + "");
				editor_backup.commit();

			}else if (uploadpath.startsWith("/"+device_Id+"/Music/")) {
				String photoscountnotprotected = pref_backup.getString("musiccountnotprotected","0");
				countLeft = Integer.parseInt(photoscountnotprotected);
				if (countLeft != 0) {
					countLeft--;
				}
				editor_backup
						.putString("musiccountnotprotected", countLeft + "");
				editor_backup.commit();

			}else if (uploadpath.startsWith("/"+device_Id+"/Other Files/")) {
				String photoscountnotprotected = pref_backup.getString("otherfilescountnotprotected","0");
				countLeft = Integer.parseInt(photoscountnotprotected);
				if (countLeft != 0) {
					countLeft--;
				}
				editor_backup.putString("otherfilescountnotprotected", countLeft + "");
				editor_backup.commit();

			}
			// The handler is forgotten before the completion check below, so an upload that was
			// the last one in flight sees an empty map.
			if (runningThreads != null) {
				if (runningThreads.containsKey(key)) {
					runningThreads.remove(key);
				}
			}
			isSomeAsyncTaskRunning = false;
			// remove the path
			if (runningTaskPaths.contains(key)) {
				runningTaskPaths.remove(key);
			}
			// After logout the queue work is skipped, and the entity stays in uploadTaskMap.
			if (!Utility.getLogout()) {
				uploadFileCount = Utility.getFilesForUploadCount(
						getApplicationContext(), "0");
				// The completion steps run only when no rows with status "0" remain and no handler
				// is registered, so they happen once, for the upload that finishes last.
				if (uploadFileCount == 0) {
					if (runningThreads == null) {
						showNotification(uploadpath);
					}
					if (runningThreads != null
							&& runningThreads.size() == 0) {
						showNotification(uploadpath);
					}
				}
				updateStatus(key, NOT_IN_QUEUE);
				if (uploadFileCount > 0) {
					uploadFileCount = uploadFileCount - 1;
				}
				removeFromQueue(key);

				// Continue to upload the next file
				startService(new Intent(getApplicationContext(),
						UploadService.class));

			}
			// Resume data is cleared only when it was stored for this same file, ignoring letter
			// case.
			if (settings.contains("FILE_PATH")) {
				String tempPath = settings.getString("FILE_PATH", "");
				if (tempPath.equalsIgnoreCase(key)) {
					Utility.setFileResumable(getApplicationContext(), "", "",
							"");
				}
			}
		} catch (Exception e) {
			// Not much to do.
		}
	}

	/**
	 * Runs the completion steps in order: replace the progress notification with a finished one,
	 * send the summary, advance the backup-all chain, refresh the queue screen and update the
	 * schedule status. Nothing runs after logout, and any exception stops the remaining steps.
	 */
	private void showNotification(String drivePath) {
		try {
			if (!Utility.getLogout()) {
				showFinishedNotification = false;
				UtilityBackupAll.setgotonext(false);
				mNotificationHelper.completed(getApplicationContext());

				// Cancel the existing upload notification
				NotificationManager mNotifyMgr = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
				// Cancels the notification id that showNotificationWhenUploadFinished posts again
				// right after, so the finished text replaces the progress one.
				mNotifyMgr.cancel(345678);
				// Set the notification on finish
				showNotificationWhenUploadFinished(uploadFileCount,totalCount_temp, drivePath);
				// Send Summary
				try {
					// A summary failure is only printed, so the backup-all broadcast and the later
					// steps still run.
					sendSummary();
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendBroadcastToBackupAll(uploadFileCount, "completed");
				// Updating MyUploadQueueActivity if opened
				updateMyQueueAdapter();
				setScheduleStatus();

			}
		} catch (Exception e) {
			// Not much to do.
		}
	}

	/**
	 * Called by a handler when an upload fails or is cancelled. A cancelled upload skips the retry
	 * bookkeeping; otherwise the file is retried up to a limit. Either way the file is untracked,
	 * the thread counter is lowered and the service is restarted.
	 */
	synchronized void onFailure(String result, String key, String errmsg,
			HashMap<String, String> filePathDetails, boolean isCancelled) {

		String uploadpath = "";

		// Without details the destination path stays empty, and the retry row and any completion
		// notification use "".
		if (filePathDetails != null) {
			uploadpath = filePathDetails.get("uploadpath");
		}

		if (!isCancelled) {
			SharedPreferences pref = getApplicationContext().getSharedPreferences(
					"IBackupPrefFile", Context.MODE_PRIVATE);
			Editor edit = pref.edit();
			// The retry count is stored under the file path with a default of 1. First failure: 1
			// becomes 2 and the row goes back to "0". Second failure: 2 becomes 3. Third failure:
			// the key and the row are removed and "uploadfail_count" goes up.
			int failcount = pref.getInt(key, 1);
			if (failcount < 3) {
				edit.putInt(key, failcount + 1);
				Utility.UpdateFileDetailsInUploadTable(getApplicationContext(),
						key,
						"0",
						Utility.getCurrentTimeinlong().toString(),
						uploadpath
				);
			} else {

				edit.remove(key);
				Utility.removeFileFromUploadTable(getApplicationContext(), key);
				edit.putInt("uploadfail_count", (pref.getInt("uploadfail_count",0) + 1));
			}
			edit.commit();

		}
		// Clear the cached handler thread instance for this file path.

		isSomeAsyncTaskRunning = false;
		// remove the path
		if (runningTaskPaths.contains(key)) {
			runningTaskPaths.remove(key);
		}
		// remove the instance
		if (runningThreads != null) {
			if (runningThreads.containsKey(key)) {
				runningThreads.remove(key);
			}
		}
		// The counter is lowered for cancelled uploads too, freeing a slot for onHandleIntent.
		decrement_noOfThreadsRunning();
		updateStatus(key, FAILED);
		removeFromQueue(key);
		// Same completion rule as onSuccess: no waiting rows and no registered handler.
		if (Utility.getFilesForUploadCount(getApplicationContext(), "0") == 0) {
			if (runningThreads == null) {
				showNotification(uploadpath);
			}
			if (runningThreads != null
					&& runningThreads.size() == 0) {
				showNotification(uploadpath);
			}
		}
		// To upload the next file
		startService(new Intent(getApplicationContext(), UploadService.class));
	}

	private void sendSummary() {
		// The not-protected counts are recomputed against the server on a separate thread because
		// that makes a network call; its return value is discarded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getSearchResultFromServer(getApplicationContext());

			}
		}).start();
		// The summary is sent only while a backup-all category is recorded under "currentbackup".
		String currentbackup = settings.getString("currentbackup","");
		if (!currentbackup.equals("")) {
			String id = Utility.getidFor_backupAll(currentbackup);
			String mimeType = "";
			String FolderType = "";
			// Backup-all ids 4, 5, 6 and 7 select the mime type used to look for remaining files
			// and the folder type sent with the summary. Any other id leaves both as "".
			if (id.equals(String.valueOf(4))) {
				mimeType = "0";
				FolderType = "12";
			} else if (id.equals(String.valueOf(5))) {
				mimeType = "1";
				FolderType = "13";
			} else if (id.equals(String.valueOf(6))) {
				mimeType = "4";
				FolderType = "17";
			} else if (id.equals(String.valueOf(7))) {
				mimeType = "3";
				FolderType = "19";
			}
			// The summary goes out only when no file of that mime type is left to upload, so it is
			// sent once per category.
			if (Utility.getNextUploadFilePath_mimetype(
					getApplicationContext(),
					mimeType)== null) {
				UploadSummary mUploadSummary = new UploadSummary(getApplicationContext());
				mUploadSummary.uploadSummary("S",FolderType,settings.getInt("uploadsuccess_count", 0),settings.getInt("uploadfail_count", 0));
				// To maintain upload count
				SharedPreferences pref = getApplicationContext()
						.getSharedPreferences("IBackupPrefFile",
								Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				// Both counters restart at 0 so the next category's summary counts only its own
				// files.
				editor.putInt("uploadsuccess_count", 0);
				editor.putInt("uploadfail_count", 0);
				editor.commit();
			}
		}
	}

	private void registerMyReceivers() {
		// Media broadcasts carry a file URI, so the "file" data scheme is needed for this filter
		// to match them.
		sdcardIntentFilter = new IntentFilter();
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcardIntentFilter.addDataScheme("file");
		sdcardIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		stateChangeReceiver = new SDStateChangeReceiver();
		registerReceiver(stateChangeReceiver, sdcardIntentFilter);

		networkIntentFilter = new IntentFilter();
		networkIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver, networkIntentFilter);

		batteryIntentFilter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state to
		// BatteryChangeReceiver right away.
		batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		batteryChangeReceiver = new BatteryChangeReceiver();
		registerReceiver(batteryChangeReceiver, batteryIntentFilter);

		// register receiver for upload count
		uploadIntentFilter = new IntentFilter();
		uploadIntentFilter
				.addAction(UploadCountReceiver.ACTION_RESP);
		uploadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		uploadCountReceiver = new UploadCountReceiver();
		registerReceiver(uploadCountReceiver, uploadIntentFilter);

		// The other-files receiver listens for an app-specific action that triggers a scan of
		// external storage.
		oOtherfilesBackupReceiver = new OtherFilesBackupReceiver();
		registerReceiver(oOtherfilesBackupReceiver, new IntentFilter(
				"com.dordero.android.ibackup.uploadservice.otherfiles"));
	}

	private void unregisterMyReceivers() {
		// Unregisters the same five receivers that registerMyReceivers registered.
		unregisterReceiver(networkChangeReceiver);
		unregisterReceiver(batteryChangeReceiver);
		unregisterReceiver(stateChangeReceiver);
		unregisterReceiver(uploadCountReceiver);
		unregisterReceiver(oOtherfilesBackupReceiver);
	}

	String getDownloadStatusForPath(String key) {

		// Paths never queued or already removed report NOT_IN_QUEUE instead of null.
		UploadEntity entity = uploadTaskMap.get(key);
		if (entity == null) {
			return NOT_IN_QUEUE;
		}
		return entity.getStatus();
	}

	String getProgressForPath(String key) {

		// Returns null for unknown paths, otherwise the stored progress as a decimal string.
		UploadEntity entity = uploadTaskMap.get(key);
		if (entity == null) {
			return null;
		}
		return String.valueOf(entity.getProgress());
	}

	/**
	 * This method is to add the path to queue
	 */
	void addTaskWithPath(String key) {

		// Entry exists if its in upload queue, so skipping it from kept again.
		if (!uploadTaskMap.containsKey(key)) {
			// An existing entity is left alone so a file already queued keeps its progress and
			// status.
			UploadEntity entity = new UploadEntity(0, NEW);
			uploadTaskMap.put(key, entity);
		}
		// Starting the service even when the entry already existed makes sure a pass runs to pick
		// up the file.
		startService(new Intent(getApplicationContext(), UploadService.class));

	}

	private void sdcardCheck() {
		String sdcardStatus = Utility.checkExternalMedia();
		// Uploads continue only while Utility reports "mounted" or "mounted_ro", ignoring letter
		// case; any other state pauses.
		if (sdcardStatus.equalsIgnoreCase("mounted")
				|| sdcardStatus.equalsIgnoreCase("mounted_ro")) {
			sdcardpauseUpload = false;

		} else {
			sdcardpauseUpload = true;

		}
	}

	private void batteryCheck() {
		try {
			// Passing a null receiver returns the current sticky battery intent without
			// registering anything.
			Intent batteryStatus = registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			// Are we charging / charged?
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);


			// EXTRA_PLUGGED is 0 when running on battery, so the level threshold applies only
			// while unplugged; when charging, uploads are never paused for battery. If the intent
			// is missing, the exception is printed and the flag keeps its old value.
			if (status == 0) {
				batterypauseUpload = shouldPauseUploadForBattery(level, scale);
			} else {
				batterypauseUpload = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void networkCheck() {
		// Wi-Fi always allows uploads. Another connection type allows them only if the upload
		// method preference allows mobile data, and being offline always pauses.
		if (Utility.isOnline(getApplicationContext())) {
			if (!isCurrentlyUsingWifi()) {
				if (shouldUploadInDataPlan()) {
					pauseUpload = false;
				} else {
					pauseUpload = true;
					mNotificationHelper_networkchange = new NotificationHelper();
					// The cellular notice is shown only when rows with status "0" are waiting, so
					// an empty queue posts nothing.
					if(Utility.getFilesForUploadCount(getApplicationContext(), "0")>0) {
						mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
					}

				}
			} else {
				// As we are using wifi, upload can happen anyway.
				pauseUpload = false;
			}
		} else {
			pauseUpload = true;

		}
	}

	private boolean shouldPauseUploadForBattery(int batStatus, int maxLevel) {
		// Returns true when the integer percentage is below the user's threshold, which defaults
		// to 20.
		SharedPreferences sharedPreference = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				Context.MODE_PRIVATE);
		int batteryThreshold = sharedPreference.getInt("battercheckpref", 20);

		// The division is integer division done before the float conversion. For example, level 45
		// of scale 200 gives 4500 / 200 = 22, which is not below 20, so no pause. A scale of 0
		// would throw and be caught in batteryCheck.
		float batteryPercentage = (batStatus * 100) / maxLevel;
		if (batteryPercentage < batteryThreshold) {
			return true;
		} else {
			return false;
		}
	}

	private Integer getNetworkType() {
		Integer networkType = null;
		ConnectivityManager manager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));

		// No active network gives null, which isCurrentlyUsingWifi treats as not Wi-Fi.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			networkType = info.getType();
		}

		return networkType;
	}

	private boolean isCurrentlyUsingWifi() {
		boolean canUploadWithWifi = false;

		Integer mNetworkType = getNetworkType();
		if ((mNetworkType != null) && (mNetworkType.equals(1))) {// 1 - Wifi
			canUploadWithWifi = true;
		}

		return canUploadWithWifi;
	}

	private boolean shouldUploadInDataPlan() {
		SharedPreferences sharedPreference = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(UploadService.this),
				Context.MODE_PRIVATE);
		// The empty default contains no "data", so mobile-data uploads stay off until the
		// preference mentions "data".
		String mUploadMethod = sharedPreference.getString("UploadMethod", "");

		if (mUploadMethod.contains("data")) {
			return true;
		} else {
			return false;
		}
	}


	private class SDStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A mounted card clears the flag and restarts the service; any other state sets the
			// flag and cancels running handlers through pauseUpload.
			String sdcardStatus = Utility.checkExternalMedia();
			if (sdcardStatus.equalsIgnoreCase("mounted")
					|| sdcardStatus.equalsIgnoreCase("mounted_ro")) {
				sdcardpauseUpload = false;
				startService(new Intent(getApplicationContext(),
						UploadService.class));
			} else {
				sdcardpauseUpload = true;
				pauseUpload();
			}
		}
	}

	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Mirrors networkCheck, but also cancels handlers when cellular is not allowed and
			// starts the service when uploads are allowed again.
			if (Utility.isOnline(getApplicationContext())) {
				if (!isCurrentlyUsingWifi()) {
					if (shouldUploadInDataPlan()) {
						pauseUpload = false;
						startService(new Intent(getApplicationContext(),
								UploadService.class));
					} else {
						pauseUpload = true;
						pauseUpload();
						if(Utility.getFilesForUploadCount(getApplicationContext(), "0")>0) {
							mNotificationHelper_networkchange.createWifiCellularNotification(getApplicationContext(), PAUSE_REASON_ENABLE_CELLULAR);
						}
					}
				} else {
					// As we are using wifi, upload can happen anyway.
					pauseUpload = false;
					startService(new Intent(getApplicationContext(),
							UploadService.class));
				}
			} else {
				// Going offline here only posts the special notification when files are waiting;
				// the pause flag and running handlers are not touched in this branch.
				if(Utility.getFilesForUploadCount(getApplicationContext(), "0")>0) {
					mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(), PAUSE_REASON_NETWORK);
				}
			}
		}
	}

	private class BatteryChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {


				// A fresh helper is made on every battery change and replaces the one used by the
				// network notices.
				mNotificationHelper_networkchange = new NotificationHelper();
				int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);



				// Unplugged and under the threshold: pause handlers and notify. Unplugged and
				// above it: resume and cancel the special notification. Plugged in: resume without
				// cancelling it.
				if (status == 0) {
					if (shouldPauseUploadForBattery(level, scale)) {
						batterypauseUpload = true;
						pauseUpload();
						if(Utility.getFilesForUploadCount(getApplicationContext(), "0")>0) {
							mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(), PAUSE_REASON_BATTERY);
						}
					} else {
						batterypauseUpload = false;
						startService(new Intent(getApplicationContext(),
								UploadService.class));
						mNotificationHelper_networkchange.cancelSpecialNotification(getApplicationContext());
					}
				} else {
					batterypauseUpload = false;
					startService(new Intent(getApplicationContext(),
							UploadService.class));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	private void deleteCompDir(){
		// Removes the compression working folder recursively; it runs after the finished
		// notification, when no upload should still need it.
		String compDirPath = Utility.getCompressFolderPath(getApplicationContext());
		File compressFileDirectory = new File(compDirPath);
		if(compressFileDirectory.exists()) {
			Utility.deleteRecursive(compressFileDirectory);
		}
	}

	void updateNotification() {

		// Refreshes the queue screen, then either updates the progress notification or, when no
		// rows with status "0" remain, starts the service so the end-of-queue checks run.
		updateMyQueueAdapter();
		uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
		if (uploadFileCount != 0) {
			mNotificationHelper.totalRequestUpdate(getApplicationContext(),uploadFileCount,totalCount);
		} else {
			startService(new Intent(getApplicationContext(),
					UploadService.class));
		}
	}

	public void removeTaskWithPath(String key) {
		// Removes one file at the user's request. A running handler is cancelled with true; when
		// none is running, the progress-cancel flags are reset instead. The entity is then dropped
		// and the service restarted.
		UtilityBackupAll.setgotonext(true);
		if (runningTaskPaths.contains(key)) {
			runningTaskPaths.remove(key);
			isSomeAsyncTaskRunning = false;
		}
		if (runningThreads != null && runningThreads.containsKey(key)) {
			// Setting to kill the task
			runningThreads.get(key).cancelUpload(true);
		} else {
			UtilityBackupAll.setProgress_cancel(false);
			UtilityBackupAll.setProgress_video_cancel(false);
		}
		updateStatus(key, NOT_IN_QUEUE);
		removeFromQueue(key);

		startService(new Intent(getApplicationContext(), UploadService.class));
	}

	public void removeTaskWithAllRunningPath(String whichpath) {

		// Cancels every registered handler. When none is registered, it runs the completion steps
		// right away, pointing the notification at whichpath, or at the destination of
		// pathForNotification when whichpath is empty.
		UtilityBackupAll.setgotonext(true);
		try {
			if (runningThreads != null && runningThreads.size() > 0) {
				for (UploadHandler value : runningThreads
						.values()) {
					// Setting to kill the task
					value.cancelUpload(true);
				}
			} else {
				if (runningThreads != null) {
					if (runningThreads.size() == 0) {
						if (whichpath == null
								|| whichpath.equalsIgnoreCase("")) {
							try {
								// If looking up the destination fails, the notification falls back
								// to the backup-all screen through an empty path.
								showNotification(Utility.getDestinationPathFromUploadInfo(getApplicationContext(), pathForNotification));
							} catch (Exception e) {
								e.printStackTrace();
								showNotification("");
							}

						} else {
							showNotification(whichpath);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		UtilityBackupAll.setProgress_cancel(false);
		UtilityBackupAll.setProgress_video_cancel(false);
		isSomeAsyncTaskRunning = false;
		updateStatus(whichpath, NOT_IN_QUEUE);
		removeFromQueue(whichpath);

		startService(new Intent(getApplicationContext(), UploadService.class));
	}

	void removeTaskWithPath_cancel(String key) {

		// remove the path
		if (runningTaskPaths.contains(key)) {
			runningTaskPaths.remove(key);
			isSomeAsyncTaskRunning = false;
		}
		if (runningThreads != null) {
			if (runningThreads.containsKey(key)) {
				// Setting to kill the task
				runningThreads.get(key).cancelUpload(true);
			}
		}
		// The waiting count is read before the entity is dropped, and it goes into the
		// notification below.
		uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
		updateStatus(key, NOT_IN_QUEUE);

		if (totalCount > 0) {
			totalCount = totalCount - 1;
		}
		removeFromQueue(key);

		// Send the notification from here
		if (uploadFileCount != 0) {
			mNotificationHelper.totalRequestUpdate(getApplicationContext(),uploadFileCount,totalCount);
		}

		startService(new Intent(getApplicationContext(), UploadService.class));

	}

	private void removeFromQueue(String key) {
		// Drops the in-memory entity only; table rows and the handler map are handled by the
		// callers.
		if (uploadTaskMap.containsKey(key)) {
			uploadTaskMap.remove(key);
		}

	}

	synchronized void updateStatus(String path, String statusMessage) {

		// A path with no entity is ignored, so late status updates for removed files do nothing.
		if (uploadTaskMap.containsKey(path)) {
			UploadEntity entity = uploadTaskMap.get(path);
			entity.setStatus(statusMessage);
		}
	}

	public class UploadCountReceiver extends BroadcastReceiver {

		public static final String ACTION_RESP = "com.dordero.android.ibackup.update.uploadcount";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes totalCount whenever another component announces a change in the upload
			// count.
			totalCount = Utility.getUploadCount(getApplicationContext());
		}

	}

	public ArrayList<String> getUploadingFiles() {
		// Returns the live list rather than a copy, so callers see paths as they are added and
		// removed.
		return runningTaskPaths;
	}

	public synchronized void increment_noOfThreadsRunning() {
		// Synchronized on the instance because handlers and onHandleIntent change the static
		// counter from different threads.
		numberOfThreadsRunning += 1;
	}

	public synchronized void decrement_noOfThreadsRunning() {
		// The counter is clamped at 0, so an extra decrement cannot make it negative.
		if (numberOfThreadsRunning != 0) {
			numberOfThreadsRunning -= 1;
		}

		if (numberOfThreadsRunning < 0) {
			numberOfThreadsRunning = 0;
		}
	}


	/**
	 * Posts the finished notification and records the schedule result. The count shown comes from
	 * "upload_filecount", not from the arguments, and is reset to 0 afterwards. Once posted, the
	 * compression folder and the rows marked "1" are removed.
	 */
	private void showNotificationWhenUploadFinished(int uploadcount, int totalFileCount, String drivepath) {
		Context context = getApplicationContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent =null;
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("IBackupPrefFile",
						Context.MODE_PRIVATE);
		Editor editor = pref.edit();
        TotalUploadedFileCount = pref.getInt("upload_filecount", 0);
		String uploadstatus = TotalUploadedFileCount+ " File(s) uploaded";
		String schedulestatus = pref.getString("schedulestatus", "");
		int mBackupfilecount=0;

		// The cancel flags for photos, videos and other files are reset so the next backup starts
		// without a pending cancel.
		UtilityBackupAll.setProgress_cancel(false);
		UtilityBackupAll.setProgress_video_cancel(false);
		UtilityBackupAll.setProgress__other_cancel(false);
		//Backup functionality
		if (schedulestatus.equalsIgnoreCase("started")) {
			 String currentbackup = pref.getString("currentbackup", "");
			// To maintain upload count
			 mBackupfilecount = TotalUploadedFileCount;
			 String date = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa").format(new java.util.Date());
			 SharedPreferences backupPref = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), Context.MODE_PRIVATE);
			 backupPref.getBoolean("4", false);

			if (currentbackup.equalsIgnoreCase("Photos") && backupPref.getBoolean("4", false)) {
				// Zero uploads is recorded as "Cancelled (date)"; otherwise it reads, for example,
				// "12 backed up (date)".
				if (mBackupfilecount == 0) {
					UtilityBackupAll.setScheduleCountPhotos("Cancelled (" + date + ")");
				} else {
					UtilityBackupAll.setScheduleCountPhotos(mBackupfilecount + " backed up" + " ("+date + ")");
				}
			} else if (currentbackup.equalsIgnoreCase("Videos") && backupPref.getBoolean("5", false)) {
				if (mBackupfilecount == 0) {
					UtilityBackupAll.setScheduleCountVideos("Cancelled (" + date + ")");
				} else {
					UtilityBackupAll.setScheduleCountVideos(mBackupfilecount + " backed up" + " ("+date + ")");
				}
			} else if (currentbackup.equalsIgnoreCase("Music") && backupPref.getBoolean("6", false)) {
				if (mBackupfilecount == 0) {
					UtilityBackupAll.setScheduleMusicCount("Cancelled (" + date + ")");
				} else {
					UtilityBackupAll.setScheduleMusicCount(mBackupfilecount + " backed up" + " ("+date + ")");
				}
			} else if (currentbackup.equalsIgnoreCase("OtherFiles") && backupPref.getBoolean("7", false)) {
				if (mBackupfilecount == 0) {
					UtilityBackupAll.setScheduleOtherfileCount("Cancelled (" + date + ")");
				} else {
					UtilityBackupAll.setScheduleOtherfileCount(mBackupfilecount + " backed up" + " ("+date + ")");
				}
			}

		}
		// To maintain upload count
		editor.putInt("upload_filecount", 0);
		editor.commit();
		long when = System.currentTimeMillis();
		String CHANNEL_ID = "435263";
		// Create the notification
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ibackup_logo_ticker)
				.setContentTitle(
						"IBackup " )
				.setContentText(
						uploadstatus)
				.setTicker(uploadstatus)
				.setWhen(when)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true);
		try {
			// An empty drive path opens the backup-all screen. Otherwise the file list opens at
			// that path, titled with its last segment, so "/D/Photos/Camera" gives "Camera".
			if (drivepath == null || drivepath.equalsIgnoreCase("")) {
				intent = new Intent(getApplicationContext(), BackupallActivtiy.class);

			} else {
				intent = new Intent(getApplicationContext(), FileListActivity.class);

				String fileListTitle = drivepath.substring(drivepath.lastIndexOf("/") + 1);
				intent.putExtra("drivename", fileListTitle);
				intent.putExtra("drivepath", drivepath);
			}

		}catch (Exception ex) {
			ex.printStackTrace();
			// Any failure building the intent falls back to the backup-all screen, so the
			// notification always has a target.
			intent = new Intent(getApplicationContext(), BackupallActivtiy.class);
		}
		PendingIntent pendingIntent;
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		stackBuilder.addNextIntent(intent);
		pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		final String CHANNEL_NAME = "Backup";
		// The channel is created before notify, since on newer Android releases a notification
		// posted to a missing channel is not shown.
		Utility.createNotificationsForOreoAndAbove(notificationManager,CHANNEL_ID,CHANNEL_NAME);
		if (notificationManager != null)
			notificationManager.notify(345678, builder.build());
		deleteCompDir();
		Utility.removeAllPhotosFromUploadWithStatus(context,"1");


	}

	private void updateMyQueueAdapter() {
		// To update adapter at MyUploadQueSctivty
		// just broadcast an order to MyUploadQueActivty to update the view.
		Intent updateListIntent = new Intent(
				"com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist");
		// Sent as an ordered broadcast to the queue screen's update action, so the screen can
		// refresh its list when it is open.
		sendOrderedBroadcast(updateListIntent, null);
	}

	private void pauseUpload() {
		// Cancels every registered handler whose thread reports alive, passing false where user
		// removals pass true. The tasks stay registered in runningThreads.
		try {
			if (runningThreads != null) {
				if (runningThreads.size() > 0) {
					Set<Entry<String, UploadHandler>> mapValues = runningThreads
							.entrySet();
					UploadHandler value;
					for (Entry<String, UploadHandler> v : mapValues) {
						value = v.getValue();
						// Setting to kill the task
						if (value.isAlive()) {
							value.cancelUpload(false);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		isSomeAsyncTaskRunning = false;
	}

	/**
	 * Method to Close Http client
	 */
	private void closeHttpClient() {
		// The abort and shutdown calls run on their own thread so the caller does not block on
		// network teardown; each object is skipped when null.
		new Thread() {
			@Override
			public void run() {
				if (putRequest != null) {
					putRequest.abort();
				}
				if (postRequest != null) {
					postRequest.abort();
				}
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	void setisUploadStatusRunning(Boolean isExecuting) {

	}
	private void shutDownCaseForOthers() {
		// Restarts a contacts, calendar, SMS or call log backup for backup-all ids 0 to 3 when the
		// recorded category's progress flag is not set. It first clears that category's status and
		// sets its progress flag.
		SharedPreferences pref = getSharedPreferences("IBackupPrefFile", MODE_PRIVATE);

		String lastProgressIs = pref.getString("currentbackup", "");

		if (!lastProgressIs.equalsIgnoreCase("")) {
			int mLead = Integer.valueOf(Utility.getidFor_backupAll(lastProgressIs));
			switch (mLead) {
				case 0:
					if (!UtilityBackupAll.getprogressbarContact()) {
						UtilityBackupAll.setContactStatus(false);
						UtilityBackupAll.setprogressbarContact(true);
						UtilityBackupAll.backupContacts(getApplicationContext(), Utility.getdeviceModel_deviceId(getApplicationContext()));
					}
					break;
				case 1:
					if (!UtilityBackupAll.getprogressbarCalendar()) {
						UtilityBackupAll.setCalendarStatus(false);
						UtilityBackupAll.setprogressbarCalendar(true);
						UtilityBackupAll.backupCalendar(getApplicationContext(), Utility.getdeviceModel_deviceId(getApplicationContext()));
					}
					break;
				case 2:
					if (!UtilityBackupAll.getprogressbarSms()) {
						UtilityBackupAll.setSmsStatus(false);
						UtilityBackupAll.setprogressbarSms(true);
						UtilityBackupAll.backupSms(getApplicationContext(), Utility.getdeviceModel_deviceId(getApplicationContext()));
					}
					break;
				case 3:
					if (!UtilityBackupAll.getprogressbarCallLogs()) {
						UtilityBackupAll.setCallLogsStatus(false);
						UtilityBackupAll.setprogressbarCallLogs(true);
						UtilityBackupAll.backupCalllogs(getApplicationContext(), Utility.getdeviceModel_deviceId(getApplicationContext()));
					}
					break;
			}
		}
	}

	private void shutDownCase() {
		// For backup-all ids 4 to 7, it checks whether the first running upload path belongs to
		// the category's mime type, using the same id-to-mime mapping as sendSummary. If so, it
		// sets that category's progress flag when it is not already set.
		SharedPreferences settings = getSharedPreferences("IBackupPrefFile", MODE_PRIVATE);
		String uploadpath="";
		String lastProgressIs = settings.getString("currentbackup", "");
		if (!lastProgressIs.equalsIgnoreCase("")) {
			String mLead_id = Utility.getidFor_backupAll(lastProgressIs);
			ArrayList<String> mRunningTaskPaths = getUploadingFiles();
			// With no running upload, the path stays "" and is still checked.
			if(!mRunningTaskPaths.isEmpty()){
				uploadpath = mRunningTaskPaths.get(0);
			}
			switch (Integer.valueOf(mLead_id)) {
				case 4:
					if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(),uploadpath,"0")) {
						if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(lastProgressIs)))
							UtilityBackupAll.setProgress_Type(lastProgressIs, true);
					}
					break;
				case 5:
					if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(),uploadpath,"1")) {
						if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(lastProgressIs)))
							UtilityBackupAll.setProgress_Type(lastProgressIs, true);
					}
					break;
				case 6:
					if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(),uploadpath,"4")) {
						if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(lastProgressIs)))
							UtilityBackupAll.setProgress_Type(lastProgressIs, true);
					}
					break;
				case 7:
					if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(),uploadpath,"3")) {
						if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(lastProgressIs)))
							UtilityBackupAll.setProgress_Type(lastProgressIs, true);
					}
					break;
			}
		}

	}

	/**
	 * Counts the local photos, videos, music and other files that are not on
	 * the server yet and stores these counts in the user preferences.
	 */
	private String getSearchResultFromServer(Context context) {
		// Returns null on success and on unexpected errors, and a message for no response,
		// protocol errors or IO errors. Counts already written stay stored even if a later
		// category fails.
		String device_Id = Utility.getdeviceModel_deviceId(context);
		SharedPreferences pref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		Editor editor = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE).edit();
		String servername = pref.getString("servername", "");
		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		String searchUrl = "https://" + servername + "/sc/evs/searchFiles";
		InputStream inputStream = null;
		try {
			// Offset "0" and search key "*" request every file under the folders listed in the
			// post body.
			inputStream = OpenHttpConnectionForSearch(searchUrl, username, password, "0", "*");
			if (inputStream == null) {
				return getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			XMLParser parser = new XMLParser(26, context.getApplicationContext());
			parser.parseDocument(inputStream);
			// Lookups below build each local file's server path and lowercase it before checking
			// this map.
			HashMap allFilesDetails = parser.getAllFilesDetails();

			Cursor photosCursor = UtilityBackupAll.getCursorForPhotos(context.getApplicationContext());
			if (photosCursor != null) {
				try {
				if (photosCursor.getCount() != 0) {
					photosCursor.moveToFirst();
					int photoCount = 0;
					do {
						// A photo's server path is device id, "Photos", bucket name and file name,
						// all lowercased. For example, "/storage/x/DCIM/Camera/IMG_1.jpg" in
						// bucket "Camera" on device D becomes "/d/photos/camera/img_1.jpg".
						String bucketName = photosCursor.getString(photosCursor.getColumnIndex("bucket_display_name"));
						String filePath = photosCursor.getString(photosCursor.getColumnIndex("_data"));
						String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
						if (!allFilesDetails.containsKey(("/" + device_Id + "/Photos/" + bucketName + "/" + fileName)
								.toLowerCase())) {
							photoCount++;
						}
					} while (photosCursor.moveToNext());
					editor.putString("photoscountnotprotected", "" + photoCount);
					editor.commit();
				} else {
					editor.putString("photoscountnotprotected", "0");
					editor.commit();
				}
				} finally {
					photosCursor.close();
				}
			}

			Cursor videosCursor = UtilityBackupAll.getCursorForVideos(context.getApplicationContext());
			if (videosCursor != null) {
				try {
				if (videosCursor.getCount() == 0) {
					editor.putString("videoscountnotprotected", "0");
					editor.commit();
				} else {
					videosCursor.moveToFirst();
					int videoCount = 0;
					do {
						String bucketName = videosCursor.getString(videosCursor.getColumnIndex("bucket_display_name"));
						String filePath = videosCursor.getString(videosCursor.getColumnIndex("_data"));
						if (!allFilesDetails.containsKey(("/" + device_Id + "/Videos/" + bucketName + "/"
								+ filePath.substring(filePath.lastIndexOf("/") + 1)).toLowerCase())) {
							videoCount++;
						}
					} while (videosCursor.moveToNext());
					editor.putString("videoscountnotprotected", "" + videoCount);
					editor.commit();
				}
				} finally {
					videosCursor.close();
				}
			}

			Cursor musicCursor = UtilityBackupAll.getCursorForMusic(context.getApplicationContext());
			if (musicCursor != null) {
				try {
				if (musicCursor.getCount() == 0) {
					editor.putString("musiccountnotprotected", "0");
					editor.commit();
				} else {
					musicCursor.moveToFirst();
					int musicCount = 0;
					do {
						String filePath = musicCursor.getString(musicCursor.getColumnIndex("_data"));
						String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
						// Music uses the parent folder name instead of a bucket. For
						// "/storage/x/Music/Album/a.mp3" that gives "/D/Music/Album/a.mp3".
						String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
						String serverPath = "/" + device_Id + "/Music/"
								+ parentPath.substring(parentPath.lastIndexOf("/") + 1) + "/" + fileName;
						// The size stored for the path is compared as text with the local "_size"
						// column, so a server copy of a different size also counts as not
						// protected.
						String fileSize = musicCursor.getString(musicCursor.getColumnIndex("_size"));
						// Not protected if missing on the server or of a different size
						if (!allFilesDetails.containsKey(serverPath.toLowerCase())
								|| !((String) allFilesDetails.get(serverPath.toLowerCase())).equals(fileSize)) {
							musicCount++;
						}
					} while (musicCursor.moveToNext());
					editor.putString("musiccountnotprotected", "" + musicCount);
					editor.commit();
				}
				} finally {
					musicCursor.close();
				}
			}

			ArrayList<String> otherFiles = new ArrayList<String>();
			// From API 11, the document list comes from UtilityBackupAll; older releases scan the
			// mounted storage roots directly.
			if (Build.VERSION.SDK_INT >= 11) {
				otherFiles = UtilityBackupAll.getAllFilesForDoc_BackupAll(context);
			} else {
				Environment2.updateDevices();
				String secondaryStoragePath;
				try {
					if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
						secondaryStoragePath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
					} else {
						secondaryStoragePath = "";
					}
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
					secondaryStoragePath = "";
				}
				String primaryStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (!primaryStoragePath.equalsIgnoreCase("")) {
					otherFiles = UtilityBackupAll.getAllFiles(new File(primaryStoragePath), context,
							Utility.getdeviceModel_deviceId(context));
				}
				if (!secondaryStoragePath.equals("")) {
					otherFiles = UtilityBackupAll.getAllFiles(new File(secondaryStoragePath), context,
							Utility.getdeviceModel_deviceId(context));
				}
			}
			int otherCount = 0;
			// Other Files keep their trimmed folder path below "/D/Other Files", and each file
			// counts as not protected when that lowercased path is missing from the server map.
			for (int i = 0; i < otherFiles.size(); i++) {
				String filePath = otherFiles.get(i);
				String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				String serverFolder = "/" + device_Id + "/Other Files"
						+ UtilityBackupAll.getTrimedPath(context, filePath.substring(0, filePath.lastIndexOf("/")));
				if (!allFilesDetails.containsKey((serverFolder + "/" + fileName).toLowerCase())) {
					otherCount++;
				}
			}
			editor.putString("otherfilescountnotprotected", "" + otherCount);
			editor.commit();
			return null;
		} catch (ClientProtocolException e) {
			return getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			return Utility.getNoInternetErrorMessage(getApplicationContext());
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				// Not much to do.
			}
		}
	}

	private InputStream OpenHttpConnectionForSearch(String urlString, String username, String password,
			String offset, String searchKey) throws IOException {
		// Posts a form search to the server and returns the response body, unwrapped from gzip
		// when the server says so. Any IOException, including the certificate ones raised below,
		// leaves with the no-internet message.
		String device_Id = Utility.getdeviceModel_deviceId(getApplicationContext());
		try {
			// Each value is URL-encoded. The repeated "p" parameter limits the search to the
			// Photos, Videos, Music, Apps and Other Files folders of this device.
			String postData = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&searchkey=" + URLEncoder.encode(searchKey, "UTF-8")
					+ "&no_meta_info=" + URLEncoder.encode("yes", "UTF-8")
					+ "&p=" + URLEncoder.encode("/" + device_Id + "/Photos/", "UTF-8")
					+ "&p=" + URLEncoder.encode("/" + device_Id + "/Videos/", "UTF-8")
					+ "&p=" + URLEncoder.encode("/" + device_Id + "/Music/", "UTF-8")
					+ "&p=" + URLEncoder.encode("/" + device_Id + "/Apps/", "UTF-8")
					+ "&p=" + URLEncoder.encode("/" + device_Id + "/Other Files/", "UTF-8");
			HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();
			try {
				// Each certificate setup failure becomes an IOException with the
				// client-certificate message.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Gzip is requested, and the stream is wrapped only when the response's
			// Content-Encoding is gzip, ignoring letter case.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(postData);
			outputStream.flush();
			outputStream.close();
			InputStream inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(inputStream);
			}
			return inputStream;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(getApplicationContext()));
		}
	}

	private void permissionCheck(){
		// Denial of read access to external storage sets permissionDenied and runs the completion
		// steps so the user sees a notification; a granted permission clears the flag.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionDenied = true;
			try {
				// An empty pathForNotification is first mapped to its destination path; any lookup
				// failure falls back to the backup-all screen.
				if (pathForNotification == null
						|| pathForNotification.equalsIgnoreCase("")) {
					showNotification(Utility.getDestinationPathFromUploadInfo(getApplicationContext(), pathForNotification));
				} else {
					showNotification(pathForNotification);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showNotification("");
			}
		}
		else
			permissionDenied = false;
	}

	public void removeTaskWithPermissionDenied() {
		// Used after a permission denial. It aborts pending HTTP requests, cancels every handler
		// with true, or runs the completion steps when none is registered, and clears the entity
		// stored under the field path.
		UtilityBackupAll.setgotonext(true);

		closeHttpClient();
		try {
			if (runningThreads != null && runningThreads.size() > 0) {
				for (UploadHandler value : runningThreads.values()) {
					// Setting to kill the task
					value.cancelUpload(true);
				}
			} else {
				if (runningThreads != null) {
					if (runningThreads.size() == 0) {
						if (path == null || path.equalsIgnoreCase("")) {
							try {
								showNotification(Utility
										.getDestinationPathFromUploadInfo(
												getApplicationContext(),
												pathForNotification));
							} catch (Exception e) {
								e.printStackTrace();
								showNotification("");
							}
						} else {
							showNotification(path);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		UtilityBackupAll.setProgress_cancel(false);
		UtilityBackupAll.setProgress_video_cancel(false);
		isSomeAsyncTaskRunning = false;
		updateStatus(path, NOT_IN_QUEUE);
		removeFromQueue(path);
	}

	public class OtherFilesBackupReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context mContext, Intent intent) {
			// Runs the all-files scan over the primary external storage root whenever the
			// other-files action is received.
			File externalStorageRoot_new = new File(Environment.getExternalStorageDirectory().toString());
			UtilityBackupAll.getAllFiles(externalStorageRoot_new,mContext,Utility.getdeviceModel_deviceId(mContext));
		}
	}
	synchronized void sendBroadCastForProgressUpdate(String localPath, int progress, String result, String drivePath, String metaXML, String lmd, String drivefilelength) {
		// On a successful upload with a known drive path, the row is marked "1" and the broadcast
		// carries a full file record for the list screens. Otherwise it carries only path,
		// progress and result.
		Intent broadcastIntent = new Intent("com.dordero.android.ibackup.upload.MyUploadQueue");
		// we send a broadcast now so UI gets updated
		// update the status
		if (drivePath != null && !drivePath.equals("") && result.equalsIgnoreCase("SUCCESS")) {
			// Update the localFilePath mapping with drivePath with
			// status success
			Utility.UpdateFileDetailsInUploadTable(getApplicationContext(),
					localPath,
					"1",
					Utility.getCurrentTimeinlong().toString(),
					drivePath
			);
			broadcastIntent.putExtra("path", localPath);
			broadcastIntent.putExtra("progress", progress);
			broadcastIntent.putExtra("uploadresult", result);
			broadcastIntent.putExtra("uploadpath", drivePath);
			broadcastIntent.putExtra("resname", metaXML);
			broadcastIntent.putExtra("ver", "1");
			broadcastIntent.putExtra("lmd", lmd);
			broadcastIntent.putExtra("size", drivefilelength);
			broadcastIntent.putExtra("thumb", "n");
			broadcastIntent.putExtra("attrib_star", "0");
			broadcastIntent.putExtra("restype", "1");
			broadcastIntent.putExtra("attrib_desc", "0");
			broadcastIntent.putExtra("share", "-");
			broadcastIntent.putExtra("capture_date", "0");
			broadcastIntent.putExtra("save_time", "0");
			broadcastIntent.putExtra("selectedDrivePath", drivePath);
			broadcastIntent.putExtra("isSyncFile", "0");
		} else {
			broadcastIntent.putExtra("path", localPath);
			broadcastIntent.putExtra("progress", progress);
			broadcastIntent.putExtra("uploadresult", result);
		}

		// The category labels are refreshed and the general update broadcast sent before the local
		// broadcast with this file's details.
		sendBroadcastForProgressUpdate();
		Utility.sendbroadcastForUpdate(getApplicationContext());
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
	}
	private void sendBroadcastToBackupAll(int uploadFileCount, String status){
		// The caller's count is replaced by a fresh count of rows with status "0", and kept only
		// if that query throws. It then updates the current category's "N Left" label and may move
		// the backup-all chain on to the next category.
		try{
			uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
		}catch (Exception e){
			e.printStackTrace();
		}
		SharedPreferences settings = getSharedPreferences(
				"IBackupPrefFile", MODE_PRIVATE);
		String currentAction = settings.getString("currentbackup", "");
		if (currentAction.equalsIgnoreCase("Photos")) {
			int imagefiles_count = Utility
					.getAllImageFilesForUpload_count(getApplicationContext());
			// A remaining count of 7 shows as "7 Left"; 0 clears the label.
			if (imagefiles_count != 0) {
				UtilityBackupAll.setcount_Type("Photos",
						imagefiles_count + " Left");
			} else {
				UtilityBackupAll.setcount_Type("Photos", "");
			}
			// While the category's status flag is false, the UI broadcast goes out only when the
			// waiting count changed, and the chain advances only on "completed". While the flag is
			// true, the broadcast is always sent and the chain advances for any non-empty status.
			if (!UtilityBackupAll.getPhotoStatus()) {
				// templeft removes duplicates: with templeft 5, a count of 5 sends nothing, while
				// 4 sends one broadcast and stores 4. For Photos and Videos, a count of 0 sends
				// nothing either.
				if (uploadFileCount!=0&& uploadFileCount != templeft) {
					templeft = uploadFileCount;
					// To Send broadcast to update UI.
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				if (status.equalsIgnoreCase("completed")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase("Photos")) {
						UtilityBackupAll
								.Backupnext(getApplicationContext(),
										Utility.getbackupNext(
												getApplicationContext(), 4));
					}
				}
			} else {
				// To Send broadcast to update UI.
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (!status.equalsIgnoreCase("")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase("Photos")) {
						UtilityBackupAll
								.Backupnext(getApplicationContext(),
										Utility.getbackupNext(
												getApplicationContext(), 4));
					}
				}
			}
		} else if (currentAction.equalsIgnoreCase("Videos")) {
			int videofiles_count = Utility
					.getAllVideoFilesForUpload_count(getApplicationContext());
			if (videofiles_count != 0) {
				UtilityBackupAll.setcount_Type("Videos",
						videofiles_count + " Left");
			} else {
				UtilityBackupAll.setcount_Type("Videos", "");
			}
			if (!UtilityBackupAll.getVideoStatus()) {
				if (uploadFileCount!=0&& uploadFileCount != templeft) {
					templeft = uploadFileCount;
					// To Send broadcast to update UI.
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				if (status.equalsIgnoreCase("completed")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase("Videos")) {
						UtilityBackupAll
								.Backupnext(getApplicationContext(),
										Utility.getbackupNext(
												getApplicationContext(), 5));
					}
				}
			} else {
				// To Send broadcast to update UI.
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (!status.equalsIgnoreCase("")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase("Videos")) {
						UtilityBackupAll
								.Backupnext(getApplicationContext(),
										Utility.getbackupNext(
												getApplicationContext(), 5));
					}
				}
			}
		} else if (currentAction.equalsIgnoreCase("OtherFiles")) {
			try{
				int otherfiles_count = Utility
						.getAllOtherFilesForUpload_count(getApplicationContext());
				if (otherfiles_count != 0) {
					UtilityBackupAll.setcount_Type("OtherFiles", otherfiles_count
							+ " Left");
				} else {
					UtilityBackupAll.setcount_Type("OtherFiles", "");
				}
			}catch (Exception e){
				UtilityBackupAll.setcount_Type("OtherFiles","");
			}
			if (!UtilityBackupAll.getOtherfileStatus()) {
				// Other Files and Music also broadcast when the count drops to 0, unlike Photos
				// and Videos.
				if (uploadFileCount != templeft) {
					templeft = uploadFileCount;
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				if (status.equalsIgnoreCase("completed")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase("OtherFiles")) {
						UtilityBackupAll
								.Backupnext(getApplicationContext(),
										Utility.getbackupNext(
												getApplicationContext(), 7));
					}
				}
			} else {
				Utility.sendbroadcastForUpdate(getApplicationContext());
				// When its status flag is true, Other Files advances the chain without checking
				// status; Music does the same and also restarts the service.
				if (settings.getString("currentbackup", "").equalsIgnoreCase(
						"OtherFiles")) {
					UtilityBackupAll.Backupnext(getApplicationContext(),
							Utility.getbackupNext(getApplicationContext(), 7));
				}
			}

		} else if (currentAction.equalsIgnoreCase("Music")) {
			int musicfiles_count = Utility
					.getAllMusicFilesForUpload_count(getApplicationContext());
			if (musicfiles_count != 0) {
				UtilityBackupAll.setcount_Type("Music", musicfiles_count
						+ " Left");
			} else {
				UtilityBackupAll.setcount_Type("Music", "");
			}
			if (!UtilityBackupAll.getMusicStatus()) {
				if (uploadFileCount != templeft) {
					templeft = uploadFileCount;
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				if (status.equalsIgnoreCase("completed")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase("Music")) {
						UtilityBackupAll.Backupnext(getApplicationContext(),
								Utility.getbackupNext(getApplicationContext(),
										6));
					}
				}
			} else {
				Utility.sendbroadcastForUpdate(getApplicationContext());
				startService(new Intent(getApplicationContext(),
						UploadService.class));
				if (settings.getString("currentbackup", "").equalsIgnoreCase(
						"Music")) {
					UtilityBackupAll.Backupnext(getApplicationContext(),
							Utility.getbackupNext(getApplicationContext(), 6));
				}
			}
		}
	}
	private void sendBroadcastForProgressUpdate(){
		// Refreshes only the "N Left" label of the current backup-all category, and for Photos
		// also the progress notification when files are waiting.
		SharedPreferences settings = getSharedPreferences(
				"IBackupPrefFile", MODE_PRIVATE);
		String currentAction = settings.getString("currentbackup", "");
		if (currentAction.equalsIgnoreCase("Photos")) {
			int imagefiles_count = Utility
					.getAllImageFilesForUpload_count(getApplicationContext());
			if (imagefiles_count != 0) {
				UtilityBackupAll.setcount_Type("Photos",
						imagefiles_count + " Left");
				try{
					// Uses the last stored uploadFileCount and totalCount, so the notification may
					// lag until the next recount.
					if(uploadFileCount!=0){
						mNotificationHelper.totalRequestUpdate(getApplicationContext(),uploadFileCount,totalCount);
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			} else {
				UtilityBackupAll.setcount_Type("Photos", "");
			}

		} else if (currentAction.equalsIgnoreCase("Videos")) {
			int videofiles_count = Utility
					.getAllVideoFilesForUpload_count(getApplicationContext());
			if (videofiles_count != 0) {
				UtilityBackupAll.setcount_Type("Videos",
						videofiles_count + " Left");
			} else {
				UtilityBackupAll.setcount_Type("Videos", "");
			}

		} else if (currentAction.equalsIgnoreCase("OtherFiles")) {
			try{
				int otherfiles_count = Utility
						.getAllOtherFilesForUpload_count(getApplicationContext());
				if (otherfiles_count != 0) {
					UtilityBackupAll.setcount_Type("OtherFiles", otherfiles_count
							+ " Left");
				} else {
					UtilityBackupAll.setcount_Type("OtherFiles", "");
				}
			}catch (Exception e){
				UtilityBackupAll.setcount_Type("OtherFiles","");
			}


		} else if (currentAction.equalsIgnoreCase("Music")) {
			int musicfiles_count = Utility
					.getAllMusicFilesForUpload_count(getApplicationContext());
			if (musicfiles_count != 0) {
				UtilityBackupAll.setcount_Type("Music", musicfiles_count
						+ " Left");
			} else {
				UtilityBackupAll.setcount_Type("Music", "");
			}
		}
	}
	public void setScheduleStatus(){
		// During a scheduled run, the schedule is marked FINISHED once the set of categories still
		// to back up is empty. From API 11 the set is read from preferences; before that it comes
		// from UtilityBackupAll.
		SharedPreferences pref = getApplicationContext().getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		String schedulestatus = pref.getString("schedulestatus", "");
		Set<String> mBackUpHashSet = new HashSet<String>();
		if (schedulestatus.equalsIgnoreCase("started")) {
			if (Build.VERSION.SDK_INT >= 11) {
				mBackUpHashSet = pref.getStringSet("backupAllSet", new HashSet<String>());
			}else {
				mBackUpHashSet = UtilityBackupAll.getBackupSet();
			}
			if (mBackUpHashSet.size() <=0)  {
				editor.putString("schedulestatus", FINISHED);
				editor.commit();
			}
		}

	}

}
