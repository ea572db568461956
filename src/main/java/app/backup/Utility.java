package app.backup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.ibackup.R;
import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbMd5Info;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.ssl.NativeLib;
import com.dordero.android.ibackup.activity.trustedDevice.CheckIPIsTrustedOrNotTask;
import com.dordero.android.ibackup.activity.util.IBackupApplication;
import com.dordero.android.ibackup.activity.util.UploadStatus;

import app.permission.PermissionHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Static helpers shared by the screens, tasks and services of the app.* generation (also named
 * AppUtils in older files). Preferences: AppPreferences ("IBackupPrefFile", cleared on logout),
 * getPreferenceName(ctx) (the signed-in user's own settings file) and "IBackupPrefFileNeverdelete"
 * (kept across logouts).
 */
public class Utility {

	/** Kept across logouts. */
	public static final String NEVER_DELETE_PREFS = "IBackupPrefFileNeverdelete";
	private static volatile boolean backupRunning;

	public static void showShortToast(Context context, String message) {
		com.dordero.android.ibackup.activity.util.Utility.showToast(context, message);
	}

	public static void showLongToast(Context context, String message) {
		com.dordero.android.ibackup.activity.util.Utility.showLongToast(context, message);
	}

	public static boolean isNetworkAvailable(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.isOnline(context);
	}

	public static boolean isWifiConnected(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.isCurrentlyUsingWifi(context);
	}

	public static String getNoInternetMessage(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getNoInternetErrorMessage(context);
	}

	/** Name of the signed-in user's own settings file (UploadMethod, Autocameraupload, uploadquality...). */
	public static String getPreferenceName(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getPreferenceNameWithUsername(context);
	}

	public static boolean isUsernameValid(Context context) {
		return !context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).getString("username", "").isEmpty();
	}

	public static boolean isTermsAccepted(Context context) {
		return context.getSharedPreferences(NEVER_DELETE_PREFS, Context.MODE_PRIVATE).getBoolean("termsaccepted", false);
	}

	public static void acceptTerms(Context context) {
		context.getSharedPreferences(NEVER_DELETE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("termsaccepted", true).apply();
	}

	/** The device identifier sent as "Identifier" (the Android ID). */
	public static String getPhoneState(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getDeviceID(context);
	}

	/** The id sent as a device's android_id: no ad service here, the Android ID (login matches a device's adid to it). */
	public static String getAdvertisingId(Context context) {
		return getPhoneState(context);
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getVersionName(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getVersionName(context);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getStackTraceString(Throwable throwable) {
		return com.dordero.android.ibackup.activity.util.Utility.getStackTrace(throwable);
	}

	/** TLS for the app's servers: trusts the root certificate the app carries (NativeLib.getAppHardeningRoot). */
	public static SSLSocketFactory createPingSocketFactory(Context context)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		return com.dordero.android.ibackup.activity.util.Utility.getSSLSocketFactory_Certificate(context);
	}

	/** The trust manager of createPingSocketFactory (OkHttp needs it): the NativeLib root certificate. */
	public static X509TrustManager getServerTrustManager(Context context)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keyStore.load(null, null);
		} catch (IOException e) {
			throw new CertificateException(e);
		}
		keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(NativeLib.getAppHardeningRoot().getBytes(StandardCharsets.UTF_8))));
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
	}

	/** Stores the private encryption key encrypted, as pref "encpassword". */
	public static void saveEncryptedPassword(Context context, String value) {
		com.dordero.android.ibackup.activity.util.Utility.setEncryptedPvtKey(context, value);
	}

	/** Decrypts a value stored by saveEncryptedPassword. */
	public static String decryptPassword(Context context, String encrypted) {
		return com.dordero.android.ibackup.activity.util.Utility.getDecryptedPvtKey(context, encrypted);
	}


	/**
	 * Registers for the app's own and system broadcasts (not exported to other apps), on the application context:
	 * callers register on it and unregister on the activity, so both go there.
	 */
	public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		ContextCompat.registerReceiver(context.getApplicationContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/** Unregisters from the application context, ignoring a receiver that is not registered. */
	public static void unregisterReceiverCompat(Context context, BroadcastReceiver receiver) {
		try {
			context.getApplicationContext().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	public static void setStatusBarColor(Window window, int color) {
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}

	public static boolean isTabletDevice(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.isTabletDevice(context);
	}

	public static boolean isTabletLayout(Activity activity) {
		return isTabletDevice(activity);
	}

	public static void lockReverseLandscape(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	}

	public static void setUnspecifiedOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Asks the server in the background whether this device's IP is a trusted one. */
	public static void checkTrustedIp(Context context) {
		new CheckIPIsTrustedOrNotTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Uploads waiting (status 0) or running (status 2). */
	public static int countPendingRecords(Context context) {
		Cursor cursor = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, new String[] { "_id" },
				"uploadstatus=? OR uploadstatus=?", new String[] { "0", "2" }, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	public static boolean isDefaultSmsApp(Context context) {
		return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
	}

	/** Turns on the SMS and MMS receivers that the default SMS app must have. */
	public static void enableSmsReceiver(Context context) {
		setSmsReceiversState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void disableSmsReceiver(Context context) {
		setSmsReceiversState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setSmsReceiversState(Context context, int state) {
		PackageManager packageManager = context.getPackageManager();
		for (String receiver : new String[] { "com.dordero.android.ibackup.activity.sms.SmsReceiver",
				"com.dordero.android.ibackup.activity.sms.MmsReceiver" }) {
			packageManager.setComponentEnabledSetting(new ComponentName(context, receiver), state,
					PackageManager.DONT_KILL_APP);
		}
	}

	/** MIME type by the file name's extension; "" when it is unknown. */
	public static String getMimeTypeFromPath(String fileName) {
		return com.dordero.android.ibackup.activity.util.Utility.getMimeTypeFromExtension(fileName);
	}

	public static boolean isImageFile(String fileName) {
		return com.dordero.android.ibackup.activity.util.Utility.willThumbFormForPhoto(fileName);
	}

	public static boolean isVideoFile(String fileName) {
		return com.dordero.android.ibackup.activity.util.Utility.willThumbFormForVideo(fileName);
	}

	/** Icon of a file row by its extension (without the dot). */
	public static int getFileIconRes(String extension) {
		String mimeType = getMimeTypeFromPath("." + extension);
		if ("apk".equalsIgnoreCase(extension)) {
			return R.drawable.app_ft;
		} else if (mimeType == null) {
			return R.drawable.file_ft;
		} else if (mimeType.startsWith("image")) {
			return R.drawable.jpeg_ft;
		} else if (mimeType.startsWith("video")) {
			return R.drawable.vedioicon_ft;
		} else if (mimeType.startsWith("audio")) {
			return R.drawable.music_ft;
		}
		return R.drawable.file_ft;
	}

	/** This device's top folder on the server: MODEL_deviceId. */
	public static String getDeviceLabel(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getdeviceModel_deviceId(context);
	}

	public static boolean isNewBackupApproach(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.isAccountCreatedNewely(context);
	}

	public static void createNotificationChannel(NotificationManager manager, String channelId, String channelName) {
		com.dordero.android.ibackup.activity.util.Utility.createNotificationsForOreoAndAbove(manager, channelId, channelName);
	}

	/** Size of a local file in bytes, as text ("0" when it is missing). */
	public static String getFileLengthString(String path) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileSize(path);
	}

	public static String getLastModifiedString(String path) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileLMD(path);
	}

	public static Long getCurrentTimeMillis() {
		return com.dordero.android.ibackup.activity.util.Utility.getCurrentTimeinlong();
	}

	/** The current date and time in the given SimpleDateFormat pattern. */
	public static String formatCurrentDate(String pattern) {
		return com.dordero.android.ibackup.activity.util.Utility.now(pattern);
	}

	public static String formatSizeString(String bytes) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileSizeForSettings(bytes);
	}

	public static String formatSizeCompact(String bytes) {
		return com.dordero.android.ibackup.activity.util.Utility.getTotalQuota(bytes);
	}

	/** Rotation in degrees of a MediaStore image (0 when unknown). */
	public static int getImageRotation(Context context, Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (RuntimeException e) {
			// no orientation column for this item
		}
		return 0;
	}

	public static String computeMd5(String path) {
		return com.dordero.android.ibackup.activity.util.Utility.getMd5FromFile(path);
	}

	public static void deleteRecursively(File file) {
		com.dordero.android.ibackup.activity.util.Utility.deleteRecursive(file);
	}

	public static String getExternalStorageState() {
		return com.dordero.android.ibackup.activity.util.Utility.checkExternalMedia();
	}

	public static String getDownloadPath(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getRootDownloadPath(context);
	}

	public static String buildNumberedFileName(String fileName, int number) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileNameForDownloadIncrementalCheck(fileName, number);
	}

	public static boolean isServiceRunning(Context context, String serviceClassName) {
		return com.dordero.android.ibackup.activity.util.Utility.isMyServiceRunning(context, serviceClassName);
	}

	/** True when the device has telephony (SMS, call logs, mobile data). */
	public static boolean hasPhoneService(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.whetherDeviceSupportsSim(context);
	}

	public static boolean isBatteryLow(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.isBatteryLow(context);
	}

	/** Uploads may use mobile data: the user's UploadMethod is "wifi+data". */
	public static boolean isMobileDataUpload(Context context) {
		return context.getSharedPreferences(getPreferenceName(context), Context.MODE_PRIVATE).getString("UploadMethod", "").contains("data");
	}

	public static boolean isBackupRunning() {
		return backupRunning;
	}

	public static void setBackupRunning(boolean running) {
		backupRunning = running;
	}

	/** The backup-all category being uploaded now ("Photos", "Contacts"...; "empty" once a run has ended, "" before any). */
	public static String getCurrentBackupType(Context context) {
		return context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).getString("currentbackup", "");
	}

	/** The flag set when an upload fails with the quota reached. */
	public static boolean isQuotaFull(Context context) {
		return context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).getString("isquotafull", "false").equalsIgnoreCase("true");
	}

	public static boolean resetQuotaState(Context context, String usedQuota, String totalQuota) {
		return com.dordero.android.ibackup.activity.util.Utility.isAccountUpgraded(context, usedQuota, totalQuota);
	}

	/** Sends to this app's own receivers. */
	public static void sendBroadcastCompat(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void openAppSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}



	public static String findDeviceName(String folder, ArrayList<Hashtable<String, String>> devices) {
		return com.dordero.android.ibackup.activity.util.Utility.getPhoneName(folder, devices);
	}

	public static String findMatchingIdentifier(String folder, ArrayList<Hashtable<String, String>> devices) {
		return com.dordero.android.ibackup.activity.util.Utility.getDeviceidentifier(folder, devices);
	}

	public static boolean containsReferencingFolder(String path, ArrayList<Hashtable<String, String>> devices) {
		return com.dordero.android.ibackup.activity.util.Utility.isPhoneFolder(path, devices);
	}

	/** A remote path with its device folder shown by the device's name: "/Pixel_1a2b/Photos/" gives "/Pixel/Photos/". */
	public static String formatDeviceName(Context context, String path, ArrayList<Hashtable<String, String>> devices) {
		String rest = path.startsWith("/") ? path.substring(1) : path;
		int slash = rest.indexOf('/');
		String top = slash < 0 ? rest : rest.substring(0, slash);
		return (path.startsWith("/") ? "/" : "") + findDeviceName(top, devices) + (slash < 0 ? "" : rest.substring(slash));
	}

	/**
	 * Signs the user out (account preferences, local tables, device lists go: util.Utility.deleteAlldata)
	 * and starts the app again at its first screen, the sign-in, as after a logout.
	 */
	public static void clearAllAndRestart(Context context) {
		com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(context);
		DeviceListCache.clearDevices();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("fromLogout", "true");
		context.startActivity(intent);
	}

	public static void sendAdapterUpdate(Context context) {
		com.dordero.android.ibackup.activity.util.Utility.sendbroadcastForUpdate(context);
	}

	public static void sendTypeUpdate(Context context, String typeId) {
		com.dordero.android.ibackup.activity.util.Utility.sendbroadcastForUpdate(context, typeId);
	}

	public static void sendCountUpdate(Context context, boolean updateCount) {
		com.dordero.android.ibackup.activity.util.Utility.sendbroadcastToUpdatePersuasiveCount(context, updateCount);
	}

	/** The file list order: "SORTA2Z" (by name, the default) or by date. */
	public static String getSortTechnique(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getSortTechnique(context);
	}

	/** Star flag of a fileinfo row (isshortcut), set before the server call. */
	public static void setShortcutFlag(String value, String fileName, String folder, Context context, String isFromSync) {
		com.dordero.android.ibackup.activity.util.Utility.updatedbForStar(value, fileName, folder, context, isFromSync);
	}

	public static void updateRecordWithDetails(Context context, String filePath, String status, String uploadTime, String destPath) {
		com.dordero.android.ibackup.activity.util.Utility.UpdateFileDetailsInUploadTable(context, filePath, status, uploadTime, destPath);
	}

	/** Upload state of a fileinfo row. (BackupallActivtiy's updateUploadStatus(ctx, "1", "2", status) is another thing.) */
	public static void updateUploadStatus(Context context, String fileName, String folder, String status) {
		com.dordero.android.ibackup.activity.util.Utility.updateUploadstatusInFileInfoDb(context, fileName, folder, status);
	}

	public static String getFileValue(String fileName, String folder, Context context, String isFromSync) {
		return com.dordero.android.ibackup.activity.util.Utility.getStarredValFromFileTable(fileName, folder, context, isFromSync);
	}

	public static String getSearchValue(String fileName, String folder, Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getStarredValFromSearchTable(fileName, folder, context);
	}

	public static HashMap<String, String> getRecordMap(String fileName, String folder, Context context, String isFromSync) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileDetails(fileName, folder, context, isFromSync);
	}

	public static HashMap<String, String> getFolderRecordMap(String fileName, String folder, Context context, String isSyncThumb) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileDetailsFromShortcut(fileName, folder, context, isSyncThumb);
	}

	public static HashMap<String, String> getSearchRecordMap(String fileName, String folder, Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileDetailsFromSearch(fileName, folder, context);
	}

	public static String getRecordValueByName(Context context, String fileName, String folder) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileVersion(context, fileName, folder);
	}

	public static String getSearchRecordValue(Context context, String fileName, String folder) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileVersionFromSearchTable(context, fileName, folder);
	}

	public static String getFolderValueByPath(Context context, String fileName, String folder, String isSyncThumb) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileVersionFromShortcutTable(context, fileName, folder, isSyncThumb);
	}

	public static void insertMd5Record(String filePath, String checksum, String commonPath, Context context) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToMd5InfoTable(filePath, checksum, commonPath, context);
	}

	public static void saveFileCredentials(Context context, String filePath, String uploadAuth, String uploadId) {
		com.dordero.android.ibackup.activity.util.Utility.setFileResumable(context, filePath, uploadAuth, uploadId);
	}

	/** Facebook-import state of one account id ("started", "completed", "incomplete"). */
	public static void savePreference(Context context, String id, String status) {
		com.dordero.android.ibackup.activity.util.Utility.setFacebookBackupStatusPref(context, id, status);
	}

	public static String getPreferenceValue(Context context, String id) {
		return com.dordero.android.ibackup.activity.util.Utility.getFacebookBackupStatusPref(context, id);
	}

	public static ArrayList<String> getIdentifiersByType(Context context, String status) {
		return com.dordero.android.ibackup.activity.util.Utility.getFb_idList_withstatus(context, status);
	}

	/** Removes the restore-queue rows in this status. */
	public static void deleteRecordByPath(Context context, String status) {
		com.dordero.android.ibackup.activity.util.Utility.removeFileFromDownloadDB(context, status);
	}

	public static void updateFileStatus(Context context, String oldStatus, String newStatus) {
		com.dordero.android.ibackup.activity.util.Utility.updateFileStatusInDownloadInfo(context, oldStatus, newStatus);
	}

	public static String getDownloadStatus(Context context, String path) {
		return com.dordero.android.ibackup.activity.util.Utility.getRestoreStatusForPath(context, path);
	}

	public static int countPendingDownloads(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getTotalFilesForDownload(context);
	}

	public static void insertDownloadRecordFromList(ArrayList<String> record, Context context, String downloadPath) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToDownldTable(record, context, downloadPath);
	}

	public static void insertSyncDownloadRecord(ArrayList<String> record, Context context, String downloadPath) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToDownldTable_share(record, context, downloadPath);
	}

	public static void insertFileRecordFromList(ArrayList<String> record, Context context) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToFileInfo(record, context);
	}

	/** Selective rows in that status ("" = all). */
	public static int countByUploadStatus(Context context, String status) {
		return com.dordero.android.ibackup.activity.util.Utility.getFilesForUploadCount_selective(context, status);
	}

	public static int getRecordCountByPath(Context context, String status) {
		return com.dordero.android.ibackup.activity.util.Utility.getFilesForUploadCount(context, status);
	}

	/** The first file waiting ("0"): filepath, filename, uploadpath, filesize, fileornt, filemd5, filedate, uploadfilemime, filelocation. */
	public static HashMap<String, String> getFirstUploadRecord(Context context) {
		Cursor cursor = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri, null,
				"uploadstatus=?", new String[] { "0" }, "_id");
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			HashMap<String, String> record = new HashMap<String, String>();
			record.put("filepath", cursor.getString(cursor.getColumnIndex("uploadfilepath")));
			record.put("filename", cursor.getString(cursor.getColumnIndex("uploadfilename")));
			record.put("uploadpath", cursor.getString(cursor.getColumnIndex("uploaddestpath")));
			record.put("filesize", cursor.getString(cursor.getColumnIndex("uploadfilesize")));
			record.put("fileornt", cursor.getString(cursor.getColumnIndex("uploadfileornt")));
			record.put("filemd5", cursor.getString(cursor.getColumnIndex("uploadfilemd5")));
			record.put("filedate", cursor.getString(cursor.getColumnIndex("uploaddatetime")));
			record.put("uploadfilemime", cursor.getString(cursor.getColumnIndex("uploadfilemime")));
			record.put("filelocation", cursor.getString(cursor.getColumnIndex("uploadlocation")));
			return record;
		} finally {
			cursor.close();
		}
	}

	public static void deleteRecordsByKey(Context context, String filePath, String status, String destPath) {
		com.dordero.android.ibackup.activity.util.Utility.changeUploadStatus(context, filePath, status, destPath);
	}

	public static void deleteAllUploadRecords(Context context) {
		context.getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, null, null);
	}

	public static void deleteByUploadStatus(Context context, String status) {
		context.getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, "uploadstatus=?",
				new String[] { status });
	}

	/** True when this destination already holds a file with this checksum in the upload queue. */
	public static boolean updateRecordBoolean(Context context, String destPath, String checksum, String status) {
		return com.dordero.android.ibackup.activity.util.Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, destPath, checksum, status);
	}

	public static String getBackupTypeIndex(String backupType) {
		return com.dordero.android.ibackup.activity.util.Utility.getidFor_backupAll(backupType);
	}

	public static void executeUploadTask(Context context, String status, String backupType) {
		com.dordero.android.ibackup.activity.util.Utility.callUploadsummarytask(context, status, backupType);
	}

	public static String getCompSelectivePath(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getCompressFolderPath_selective(context);
	}

	/** The sign-in screen, from a screen that has gone (application context). */
	public static void openHomeScreen(Context context) {
		Intent intent = new Intent(context, com.dordero.android.ibackup.activity.HomescreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/** The app's first screen (the sign-in) with its login form, as after a logout; nothing is cleared. */
	public static void openLauncherAfterLogout(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("fromLogout", "true");
		context.startActivity(intent);
	}

	/** Empties the main preference file (account settings of a failed sign-in). */
	public static void clearPreferences(Context context) {
		context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Removes the app's local folder kept for an account (files/<username>). */
	public static void deleteFolder(Context context, String folderName) {
		if (folderName == null || folderName.isEmpty()) {
			return;
		}
		File folder = new File(context.getFilesDir(), folderName);
		if (folder.exists()) {
			deleteRecursively(folder);
		}
	}

	public static void showAlertDialog(Activity activity, Context context, String message) {
		new android.app.AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
	}

	/** Looks the account's server up again (after "INVALID SERVER ADDRESS") off the calling thread. */
	public static void refreshCredentials(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = AppPreferences.getPreferences();
				AccountLoginHelper.fetchServerAddress(settings.getString("username", ""),
						settings.getString("password", ""), context.getApplicationContext());
			}
		}).start();
	}

	/** Mails a trusted-device code to the account's address (resend: the code screen asks again). */
	public static void startSendTrustedOtp(Activity activity, boolean resend,
			com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface listener) {
		new com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask(activity, resend, listener)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Checks a typed trusted-device code with the server; the listener hears of success only. */
	public static void executeVerifyOtp(Activity activity, String code,
			com.dordero.android.ibackup.activity.trustedDevice.VerifyTrustedDeviceOTPTask.VerifyTrustedDeviceOTPTaskInterface listener) {
		new com.dordero.android.ibackup.activity.trustedDevice.VerifyTrustedDeviceOTPTask(activity, code, listener)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Backup-all waits for Wi-Fi (cellular data not allowed): tells the user once, until a backup starts
	 * again (UtilityWorkManager / UtilityBackupAll clear notification_cellular then).
	 */
	public static void notifyCellularDisconnected(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		if (!prefs.getBoolean("notification_cellular", false)) {
			prefs.edit().putBoolean("notification_cellular", true).apply();
			app.backup.notification.BackupNotificationManager.getInstance().showNoWifiNotification(context,
					context.getResources().getString(R.string.wifi_disconnected_cellular_data));
		}
	}

	/** Backup-all waits for a network: tells the user once (flag notification_wifi, cleared the same way). */
	public static void notifyWifiDisconnected(Context context) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		if (!prefs.getBoolean("notification_wifi", false)) {
			prefs.edit().putBoolean("notification_wifi", true).apply();
			app.backup.notification.BackupNotificationManager.getInstance().showMenuNotification(context,
					context.getResources().getString(R.string.NO_INTERNET_CONNECTION));
		}
	}

	/** The backup screen's count for its Photos row, stored as "photoscount", which nothing reads. */
	public static void savePhotosCount(Context context, int count) {
		context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).edit().putInt("photoscount", count).apply();
	}

	public static void saveVideosCount(Context context, int count) {
		context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).edit().putInt("videoscount", count).apply();
	}

	/** Photos waiting for upload or uploading. */
	public static ArrayList<String> getPendingPhotos(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getAllImageFilesForUpload(context);
	}

	public static ArrayList<String> getPendingVideos(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getAllVideoFilesForUpload(context);
	}

	public static ArrayList<String> getPendingOtherFiles(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getAllOtherFilesForUpload(context);
	}

	/** Music files waiting for upload or uploading. */
	public static ArrayList<String> getPendingFiles(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getAllMusicFilesForUpload(context);
	}

	/** Every queued upload waiting or uploading; status is the queue's "waiting" status. */
	public static ArrayList<String> getUploadPaths(Context context, String status) {
		return com.dordero.android.ibackup.activity.util.Utility.getAllFilesForUpload(context);
	}

	/** True when auto-upload rows (flag autoUpload) of this kind ("0" photo, "1" video) are queued. */
	public static boolean hasUploadStatus(Context context, String autoUpload, String filetype) {
		return com.dordero.android.ibackup.activity.util.Utility.isAutoUploadQueued(context, autoUpload, filetype);
	}

	/** Moves this kind's picked rows (status 3) to status. */
	public static void updateUploadStatusByMime(Context context, String status, String destPath, String filetype) {
		com.dordero.android.ibackup.activity.util.Utility.UpdateFileStatusInUploadTable(context, null, status, destPath, filetype);
	}

	/** Uploads wait for Wi-Fi: the user's UploadMethod does not allow cellular data. */
	public static boolean isWifiOnlyUpload(Context context) {
		return !isMobileDataUpload(context);
	}

	/** The MediaStore row of a photo or video content uri (all columns); the caller closes it. */
	public static Cursor queryMediaCursor(Uri uri, Context context) {
		return context.getContentResolver().query(uri, null, null, null, null);
	}

	/** Drops the queued uploads whose files were deleted from the device, off the main thread. */
	public static void runCleanupTask(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				com.dordero.android.ibackup.activity.util.Utility.deleteUploadEntriesThatAreDeleted(context);
			}
		}, "cleanup").start();
	}

	/** Offers the Play rating prompt after the first backup of a new account; started from the upload worker. */
	public static void openGooglePlayRatings(Context context) {
		Intent intent = new Intent(context, com.dordero.android.ibackup.activity.GooglePlayRatingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ---- restore queue (downloadinfo), as the work scheduler reads it ----

	/** Server path of the first restore row in that status, null when none. */
	public static String getRecordValueSimple(Context context, String status) {
		return com.dordero.android.ibackup.activity.util.Utility.getNextDownloadPath(context, status);
	}

	public static void updateDownloadFileStatus(String srcPath, String status, Context context, String isFromSync) {
		com.dordero.android.ibackup.activity.util.Utility.updateStatusDownloadInfo(srcPath, status, context, isFromSync);
	}

	// ---- upload queue (uploadinfo): "0" queued, "2" handed to the worker, "1" uploaded, "3" cancelled ----

	/** filepath and destpath of the first queued row (photos first), null when none. */
	public static HashMap<String, String> getFileMap(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getNextUploadFilePathDetails(context);
	}

	/** The same for the first row already handed to the worker ("2"). */
	public static HashMap<String, String> getFileMapFromDb(Context context) {
		return new DbUploadInfo(context).getNextUploadFilePathDetailsStarted();
	}

	/** Rows of one kind (uploadfilemime: 0 photo, 1 video, 3 other, 4 music) in the queue, any status. */
	public static int countFilesByMime(String mime, Context context) {
		Cursor cursor = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, new String[] { "_id" },
				"uploadfilemime=?", new String[] { mime }, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** Rows of one kind in one status. */
	public static int countSyncRecords(Context context, String status, String mime) {
		return new DbUploadInfo(context).getuploadfilesCount(mime, status);
	}

	/** MediaStore id of the photo at that path (thumbnails of queued uploads), "" when unknown. */
	public static String getMediaIdByPath(Context context, String filePath) {
		return mediaId(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath);
	}

	/** MediaStore id of the video at that path, "" when unknown. */
	public static String getVideoIdByPath(Context context, String filePath) {
		return mediaId(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePath);
	}

	private static String mediaId(Context context, Uri table, String filePath) {
		return firstValue(context, table, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA + "=?", filePath);
	}

	/** The column's value in the first row of the provider's table that matches the selection, "" when none. */
	private static String firstValue(Context context, Uri uri, String column, String selection, String... args) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
		if (cursor == null) {
			return "";
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	/** Drops the rows already handed to the upload worker ("2"). */
	public static void clearUploadRecords(Context context) {
		com.dordero.android.ibackup.activity.util.Utility.removeAllPhotosFromUploadWithStatus(context, "2");
	}

	/** Photos still to upload ("0" or "2"). */
	public static int countInProgressRecords(Context context) {
		return new DbUploadInfo(context).getAllImageFiles_count();
	}

	/** Videos still to upload. */
	public static int getRecordCountValue(Context context) {
		return new DbUploadInfo(context).getAllVideoFiles_count();
	}

	/** Other files still to upload. */
	public static int getRecordTotal(Context context) {
		return new DbUploadInfo(context).getAllOtherFiles_count();
	}

	/** Music files still to upload. */
	public static int countRecordsInProgress(Context context) {
		return new DbUploadInfo(context).getAllMusicFiles_count();
	}

	/** Path of the first row of that kind still to upload, null when the kind is done. */
	public static String getPendingUploads(Context context, String mime) {
		return new DbUploadInfo(context).getNextUploadFilePath_mimetype(mime);
	}

	/** Paths of the photos still to upload. */
	public static ArrayList<String> getPendingList(Context context) {
		return new DbUploadInfo(context).getAllImageFiles();
	}

	/** Paths of the videos still to upload. */
	public static ArrayList<String> getAllRecords(Context context) {
		return new DbUploadInfo(context).getAllVideoFiles();
	}

	/** Paths of the other files still to upload. */
	public static ArrayList<String> getListOfRecords(Context context) {
		return new DbUploadInfo(context).getAllOtherFiles();
	}

	/** Rows in that status go. */
	public static void deleteDeviceEntry(Context context, String status) {
		com.dordero.android.ibackup.activity.util.Utility.removeAllPhotosFromUploadWithStatus(context, status);
	}

	/** Rows of one kind in that status go. */
	public static void deleteByStatusAndMime(Context context, String status, String mime) {
		new DbUploadInfo(context).deletefileWithStatusFiletype(mime, status);
	}

	/** The upload details of a queued file in that status (filename, uploadpath, filesize, fileornt, filemd5, filedate, uploadfilemime). */
	public static HashMap<String, String> getDeviceRecordMap(Context context, String filePath, String status) {
		return new DbUploadInfo(context).getFileDetailsForPath(filePath, status);
	}

	/** The large-file upload id and auth saved on the file's row, unless the row is in that status. */
	public static UploadStatus getFileRecord(Context context, String filePath, String status) {
		return new DbUploadInfo(context).getUploadIdForfilepath(filePath, status);
	}

	/** Stores values (uploadid, uploadauth) on every row of the file; the count of rows. */
	public static int updateUploadRecord(Context context, String filePath, ContentValues values) {
		return new DbUploadInfo(context).updateRow(filePath, values);
	}

	/** True when the queue holds this file under that (lower-case) name. */
	public static boolean checkStoredFlag(Context context, String fileName, String filePath) {
		return hasRow(context, MyIBackupProvider.uploadInfoUri, "uploadfilepath=? AND lower(uploadfilename)=?",
				filePath, fileName);
	}

	/** The provider's table behind that uri has a row matching the selection. */
	private static boolean hasRow(Context context, Uri uri, String selection, String... args) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection, args, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/** The upload id and auth saved by saveFileCredentials for this file, null for any other file. */
	public static UploadStatus loadFileCredentials(Context context, String filePath) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		String uploadId = prefs.getString("FILE_UPLOAD_ID", "");
		if (!prefs.getString("FILE_PATH", "").equals(filePath) || uploadId.equals("")) {
			return null;
		}
		UploadStatus record = new UploadStatus();
		record.uploadID = uploadId;
		record.uploadAuth = prefs.getString("FILE_UPLOAD_AUTH", "");
		return record;
	}

	/** Folder of the copies made for the backup-all upload. */
	public static String getCompPath() {
		return com.dordero.android.ibackup.activity.util.Utility.getCompressFolderPath();
	}

	/**
	 * The upload handlers' photo-quality step: at "good" quality (the setting's default) an image of 512000 bytes or
	 * more, other than a GIF, is sent as a JPEG copy of quality 60 (orientation and location kept) named fileName in
	 * folder, which the handler deletes after the upload; otherwise, or when it can't be decoded, the file itself.
	 */
	public static File getFileToUpload(Context context, String path, String fileName, String folder) {
		File file = new File(path);
		String quality = context.getSharedPreferences(getPreferenceName(context), Context.MODE_PRIVATE).getString("uploadquality", null);
		if (quality != null && !quality.equalsIgnoreCase("good") || !getMimeTypeFromPath(fileName).contains("image")
				|| file.length() < 512000 || fileName.toLowerCase(Locale.ROOT).endsWith(".gif")) {
			return file;
		}
		File copy = new File(folder, fileName);
		try {
			android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				return file;
			}
			copy.getParentFile().mkdirs();
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(copy)) {
				bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 60, out);
			} finally {
				bitmap.recycle();
			}
		} catch (IOException | OutOfMemoryError e) {
			return file;
		}
		try {
			android.media.ExifInterface from = new android.media.ExifInterface(path), to = new android.media.ExifInterface(copy.getPath());
			for (String tag : new String[] { android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.TAG_GPS_LATITUDE,
					android.media.ExifInterface.TAG_GPS_LATITUDE_REF, android.media.ExifInterface.TAG_GPS_LONGITUDE,
					android.media.ExifInterface.TAG_GPS_LONGITUDE_REF }) {
				if (from.getAttribute(tag) != null) {
					to.setAttribute(tag, from.getAttribute(tag));
				}
			}
			to.saveAttributes();
		} catch (IOException e) {
			// the copy goes without them
		}
		return copy;
	}

	public static String getCompPathWithPackage(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.getCompressFolderPath(context);
	}

	/** Next backup-all category after the one with that id ("" when none is left). */
	public static String advanceBackupAll(Context context, int current) {
		return com.dordero.android.ibackup.activity.util.Utility.getbackupNext(context, current);
	}

	/** Id (0..7) of the backup-all category being uploaded now, -1 when none. */
	public static int getBackupTypeIndexFromPref(Context context) {
		String id = com.dordero.android.ibackup.activity.util.Utility.getidFor_backupAll(getCurrentBackupType(context));
		return id.equals("") ? -1 : Integer.parseInt(id);
	}

	/**
	 * Sends an upload result (path, progress, uploadresult...) to the upload lists: the screens
	 * registered with registerReceiverCompat and those registered in-process (registerLocalReceiver).
	 */
	public static void sendUploadBroadcast(Context context, Intent intent) {
		sendBroadcastCompat(context, intent);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Removes a queued (or running) upload row; index is its _id. */
	public static void deleteUpload(Context context, String filePath, int index) {
		new DbUploadInfo(context).deleteUploadTableData(filePath, index);
	}

	/** Removes the queued rows of one kind in either status. */
	public static void updateDeviceEntry(Context context, String mime, String status, String status2) {
		com.dordero.android.ibackup.activity.util.Utility.removeAllPhotosFromUpload(context, mime, status, status2);
	}

	public static boolean isFirstBackupDone(Context context) {
		return AppPreferences.getPreferences().getBoolean("firstbackupcompleted", false);
	}

	public static void setFirstBackupCompleted(Context context, boolean completed) {
		AppPreferences.getPreferences().edit().putBoolean("firstbackupcompleted", completed).apply();
	}

	/** The checksums kept for the files under that server folder (md5filepath, md5filechecksum, md5filecommonpath). */
	public static Cursor getFileCursorByPath(Context context, String folder) {
		return com.dordero.android.ibackup.activity.util.Utility.get_files_commonpath(context, folder);
	}

	/** Every kept checksum. */
	public static Cursor getFileCursor(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.get_filepath_checksumMD5table(context);
	}

	/** Drops the checksums kept for the files under that server folder (the server has none there). */
	public static void deleteFileByName(Context context, String folder) {
		new DbMd5Info(context).deleteMD5_allfiles_commonpath(folder);
	}

	/** Drops one kept checksum of that server folder (the server no longer has the file). */
	public static void updateFileRecord(Context context, String checksum, String folder) {
		com.dordero.android.ibackup.activity.util.Utility.deleteMd5Table_commonpath(context, checksum, folder);
	}

	/** The queued rows of one kind in one status (uploadfilepath, uploaddestpath...). */
	public static Cursor getUploadCursor(Context context, String status, String mime) {
		return new DbUploadInfo(context).getFilePathForStatus_Filetype(status, mime);
	}

	/** The file is queued for that folder in that status. */
	public static boolean isUploadQueued(Context context, String filePath, String status, String destPath) {
		return com.dordero.android.ibackup.activity.util.Utility.checkUploadFileExists(context, filePath, status, destPath);
	}

	/** Takes a picked file of one kind out of the upload queue again (its row in that status). */
	public static void unselectFile(Context context, String filePath, String mime, String status) {
		new DbUploadInfo(context).deletefile_UploadTable(filePath, mime, status);
	}

	/** MediaStore id of the photo at that path, "" when unknown. */
	public static String getMediaId(String filePath) {
		return getMediaIdByPath(IBackupApplication.getInstance(), filePath);
	}

	/** A checksum is kept for that server file. */
	public static boolean isFileRecordExists(Context context, String filePath, String checksum) {
		return new DbMd5Info(context).isFileExists(filePath, checksum);
	}

	/** A file with that checksum (a size, in the new backup approach) is kept in that server folder. */
	public static boolean checkFileStatus(Context context, String folder, String checksum) {
		return hasRow(context, MyIBackupProvider.md5InfoUri, "md5filecommonpath=? COLLATE NOCASE AND md5filechecksum=?",
				folder, checksum);
	}

	/** Fields 0..16 as insertFileRecordFromList, 17 upload status, 18 the local file: the file shows in its folder while it uploads. */
	public static void addUploadEntry(ArrayList<String> values, Context context) {
		String[] columns = { "filename", "filetype", "contentlength", "referencefolder", "version", "lastmodifieddate",
				"insertiondate", "isshortcut", "hasthumbnail", "isdevice", "iscurrentdevice", "devicetype", "devicename",
				"devicereferencepath", "savedate", "capturedate", "chk", "uploadstatus", "filesrcpath" };
		ContentValues row = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			row.put(columns[i], values.get(i));
		}
		new DbFileInfo(context).insertFileInfo(row);
	}

	/** The storage access that photo, video and file uploads need is granted. */
	public static boolean checkDeviceIntegrity(Context context) {
		return PermissionHelper.hasStoragePermission(context);
	}

	// ---- selective upload queue (selectiveuploadinfo) ----

	/** Destination folder of a selectively queued file ("" when not queued). */
	public static String getStoredCountValue(Context context, String filePath) {
		return firstValue(context, MyIBackupProvider.selectiveUploadInfoUri, "uploaddestpath", "uploadfilepath=?", filePath);
	}

	// ---- the server's file list (fileinfo) as uploads change it ----

	public static void updateContentValues(Context context, String fileName, String folder, ContentValues values) {
		new DbFileInfo(context).updateFileDetails(values, folder, fileName);
	}

	/** Drops the listed file (folder, name); the last argument is its sync flag. */
	public static void insertRecord(Context context, String folder, String fileName, String isFromSync) {
		com.dordero.android.ibackup.activity.util.Utility.deleteFileDataForDelete(context, folder, fileName, isFromSync);
	}

	/** Drops the restore-queue row of a server path. */
	public static void deleteFileByPath(Context context, String srcPath) {
		com.dordero.android.ibackup.activity.util.Utility.removeFileFromDownload(context, srcPath);
	}

	public static String getFileExtension(String fileName) {
		return com.dordero.android.ibackup.activity.util.Utility.getExtensionFromFileName(fileName);
	}

	/** True when a folder name holds the Identifier of one of the account's devices. */
	public static boolean containsIdentifier(String folderName, ArrayList<Hashtable<String, String>> devices) {
		return com.dordero.android.ibackup.activity.util.Utility.isPhone(folderName, devices);
	}

	public static String findFileType(String folderName, ArrayList<Hashtable<String, String>> devices) {
		return com.dordero.android.ibackup.activity.util.Utility.getPhoneType(folderName, devices);
	}

	public static String findReferencingFolder(String folderName, ArrayList<Hashtable<String, String>> devices) {
		return com.dordero.android.ibackup.activity.util.Utility.getPhoneReference(folderName, devices);
	}

	/**
	 * Files one of the account's devices as a folder of the root listing (fileinfo), the way the
	 * listing parser files device folders: an existing row only gets the device columns.
	 */
	public static void insertDeviceFolder(Context context, String folderName, String parentFolder, String isDevice,
			String isCurrentDevice, String identifier, String deviceName, String displayName) {
		ArrayList<Hashtable<String, String>> devices = DeviceListCache.getDevices(context);
		ContentValues values = new ContentValues();
		values.put("isdevice", isDevice);
		values.put("iscurrentdevice", isCurrentDevice);
		values.put("devicetype", com.dordero.android.ibackup.activity.util.Utility.getPhoneType(folderName, devices));
		values.put("devicename", deviceName);
		values.put("devicereferencepath", com.dordero.android.ibackup.activity.util.Utility.getPhoneReference(folderName, devices));
		DbFileInfo files = new DbFileInfo(context);
		if (!files.updateFileDetails(values, parentFolder, folderName)) {
			values.put("filename", folderName);
			values.put("filetype", "0");
			values.put("contentlength", "0");
			values.put("referencefolder", parentFolder);
			values.put("version", "0");
			values.put("lastmodifieddate", "");
			values.put("savedate", "");
			values.put("capturedate", "");
			values.put("insertiondate", formatCurrentDate("yyyy-MM-dd"));
			values.put("isshortcut", "0");
			values.put("hasthumbnail", "N");
			files.insertFileInfo(values);
		}
	}

	/** A name as the server lists it (URL-encoded), readable; the name itself when it is not encoded. */
	public static String decodeName(String name) {
		try {
			return java.net.URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			return name;
		}
	}

	/** Keeps the list order (SORTA2Z or SORTLATEST) in the key getSortTechnique reads. */
	public static void saveSortTechnique(Context context, String technique) {
		AppPreferences.getPreferences().edit().putString("sorttechnique", technique).apply();
	}

	/** Folders (type "0") listed in a folder, as text. */
	public static String getFolderCount(Context context, String folder, String type) {
		return String.valueOf(new DbFileInfo(context).getFolderCount(folder, type));
	}

	/** Files (type "1") listed in a folder, as text. */
	public static String getFileCount(Context context, String folder, String type) {
		return String.valueOf(new DbFileInfo(context).getFileCount(folder, type));
	}

	/** Before a folder is listed again: drops its listed rows (and those below it), so what the server no longer has goes. */
	public static int countUploadedFiles(String folder, Context context) {
		return new DbFileInfo(context).deleteFileTable(folder, folder);
	}

	/** True when the folder's listing holds that name (in any case). */
	public static boolean fileExistsInFolder(Context context, String folder, String name) {
		return new DbFileInfo(context).isDirectoryPresent(folder, name);
	}

	public static boolean hasFileEntry(Context context, String folder, String name) {
		return new DbFileInfo(context).isDirectoryPresent(folder, name);
	}

	/** A copied item that is already listed in the destination gets the copy's details. */
	public static void updateFileEntry(Context context, String name, String folder, String size, String modified,
			String hasThumbnail, String version) {
		ContentValues values = new ContentValues();
		values.put("contentlength", size);
		values.put("lastmodifieddate", modified);
		values.put("hasthumbnail", hasThumbnail);
		values.put("version", version);
		new DbFileInfo(context).updateFileDetails(values, folder, name);
	}

	/** Lists a copied item in its destination (the listing row the copy was made from, its folder changed). */
	public static void insertFileEntry(HashMap<String, String> item, Context context) {
		ContentValues values = new ContentValues();
		for (String column : new String[] { "filename", "filetype", "contentlength", "referencefolder", "version",
				"lastmodifieddate", "savedate", "capturedate", "isshortcut", "hasthumbnail", "isdevice",
				"iscurrentdevice", "devicetype", "devicename", "devicereferencepath", "chk" }) {
			if (item.get(column) != null) {
				values.put(column, item.get(column));
			}
		}
		values.put("insertiondate", formatCurrentDate("yyyy-MM-dd"));
		new DbFileInfo(context).insertFileInfo(values);
	}

	/** A moved item's listing row follows it (its folder and the rows below it). */
	public static void moveFileInfo(Context context, String newName, String oldName, String folder, String newFolder) {
		com.dordero.android.ibackup.activity.util.Utility.updateFileDataForRename(context, newName, oldName, folder, newFolder);
	}

	/** A moved or renamed item's offline copy record follows it. */
	public static void moveOfflineInfo(Context context, String newName, String oldName, String folder, String newFolder) {
		com.dordero.android.ibackup.activity.util.Utility.updateCacheDataForRename(context, newName, oldName, folder, newFolder);
	}

	/** Rows listed below a moved folder take its new path. */
	public static void moveChildEntries(Context context, String oldPath, String newPath, String name) {
		new DbFileInfo(context).renameRelatedTuples(newPath, oldPath);
	}

	/** Rows listed below a renamed folder take its new name. */
	public static void renameChildEntries(Context context, String folder, String oldName, String newName) {
		String parent = folder.endsWith("/") ? folder : folder + "/";
		new DbFileInfo(context).renameRelatedTuples(parent + newName, parent + oldName);
	}

	/** A moved or renamed item's restore-queue row follows it. */
	public static void moveDownloadInfo(Context context, String newName, String oldName, String folder, String newFolder) {
		String newPath = (newFolder.endsWith("/") ? newFolder : newFolder + "/") + newName;
		ContentValues values = new ContentValues();
		values.put("filename", newName);
		values.put("referencefolder", newFolder);
		values.put("downloadsrcfilepath", newPath);
		context.getContentResolver().update(MyIBackupProvider.downloadInfoUri, values,
				"referencefolder=? AND filename=?", new String[] { folder, oldName });
	}

	/** A deleted item's listing row. */
	public static void deleteFileInfo(Context context, String folder, String name) {
		new DbFileInfo(context).deleteFileTableData(folder, name);
	}

	/** The rows listed below a deleted folder. */
	public static void deleteFolderEntries(String folder, String name, Context context, String isFromSync) {
		new DbFileInfo(context).deleteRelatedTuples((folder.endsWith("/") ? folder : folder + "/") + name);
	}

	/** Selective uploads into a deleted item, or a cancelled one. */
	public static void deleteUploadInfo(Context context, String folder, String name, String status) {
		context.getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri,
				"uploaddestpath=? AND uploadfilename=?", new String[] { folder, name });
	}

	/** A deleted item's restore-queue rows. */
	public static void deleteDownloadInfo(Context context, String folder, String name) {
		context.getContentResolver().delete(MyIBackupProvider.downloadInfoUri,
				"referencefolder=? AND filename=?", new String[] { folder, name });
	}

	/** A deleted item's offline copy record. */
	public static void deleteOfflineInfo(Context context, String folder, String name) {
		new com.dordero.android.ibackup.activity.database.DbCacheInfo(context).deleteFileTableData(folder, name);
	}

	/** Restores still to do (queued or running). */
	public static int getPendingRestoreCount(Context context, String status) {
		return new com.dordero.android.ibackup.activity.database.DbDownloadInfo(context).getDownloadFiles_count(status);
	}

	/** The restore's "file x of y": total and current, kept for the screens that show it. */
	public static void setRestoreProgress(Context context, int total, int current) {
		AppPreferences.getPreferences().edit().putInt("restoretotalcount", total).putInt("restorecurrentindex", current).apply();
	}

	public static int getRestoreTotalCount(Context context) {
		return AppPreferences.getPreferences().getInt("restoretotalcount", 0);
	}

	public static int getRestoreCurrentIndex(Context context) {
		return AppPreferences.getPreferences().getInt("restorecurrentindex", 0);
	}

	/** Set when a listing must be fetched again on return (after an upload into it). */
	public static boolean isRefreshRequired(Context context) {
		return AppPreferences.getPreferences().getBoolean("filelistrefreshrequired", false);
	}

	public static void setRefreshRequired(Context context, boolean required) {
		AppPreferences.getPreferences().edit().putBoolean("filelistrefreshrequired", required).apply();
	}

	/** True while back-up-all (auto backup) is running: a category is current ("empty" once the run ends). */
	public static boolean isAutoBackupRunning(Context context) {
		String type = getCurrentBackupType(context);
		return !type.isEmpty() && !type.equalsIgnoreCase("empty");
	}

	/** True when the folder has images or videos the thumbnail view can show. */
	public static boolean isFileOrSearchOrShortcut(Context context, String folder, String category) {
		return new DbFileInfo(context).isThumbPresent(folder);
	}

	/**
	 * Lists a folder just created (before the next listing): 16 values, in order hasthumbnail,
	 * devicereferencepath, referencefolder, insertiondate, isshortcut, lastmodifieddate,
	 * contentlength, filetype, filename, version, devicename, isdevice, iscurrentdevice,
	 * devicetype, savedate, capturedate.
	 */
	public static void insertDeviceRecord(ArrayList<String> record, Context context) {
		String[] columns = { "hasthumbnail", "devicereferencepath", "referencefolder", "insertiondate", "isshortcut",
				"lastmodifieddate", "contentlength", "filetype", "filename", "version", "devicename", "isdevice",
				"iscurrentdevice", "devicetype", "savedate", "capturedate" };
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length && i < record.size(); i++) {
			values.put(columns[i], record.get(i));
		}
		new DbFileInfo(context).insertFileInfo(values);
	}

	/** Shortcut (starred) rows kept locally. */
	public static int countFolderRecords(Context context) {
		Cursor cursor = new com.dordero.android.ibackup.activity.database.DbFavInfo(context).getAllFiles();
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** Files of the current restore that are done. */
	public static int countFinishedDownloads(Context context) {
		return new com.dordero.android.ibackup.activity.database.DbDownloadInfo(context).getTotalFileCount("finished");
	}

	/** The restore's "file x of y", as the restore notification shows it. */
	public static void saveDownloadCounts(Context context, int total, int current) {
		setRestoreProgress(context, total, current);
	}

	/** Checksum and size of one server file, as the checksum tree keeps them. */
	public static ArrayList<String> toChecksumEntry(String checksum, String size) {
		ArrayList<String> entry = new ArrayList<String>();
		entry.add(checksum);
		entry.add(size);
		return entry;
	}

	/** Server paths of the restore queue that are waiting to start (status "new"). */
	public static ArrayList<String> getNewRecords(Context context) {
		return new com.dordero.android.ibackup.activity.database.DbDownloadInfo(context).getFilePathForStatus("new");
	}

	/** Version of a shared file, as the share listing stored it. */
	public static String getStoredFolderValue(Context context, String fileName, String folder) {
		return new com.dordero.android.ibackup.activity.database.DbShareInfo(context).getFileVersion_ref_share(fileName, folder);
	}

	/** Star flag of a search result row. */
	public static void updateSearchShortcut(String value, String fileName, String folder, Context context) {
		ContentValues values = new ContentValues();
		values.put("isshortcut", value);
		new com.dordero.android.ibackup.activity.database.DbSearchInfo(context).updateFileDetails(values, folder, fileName);
	}

	/** Star flag of a shortcut row; an unstarred file leaves the shortcut list. */
	public static void updateFolderPath(String value, String fileName, String folder, Context context, String isFromSync) {
		if (value.equals("0")) {
			com.dordero.android.ibackup.activity.util.Utility.deleteFileDataForFav(folder, fileName, context, isFromSync);
		} else {
			ContentValues values = new ContentValues();
			values.put("isshortcut", value);
			new com.dordero.android.ibackup.activity.database.DbFavInfo(context).updateFileDetails(values, folder, fileName, isFromSync);
		}
	}

	/** Drops a deleted file from the search results. */
	public static void deleteSearchRecord(Context context, String folder, String fileName) {
		new com.dordero.android.ibackup.activity.database.DbSearchInfo(context).deleteFileTableData(folder, fileName);
	}

	/**
	 * True when the address book already holds this backed-up contact: a contact with the same
	 * display name that has every phone number of the backup (digits compared).
	 */
	public static boolean isContactOnDevice(Context context, app.model.Contact contact) {
		String name = contact.getFullName();
		if (name == null || name.trim().length() == 0)
			return false;
		Cursor cursor = context.getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI,
				new String[] { android.provider.ContactsContract.Contacts._ID },
				android.provider.ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { name.trim() }, null);
		if (cursor == null)
			return false;
		try {
			while (cursor.moveToNext()) {
				ArrayList<String> numbers = new ArrayList<String>();
				Cursor phones = context.getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER },
						android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { cursor.getString(0) }, null);
				if (phones != null) {
					while (phones.moveToNext())
						numbers.add(String.valueOf(phones.getString(0)).replaceAll("[^0-9+]", ""));
					phones.close();
				}
				boolean allFound = true;
				if (contact.getPhoneNumbers() != null) {
					for (app.model.PhoneNumber number : contact.getPhoneNumbers()) {
						if (number.getNumber() != null
								&& !numbers.contains(number.getNumber().replaceAll("[^0-9+]", "")))
							allFound = false;
					}
				}
				if (allFound)
					return true;
			}
		} finally {
			cursor.close();
		}
		return false;
	}

	/** The contacts of the list that are not in the address book yet (see isContactOnDevice). */
	public static ArrayList<app.model.Contact> filterNewContacts(Activity activity, ArrayList<app.model.Contact> contacts) {
		ArrayList<app.model.Contact> newContacts = new ArrayList<app.model.Contact>();
		if (contacts == null)
			return newContacts;
		for (app.model.Contact contact : contacts) {
			if (contact != null && !isContactOnDevice(activity, contact))
				newContacts.add(contact);
		}
		return newContacts;
	}

	/** True for text that looks like a phone number (an SMS address rather than a name). */
	public static boolean isPhoneNumber(String text) {
		return text != null && android.util.Patterns.PHONE.matcher(text).matches();
	}

	/** True on a Chromebook (Android apps run there through ARC). */
	public static boolean isChromeOs(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
	}

	/** Shows the privacy policy: TermsActivity, which shows it once the terms are accepted. */
	public static void openPrivacyPolicy(Context context) {
		Intent intent = new Intent(context, com.dordero.android.ibackup.activity.TermsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The Play in-app review that GooglePlayRatingsActivity opens: asks Play for a review flow and
	 * shows it over the activity, which closes when the flow ends or when Play gives none.
	 */
	public static void checkInAppRatings(Context context, final Activity activity) {
		final com.google.android.play.core.review.ReviewManager manager =
				com.google.android.play.core.review.ReviewManagerFactory.create(context);
		manager.requestReviewFlow().addOnCompleteListener(
				new com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.review.ReviewInfo>() {
					public void onComplete(com.google.android.gms.tasks.Task<com.google.android.play.core.review.ReviewInfo> request) {
						if (request.isSuccessful()) {
							manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(
									new com.google.android.gms.tasks.OnCompleteListener<Void>() {
										public void onComplete(com.google.android.gms.tasks.Task<Void> flow) {
											activity.finish();
										}
									});
						} else {
							activity.finish();
						}
					}
				});
	}
}
