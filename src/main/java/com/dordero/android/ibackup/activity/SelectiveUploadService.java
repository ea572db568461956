/*
 * Uploads the files queued in the selective-upload table one at a time, on the IntentService
 * worker thread, handing each row's details from Utility to a fresh SelectiveUploadHandler. Before
 * each file, initiate runs login, storage-permission, network, battery and storage checks. The
 * flags these checks set (pauseUpload, batterypauseUpload, sdcardpauseUpload, permissionDenied)
 * decide whether onHandleIntent keeps looping. Three broadcast receivers registered in onCreate
 * update the same flags, cancel the running upload through pauseUpload, and call startService
 * again when conditions recover. The package-level callbacks setProgress, onSuccess, onFailure and
 * sendBroadCastForProgressUpdate keep uploadTaskMap, the provider tables and the completion
 * notification current, while a wake lock and a Wi-Fi lock are held from onCreate until onDestroy.
 */
package com.dordero.android.ibackup.activity;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.upload.NotificationHelper;
import com.dordero.android.ibackup.activity.upload.UploadBinder;
import com.dordero.android.ibackup.activity.upload.UploadEntity;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import permissions.dispatcher.PermissionUtils;

/**
 * 
 * @description Background service that uploads the files queued for
 *              selective upload, one after another.
 * 
 * 
 */
public final class SelectiveUploadService extends IntentService {
	/**
	 * Status values stored in each UploadEntity through updateStatus; FINISHED is also written to
	 * the uploadstatus column in sendBroadCastForProgressUpdate.
	 */
	static final String NEW = "new";
	static final String FINISHED = "finished";
	static final String FAILED = "failed";
	static final String STARTED = "started";
	static final String NOT_IN_QUEUE = "not in queue";
	/**
	 * Keyed by local file path; initiate adds entries and removeFromQueue drops them after
	 * success, failure or a permission denial, so getProgressForPath returns null for any path
	 * that is not being uploaded.
	 */
	private ConcurrentHashMap<String, UploadEntity> uploadTaskMap = new ConcurrentHashMap<String, UploadEntity>();
	private SharedPreferences settings = null;
	/**
	 * Set true just before startUploadProcess and cleared after it, in onSuccess, onFailure,
	 * pauseUpload and removeTaskWithPermissionDenied.
	 */
	boolean isSomeAsyncTaskRunning = false;

	/** receivers for network, battery and SD-card state changes **/
	private NetworkChangeReceiver networkChangeReceiver;
	private IntentFilter networkIntentFilter;

	private BatteryChangeReceiver batteryChangeReceiver;
	private IntentFilter batteryIntentFilter;

	private SDStateChangeReceiver stateChangeReceiver;
	private IntentFilter sdcardIntentFilter;

	/**
	 * Set after showNotification posts the finished notice and reset in onDestroy.
	 */
	boolean isFinishedNotificationShown = false;
	/**
	 * Last file path that initiate began checking; permissionCheck uses it as the destination
	 * shown in the notification it posts on denial.
	 */
	String pathForNotification = "";

	// power management to keep the device awake while uploading
	public PowerManager _powerManagement;
	/**
	 * Acquired in _keepOnStart from onCreate and released in _keepOnStop from onDestroy, so the
	 * CPU (and Wi-Fi, if it was active at creation) stays on while the worker thread uploads.
	 */
	public PowerManager.WakeLock _wakeLock;
	public WifiManager wifiManager;
	public WifiManager.WifiLock _wifiLock;

	// messages shown when the upload is paused
	private String PAUSE_REASON_ENABLE_CELLULAR = "";
	private String PAUSE_REASON_NETWORK = "";
	private String PAUSE_REASON_BATTERY = "";

	/**
	 * pauseUpload ends the onHandleIntent loop and is set by networkCheck, permissionCheck and
	 * NetworkChangeReceiver; the battery and storage flags only make initiate skip the file, so
	 * the loop keeps polling.
	 */
	private boolean pauseUpload = false;
	private boolean batterypauseUpload = false;
	private boolean sdcardpauseUpload = false;

	/**
	 * The name is given to the IntentService's worker thread.
	 */
	public SelectiveUploadService() {
		super("Upload Service");
	}

	/**
	 * Locks are taken before the receivers are registered, so an upload started by an early
	 * broadcast already runs with the CPU held. The "uploadtaskrunning" preference is reset with a
	 * synchronous commit each time the service is created.
	 */
	public void onCreate() {
		super.onCreate();
		_keepOnStart();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering BatteryChangeReceiver
		// delivers the current battery state at once and may queue another pass.
		registerMyReceivers();
		settings = getSharedPreferences("IBackupPrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("uploadtaskrunning", false);
		editor.commit();// commit changes

		PAUSE_REASON_ENABLE_CELLULAR = getResources().getString(
				R.string.wifi_disconnected_cellular_data);
		PAUSE_REASON_NETWORK = getResources().getString(
				R.string.internet_connection_not_available);
		PAUSE_REASON_BATTERY = getResources().getString(
				R.string.low_battery_charge_to_continue);
		// The first helper drives progress and completion notices and is nulled in onDestroy; the
		// second is used only by the receivers for pause notices.
		mNotificationHelper = NotificationHelper.getInstance();
		mNotificationHelper_networkchange = NotificationHelper.getInstance();
	}

	/**
	 * IntentService queues the intent and later calls onHandleIntent on its worker thread. Each
	 * startService issued by the receivers or onFailure therefore adds one more pass over the
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service instance wrapped in an UploadBinder, which lets them
		// query progress or cancel a file.
		return (new UploadBinder<SelectiveUploadService>(this));
	}

	/**
	 * Runs on the worker thread once per queued start intent. The quota preference must read
	 * "false", ignoring case; any other stored value, such as "true", ends the pass before a
	 * single file is taken.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			HashMap<String, String> mapwithUploadDetails_selective;
			// Takes queued files one by one until none is left, the quota flag is set, the user is
			// signed out, or a network pause or a permission denial is raised. A battery or storage
			// pause polls every two seconds until the next pass's checks find it lifted.
			do {

				mapwithUploadDetails_selective = Utility
						.getNextUploadFilePathDetails_selective(getApplicationContext());

				if (mapwithUploadDetails_selective != null
						&& settings
								.getString("isquotafull", "false")
								.equalsIgnoreCase("false")) {
					this.initiate(mapwithUploadDetails_selective);
				} else {
					break;
				}
				if (this.batterypauseUpload || this.sdcardpauseUpload) {
					SystemClock.sleep(2000);
				}

			} while (!this.pauseUpload && !permissionDenied
					&& Utility.isLogin(getApplicationContext()));
			// After a denial the pass clears the selective queue through Utility and cancels the
			// handler, so the queued files are dropped rather than left for a retry.
			if (permissionDenied) {
				Utility.removeUploadTable_selective(getApplicationContext());

				removeTaskWithPermissionDenied();

			}
		} catch (Exception e) {
			Log.e("permission denied ex", "permission denied ex");
			e.printStackTrace();
		}

	}

	/**
	 * IntentService stops itself once its intent queue is empty, which leads here.
	 */
	public void onDestroy() {
		try {
			unregisterMyReceivers();
			isFinishedNotificationShown = false;
			if (mNotificationHelper != null) {
				mNotificationHelper = null;
			}
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The release sits in finally so the locks are freed even if unregisterReceiver or
			// super.onDestroy throws.
			_keepOnStop();
		}
	}

	/**
	 * @param map
	 *            -a string map
	 * 
	 * @description -runs the login, permission, network, battery and
	 *              SD-card checks and uploads the file described by the map
	 * 
	 * 
	 */
	private synchronized void initiate(HashMap<String, String> map)
	{
		// A do-while(false) lets each check leave with break instead of nesting the later steps
		// inside ifs.
		do
		{
			if (!Utility.isLogin(getApplicationContext())) {
				break;// don't upload if not login
			}

			if (map == null) {
				break;// nothing to upload
			}

			String path = map.get("filepath");

			if (path.equals("")) {// if no file for upload
				break;
			}

			pathForNotification = path;

			// The checks run in this order and each overwrites its own flag on every call, so a
			// condition that has cleared since the last pass lets this file proceed.
			// permissionCheck clears pauseUpload when access is granted, and networkCheck then
			// sets it again from the current network.
			permissionCheck();

			if (permissionDenied)
				break;

			networkCheck();

			if (this.pauseUpload) {
				break;
			}

			batteryCheck();

			if (this.batterypauseUpload) {
				break;
			}

			sdcardCheck();

			if (this.sdcardpauseUpload) {
				break;
			}

			// An entity that survived an earlier pause for the same path is reused, so its stored
			// progress is kept.
			UploadEntity ue = uploadTaskMap.get(path);


			if (ue == null) {
				ue = new UploadEntity(0, NEW);
				uploadTaskMap.put(path, ue);
			}

			updateStatus(path, STARTED);

			this.isSomeAsyncTaskRunning = true;
			if (mNotificationHelper != null) {
				mNotificationHelper.totalRequestUpdate_selective(
						getApplicationContext(), map.get("uploadpath"));
			}

			// A new handler per file replaces the field, so pauseUpload, cancelUploadingFile and
			// removeTaskWithPermissionDenied always act on the file started last.
			uploadHandler = new SelectiveUploadHandler(map, this,
					mNotificationHelper);
			uploadHandler.startUploadProcess();

			this.isSomeAsyncTaskRunning = false;


		}while(false);

	}

	/**
	 * Tells the current handler which file is being cancelled. It then recounts the pending rows
	 * (status "0") to choose between refreshing the progress notice and closing out the batch.
	 */
	public void cancelUploadingFile(String filePath) {

		if(uploadHandler != null) {
			uploadHandler.isCurrentlyUploadFile(filePath);

			uploadFileCount = Utility.getFilesForUploadCount_selective(
					getApplicationContext(), "0");

			if (uploadFileCount > 0) {
				if (mNotificationHelper != null) {
					// refresh the notification with the folder of the cancelled file
					String possiblePath = filePath.substring(0,
							filePath.lastIndexOf("/"));
					String pathforrefresh = !possiblePath.equals("") ? possiblePath
							: "/";
					mNotificationHelper.totalRequestUpdate_selective(
							getApplicationContext(), pathforrefresh);

				}

			} else {

				// With no pending rows left, the finished notice is posted only when the count for
				// an empty status argument is also zero.
				if (Utility.getFilesForUploadCount_selective(
						getApplicationContext(), "") == 0) {
					String possiblePath = filePath.substring(0,
							filePath.lastIndexOf("/"));

					String pathforrefresh = !possiblePath.equals("") ? possiblePath
							: "/";

					if (mNotificationHelper != null) {
						mNotificationHelper.completed_selective(getApplicationContext());
					}
					NotificationManager notificationManager = (NotificationManager) getApplication()
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// Notification id 2001 is also the id the finished notice is posted under, so
					// cancelling first clears any earlier notice under that id.
					notificationManager.cancel(2001);

					showNotificationWhenUploadFinished(pathforrefresh);

				}

			}

		}

	}

	/**
	 * @param String
	 *            path
	 * @param Integer
	 *            progressvalue
	 * 
	 * @description -sets the progress value in the UploadEntity stored
	 *              against the path in the map.
	 * 
	 * 
	 */

	void setProgress(String path, Integer progressvalue) {
		// Progress for a path that is no longer tracked is dropped.
		UploadEntity ue = uploadTaskMap.get(path);
		if (ue != null) {
			ue.setProgress(progressvalue);
		}
	}

	/**
	 * @param String
	 *            path of the uploaded file
	 * @param String
	 *            destinationPath of the uploaded file
	 * 
	 * @description -after a file upload completes this method removes it
	 *              from the queue and shows the finished notification when
	 *              no files are left.
	 * 
	 */
	synchronized void onSuccess(String path, String destinationPath) {

		// The status is updated before removeFromQueue, while the entry still exists. After a
		// logout nothing else happens, and any exception here is swallowed so it does not reach
		// the caller.
		try {
			this.updateStatus(path, NOT_IN_QUEUE);
			this.removeFromQueue(path);
			this.isSomeAsyncTaskRunning = false;
			if (!Utility.getLogout()) {
				uploadFileCount = Utility.getFilesForUploadCount_selective(
						this.getApplicationContext(), "0");
				// The finished notice is shown only when this was the last pending row.
				if (uploadFileCount == 0) {
					showNotification(destinationPath);
				}

				if (uploadFileCount > 0)
					--uploadFileCount;

			}
		
		} catch (Exception e) {	
		}
	}

	/**
	 * Closes the progress notice through the helper, cancels id 2001 and posts the finished
	 * notice, but only while the user has not logged out; errors are swallowed.
	 */
	private void showNotification(String destinationPath) {
		try
		{
		if (!Utility.getLogout()) {
			if (mNotificationHelper != null) {
				mNotificationHelper.completed_selective(getApplicationContext());
			}
			NotificationManager notificationManager = (NotificationManager) getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(2001);
			showNotificationWhenUploadFinished(destinationPath);
			isFinishedNotificationShown = true;
		}
		}catch (Exception e) {
		}
		
	}

	/**
	 * @param String
	 *            path of the failed file
	 * @param String
	 *            reason: contains the failed cause
	 * @param HashMap
	 *            map-the upload details of the file
	 * @param boolean cancelled-whether the upload was cancelled
	 * 
	 * @description -called when upload of a file fails; retries it or
	 *              removes it and starts the next upload.
	 * 
	 */
	synchronized void onFailure(String _filenameStr, String path, String reason,
			HashMap<String, String> map, boolean cancelled) {
		// The destination stays "" without a map, which makes the finished notice open the root
		// folder.
		String destPath = "";
		if (map != null) {
			destPath = map.get("uploadpath");
		}

		if (!cancelled) {
			// retry a failed file up to three times
			SharedPreferences sharedImport = getApplicationContext()
					.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedImport.edit();
			// Retry counts live in IBackupPrefFile under the file path, starting at 1 when absent.
			// First failure: 1 becomes 2 and the row is reset to "0". Second: 2 becomes 3. Third:
			// 3 is not below 3, so the key and row are removed and "uploadfail_count" goes up by
			// one. A file therefore gets three failed attempts before it is dropped.
			Integer failCount = sharedImport.getInt(path, 1);

			if (failCount < 3) {
				failCount++;
				editor.putInt(path, failCount);
				updateFileDetailsInUploadTable(getApplicationContext(),path, destPath, "0");

			}

			else {
				editor.remove(path);
				removeFileFromUploadTable(path, destPath);
				failCount = sharedImport.getInt("uploadfail_count", 0);
				failCount++;
				editor.putInt("uploadfail_count", failCount);
			}
			// apply writes asynchronously; cancelled uploads skip the counter entirely, so their
			// rows keep their current status.
			editor.apply();
		}
		this.isSomeAsyncTaskRunning = false;

		if ((cancelled || reason.equalsIgnoreCase("fail"))) {
			String _filename = map.get("filename");
		}
		this.updateStatus(path, FAILED);

		this.removeFromQueue(path);
		// The batch notice appears once no pending rows remain. A new pass is still requested
		// either way, and it ends at once when the queue is empty.
		if (Utility.getFilesForUploadCount_selective(
				getApplicationContext(), "0") == 0) {
			showNotification(destPath);
		}

		// continue with the next queued file
		startService(new Intent(getApplicationContext(),
				SelectiveUploadService.class));
	}

	private void updateFileDetailsInUploadTable(Context mcontext, String path,
			String possiblePath, String status) {

		// Both values are quoted by sqlEscapeString, and a row matches only when its source path
		// and destination path both match, so the same file queued for two destinations is updated
		// separately.
		String selectionFilePath = "uploadfilepath = "
				+ DatabaseUtils.sqlEscapeString(path) + " AND "
				+ "uploaddestpath = "
				+ DatabaseUtils.sqlEscapeString(possiblePath);

		try {
			ContentValues values = new ContentValues();
			values.put("uploadstatus", status);
			mcontext.getContentResolver().update(
					MyIBackupProvider.selectiveUploadInfoUri, values,
					selectionFilePath, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the matching row the same way; a failing delete is only logged.
	 */
	private void removeFileFromUploadTable(String path, String possiblePath) {

		String selectionFilePath = "uploadfilepath = "
				+ DatabaseUtils.sqlEscapeString(path) + " AND "
				+ "uploaddestpath = "
				+ DatabaseUtils.sqlEscapeString(possiblePath);

		try {
			getContentResolver()
					.delete(MyIBackupProvider.selectiveUploadInfoUri,
							selectionFilePath, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @description -register Broadcast receiver for Battery,Network,SD-state
	 *              changes
	 * 
	 * 
	 */
	private void registerMyReceivers() {

		// Media broadcasts carry file: URIs, and an IntentFilter with no data scheme matches only
		// intents without data, so addDataScheme("file") is what lets these actions arrive.
		sdcardIntentFilter = new IntentFilter();
		sdcardIntentFilter.addAction(android.content.Intent.ACTION_MEDIA_REMOVED);
		sdcardIntentFilter
				.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardIntentFilter.addAction(android.content.Intent.ACTION_MEDIA_MOUNTED);
		sdcardIntentFilter.addDataScheme("file");
		sdcardIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		stateChangeReceiver = new SDStateChangeReceiver();

		registerReceiver(stateChangeReceiver, sdcardIntentFilter);

		networkIntentFilter = new IntentFilter();
		networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// "android.net.conn.CONNECTIVITY_CHANGE");
		networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver, networkIntentFilter);

		batteryIntentFilter = new IntentFilter();
		batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		batteryChangeReceiver = new BatteryChangeReceiver();
		registerReceiver(batteryChangeReceiver, batteryIntentFilter);
	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered; onDestroy catches that and
	 * still releases the locks in its finally.
	 */
	private void unregisterMyReceivers() {
		unregisterReceiver(networkChangeReceiver);
		unregisterReceiver(batteryChangeReceiver);
		unregisterReceiver(stateChangeReceiver);
	}

	private NotificationHelper mNotificationHelper = null;

	private NotificationHelper mNotificationHelper_networkchange = null;

	public boolean uploadService = false;

	/**
	 * Null, rather than 0, tells a caller that the path is not in the current upload set.
	 */
	public Integer getProgressForPath(String path) {
		if (path == null) {
			return null;
		}
		UploadEntity ue = uploadTaskMap.get(path);
		if (ue == null) {
			return null;
		} else {
			return (ue.getProgress());
		}
	}

	/**
	 * 
	 * @description -SD-card state change receiver class,registered for
	 *              sdstatechange
	 * 
	 * 
	 */
	private class SDStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Runs on the main thread and changes the flag the worker loop reads. Only the
			// "mounted" and "mounted_ro" states count as available; any other state pauses the
			// upload and cancels the running file, and recovery requests a new pass.
			String status = Utility.checkExternalMedia();
			if (!status.equalsIgnoreCase("mounted")
					&& !status.equalsIgnoreCase("mounted_ro")) {
				sdcardpauseUpload = true;
				pauseUpload();
			} else {
				sdcardpauseUpload = false;
				startService(new Intent(getApplicationContext(),
						SelectiveUploadService.class));
			}

		}
	}

	/**
	 * Same rule as SDStateChangeReceiver, but it only sets the flag; initiate then skips the file.
	 */
	private void sdcardCheck() {
		String status = Utility.checkExternalMedia();
		if (!status.equalsIgnoreCase("mounted")
				&& !status.equalsIgnoreCase("mounted_ro")) {
			sdcardpauseUpload = true;
		} else {
			sdcardpauseUpload = false;
		}
	}

	private void networkCheck() {
		// Offline, or off Wi-Fi while the upload method leaves out "data", pauses, as the network
		// receiver does.
		pauseUpload = !Utility.isOnline(getApplicationContext())
				|| !(isCurrentlyUsingWifi() || shouldUploadInDataPlan());
	}

	private void batteryCheck() {
		try {

			// Passing a null receiver returns the sticky battery intent without registering
			// anything. If that read fails, the exception is swallowed and the previous flag value
			// stands.
			Intent batteryIntent = registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));

			int plugged = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_PLUGGED, 0);
			int batterylevel = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, 0);
			int scalevalue = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

			// If the plugged integer is > 0, the device is charging.
			boolean isPlugged = (plugged > 0) ? true : false;

			// When plugged in (any non-zero EXTRA_PLUGGED value) the battery never pauses uploads;
			// otherwise the level percentage is compared with the user threshold.
			if (!isPlugged) {
				batterypauseUpload = shouldPauseUploadForBattery(batterylevel, scalevalue);
			} else {
				batterypauseUpload = false;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * @description -Network change receiver class,registered for Network
	 *              change
	 * 
	 * 
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {
		/**
		 * Online and off Wi-Fi: the "data" upload method decides between restarting and pausing,
		 * and a pause cancels the running file and posts the cellular notice if files are pending.
		 * On Wi-Fi the pause is cleared and a pass is requested. Offline, only the no-connection
		 * notice is posted; the flag is left for networkCheck on the next pass.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				if (Utility.isOnline(getApplicationContext())) {
					if (!isCurrentlyUsingWifi()) {
						pauseUpload = !shouldUploadInDataPlan();
						
						if (!pauseUpload) {
							startService(new Intent(getApplicationContext(),
									SelectiveUploadService.class));
						} else {
							pauseUpload = true;

							pauseUpload();
							if (Utility
									.getFilesForUploadCount_selective(
											getApplicationContext(), "0") > 0) {
								if (mNotificationHelper_networkchange != null) {
									mNotificationHelper_networkchange
											.createWifiCellularNotification_selective(
													getApplicationContext(),
													PAUSE_REASON_ENABLE_CELLULAR);

								}
							}

						}
					} else {
						pauseUpload = false;
						startService(new Intent(getApplicationContext(),
								SelectiveUploadService.class));
					}

				} else {
					if (Utility
							.getFilesForUploadCount_selective(
									getApplicationContext(), "0") > 0) {
						if (mNotificationHelper_networkchange != null) {
							mNotificationHelper_networkchange
									.createSpecialNotification_selective(
											getApplicationContext(),
											PAUSE_REASON_NETWORK);

						}

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 
	 * @description -Battery change receiver class,registered for Battery change
	 * 
	 * 
	 */
	private class BatteryChangeReceiver extends BroadcastReceiver {
		/**
		 * The pending count is read once before branching. Low charge while unplugged pauses,
		 * cancels and posts the battery notice. Recovery, or plugging in, requests a new pass when
		 * rows are pending; recovery while unplugged also removes the special notice. Battery
		 * broadcasts arrive often, so each one with pending rows can queue another pass.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
						0);
				int batterylevel = intent.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);

				int scalevalue = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
						100);
				
				int pendingtask = Utility.getFilesForUploadCount_selective(
						getApplicationContext(), "0");

				// If the plugged integer is > 0, the device is charging.
				boolean isPlugged = (plugged > 0) ? true : false;

				if (!isPlugged) {
					if (shouldPauseUploadForBattery(batterylevel, scalevalue)) {
						batterypauseUpload = true;
						pauseUpload();
						if (Utility
								.getFilesForUploadCount_selective(
										getApplicationContext(), "0") > 0) {
							if (mNotificationHelper_networkchange != null) {
								mNotificationHelper_networkchange
										.createSpecialNotification_selective(
												getApplicationContext(),
												PAUSE_REASON_BATTERY);

							}

						}
					} else {
						batterypauseUpload = false;

						if (pendingtask > 0) {
							startService(new Intent(getApplicationContext(),
									SelectiveUploadService.class));
						}
						if (mNotificationHelper_networkchange != null) {
							mNotificationHelper_networkchange
									.cancelSpecialNotification(getApplicationContext());
						}

					}
				} else {
					batterypauseUpload = false;

					if (pendingtask > 0) {
						startService(new Intent(getApplicationContext(),
								SelectiveUploadService.class));
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * acquires a powermanager lock for service
	 */

	private void _keepOnStart() {
		try {
			if (this._powerManagement == null) {
				this._powerManagement = (PowerManager) getSystemService(POWER_SERVICE);
			}
			if (this._wakeLock == null)
				this._wakeLock = this._powerManagement.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "0 Backup power lock");

			if (this._wakeLock != null)
				this._wakeLock.acquire();
			if (Utility.isCurrentlyUsingWifi(getApplicationContext())) {

				if (this.wifiManager == null)
					this.wifiManager = (WifiManager) getApplicationContext()
							.getSystemService(WIFI_SERVICE);
				if (wifiManager != null) {
					this._wifiLock = this.wifiManager
							.createWifiLock("0 Backup wifi lock");
					if (this._wifiLock != null)
						this._wifiLock.acquire();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * releases acquired lock when end of service
	 */

	private void _keepOnStop() {
		// The isHeld checks matter because releasing a lock that is not held throws.
		try {
			if (this._wifiLock != null && this._wifiLock.isHeld())
				this._wifiLock.release();

			if (this._wakeLock != null && this._wakeLock.isHeld())
				this._wakeLock.release();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The percentage uses integer division: level 38 on scale 200 gives 19, which is below the
	 * default threshold of 20, so the upload pauses. The threshold comes from the per-user
	 * preference "battercheckpref". A scale of 0 throws ArithmeticException, which both callers
	 * catch.
	 */
	private boolean shouldPauseUploadForBattery(int batterylevel, int scalevalue) {

		SharedPreferences sharedImportprofile = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()),
				Context.MODE_PRIVATE);

		int batteravalue = sharedImportprofile.getInt("battercheckpref", 20);

		return (batterylevel * 100) / scalevalue < batteravalue;
	}

	/**
	 * The per-user "UploadMethod" value only has to contain "data"; when the value is missing it
	 * reads as "", so cellular uploads stay off.
	 */
	private boolean shouldUploadInDataPlan() {

		SharedPreferences sp = getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this), 0);
		return sp.getString("UploadMethod", "").contains("data");

	}

	/**
	 * Refreshes the progress notice with the root folder "/" while pending rows remain, and does
	 * nothing otherwise.
	 */
	void updateNotification() {

		uploadFileCount = Utility.getFilesForUploadCount_selective(getApplicationContext(), "0");
		if (uploadFileCount == 0) {

			return;
		} else {
			if (mNotificationHelper != null) {
				mNotificationHelper.totalRequestUpdate_selective(
						getApplicationContext(), "/");
			}
		}
	}

	/**
	 * @param String
	 *            path value
	 * 
	 * 
	 * @description-Removes the path-uploadtaskobject map against the path from
	 *                   the concurrentHashmap 'uploadTaskMap' after upload of
	 *                   file is complete or if fails
	 * 
	 * 
	 */
	private void removeFromQueue(String path) {
		// The null guard matters because ConcurrentHashMap rejects null keys, even in containsKey.
		if (path != null && uploadTaskMap.containsKey(path)) {
			uploadTaskMap.remove(path);
		}
	}

	/**
	 * @param String
	 *            path value
	 * @param String
	 *            status value
	 * 
	 * @description-updates the status value in the uploadTask object
	 *                   associated with against the path key in map
	 *                   'uploadTaskMap', e.g. STARTED or FAILED
	 * 
	 */
	synchronized void updateStatus(String path, String status) {
		// Paths that are not tracked are ignored, so a late status change after removal has no
		// effect.
		if (uploadTaskMap != null && uploadTaskMap.containsKey(path)) {
			UploadEntity ue = uploadTaskMap.get(path);
			if (ue != null) {
				ue.setStatus(status);
			}
		}
	}

	/**
	 * @param String
	 *            destPath, the destination path
	 * @description-shows the upload complete notification after upload is
	 *                   complete
	 * 
	 */
	private void showNotificationWhenUploadFinished(String destPath) {

		Context context = getApplicationContext();

		String ns = Context.NOTIFICATION_SERVICE;

		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(ns);

		// The count of rows with status "1" is read before the final line removes those rows, so
		// the text reports the batch that just finished.
		String tickerText = Utility.getFilesForUploadCount_selective(getApplicationContext(),"1") + " "
				+ getResources().getString(R.string.FILES_UPLOADED);

		long when = System.currentTimeMillis();

		// Channel "435263" is created by Utility on Oreo and later; without a channel those
		// releases would not show the notice.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "435263");
		notificationBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
		notificationBuilder.setContentText(tickerText);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setWhen(when);
		notificationBuilder.setOnlyAlertOnce(true);
		notificationBuilder.setAutoCancel(true);

		Intent uploadImagesListIntent;
		try {
			uploadImagesListIntent = new Intent(getApplicationContext(),
					FileListActivity.class);
			uploadImagesListIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The last path segment becomes the drive name, so "/Backup/Photos" opens "Photos" at
			// "/Backup/Photos"; an empty or null destination opens the root.
			if (destPath != null && !destPath.equalsIgnoreCase("")) {
				uploadImagesListIntent.putExtra("drivename",
						destPath.substring(destPath.lastIndexOf("/") + 1));
				uploadImagesListIntent.putExtra("drivepath", destPath);

			} else {
				uploadImagesListIntent.putExtra("drivename", "");
				uploadImagesListIntent.putExtra("drivepath", "/");

			}

		} catch (Exception e) {

			e.printStackTrace();
			uploadImagesListIntent = new Intent(getApplicationContext(),
					DashboardActivity.class);
		}

		TaskStackBuilder stackBuilder = TaskStackBuilder
				.create(getApplicationContext());
		stackBuilder.addNextIntent(uploadImagesListIntent);

		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);

		// The notice is posted only while logged in, but the compression folder and finished rows
		// are cleared either way.
		if (Utility.isLogin(getApplicationContext())) {
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			if (mNotificationManager != null) {
				mNotificationManager.notify(2001, notificationBuilder.build());
			}
		}
		deleteCompDir();
		Utility.removeAllPhotosFromUploadWithStatus_selective(getApplicationContext(), "1");
	}

	/**
	 * 
	 * @description-cancels the running upload
	 * 
	 */
	private void pauseUpload() {
		// The handler is cancelled but kept, so a later cancel or status query still reaches it.
		try{
			if (uploadHandler != null) {
				uploadHandler.cancelUpload(false);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}


		isSomeAsyncTaskRunning = false;

	}

	/**
	 * Removes the folder Utility reports as the selective compression folder, with everything in
	 * it, once a batch is finished.
	 */
	private void deleteCompDir() {
		String destinationFolder = Utility
				.getCompressFolderPath_selective(getApplicationContext());

		File targetDir = new File(destinationFolder);
		if (targetDir.exists()) {
			Utility.deleteRecursive(targetDir);
		}
	}

	private SelectiveUploadHandler uploadHandler = null;

	/**
	 * Both storage permissions are required; hasSelfPermissions is true only when every listed
	 * permission is granted.
	 */
	private String[] storagePermissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	private boolean permissionDenied = false;

	/**
	 * A denial sets both flags so the onHandleIntent loop ends, and posts the finished notice.
	 * When pathForNotification is empty, the destination is looked up from the upload info
	 * instead; if building the notice fails, it is retried with an empty destination, which opens
	 * the root folder.
	 */
	private void permissionCheck() {

		if (!PermissionUtils.hasSelfPermissions(this, storagePermissions)) {
			permissionDenied = true;
			this.pauseUpload = true;
			try {
				if(pathForNotification != null &&
						!pathForNotification.equalsIgnoreCase("")){
					showNotification(pathForNotification);
				}else {
					showNotification(Utility.getDestinationPathFromUploadInfo(getApplicationContext(),pathForNotification));
				}
			}catch (Exception e){
				e.printStackTrace();
				showNotification("");
			}

		} else {

			permissionDenied = false;
			this.pauseUpload = false;

		}
	}

	/**
	 * Cancels the current handler with true, where pauseUpload passes false, and drops the map
	 * entry for the path field.
	 */
	public void removeTaskWithPermissionDenied() {
		if (uploadHandler != null) {
			uploadHandler.cancelUpload(true);
		}

		this.isSomeAsyncTaskRunning = false;
		this.updateStatus(path, NOT_IN_QUEUE);
		this.removeFromQueue(path);

	}

	private String path = "";
	private int templeft = 0;
	private int uploadFileCount = 0;

	// for sending message to UI
	public Handler showToastHandler = new Handler() {
		public void handleMessage(Message msg) {

			String mesg = msg.getData().getString("result");
			if (mesg != null) {
				try {
					Toast.makeText(getApplicationContext(), mesg,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A "SUCCESS" result, in any case, marks the file row FINISHED and stores the source name as
	 * filename and _file_msisdn as contentlength before broadcasting. Every result is then sent as
	 * a local broadcast that never leaves the app.
	 */
	void sendBroadCastForProgressUpdate(String _file_path, int resultFlag,
			String result, String destinationPathName, String _SrcPathName,
			String _file_msisdn) {

		Intent intent = new Intent(
				"com.dordero.android.ibackup.upload.selectiveprogressreceiver");
		if (result.equalsIgnoreCase("SUCCESS")) { // when the file has
													// been uploaded
			ContentValues values = new ContentValues();
			values.put(
					"uploadstatus",
					SelectiveUploadService.FINISHED);
			values.put("filename",
					_SrcPathName);
			values.put("contentlength",
					_file_msisdn);

			Utility.updateUploadstatusInFileInfoDb(getApplicationContext(),
					_SrcPathName, destinationPathName, values);

		}

		// The destination and name are joined with exactly one slash: "/Backup" and "a.jpg" give
		// "/Backup/a.jpg", and "/" gives "/a.jpg".
		if (destinationPathName.endsWith("/")) {
			intent.putExtra("path", destinationPathName + _SrcPathName);
		} else {
			intent.putExtra("path", destinationPathName + "/" + _SrcPathName);
		}
		intent.putExtra("progress", resultFlag);
		intent.putExtra("uploadresult", result);
		LocalBroadcastManager.getInstance(this.getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * @return the type of the active network, or null if there is none
	 * @see android.net.ConnectivityManager#TYPE_MOBILE
	 * @see android.net.ConnectivityManager#TYPE_WIFI
	 */
	private Integer getNetworkType() {

		// Returns null when there is no active network, so isCurrentlyUsingWifi then reports false
		// and networkCheck treats the device as off Wi-Fi.
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.getType();
		} else {
			return null;
		}
	}

	private boolean isCurrentlyUsingWifi() {
		Integer networkType = getNetworkType();
		return (networkType != null && networkType.equals(ConnectivityManager.TYPE_WIFI));
	}

}
