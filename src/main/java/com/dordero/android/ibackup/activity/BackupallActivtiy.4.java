package com.dordero.android.ibackup.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.PermissionBaseActivity;
import app.backup.ServerAddressFetcher;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.calllog.UtilityWorkManager;

import com.dordero.android.ibackup.activity.upload.MusicFilesUploadActivity;
import com.dordero.android.ibackup.activity.upload.OtherFilesUploadActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		TokenFetchTask.ResultListener {

	ListView listView;
	SwitchCompat autoUploadSwitch;
	BackupAllAdapter adapter;
	ArrayList<String> backupNames;
	boolean allSelected;
	CheckBox selectAllCheckBox;
	private boolean dialogShown2;

	Button backupButton, selectAllButton;
	ImageView checkBoxImage;
	private TextView dialogText;
	private Dialog permissionDialog;
	private String[] allPermissions;
	private Boolean isFirstLaunch;
	private Boolean isNetworkAvailable;
	ArrayList<String> pendingTypes;
	String pendingAction;
	private Boolean phonePermissionState;
	private Boolean callLogPermissionState, calendarPermissionState,contactsPermissionState;
	private boolean autoUploadEnabled;
	int pendingCount;
	private BroadcastReceiver networkReceiver;
	private Boolean dialogShown;
	private LinearLayout bottomBar;
	TypeIdReceiver checkedItemReceiver;
	ScheduleReceiver scheduleReceiver;
	String[] permissionList;
	private String[] pendingPermissions2;
	File backupDirectory;
	BackupTask accountInfoTask;
	public static boolean isBackupStarted = false, isBackupInProgress = false;



	/**
	 * Shows the deny permission dialog
	 */

	private void showDeniedPermissionsDialog(ArrayList<String> deniedPermissions) {
		ArrayList<String> permissions = new ArrayList<>();
		// An empty list shows no dialog.
		if (deniedPermissions.size() > 0) {
			if (deniedPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
				if (!permissions.contains("Phone")) {
					permissions.add("Phone");
				}
			}
			if (deniedPermissions.contains(Manifest.permission.READ_SMS)) {
				if (!permissions.contains("Sms")) {
					permissions.add("Sms");
				}
			}
			if (deniedPermissions.contains(Manifest.permission.READ_CALL_LOG)) {
				if (!permissions.contains("Call Log")) {
					permissions.add("Call Log");
				}
			}

			// Read and write permissions of a group map to one label, and the contains checks keep
			// each label listed once.
			if (deniedPermissions.contains(Manifest.permission.READ_CALENDAR)
					|| deniedPermissions.contains(Manifest.permission.WRITE_CALENDAR)) {
				if (!permissions.contains("Calendar")) {
					permissions.add("Calendar");
				}
			}

			// Storage
			if (deniedPermissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
					|| deniedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
					|| deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (!permissions.contains("Storage")) {
					permissions.add("Storage");
				}
			}

			if (deniedPermissions.contains(Manifest.permission.READ_CONTACTS)
					|| deniedPermissions.contains(Manifest.permission.WRITE_CONTACTS)) {
				if (!permissions.contains("Contact")) {
					permissions.add("Contact");
				}
			}

			// Strips the brackets from the list text, so ["Phone", "Sms"] shows as "Phone, Sms".
			String permissionsStr = permissions.toString().replace("[", "")
					.replace("]", "");
			dialogText.setText(getResources().getString(
					R.string.permission_deny_rationale)
					+ " " + permissionsStr);
			Button dialogButton = (Button) permissionDialog.findViewById(R.id.button);
			dialogButton.setText(getResources().getString(R.string.open_settings));
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionDialog.dismiss();
					Utility.openAppSettings(BackupallActivtiy.this);
				}
			});

			permissionDialog.show();
		}
	}

	/**
	 * Procedure to open Music Screen
	 *
	 */

	private void openMusicUploadIfIdle() {

		// No screen opens while a scheduled backup is "started", but the select-all button is
		// still refreshed.
		if (!AppPreferences
				.getPreferences()
				.getString("schedulestatus", "")
				.equalsIgnoreCase("started")) {
			Intent intent = new Intent(getApplicationContext(),
					MusicFilesUploadActivity.class);
			intent.putExtra("launchedFrom", "backupall");
			startActivity(intent);
		}
		// Eight selected categories means everything is chosen, so the button offers "clear all";
		// any other count offers "select all".
		if (adapter.selection.getSelectedCount() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));
		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));
		}

	}

	/**
	 * Procedure to open document Screen
	 *
	 */

	private void openOtherFilesUploadIfIdle() {
		final String scheduleStatus = AppPreferences.getPreferences().getString
				("schedulestatus", "");
		// The status is read before posting, so the runnable acts on that value even if it changes
		// before it runs. The button update below does not wait for the runnable.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!scheduleStatus
						.equalsIgnoreCase("started")) {
					Intent intent = new Intent(getApplicationContext(),
							OtherFilesUploadActivity.class);
					intent.putExtra("launchedFrom", "backupall");
					startActivity(intent);
				}
			}
		});
		if (adapter.selection.getSelectedCount() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));
		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));
		}
	}

	/**
	 * Procedure to open Photo Screen
	 *
	 */

	private void openPhotoAlbumPicker() {
		if (!AppPreferences
				.getPreferences()
				.getString("schedulestatus", "")
				.equalsIgnoreCase("started")) {
			// The picker gets a path of the form "/<device label>/Photos".
			String deviceFolderPath = "/" + Utility.getDeviceLabel(getApplicationContext())
					+ "/Photos";
			Intent intent = new Intent(getApplicationContext(),
					AlbumListDailogActivity.class);
			intent.putExtra("drivepath", deviceFolderPath);
			intent.putExtra("drivename", "");
			intent.putExtra("displaytype", "photo");
			intent.putExtra("launchedFrom", "backupall");


			// The picker starts fully selected only when category "4" is already selected in the
			// list.
			if (adapter.selection.isSelected("4")) {
				intent.putExtra("selectall", true);
			} else {
				intent.putExtra("selectall", false);
			}
			startActivity(intent);
		}
		if (adapter.selection.getSelectedCount() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));
		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));

		}
	}

	/**
	 * Shows the deny permission dialog
	 */
	private void showCallLogDeniedDialog() {
		dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " Call Logs");
		Button dialogButton = (Button) permissionDialog.findViewById(R.id.button);
		dialogButton.setText("Open Settings");
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				Utility.openAppSettings(BackupallActivtiy.this);
			}
		});

		permissionDialog.show();
	}

	private void requestAllPermissionsIfNeeded() {
		if (requestStoragePermission()) {
			// Cleared first so pending categories from an earlier request are not replayed.
			pendingTypes.clear();
			// One key for each of the eight categories, 0 to 7, matching the count of 8 that marks
			// everything as selected. The values are left empty.
			HashMap<Integer, String> dummyInfoMap = new HashMap<>();
			dummyInfoMap.put(4, "");
			dummyInfoMap.put(5, "");
			dummyInfoMap.put(6, "");
			dummyInfoMap.put(7, "");
			dummyInfoMap.put(0, "");
			dummyInfoMap.put(3, "");
			dummyInfoMap.put(1, "");
			dummyInfoMap.put(2, "");
			refreshSelectionState(dummyInfoMap);
		}
	}

	/**
	 * Shows the deny permission dialog
	 */
	private void showSmsDeniedDialog() {
		ArrayList<String> permissions = new ArrayList<>();
		// The list here only ever holds "Sms".
		if (!permissions.contains("Sms")) {
			permissions.add("Sms");
		}
		String permissionsStr = permissions.toString().replace("[", "")
				.replace("]", "");
		dialogText.setText(getResources().getString(
				R.string.permission_deny_rationale)
				+ " " + permissionsStr);
		Button dialogButton = (Button) permissionDialog
				.findViewById(R.id.button);
		dialogButton.setText("Open Settings");
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				Utility.openAppSettings(BackupallActivtiy.this);
			}
		});

		permissionDialog.show();
	}

	/**
	 * Procedure to open Video Screen
	 *
	 */
	private void openVideoAlbumPicker() {
		if (!AppPreferences
				.getPreferences()
				.getString("schedulestatus", "")
				.equalsIgnoreCase("started")) {
			String deviceFolderPath = "/" + Utility.getDeviceLabel(getApplicationContext())
					+ "/Videos";
			Intent intent = new Intent(getApplicationContext(),
					AlbumListDailogActivity.class);
			intent.putExtra("drivepath", deviceFolderPath);
			intent.putExtra("drivename", "");
			intent.putExtra("displaytype", "video");
			intent.putExtra("launchedFrom", "backupall");
			startActivity(intent);
		}
		if (adapter.selection.getSelectedCount() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));

		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));
		}
	}

	private void resetUploadCounter(int type) {
		int totalPhotosAndVideo = BackupManager.
				getTotalPhotosVideosCount
						(this);
		// Type 4 resets the photo counters and type 5 the video counters; any other type changes
		// nothing.
		if (type == 4) {
			int totalPhotosInReqularBckup = BackupManager.getRegularBackupPhotosCount
					(this);
			int val = 0;
			// Stores the absolute difference, e.g. 120 and 150 give 30, and equal counts give 0.
			if (totalPhotosInReqularBckup > totalPhotosAndVideo) {
				val = totalPhotosInReqularBckup -
						totalPhotosAndVideo;
			} else if (totalPhotosAndVideo > totalPhotosInReqularBckup) {
				val = totalPhotosAndVideo - totalPhotosInReqularBckup;
			}
			//save difference
			BackupManager.saveTotalPhotosVideosCount(this, val);
			BackupManager.setSelectedPhotosCount(this, 0);
			BackupManager.setTotalPhotosDashboard(this, 0);
			// These flags are static, so clearing them affects every instance of this screen.
			isBackupStarted = false;
		} else if (type == 5) {
			int totalVideosInReqularBckup = BackupManager.getRegularBackupVideosCount
					(this);
			int val = 0;
			if (totalVideosInReqularBckup > totalPhotosAndVideo) {
				val = totalVideosInReqularBckup -
						totalPhotosAndVideo;
			} else if (totalPhotosAndVideo > totalVideosInReqularBckup) {
				val = totalPhotosAndVideo - totalVideosInReqularBckup;
			}
			BackupManager.saveTotalPhotosVideosCount(this, val);
			BackupManager.saveVideoCountForRegularBackup(this, 0);
			BackupManager.setTotalVideosDashboard(this, 0);
			isBackupInProgress = false;
		}

	}

	// Disables the backup button and recolours the bottom bar
	private void setBackupButtonsDisabled() {
		backupButton.setTextColor(ContextCompat.getColor(
				this, R.color.selectall_text_color));
		selectAllButton.setTextColor(ContextCompat.getColor(
				this, R.color.backupnow_highlight));
		backupButton.setEnabled(false);
		bottomBar.setBackgroundColor(ContextCompat.getColor(this,
				R.color.selectall_bg));
	}

	private void resumeUnprocessedCategories() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		String scheduleStatus = preferences.getString("schedulestatus", "");
		boolean isCatAllowed = UtilityWorkManager.isCategoryAllowed(getApplicationContext());
		// Resumes only when categories are allowed and a scheduled backup is marked "started";
		// offline it only logs and does not retry here.
		if (isCatAllowed && scheduleStatus.equalsIgnoreCase("started")) {

			if (Utility.isNetworkAvailable(getApplicationContext())) {
				Logger.log(getApplicationContext(), ":unprocessed category case:calling " +
						"UploadCategoriesHandler");
				String backupType = Utility.getCurrentBackupType(getApplicationContext());
				BackupManager.startBackup(getApplicationContext(), backupType);
			} else {
				Logger.log(getApplicationContext(), ":unprocessed category case:internet not " +
						"available");
			}

		}
	}

	private String fetchAccountInfo() {
		String responseString = "";
		String serverUrl = "";
		SharedPreferences preferences = AppPreferences.getPreferences();
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");

		String encPassword = preferences.getString("encpassword", "");
		if (encPassword != null && !(encPassword.equalsIgnoreCase(""))) {
			encPassword = Utility.decryptPassword(getApplicationContext(), encPassword);
		}
		String location = preferences.getString("user_location",
				password);
		serverUrl = "https://" + location
				+ "/newibackup/appjsp/IBLiteAccountInfo.jsp";

		InputStream responseStream = null;
		ByteArrayOutputStream bufferStream = null;
		int bufferSize = 8192;
		// ClientProtocolException is an IOException, so its catch must stay ahead of the
		// IOException one. Each failure maps to a fixed message that callers get back in place of
		// "SUCCESS".
		try {

			responseStream = openAuthConnection(serverUrl, username, password, encPassword);
			bufferStream = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[bufferSize];
			int readCount;
			// Reads until read() returns -1; a zero-length read writes nothing and the loop
			// continues.
			while ((readCount = responseStream.read(readBuffer)) >= 0) {
				bufferStream.write(readBuffer, 0, readCount);
			}
			String responseBody = new String(bufferStream.toByteArray(), "UTF-8");
			// A blank or whitespace-only body is reported as "Server not responding" and is not
			// parsed.
			if (responseBody.trim().equals("")) {
				responseString = "Server not responding";
			} else {

				XmlResponseHandler accountXmlResponse = new XmlResponseHandler(22, this);
				accountXmlResponse.parseString(responseBody);
				if (accountXmlResponse.getResult().equalsIgnoreCase("SUCCESS")) {
					responseString = "SUCCESS";
					ArrayList<Hashtable<String, String>> accountDetails = accountXmlResponse.getItems();
					// Only the first item of the response is used; an empty list still returns
					// "SUCCESS" with nothing saved.
					if (accountDetails != null && accountDetails.size() > 0) {
						Hashtable<String, String> accountItem = accountDetails.get(0);
						String quotaValue = accountItem.get("totalquota");
						String storedQuota = accountItem.get("usedquota");
						String uploadedCount = accountItem.get("filecount");
						String billingDate = accountItem.get("plantype");
						String nextBillingDate = accountItem.get("configstatus");
						// All five values are written only when totalquota is present; the others
						// may be stored as null.
						if (quotaValue != null) {
							SharedPreferences.Editor accountEditor = preferences.edit();
							accountEditor.putString("totalquota", quotaValue);
							accountEditor.putString("usedquota", storedQuota);
							accountEditor.putString("filecount", uploadedCount);
							accountEditor.putString("plantype", billingDate);
							accountEditor.putString("configstatus", nextBillingDate);
							// commit() writes synchronously, so the values are saved before this
							// method returns.
							accountEditor.commit();
						}
					}

				} else {
					responseString = accountXmlResponse.getErrorMessage();
				}
			}

		} catch (ClientProtocolException unauthorizedError) {
			responseString = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException connectionError) {
			responseString = "No Internet Connection";
		} catch (Exception genericError) {
			responseString = "Operation failed.Try again.";
		} finally {
			try {
				if (responseStream != null) {
					responseStream.close();
				}
				if (bufferStream != null) {
					bufferStream.close();
				}
			} catch (Exception closeError) {
				closeError.printStackTrace();
			}
		}

		return responseString;


	}

	/**
	 * Formats a size in bytes, given as a string, to KB, MB or GB.
	 */
	private String formatSize(String value) {
		// An unparsable or null value leaves the size at 0, so it formats as "0.0 KB" instead of
		// throwing.
		double l = 0D;
		String returnValue;
		try {
			l = Double.valueOf(value);
		} catch (Exception sizeException) {
		}

		// The products fit in an int (1024 * 1024 * 1024 = 1073741824) before widening to double.
		double oneGB = (1024 * 1024 * 1024);
		double oneMB = (1024 * 1024);
		// The comparisons are strict, so exactly 1048576 bytes prints as "1024.0 KB" and exactly
		// one GB prints as "1024.0 MB".
		if (l > oneGB) {
			BigDecimal doubleBytes = new BigDecimal((double) l / oneGB)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			// Two decimals, rounded half up; doubleValue drops trailing zeros, so 2684354560 bytes
			// gives "2.5 GB" and 1536 bytes gives "1.5 KB".
			returnValue = doubleBytes.doubleValue() + " GB";

		} else if (l > oneMB) {
			BigDecimal doubleBytes = new BigDecimal((double) l / oneMB)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			returnValue = doubleBytes.doubleValue() + " MB";
		} else {
			BigDecimal doubleBytes = new BigDecimal((double) l / 1024)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			returnValue = doubleBytes.doubleValue() + " KB";
		}

		return returnValue;
	}

	/**
	 * Fetches the server address on a background thread
	 */
	private void startServerAddressFetch() {
		Runnable accountInfoRunnable = new Runnable() {

			@Override
			public void run() {
				SharedPreferences preferences = AppPreferences.getPreferences();
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				ServerAddressFetcher.fetchServerAddress(username, password, getApplicationContext());
			}

		};
		// Runs on a new thread because Android does not allow network calls on the main thread.
		new Thread(accountInfoRunnable).start();
	}

	/**
	 * Go to dashboard screen with a flag
	 */
	private void returnToDashboard() {
		Intent DashboardIntent = new Intent(this,
				DashboardActivity.class);
		// CLEAR_TOP brings back an existing dashboard in the task instead of stacking a new one,
		// and finish() keeps this screen out of the back stack.
		DashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		DashboardIntent.putExtra("isFromBackupAllActivity", true);
		startActivity(DashboardIntent);
		finish();
	}

	/**
	 * Requests the missing permissions; returns true when none are missing
	 */
	private boolean requestStoragePermission() {

		// Returns true only when getMissingPermissions() reports null; the field
		// isNetworkAvailable holds the result.
		collectMissingPermissions(allPermissions);
		pendingPermissions2 = getMissingPermissions();

		if (pendingPermissions2 != null) {

			isNetworkAvailable = false;

			// MANAGE_EXTERNAL_STORAGE cannot be granted through the runtime dialog, so it opens
			// the all-files settings instead. Both paths use request code 102, which the result
			// handling must match.
			if (Arrays.asList(pendingPermissions2).contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
				openAllFilesAccessSettings(102);
			} else {
				ActivityCompat.requestPermissions(
						this,
						pendingPermissions2,
						102
				);
			}

		} else {
			isNetworkAvailable = true;

		}

		return isNetworkAvailable;
	}

	/**
	 * Reset Auto Upload Switch
	 */
	void resetAutoUpload() {

		// Dialog 7 stays up for the whole reset and is dismissed at the end of this method.
		showBackupDialog(7);
		final SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
				Utility.getPreferenceName(getApplicationContext()), 0).edit();
		final SharedPreferences pref = AppPreferences.getPreferences();
		SharedPreferences.Editor appPrefEditor = pref.edit();
		// Both preference files are committed before any upload restarts, so the restarted uploads
		// see auto upload as off.
		editor.putBoolean("Autocameraupload", false);
		editor.commit();
		appPrefEditor.putBoolean("startautoupload", false);
		appPrefEditor.commit();
		BackupManager.setUploading(false);
		BackupManager.setPhotosEnabled(false);
		BackupManager.setCancelRequested(false);

		// Only when no scheduled backup is running
		if (!(pref.getString("schedulestatus", "")
				.equalsIgnoreCase("started"))) {
			// Everything below runs only when no scheduled backup is "started"; otherwise only the
			// preferences, flags, switch and list are reset.
			if (!BackupManager.getUploadRunning()) {
				BackupManager.setRunningState(true);
			}

			if (!BackupManager.isMusicUploadDone()) {
				BackupManager.setRunning(true);
			}
			startPendingUploads();
			BackupManager.startVideoUploadIfEnabled(getApplicationContext());
			// Photos ("4") and videos ("5") are taken out of the selection so the auto-upload
			// categories are not kept as selected.
			if (adapter.selection.isSelected("4")) {
				adapter.selection.deselect("4");
			}
			if (adapter.selection.isSelected("5")) {
				adapter.selection.deselect("5");
			}
			if (BackupManager.getInfoByCode("4").equalsIgnoreCase("All Photos are selected")) {
				BackupManager.getInfoByCode("5").equalsIgnoreCase("All Videos are selected");

			} else if (BackupManager.getInfoByCode("5").equalsIgnoreCase("All Videos are selected")) {
				BackupManager.getInfoByCode("4").equalsIgnoreCase("All Photos are selected");
			} else {
				if (adapter.selection.isSelected("4")) {
					adapter.selection.deselect("4");
				}
				if (adapter.selection.isSelected("5")) {
					adapter.selection.deselect("5");
				}
				// Photos and videos show "Waiting to upload..." only when they are chosen for
				// backup all; otherwise their status is cleared.
				if (BackupManager.isBackupAllSelected(getApplicationContext(), "Photos")) {
					BackupManager.dispatchUploadType("Photos", "Waiting to upload...");
				} else {
					BackupManager.dispatchUploadType("Photos", "");

				}
				if (BackupManager.isBackupAllSelected(getApplicationContext(), "Videos")) {
					BackupManager.dispatchUploadType("Videos", "Waiting to upload...");
				} else {
					BackupManager.dispatchUploadType("Videos", "");
				}
			}
		}

		// The switch is turned off after the preferences, so it matches the saved state.
		autoUploadSwitch.setChecked(false);
		adapter.notifyDataSetChanged();
		dismissDialogFragment();
	}
}
