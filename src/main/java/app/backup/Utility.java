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
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.ssl.NativeLib;
import com.dordero.android.ibackup.activity.trustedDevice.CheckIPIsTrustedOrNotTask;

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
		String mimeType = getMimeTypeFromPath(fileName);
		return mimeType != null && mimeType.startsWith("image");
	}

	public static boolean isVideoFile(String fileName) {
		String mimeType = getMimeTypeFromPath(fileName);
		return mimeType != null && mimeType.startsWith("video");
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

	/** Accounts created on or after the new-backup-approach date compare photos by size instead of checksum. */
	public static boolean isNewBackupApproach(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE);
		String created = prefs.getString("accountCreation_date", "");
		String approach = prefs.getString("new_backup_approach_date", "");
		return !created.isEmpty() && !approach.isEmpty() && created.compareTo(approach) >= 0;
	}

	public static void createNotificationChannel(NotificationManager manager, String channelId, String channelName) {
		com.dordero.android.ibackup.activity.util.Utility.createNotificationsForOreoAndAbove(manager, channelId, channelName);
	}

	/** Size of a local file in bytes, as text ("0" when it is missing). */
	public static String getFileLengthString(String path) {
		return com.dordero.android.ibackup.activity.util.Utility.getFileSize(path);
	}

	public static String getLastModifiedString(String path) {
		return String.valueOf(new File(path).lastModified());
	}

	public static Long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** The current date and time in the given SimpleDateFormat pattern. */
	public static String formatCurrentDate(String pattern) {
		return com.dordero.android.ibackup.activity.util.Utility.now(pattern);
	}

	/** A byte count as text, e.g. "1.5 MB". */
	public static String formatSizeString(String bytes) {
		double size = Double.parseDouble(bytes.trim());
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("#.##").format(size) + " " + units[unit];
	}

	/** A byte count rounded to whole units, e.g. "5 GB" (plan sizes). */
	public static String formatSizeCompact(String bytes) {
		double size = Double.parseDouble(bytes.trim());
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return Math.round(size) + " " + units[unit];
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

	/** MD5 of a local file as lowercase hex; null when it can't be read. */
	public static String computeMd5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format(Locale.US, "%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public static String getExternalStorageState() {
		return Environment.getExternalStorageState();
	}

	/** Where restored files go: the user's "downloadpath", else Downloads/IBackup_download. */
	public static String getDownloadPath(Context context) {
		String path = context.getSharedPreferences(getPreferenceName(context), Context.MODE_PRIVATE).getString("downloadpath", null);
		if (path == null) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
					+ "/IBackup_download";
		}
		return path;
	}

	/** "name.ext" with n gives "name(n).ext". */
	public static String buildNumberedFileName(String fileName, int number) {
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0) {
			return fileName + "(" + number + ")";
		}
		return fileName.substring(0, dot) + "(" + number + ")" + fileName.substring(dot);
	}

	public static boolean isServiceRunning(Context context, String serviceClassName) {
		return com.dordero.android.ibackup.activity.util.Utility.isMyServiceRunning(context, serviceClassName);
	}

	/** True when the device has telephony (SMS, call logs, mobile data). */
	public static boolean hasPhoneService(Context context) {
		return com.dordero.android.ibackup.activity.util.Utility.whetherDeviceSupportsSim(context);
	}

	/** The flag the battery receivers store while the battery is below the user's threshold. */
	public static boolean isBatteryLow(Context context) {
		return context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).getBoolean("isBatteryLow", false);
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

	/** True when the used quota is below the total, so the quota-full flag may be cleared. */
	public static boolean resetQuotaState(Context context, String usedQuota, String totalQuota) {
		try {
			return Double.parseDouble(usedQuota.trim()) < Double.parseDouble(totalQuota.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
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

	/** The device (a Hashtable of DeviceListCache) whose ReferencingFolder is this folder; null when none. */
	private static Hashtable<String, String> findDevice(String folder, ArrayList<Hashtable<String, String>> devices) {
		if (devices != null && folder != null) {
			String name = trimSlashes(folder);
			for (Hashtable<String, String> device : devices) {
				String ref = device.get("ReferencingFolder");
				if (ref != null && trimSlashes(ref).equalsIgnoreCase(name)) {
					return device;
				}
			}
		}
		return null;
	}

	private static String trimSlashes(String path) {
		int start = 0, end = path.length();
		while (start < end && path.charAt(start) == '/') {
			start++;
		}
		while (end > start && path.charAt(end - 1) == '/') {
			end--;
		}
		return path.substring(start, end);
	}

	/** Display name of a device's top folder ("Pixel_1a2b" gives "Pixel"); other names come back as given. */
	public static String findDeviceName(String folder, ArrayList<Hashtable<String, String>> devices) {
		Hashtable<String, String> device = findDevice(folder, devices);
		return device == null ? folder : device.get("Name");
	}

	/** Identifier of the device whose top folder this is; "" when none. */
	public static String findMatchingIdentifier(String folder, ArrayList<Hashtable<String, String>> devices) {
		Hashtable<String, String> device = findDevice(folder, devices);
		return device == null ? "" : device.get("Identifier");
	}

	/** True when the path is a device's top folder. */
	public static boolean containsReferencingFolder(String path, ArrayList<Hashtable<String, String>> devices) {
		return findDevice(path, devices) != null;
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

	// ==== part: signin ====

	// ==== part: backup ====

	// ==== part: upload ====

	// ==== part: browser ====

	// ==== part: pim ====

	// ==== part: settings ====

	// ==== part: data ====
}
