package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;

import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import app.permission2.StoragePermissions;
import permissiontypes.PermissionType;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {

	/**
	 * These static flags are shared by every instance of this activity and outlive recreation
	 * within the process.
	 */
	public static boolean isFirstLaunch = true;
	public static boolean isBackupStarted = false;
	public static boolean isBackupInProgress = false;

	String[] categories;
	ArrayList<String> backupNames;
	String currentType;
	int failedCount;
	int pendingCount;
	private Boolean phonePermissionState, contactsPermissionState, smsGranted, callLogPermissionState, dialogShown, calendarPermissionState;
	AccountInfoFragment accountInfoFragment;

	final AdapterView.OnItemClickListener itemClickListener;


	/**
	 * The constant names must match the strings stored in backupNames exactly, because
	 * onActivityResult maps them with valueOf.
	 */
	public enum BackupCategory {

		Contacts,
		Calendar,
		Sms,
		CallLogs,
		Music,
		Photos,
		Videos,
		OtherFiles,
		empty
	}

	private String[] backupItemLabels;

	private String[] allPermissions;
	private TextView quotaWarningView;
	// request code of the voice command recognizer
	private int pageSize = 1100;

	ListView listView;
	SwitchCompat autoUploadSwitch;
	Button selectAllButton;


	BackupAllAdapter adapter;
	SelectiveScheduleFragment back;
	private BackupNotificationManager settingsManager;

	private String currentPath;


	/**
	 * Routes results from the storage-permission screens (API 30+), the voice recognizer and the
	 * 199/299 sub-screens. Each request code is handled in its own branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// settingsK writes to the preference file named by Utility, while editor writes to
		// AppPreferences. The auto-upload state is stored in both.
		SharedPreferences.Editor settingsK = getApplicationContext().getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0).edit();

		SharedPreferences pref = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		// From API 30 on, request codes 102, 103, 109 and 120 are fully handled in this block and
		// return early. They never reach the voice or 199/299 handling below.
		if (Build.VERSION.SDK_INT >= 30) {
			List<String> permissions = new ArrayList<>();
			if (requestCode == 102) {
				permissions.addAll(Arrays.asList(allPermissions));
				// List.remove drops only the first "STORAGE" entry, so storage is not requested
				// again through the runtime permission prompt.
				permissions.remove("STORAGE");
				requestPermissionsWithRationale(permissions.toArray(new String[0]), 102);
				if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
					Utility.runCleanupTask(getApplicationContext());
				}
				return;
			} else if (requestCode == 103) {
				permissions.addAll(Arrays.asList(backupItemLabels));
				permissions.remove("STORAGE");
				requestPermissionsWithRationale(permissions.toArray(new String[0]), 103);
				if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
					Utility.runCleanupTask(getApplicationContext());
				}
				return;
			} else if (requestCode == 109) {
				if (isManageStorageGranted()) {
					if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
						Utility.runCleanupTask(getApplicationContext());
					}
					// valueOf is case-sensitive and throws IllegalArgumentException unless the
					// entry exactly matches a BackupCategory constant name. pendingCount must also
					// be a valid index into backupNames. Only the four media categories trigger a
					// fetch; the others do nothing here.
					switch (BackupCategory.valueOf(backupNames.get(pendingCount))) {
						case Videos:
							onVideoAlbumFetch();
							break;
						case Photos:
							onPhotoAlbumFetch();
							break;
						case Music:
							onMusicUploadClick();
							break;
						case OtherFiles:
							onOtherFileUploadClick();
							break;
						default:
							break;
					}
				}
				return;
			} else if (requestCode == 120) {
				if (isManageStorageGranted()) {
					if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
						Utility.runCleanupTask(getApplicationContext());
					}

					// currentPath must be non-null here. The match ignores case, and any value
					// other than the four names is ignored.
					if (currentPath.equalsIgnoreCase("Music"))
						toggleCategory(currentPath);
					else if (currentPath.equalsIgnoreCase("Photos") || currentPath.equalsIgnoreCase("Videos")) {
						selectCategory(currentPath);
					} else if (currentPath.equalsIgnoreCase("OtherFiles"))
						selectFolderCategory(null, currentPath);
				}
				return;
			}
		}
		// The voice recognizer result is matched by pageSize (1100), so this value must stay equal
		// to the request code used when the recognizer is launched.
		if (requestCode == pageSize) {

			if (resultCode == RESULT_OK && null != resultIntent) {
				ArrayList<String> text = resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first entry of EXTRA_RESULTS is the recognizer's best candidate. At least
				// one result is assumed.
				String titleText = (String) text.get(0);

				// Branches are tested in order and the first match wins. Each comparison is
				// against the whole phrase, so "on" and "off" match only when spoken alone.
				if (titleText.equalsIgnoreCase(getResources().getString(R.string.select_all))) {
					selectAllItems();
					selectAllButton.setText(getResources().getString(R.string.clear_all));
				} else if (titleText.equalsIgnoreCase(getResources().getString(R.string.clear_all))) {
					resetAllBackups();
					selectAllButton.setText(getResources().getString(R.string.select_all));
				} else if (titleText.equalsIgnoreCase("Backup Now") || titleText.equalsIgnoreCase("Back up Now") || titleText.equalsIgnoreCase("BackupNow")) {
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Backup all") || titleText.equalsIgnoreCase("Back up all") || titleText.equalsIgnoreCase("Backupall")) {
					// Selection keys are fixed per category: "0" Contacts, "1" Calendar, "2" Sms,
					// "3" CallLogs, "4" Photos, "5" Videos, "6" Music, "7" OtherFiles. Photos and
					// Videos come before Music here, unlike the BackupCategory order.
					adapter.selection.select("0", "Contacts");
					adapter.selection.select("1", "Calendar");
					adapter.selection.select("2", "Sms");
					adapter.selection.select("3", "CallLogs");
					adapter.selection.select("4", "Photos");
					adapter.selection.select("5", "Videos");
					adapter.selection.select("6", "Music");
					adapter.selection.select("7", "OtherFiles");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Backup contact") || titleText.equalsIgnoreCase("Back up contact") || titleText.equalsIgnoreCase("Backupcontact") || titleText.equalsIgnoreCase("Backup contacts") || titleText.equalsIgnoreCase("Back up contacts") || titleText.equalsIgnoreCase("Backupcontacts")) {
					adapter.selection.select("0", "Contacts");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select contact") || titleText.equalsIgnoreCase("Selectcontact") || titleText.equalsIgnoreCase("Select contacts") || titleText.equalsIgnoreCase("Selectcontacts")) {
					// Select-only commands mark the item, store the flag under the same key in
					// AppPreferences, and refresh the list. They never start a backup.
					adapter.selection.select("0", "Contacts");
					editor.putBoolean("0", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup calendar") || titleText.equalsIgnoreCase("Back up calendar") || titleText.equalsIgnoreCase("Backupcalendar")) {
					adapter.selection.select("1", "Calendar");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select calendar") || titleText.equalsIgnoreCase("Selectcalendar")) {
					adapter.selection.select("1", "Contacts");
					editor.putBoolean("1", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup sms") || titleText.equalsIgnoreCase("Back up s m s") || titleText.equalsIgnoreCase("Back up sms") || titleText.equalsIgnoreCase("Backupsms") || titleText.equalsIgnoreCase("Backup text") || titleText.equalsIgnoreCase("Back up text") || titleText.equalsIgnoreCase("Backuptext")) {
					adapter.selection.select("2", "Sms");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select sms") || titleText.equalsIgnoreCase("Selectsms") || titleText.equalsIgnoreCase("Select s m s")) {
					adapter.selection.select("2", "Contacts");
					editor.putBoolean("2", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup calllog") || titleText.equalsIgnoreCase("Back up calllog") || titleText.equalsIgnoreCase("Back up call log") || titleText.equalsIgnoreCase("Back up call logs") || titleText.equalsIgnoreCase("Backupcalllog") || titleText.equalsIgnoreCase("Backup calllogs") || titleText.equalsIgnoreCase("Back up calllogs") || titleText.equalsIgnoreCase("Backupcalllogs")) {
					adapter.selection.select("3", "CallLogs");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select calllog") || titleText.equalsIgnoreCase("Selectcalllog") || titleText.equalsIgnoreCase("Select calllogs") || titleText.equalsIgnoreCase("Selectcalllogs")) {
					adapter.selection.select("3", "Contacts");
					editor.putBoolean("3", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup photo") || titleText.equalsIgnoreCase("Back up photo") || titleText.equalsIgnoreCase("Backupphoto") || titleText.equalsIgnoreCase("Backup photos") || titleText.equalsIgnoreCase("Back up photos") || titleText.equalsIgnoreCase("Backupphotos")) {
					adapter.selection.select("4", "Photos");

					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select photo") || titleText.equalsIgnoreCase("Selectphoto") || titleText.equalsIgnoreCase("Select photos") || titleText.equalsIgnoreCase("Selectphotos")) {
					adapter.selection.select("4", "Contacts");
					editor.putBoolean("4", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup video") || titleText.equalsIgnoreCase("Back up video") || titleText.equalsIgnoreCase("Backupvideo") || titleText.equalsIgnoreCase("Backup videos") || titleText.equalsIgnoreCase("Back up videos") || titleText.equalsIgnoreCase("Backupvideos")) {
					adapter.selection.select("5", "Videos");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select video") || titleText.equalsIgnoreCase("Selectvideo") || titleText.equalsIgnoreCase("Select videos") || titleText.equalsIgnoreCase("Selectvideos")) {
					adapter.selection.select("5", "Contacts");
					editor.putBoolean("5", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup music") || titleText.equalsIgnoreCase("Back up music") || titleText.equalsIgnoreCase("Backupmusic") || titleText.equalsIgnoreCase("Backup musics") || titleText.equalsIgnoreCase("Back up musics") || titleText.equalsIgnoreCase("Backupmusics")) {
					adapter.selection.select("6", "Music");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select music") || titleText.equalsIgnoreCase("Selectmusic") || titleText.equalsIgnoreCase("Select musics") || titleText.equalsIgnoreCase("Selectmusics")) {
					adapter.selection.select("6", "Contacts");
					editor.putBoolean("6", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup sdcard") || titleText.equalsIgnoreCase("Back up sdcard")
						|| titleText.equalsIgnoreCase("Back up sd card") || titleText.equalsIgnoreCase("Backup otherfiles") || titleText.equalsIgnoreCase("Back up otherfiles") || titleText.equalsIgnoreCase("Back up other files") || titleText.equalsIgnoreCase("Backupotherfiles")) {
					adapter.selection.select("7", "OtherFiles");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select sdcard") || titleText.equalsIgnoreCase("Selectsdcard") || titleText.equalsIgnoreCase("Select otherfiles") || titleText.equalsIgnoreCase("Select other files") || titleText.equalsIgnoreCase("Selectotherfiles")) {
					adapter.selection.select("7", "Contacts");
					editor.putBoolean("7", true);
					editor.apply();

					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Auto camera upload on") || titleText.equalsIgnoreCase("Autocamera upload on") || titleText.equalsIgnoreCase("Autocameraupload on")
						|| titleText.equalsIgnoreCase("Autocamerauploadon")
						|| titleText.equalsIgnoreCase("Auto cameraupload on")
						|| titleText.equalsIgnoreCase("Auto camerauploadon")
						|| titleText.equalsIgnoreCase("Auto camera uploadon")
						|| titleText.equalsIgnoreCase("Auto upload on")
						|| titleText.equalsIgnoreCase("Autoupload on")
						|| titleText.equalsIgnoreCase("Autouploadon")
						|| titleText.equalsIgnoreCase("Auto uploadon")
						|| titleText.equalsIgnoreCase("upload on")
						|| titleText.equalsIgnoreCase("uploadon")
						|| titleText.equalsIgnoreCase("Auto camera on")
						|| titleText.equalsIgnoreCase("Auto cameraon")
						|| titleText.equalsIgnoreCase("Autocameraon")
						|| titleText.equalsIgnoreCase("on")) {
					autoUploadSwitch.setChecked(true);
					settingsK.putBoolean("Autocameraupload", true);
					settingsK.apply();

					BackupManager.setUploading(true);
					BackupManager.setPhotosEnabled(true);
					BackupManager.setCancelRequested(true);
					editor.putBoolean("startautoupload", true);
					editor.apply();
					// While auto camera upload is on, the manual Photos ("4") and Videos ("5")
					// selections are cleared.
					if (adapter.selection.isSelected("4"))
						adapter.selection.deselect("4");
					if (adapter.selection.isSelected("5"))
						adapter.selection.deselect("5");

				} else if (titleText.equalsIgnoreCase("Auto camera upload off") || titleText.equalsIgnoreCase("Autocamera upload off") || titleText.equalsIgnoreCase("Autocameraupload off") || titleText.equalsIgnoreCase("Autocamerauploadoff") || titleText.equalsIgnoreCase("Auto cameraupload off") || titleText.equalsIgnoreCase("Auto camerauploadoff") || titleText.equalsIgnoreCase("Auto camera uploadoff") || titleText.equalsIgnoreCase("Autocamera uploadoff")
						|| titleText.equalsIgnoreCase("Auto upload off")
						|| titleText.equalsIgnoreCase("Autoupload off")
						|| titleText.equalsIgnoreCase("Autouploadoff")
						|| titleText.equalsIgnoreCase("Auto uploadoff")
						|| titleText.equalsIgnoreCase("upload off")
						|| titleText.equalsIgnoreCase("uploadoff")
						|| titleText.equalsIgnoreCase("Auto camera off")
						|| titleText.equalsIgnoreCase("Auto cameraoff")
						|| titleText.equalsIgnoreCase("Autocameraoff")
						|| titleText.equalsIgnoreCase("off")) {
					autoUploadSwitch.setChecked(false);
					settingsK.putBoolean("Autocameraupload", false);
					settingsK.apply();
					editor.putBoolean("startautoupload", false);
					editor.apply();

					BackupManager.setUploading(false);
					BackupManager.setPhotosEnabled(false);
					BackupManager.setCancelRequested(false);

					// An unset status reads as "". Only the value "started", ignoring case, skips
					// the pending and video uploads below.
					String momento = pref.getString("schedulestatus", "");
					Logger.log(this, " backupallactivity onActivityResult ScheduleStatus = " + momento);

					if (!momento.equalsIgnoreCase("started")) {

						startPendingUploads();
						BackupManager.startVideoUploadIfEnabled(getApplicationContext());

						if (adapter.selection.isSelected("4"))
							adapter.selection.deselect("4");
						if (adapter.selection.isSelected("5"))
							adapter.selection.deselect("5");

						// If either info text says everything is already selected, nothing more is
						// done here and control falls through to the final notify. Otherwise the
						// else branch refreshes the list itself and returns.
						if (BackupManager.getInfoByCode("4").equalsIgnoreCase("All Photos are selected") || BackupManager.getInfoByCode("5").equalsIgnoreCase("All Videos are selected")) {
						} else {
							if (adapter.selection.isSelected("4"))
								adapter.selection.deselect("4");
							if (adapter.selection.isSelected("5"))
								adapter.selection.deselect("5");

							if (BackupManager.isBackupAllSelected(getApplicationContext(), "Photos")) {
								BackupManager.dispatchUploadType("Photos", "Waiting to upload...");
							} else {
								BackupManager.dispatchUploadType("Photos", "");
							}
							if (BackupManager.isBackupAllSelected(getApplicationContext(), "Videos")) {
								BackupManager.dispatchUploadType("Videos", "Waiting to upload...");
								adapter.notifyDataSetChanged();
								return;

							} else {
								BackupManager.dispatchUploadType("Videos", "");
								adapter.notifyDataSetChanged();
								return;

							}

						}
					}
					// This is reached only when the schedule is running or when the "all selected"
					// check above matched.
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Tap to schedule backup") || titleText.equalsIgnoreCase("Tap to schedulebackup")
						|| titleText.equalsIgnoreCase("Tapto schedule backup") || titleText.equalsIgnoreCase("Taptoschedulebackup")
						|| titleText.equalsIgnoreCase("Schedule backup") || titleText.equalsIgnoreCase("Schedulebackup")) {
					Bundle arguments = new Bundle();
					// The schedule dialog opens only while no schedule has started. Otherwise a
					// toast is shown.
					if (!AppPreferences.getPreferences().getString("schedulestatus", "").equalsIgnoreCase("started")) {
						// The dialog fragment is created once and reused on later commands.
						if (back == null)
							back = new SelectiveScheduleFragment(BackupallActivtiy.this);
						if (back.A0) {
							arguments.putBoolean("from_scheduleLayout", false);
							back.b2(arguments);
						}
						androidx.fragment.app.FragmentTransaction transaction = BackupallActivtiy.this.getSupportFragmentManager().a();
						transaction.add(back, "dialog");
						transaction.i();
						resetAllBackups();


						// isDeleteEnabled is unboxed here, so it must have been assigned before
						// this command arrives.
						if (!isDeleteEnabled) {
							BackupManager.uploadFile(getApplicationContext(), "0", "3");

							BackupManager.uploadFile(getApplicationContext(), "1", "3");

							BackupManager.uploadFile(getApplicationContext(), "3", "3");

						}
					} else {
						Utility.showShortToast(getApplicationContext(), "Schedule Backup has already started");
					}
				} else {
					// Any recognized text that matches no command ends up here.
					Toast.makeText(getApplicationContext(), "Unable to recognize the text...", Toast.LENGTH_SHORT).show();
				}

			} else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
				Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
			} else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
				Toast.makeText(getApplicationContext(), "Audio Error", Toast.LENGTH_SHORT).show();
			}
		} else {
			switch (requestCode) {
				// Codes 199 and 299 are handled identically. A null result clears both static
				// flags and returns before restorePendingSelections.
				case 199:
					try {
						if (resultIntent == null) {
							isBackupStarted = false;
							isBackupInProgress = false;
							return;
						}
						// A missing "listSize" extra leaves failedCount at 0.
						failedCount = resultIntent.getIntExtra("listSize", 0);
						currentType = resultIntent.getStringExtra("typeID");
						// typeID "4" sets isBackupStarted and "5" sets isBackupInProgress. Neither
						// flag is cleared on this path.
						if (currentType != null && currentType.equals(String.valueOf(4))) {
							isBackupStarted = true;
						} else if (currentType != null && currentType.equals(String.valueOf(5))) {
							isBackupInProgress = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This runs even if reading the extras threw, since the exception is only
					// printed.
					restorePendingSelections();
					break;

				case 299:
					try {
						if (resultIntent == null) {
							isBackupStarted = false;
							isBackupInProgress = false;
							return;
						}
						failedCount = resultIntent.getIntExtra("listSize", 0);
						currentType = resultIntent.getStringExtra("typeID");
						if (currentType != null && currentType.equals(String.valueOf(4))) {
							isBackupStarted = true;
						} else if (currentType != null && currentType.equals(String.valueOf(5))) {
							isBackupInProgress = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					restorePendingSelections();
					break;
			}
		}

	}


	/**
	 * This list is static, so it is shared across instances of the activity.
	 */
	public static ArrayList<String> backupFolders = new ArrayList<String>();

	File backupDirectory;

	Boolean isDeleteEnabled;

	String pendingUploadPath;

}
