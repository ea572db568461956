package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Screen listing backup categories; selected ones are queued as position strings in the
 * "backupAllSet" preference.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements androidx.loader.app.a_2.a_3<Cursor>,
		TokenFetchTask.ResultListener {
	/**
	 * Static, so these values are shared by every instance and outlive the activity.
	 */
	public static int currentState;
	public static int selectedCount = 0;
	public static boolean isBackupStarted = false;
	public static boolean isBackupInProgress = false;
	String currentStatus;
	File logFile;
	TokenFetchTask backupListener;
	ListView listView;
	SwitchCompat autoUploadSwitch;
	BackupAllAdapter adapter;
	Button selectAllButton;
	private boolean dialogShown;
	private boolean autoUploadEnabled;
	BackupTask accountInfoTask;
	Boolean isDeleteEnabled;
	String currentType;
	ArrayList<String> backupNames;
	boolean allSelected;
	private Boolean smsGranted;
	private Boolean permissionCheck;
	private String[] backupItemLabels;
	private String pendingResult;
	String pendingAction;
	String pendingUploadPath;
	private String lastFolderPath;
	private DialogFragmentHandler adapterCallback;
	private BackupNotificationManager settingsManager;
	private BroadcastReceiver networkReceiver;
	boolean autoUploadInProgress;
	File cacheFile,backupDirectory;
	private BroadcastReceiver adapterUpdateReceiver;
	private BroadcastReceiver dashboardCountReceiver;

	/**
	 * Handles the result of accountInfoTask, which must be non-null when this is called.
	 */
	public void handleQuotaResult(){
		String msg = accountInfoTask.getResult();
		// Any other result, including null, falls through to the error handling below.
		if (msg != null && msg.equalsIgnoreCase("SUCCESS")) {
			// Keeps the previous value when the key is absent.
			pendingResult = AppPreferences.getPreferences().getString("totalquota", pendingResult);
			lastFolderPath = AppPreferences.getPreferences().getString("usedquota", lastFolderPath);
			pendingAction = formatSize(pendingResult);
			pendingUploadPath = formatSize(lastFolderPath);
			updateQuotaWarning();

		} else {
			// Case-insensitive substring match, checked before the exact-match cases below.
			if(msg != null && msg.toLowerCase().contains("invalid username or password")){
				Utility.clearUserSession(getApplicationContext());
				Toast.makeText(getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

			}else{
				// A null result reaches this point, because the check above only handles non-null
				// messages, so a null result throws NullPointerException here.
				Objects.requireNonNull(msg);
				if (msg.equalsIgnoreCase("INVALID PASSWORD") || msg.equalsIgnoreCase("INVALID USER")
						|| msg.equalsIgnoreCase("you are trying to access a canceled account.")) {
					Utility.clearUserSession(getApplicationContext());
					Toast.makeText(getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
				} else if (msg.contains("INVALID SERVER ADDRESS")) {
					syncAccountInBackground();

				} else if (msg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					Utility.clearUserSession(getApplicationContext());
					Utility.showAlert(getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

				} else if (msg.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
					Utility.clearUserSession(getApplicationContext());
					Utility.showAlert(getApplicationContext(), getResources().getString(R.string.account_not_yet_configured));

				}else if (msg.contains("Your account is temporarily unavailable")) {
					Utility.showAlert(getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

				} else {
					Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
	public void startPendingUploads() {
		ArrayList<String> categoryWithPersonalPaths = Utility.getUploadPaths(getApplicationContext(), "0");
		// With no upload paths for "0", nothing here runs.
		if (categoryWithPersonalPaths != null && categoryWithPersonalPaths.size() > 0) {
			SharedPreferences appSettings = AppPreferences.getPreferences();
			appSettings.edit();
			String pauseCategory = appSettings.getString("currentbackup","");
			l1.r_2.g(getApplicationContext()).c("ibackupUploadServiceWorkManagerTag");
			// A positive count queues each path on its own; zero starts uploads with an empty
			// argument.
			int state = Utility.getUploadCount(getApplicationContext(), "0", "1");
			if(state > 0){
				for (String path:categoryWithPersonalPaths) {
					FileUploadWorkManager.uploadPath(getApplicationContext(), path);
				}
			}else{
				FileUploadWorkManager.startUploads(getApplicationContext(), "");

			}
			// When Photos is the current backup, it is finished, Videos is also finished if
			// auto-upload has items pending, the notification is refreshed, and the chain moves on
			// to the category after index 4.
			if (pauseCategory.equalsIgnoreCase("Photos") && Utility.hasUploadStatus(getApplicationContext(), "1", "0")) {
				if(BackupManager.isPhotoBackupRunning()){
					BackupManager.finishCategory(getApplicationContext(), "Photos");
					BackupManager.setPhotoUploadActive(false);
					BackupManager.updateCategoryStatus(getApplicationContext(), "0", "0", "2");

					BackupManager.setPhotoBackupFinished(true);
					BackupManager.setPhotoAutoUpload(false);
					if (BackupManager.isVideoAutoUploadOn()) {
						if (BackupManager.hasPendingItems(getApplicationContext(), "Videos")) {
							BackupManager.finishCategory(getApplicationContext(), "Videos");
							BackupManager.setVideoUploadActive(false);
							BackupManager.setVideoBackupFinished(true);
							BackupManager.setVideoAutoUpload(false);
							BackupManager.updateCategoryStatus(getApplicationContext(), "1", "0", "2");
						}
					}
					if (settingsManager == null) {
						settingsManager = BackupNotificationManager.getInstance();
					}
					if (settingsManager != null) {
						settingsManager.refreshNotification(getApplicationContext());
					}
					BackupManager.startBackup(getApplicationContext(), Utility.getNextBackupCategory(getApplicationContext(), 4));
				}
			} else if (pauseCategory.equalsIgnoreCase("Videos") && Utility.hasUploadStatus(getApplicationContext(), "1", "1")) {
				if (BackupManager.isVideoBackupRunning()) {
					BackupManager.finishCategory(getApplicationContext(), "Videos");
					BackupManager.setVideoUploadActive(false);
					BackupManager.setVideoBackupFinished(true);
					BackupManager.setVideoAutoUpload(false);
					BackupManager.updateCategoryStatus(getApplicationContext(), "1", "0", "2");
					if (settingsManager == null) {
						settingsManager = BackupNotificationManager.getInstance();
					}
					if (settingsManager != null) {
						settingsManager.refreshNotification(getApplicationContext());
					}
					if (BackupManager.isPhotoAutoUploadOn()) {
						if (BackupManager.hasPendingItems(getApplicationContext(), "Photos")) {
							BackupManager.finishCategory(getApplicationContext(), "Photos");
							BackupManager.setPhotoUploadActive(false);
							BackupManager.updateCategoryStatus(getApplicationContext(), "0", "0", "2");
							BackupManager.setPhotoBackupFinished(true);
							BackupManager.setPhotoAutoUpload(false);
						}

					}
					BackupManager.startBackup(getApplicationContext(), Utility.getNextBackupCategory(getApplicationContext(), 5));
				}
			} else {
				if(BackupManager.isPhotoAutoUploadOn()){
					if(BackupManager.hasPendingItems(getApplicationContext(), "Photos")){
						BackupManager.finishCategory(getApplicationContext(), "Photos");
						BackupManager.setPhotoUploadActive(false);
						BackupManager.setPhotoBackupFinished(true);
						BackupManager.setPhotoAutoUpload(false);
						if (BackupManager.hasPendingItems(getApplicationContext(), "Videos")) {
							BackupManager.finishCategory(getApplicationContext(), "Videos");
							BackupManager.setVideoUploadActive(false);
							BackupManager.setVideoBackupFinished(true);
							BackupManager.setVideoAutoUpload(false);
						}

					}else if(BackupManager.isPhotoAutoUploadOn()){
						if (BackupManager.hasPendingItems(getApplicationContext(), "Videos")) {
							BackupManager.finishCategory(getApplicationContext(), "Videos");
							BackupManager.setVideoUploadActive(false);
							BackupManager.setVideoBackupFinished(true);
							BackupManager.setVideoAutoUpload(false);
							if(BackupManager.hasPendingItems(getApplicationContext(), "Photos")){
								BackupManager.finishCategory(getApplicationContext(), "Photos");
								BackupManager.setPhotoUploadActive(false);
								BackupManager.setPhotoBackupFinished(true);
								BackupManager.setPhotoAutoUpload(false);

							}

						}
					}
				}

			}
			// Runs after whichever branch above was taken, for both the "0" and "1" second
			// arguments, once any upload path exists.
			Utility.updateUploadStatus(getApplicationContext(), "1", "2", "0");
			Utility.updateUploadStatus(getApplicationContext(), "1", "2", "1");

		}
	}

	public void refreshCategory4() {

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with this id; every refreshCategory method cancels the same id
		// before recomputing pending state.
		notificationManager.cancel(3456789);

		ArrayList<String> phonePhotos = Utility.getPendingFiles(getApplicationContext());
		// A null list changes nothing; an empty one clears the pending flag.
		if (phonePhotos != null && phonePhotos.size() > 0) {
			BackupManager.updateCategoryStatus(getApplicationContext(), "4", "0", "2");
		} else if (phonePhotos != null && phonePhotos.size() == 0) {
			BackupManager.setFilesPending(false);

		}

	}

	public void refreshCategory3() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3456789);
		ArrayList<String> phoneOtherFiles = Utility.getPendingOtherFiles(getApplicationContext());
		// Unlike the other refresh methods, the status is updated before the pending list is
		// checked.
		BackupManager.updateCategoryStatus(getApplicationContext(), "3", "0", "2");
		// A null list also enters here and can advance the chain, but only an empty list clears
		// the pending flag.
		if (phoneOtherFiles == null || phoneOtherFiles.size() <= 0) {
			SharedPreferences appSettings = AppPreferences.getPreferences();
			String pauseCategory = appSettings.getString("currentbackup","");
			if (pauseCategory.equalsIgnoreCase("OtherFiles")) {
				// The backup chain only advances when OtherFiles was the current backup.
				BackupManager.startBackup(getApplicationContext(), Utility.getNextBackupCategory(getApplicationContext(), 7));
			}

			if (phoneOtherFiles != null && phoneOtherFiles.size() == 0) {
				BackupManager.setFilesPending(false);
			}
		}
	}

	public void refreshCategory0() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3456789);
		ArrayList<String> phoneCalls = Utility.getPendingPhotos(getApplicationContext());
		if (phoneCalls != null && phoneCalls.size() > 0) {
			BackupManager.updateCategoryStatus(getApplicationContext(), "0", "0", "2");
		} else if (phoneCalls != null && phoneCalls.size() == 0) {
			BackupManager.setPhotosPending(false);
		}
	}

	public void refreshCategory1() {

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3456789);
		ArrayList<String> msgLogs = Utility.getPendingVideos(getApplicationContext());
		if (msgLogs != null && msgLogs.size() > 0) {
			BackupManager.updateCategoryStatus(getApplicationContext(), "1", "0", "2");
		} else if (msgLogs != null && msgLogs.size() == 0) {
			BackupManager.setVideosPending(false);

		}

	}


	/**
	 * Does nothing when no fragment is tagged "dialog"; any exception is swallowed.
	 */
	public void dismissDialogFragment() {
		try {
			androidx.fragment.app.c_2 fragment = ((androidx.fragment.app.c_2) getSupportFragmentManager().d("dialog"));
			if (fragment != null)
				fragment.q2();
		} catch (Exception dialog) {
		}
	}


	void removeUpgradeFragment() {
		// Looks up the tag "upgrade" that showUpgradeDialog uses.
		Fragment fragment = getSupportFragmentManager().d("upgrade");
		if (fragment != null)
			getSupportFragmentManager().a().p(fragment).h();
	}

	public void resumeCurrentBackup() {
		SharedPreferences appSettings = AppPreferences.getPreferences();
		String resumeBackupItem = appSettings.getString("currentbackup","");
		// Nothing to resume when no current backup is stored.
		if (!resumeBackupItem.equalsIgnoreCase("")) {
			// Throws NumberFormatException if the stored name maps to a non-numeric index.
			int item = Integer.valueOf(Utility.getBackupTypeIndex(resumeBackupItem));
			// Indexes without a case, such as 3 and 6, are ignored.
			switch (item) {
				case 0:
					BackupManager.setFirstCategoryUploadActive(true);
					break;
				case 1:
					BackupManager.setSecondCategoryUploadActive(true);
					break;
				case 2:
					BackupManager.setThirdCategoryUploadActive(true);
					break;
				// Cases 4, 5 and 7 only reactivate when files are still pending.
				case 4:
					if (Utility.getPendingPhotos(getApplicationContext()) != null && Utility.getPendingPhotos(getApplicationContext()).size() > 0) {
						BackupManager.setPhotoUploadActive(true);
					}
					break;
				case 5:
					if (Utility.getPendingVideos(getApplicationContext()) != null && Utility.getPendingVideos(getApplicationContext()).size() > 0) {
						BackupManager.setVideoUploadActive(true);
					}
					break;
				case 7:
					if (Utility.getPendingOtherFiles(getApplicationContext()) != null && Utility.getPendingOtherFiles(getApplicationContext()).size() > 0) {
						BackupManager.setOtherFilesUploadActive(true);
					}
					break;
				default:
					break;
			}
		}
	}

    public void markScheduleFinished() {
	    SharedPreferences appSettings = AppPreferences.getPreferences();
	    SharedPreferences.Editor editor = appSettings.edit();
		String scheduleStatus = appSettings.getString("schedulestatus","");
		HashSet<String> backupAllset = new HashSet<>();
		// Only a "started" schedule is marked "finished", and only once the queue is empty or
		// absent; commit writes synchronously.
		if(scheduleStatus.equalsIgnoreCase("started")){
			if (appSettings.getStringSet("backupAllSet", backupAllset).size() <= 0) {
				editor.putString("schedulestatus", "finished");
				editor.commit();
			}

		}
	}



	public void queueWaitingItems(){
		// The backupAllSet entries are list positions stored as decimal strings, for example "3"
		// for backupNames.get(3).
		for(int i =0;i<backupNames.size();i++){
			if(AppPreferences.getPreferences()
					.getStringSet("backupAllSet", new HashSet<String>()).contains("" + i)){
				String itemNumber = Utility.getBackupTypeIndex(backupNames.get(i));
				String itemStatus = BackupManager.getItemStatus(itemNumber);
				// Only an empty status is replaced, so a row already showing progress or another
				// message keeps it.
				if(itemStatus.isEmpty()){
					BackupManager.setItemStatus(backupNames.get(i), "Waiting to upload...");
				}
			}
		}
	}
	public void showBackupDialog(int typeId) {
		// Type 1 records that the upgrade dialog was shown before it is displayed.
		if (typeId == 1) {
			SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
			editor.putBoolean("Isupgradedialogshown", true);
			editor.commit();
		}
		try {
			androidx.fragment.app.n_2 fragmentTransaction = getSupportFragmentManager()
					.a();
			Fragment prev = getSupportFragmentManager().d(String.valueOf(typeId));
			if (prev != null) {
				fragmentTransaction.j(prev);
			}
			// Whatever the typeId, the dialog is shown under the tag "dialog", which
			// dismissDialogFragment looks up.
			adapterCallback = new DialogFragmentHandler(this, typeId, currentStatus);
			adapterCallback.show(fragmentTransaction, "dialog");
		}catch (IllegalStateException e){

		}
	}


	public void backupAllItems() {
		isDeleteEnabled = true;
		HashSet<String> backupAllset = new HashSet<>();
		SharedPreferences appSettings = AppPreferences.getPreferences();
		// Copied because the set returned by getStringSet must not be modified in place; later
		// adds go to this copy and are written back.
		Set<String> backupAllSet = new HashSet<>(appSettings.getStringSet("backupAllSet", new HashSet<>()));
		String currentBackup = appSettings.getString("currentbackup","");
		// An empty stored queue means nothing is running, so the current selection becomes the
		// queue and the first selected item is started at once.
		if (backupAllSet.size() == 0) {
			backupAllSet.addAll(adapter.selection.getSelectedItems());
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putStringSet("backupAllSet", backupAllSet);
			editor.apply();
			backupAllSet = appSettings.getStringSet("backupAllSet", new HashSet<>());
			for (int i = 0; i < backupNames.size(); i++) {
				if (adapter.selection.getSelectedItems().contains("" + i)) {
					BackupManager.setItemStatus(backupNames.get(i), "Waiting to upload...");
				}
			}
			// Start the backup with the first selected item
			for (int i = 0; i < backupNames.size(); i++) {
				if (adapter.selection.isSelected("" + i)) {
					adapter.selection.clear();
					// Positions 5 and 6 get auto-upload turned off before queuing, unless that
					// category is already the current backup.
					if (i == 5) {
						if (!currentBackup.equalsIgnoreCase("Photos")){
							BackupManager.setPhotoAutoUpload(false);
						}
					}
					if (i == 6) {
						if (!currentBackup.equalsIgnoreCase("Videos")){
							BackupManager.setVideoAutoUpload(false);
						}
					}
					BackupManager.startBackup(this, backupNames.get(i));
					break;
				}
			}
		} else {
			// A queue already exists, so only newly selected positions are appended and marked
			// waiting; nothing is started here, and already queued positions keep their status.
			for (int i = 0; i < backupNames.size(); i++) {

				if (adapter.selection.isSelected("" + i)) {
					if (!backupAllSet.contains("" + i)) {
						if (i == 5) {
							if (!currentBackup.equalsIgnoreCase("Photos")){
								BackupManager.setPhotoAutoUpload(false);

							}
						}
						if (i == 6) {
							if (!currentBackup.equalsIgnoreCase("Videos")){
								BackupManager.setVideoAutoUpload(false);
							}

						}
						backupAllSet.add("" + i);
						BackupManager.setItemStatus(backupNames.get(i), "Waiting to upload...");
					}
				}

			}
			adapter.selection.clear();
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putStringSet("backupAllSet", backupAllSet);
			editor.apply();
		}
		// Still empty only when nothing was stored and nothing was selected.
		if(backupAllSet.size() == 0){
			Toast.makeText(getApplicationContext(), "Select items to backup", Toast.LENGTH_SHORT).show();
		}
		adapter.notifyDataSetChanged();
		// The selection was cleared above, so the select-all state resets with it.
		allSelected = false;
		selectAllButton.setText(getResources().getString(R.string.select_all));
	}

	public void setAutoCameraUpload(boolean enableAutoCameraBKp) {
		autoUploadEnabled = enableAutoCameraBKp;
		SharedPreferences sharedPreferences = getSharedPreferences(Utility.getSettingsName(getApplicationContext()), MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		SharedPreferences appSettings = AppPreferences.getPreferences();
		HashSet<String> backupAllset = new HashSet<>();
		Set<String> backupAllSet = new HashSet<>(appSettings.getStringSet("backupAllSet",
				backupAllset));
		SharedPreferences.Editor appEditor = appSettings.edit();
		if(Utility.isNetworkAvailable(getApplicationContext())){
			currentStatus = sharedPreferences.getString("UploadVideo", "");
			if (enableAutoCameraBKp) {
				BackupManager.setPhotoAutoUpload(true);
				if (currentStatus != null && currentStatus.length() > 0) {
					if (currentStatus.equalsIgnoreCase("enable")) {
						editor.putBoolean("Autocameraupload", true);
						editor.apply();
						BackupManager.setCameraAutoUpload(true);
						BackupManager.setVideoAutoUpload(true);
						BackupManager.setPhotoAutoUpload(true);
						appEditor.putBoolean("startautoupload", true);
						appEditor.apply();
						if(adapter.selection.isSelected("4")){
							adapter.selection.remove("4");
						}
						if(adapter.selection.isSelected("5")){
							adapter.selection.remove("5");
						}
						if (!backupAllSet.contains("4")) {
							// Cleared when Photos is newly queued for auto-upload.
							isBackupStarted = false;
							backupAllSet.add("4");
							String itemName = "Photos";
							String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
							BackupManager.setItemStatus(itemName, statusMessage);
						}
						if (!backupAllSet.contains("5")) {
							// Cleared when Videos is newly queued for auto-upload.
							isBackupInProgress = false;
							backupAllSet.add("5");
							String itemName = "Videos";
							String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
							BackupManager.setItemStatus(itemName, statusMessage);
						}
						appEditor.putStringSet("backupAllSet", backupAllSet);
						appEditor.apply();
						adapter.notifyDataSetChanged();
						String currentBackup = appSettings.getString("currentbackup","");
						// A new backup is started only when none is current ("" or "empty");
						// otherwise the queued Photos and Videos wait for the running chain.
						if (currentBackup.equals("") || currentBackup.equalsIgnoreCase("empty")){
							BackupManager.startBackup(getApplicationContext(), "Photos");
						}
						int photosSize = 0;
						int videosSize = 0;
						int size = 0;
						// Both "4" and "5" were just added above, so this branch is the one taken
						// and the count is photos plus videos.
						if (backupAllSet.contains("4") && backupAllSet.contains("5")) {
							photosSize = (BackupManager.getPhotoCount(this));
							videosSize = (BackupManager.getVideoCount(this));
						} else if (backupAllSet.contains("4")) {
							photosSize = (BackupManager.getPhotoCount(this));
						}else if (backupAllSet.contains("5")) {
							videosSize = (BackupManager.getVideoCount(this));
						}
						size = photosSize + videosSize;
						BackupManager.setAutoUploadCount(this, size);
					}else if(currentStatus.equalsIgnoreCase("disable") && enableAutoCameraBKp){
						showBackupDialog(10);
					}
				}else{
					showBackupDialog(10);
				}
				// With Wi-Fi off and uploads limited to Wi-Fi, this returns before
				// autocellularnotify is written and before the final apply below.
				if (!Utility.isWifiConnected(getApplicationContext())) {
					if (Utility.isWifiOnlyUpload(getApplicationContext())) {
						return;
					}
					showCellularDataWarning();
					appEditor.putBoolean("autocellularnotify", true);
				} else {
					appEditor.putBoolean("autocellularnotify", false);
				}
			} else {
					editor.putBoolean("Autocameraupload", false);
					editor.apply();
					appEditor.putBoolean("startautoupload", false);
					appEditor.apply();
					BackupManager.setCameraAutoUpload(false);
					String scheduleStatus = appSettings.getString("schedulestatus","");
					// While a scheduled backup is "started", the pending-upload flush and the
					// auto-upload stop are skipped.
					if(!scheduleStatus.equalsIgnoreCase("started")){
						startPendingUploads();
						BackupManager.stopAutoUpload(getApplicationContext());
						if(adapter.selection.isSelected("4")){

							adapter.selection.remove("4");
						}
						if(adapter.selection.isSelected("5")){
							adapter.selection.remove("5");
						}
						// Row statuses are reset only when neither row shows its "all selected"
						// text.
						if (!BackupManager.getItemStatus("4").equalsIgnoreCase(getResources().getString(R.string.ALLPHOTOS_SELECTED)) &&
								!BackupManager.getItemStatus("5").equalsIgnoreCase(getResources().getString(R.string.ALLVIDEO_SELECTED))) {
							if (adapter.selection.isSelected("4")) {
								adapter.selection.remove("4");
							}
							if (adapter.selection.isSelected("5")) {
								adapter.selection.remove("5");
							}
							if (BackupManager.hasPendingItems(getApplicationContext(), "Photos")) {
								String itemName = "Photos";
								String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
								BackupManager.setItemStatus(itemName, statusMessage);
							} else {
								String itemName = "Photos";
								String statusMessage = "";
								BackupManager.setItemStatus(itemName, statusMessage);
							}
							if (BackupManager.hasPendingItems(getApplicationContext(), "Videos")) {
								String itemName = "Videos";
								String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
								BackupManager.setItemStatus(itemName, statusMessage);
							} else {
								String itemName = "Videos";
								String statusMessage = "";
								BackupManager.setItemStatus(itemName, statusMessage);
							}
						}
					}
				adapter.notifyDataSetChanged();
				appEditor.putBoolean("autocellularnotify", false);
			}
			appEditor.apply();
		}else{
			// Offline, the switch is flipped back to its previous state and nothing else changes,
			// except that a failed disable leaves Autocameraupload true.
			if(enableAutoCameraBKp){
				autoUploadSwitch.setChecked(false);
			}else{
				autoUploadSwitch.setChecked(true);
				editor.putBoolean("Autocameraupload", true);
				editor.apply();
				appEditor.putBoolean("autocellularnotify", false);
				appEditor.apply();
			}
			Toast.makeText(getApplicationContext(), R.string.NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();
		}

	}

	public void showCellularDataWarning() {
		// Shown as a notification, so it needs only the application context.
		String warningMessage = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
		BackupNotificationManager.getInstance().showNotification(getApplicationContext(), warningMessage);
	}

	void showUpgradeDialog(int typeId) {
		new UpgradeDialog(typeId).show(getSupportFragmentManager(), "upgrade");
	}

	@Override
	public void o(w0.c_2<Cursor> loader) {}
}
