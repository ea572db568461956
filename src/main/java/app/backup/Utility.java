package app.backup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.R;
import com.dordero.android.ibackup.activity.trustedDevice.CheckIPIsTrustedOrNotTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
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
	/** Asset folder with the certificates (PEM or DER) of the servers the app trusts. */
	static final String CERTIFICATE_ASSETS = "certificates";
	private static volatile boolean backupRunning;
	static final Uri UPLOAD_INFO_URI = Uri.parse("content://com.dordero.ibackup.provider.MyIBackupProvider/uploadinfo");

	public static void showShortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getNoInternetMessage(Context context) {
		return context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
	}

	/** Name of the signed-in user's own settings file (UploadMethod, Autocameraupload, uploadquality...). */
	public static String getPreferenceName(Context context) {
		return AppPreferences.PREF_FILE + "_"
				+ context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE).getString("username", "");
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
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getStackTraceString(Throwable throwable) {
		return Log.getStackTraceString(throwable);
	}

	/** TLS for the app's servers: trusts only the certificates in assets/certificates. */
	public static SSLSocketFactory createPingSocketFactory(Context context)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { getServerTrustManager(context) }, null);
		return sslContext.getSocketFactory();
	}

	public static X509TrustManager getServerTrustManager(Context context)
			throws CertificateException, NoSuchAlgorithmException, KeyStoreException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		AssetManager assets = context.getAssets();
		try {
			keyStore.load(null, null);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (String name : assets.list(CERTIFICATE_ASSETS)) {
				try (InputStream in = assets.open(CERTIFICATE_ASSETS + "/" + name)) {
					int i = 0;
					for (Certificate certificate : factory.generateCertificates(in)) {
						keyStore.setCertificateEntry(name + "-" + i++, certificate);
					}
				}
			}
		} catch (IOException e) {
			throw new CertificateException(e);
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
	}

	/** Stores the private encryption key encrypted, as pref "encpassword". */
	public static void saveEncryptedPassword(Context context, String value) {
		SharedPreferences prefs = context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE);
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, storedValueKey(prefs), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			prefs.edit().putString("encpassword", Base64.encodeToString(out, Base64.NO_WRAP)).commit();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decrypts a value stored by saveEncryptedPassword; "" when it can't be read. */
	public static String decryptPassword(Context context, String encrypted) {
		SharedPreferences prefs = context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE);
		try {
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, storedValueKey(prefs), new GCMParameterSpec(128, in, 0, 12));
			return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	/** Random key of this install for the stored secrets; cleared with the account. */
	private static SecretKeySpec storedValueKey(SharedPreferences prefs) {
		String key = prefs.getString("encpassword_key", "");
		if (key.isEmpty()) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			prefs.edit().putString("encpassword_key", key).commit();
		}
		return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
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
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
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
		Cursor cursor = context.getContentResolver().query(UPLOAD_INFO_URI, new String[] { "_id" },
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

	/** MIME type by the file name's extension; null when it is unknown. */
	public static String getMimeTypeFromPath(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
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
		return Build.MODEL + "_" + getPhoneState(context);
	}

	/** Accounts created on or after the new-backup-approach date compare photos by size instead of checksum. */
	public static boolean isNewBackupApproach(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(AppPreferences.PREF_FILE, Context.MODE_PRIVATE);
		String created = prefs.getString("accountCreation_date", "");
		String approach = prefs.getString("new_backup_approach_date", "");
		return !created.isEmpty() && !approach.isEmpty() && created.compareTo(approach) >= 0;
	}

	public static void createNotificationChannel(NotificationManager manager, String channelId, String channelName) {
		if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
		}
	}

	/** Size of a local file in bytes, as text ("0" when it is missing). */
	public static String getFileLengthString(String path) {
		return String.valueOf(new File(path).length());
	}

	public static String getLastModifiedString(String path) {
		return String.valueOf(new File(path).lastModified());
	}

	public static Long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** The current date and time in the given SimpleDateFormat pattern. */
	public static String formatCurrentDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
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
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** True when the device has telephony (SMS, call logs, mobile data). */
	public static boolean hasPhoneService(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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

	// ==== part: signin ====

	// ==== part: backup ====

	// ==== part: upload ====

	// ==== part: browser ====

	/** Drops the restore-queue row of a server path. */
	public static void deleteFileByPath(Context context, String srcPath) {
		com.dordero.android.ibackup.activity.util.Utility.removeFileFromDownload(context, srcPath);
	}

	/** Queues one restore (values as util.Utility.insertDataToDownldTable lists them). */
	public static void insertDownloadRecordFromList(ArrayList<String> record, Context context, String destPath) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToDownldTable(record, context, destPath);
	}

	/** Queues one restore of a shared or versionless file. */
	public static void insertSyncDownloadRecord(ArrayList<String> record, Context context, String destPath) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToDownldTable_share(record, context, destPath);
	}

	/** Stores one browsed item (17 values, name .. chk). */
	public static void insertFileRecordFromList(ArrayList<String> record, Context context) {
		com.dordero.android.ibackup.activity.util.Utility.insertDataToFileInfo(record, context);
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

	/** Checksum and size of one server file, as the checksum tree keeps them. */
	public static ArrayList<String> toChecksumEntry(String checksum, String size) {
		ArrayList<String> entry = new ArrayList<String>();
		entry.add(checksum);
		entry.add(size);
		return entry;
	}

	// ==== part: pim ====

	// ==== part: settings ====

	// ==== part: data ====
}
