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

import com.dordero.android.ibackup.R;
import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.ssl.NativeLib;
import com.dordero.android.ibackup.activity.trustedDevice.CheckIPIsTrustedOrNotTask;
import com.dordero.android.ibackup.activity.util.UploadStatus;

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


	/** Registers for the app's own and system broadcasts (not exported to other apps). */
	public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/** Unregisters, ignoring a receiver that is not registered. */
	public static void unregisterReceiverCompat(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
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

	/** The backup-all category being uploaded now ("Photos", "Contacts"...; "" when none). */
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

	// ==== part: signin ====

	// ==== part: backup ====

	// ==== part: upload ====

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
		Cursor cursor = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, new String[] { "_id" },
				"uploadfilepath=? AND lower(uploadfilename)=?", new String[] { filePath, fileName }, null);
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

	/** Sends an upload result (path, progress, uploadresult...) to the upload lists. */
	public static void sendUploadBroadcast(Context context, Intent intent) {
		sendBroadcastCompat(context, intent);
	}

	public static boolean isFirstBackupDone(Context context) {
		return AppPreferences.getPreferences().getBoolean("firstbackupcompleted", false);
	}

	public static void setFirstBackupCompleted(Context context, boolean completed) {
		AppPreferences.getPreferences().edit().putBoolean("firstbackupcompleted", completed).apply();
	}

	// ---- selective upload queue (selectiveuploadinfo) ----

	/** Destination folder of a selectively queued file ("" when not queued). */
	public static String getStoredCountValue(Context context, String filePath) {
		Cursor cursor = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri,
				new String[] { "uploaddestpath" }, "uploadfilepath=?", new String[] { filePath }, null);
		if (cursor == null) {
			return "";
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	// ---- the server's file list (fileinfo) as uploads change it ----

	public static void updateContentValues(Context context, String fileName, String folder, ContentValues values) {
		new DbFileInfo(context).updateFileDetails(values, folder, fileName);
	}

	/** Drops the listed file (folder, name); the last argument is its sync flag. */
	public static void insertRecord(Context context, String folder, String fileName, String isFromSync) {
		com.dordero.android.ibackup.activity.util.Utility.deleteFileDataForDelete(context, folder, fileName, isFromSync);
	}

	// ==== part: browser ====

	// ==== part: pim ====

	// ==== part: settings ====

	// ==== part: data ====
}
