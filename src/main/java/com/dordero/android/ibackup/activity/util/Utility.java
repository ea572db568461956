package com.dordero.android.ibackup.activity.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.DeviceList;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.ssl.NativeLib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.backup.AesCipher;

/**
 * Static helpers of the older screens, services and data classes: account preferences
 * ("IBackupPrefFile" and the per-user file), device identity, network state, the server TLS
 * factory, the private-key cipher and the ibackupdb.db helpers. Parts add their members in their
 * marked sections at the end.
 */
public class Utility {

	private static final String PREF_FILE = "IBackupPrefFile";

	/** Key of the stored private encryption key, kept the way sms/SMSBackupService reads it. */
	private static final AesCipher encryptData = new AesCipher("ibackup");

	// ---- account and preferences ----

	/** Name of the per-user settings file (UploadMethod, uploadquality, schedule keys, ...). */
	public static String getPreferenceNameWithUsername(Context context) {
		String username = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
				.getString("username", "");
		return PREF_FILE + "_" + username;
	}

	/** True while a user is signed in: username and password are stored. */
	public static boolean isLogin(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return !pref.getString("username", "").equals("") && !pref.getString("password", "").equals("");
	}

	/** The file list order the user picked: "SORTA2Z" (by name, the default) or by date. */
	public static String getSortTechnique(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString("sorttechnique", "SORTA2Z");
	}

	/** Decrypts the private encryption key stored (encrypted) as encpassword. */
	public static String getDecryptedPvtKey(Context context, String encryptedPvtKey) {
		if (encryptedPvtKey == null || encryptedPvtKey.equals("")) {
			return "";
		}
		return encryptData.decrypt(encryptedPvtKey);
	}

	/** Encrypts the private key the user set and stores it as encpassword. */
	public static void setEncryptedPvtKey(Context context, String pvtKey) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
				.putString("encpassword", getEncryptedVal(context, pvtKey)).commit();
	}

	/** The value encrypted with the same cipher as the private key. */
	public static String getEncryptedVal(Context context, String value) {
		return encryptData.encrypt(value);
	}

	/**
	 * Signs the user out: empties every table of ibackupdb.db, the device list and the account
	 * preferences. The per-user settings file stays for the next sign-in of the same user.
	 */
	public static void deleteAlldata(Context context) {
		android.content.ContentResolver resolver = context.getContentResolver();
		android.net.Uri[] tables = { MyIBackupProvider.fileInfoUri, MyIBackupProvider.searchInfoUri,
				MyIBackupProvider.favInfoUri, MyIBackupProvider.shareInfoUri, MyIBackupProvider.cacheInfoUri,
				MyIBackupProvider.downloadInfoUri, MyIBackupProvider.uploadInfoUri,
				MyIBackupProvider.selectiveUploadInfoUri, MyIBackupProvider.md5InfoUri };
		for (android.net.Uri table : tables) {
			try {
				resolver.delete(table, null, null);
			} catch (Exception e) {
				AppLogger.log(context, "Utility -> deleteAlldata : " + getStackTrace(e));
			}
		}
		DeviceList.clearDeviceList();
		ArrayListContainer.clear();
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().clear().commit();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	// ---- device ----

	/** The device identifier sent as Identifier and used in the device folder name. */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}

	/** This device's top folder on the server: MODEL_deviceId. */
	public static String getdeviceModel_deviceId(Context context) {
		return getDeviceName() + "_" + getDeviceID(context);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isTabletDevice(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** True when the device has telephony (call logs and SMS exist). */
	public static boolean whetherDeviceSupportsSim(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isMyServiceRunning(Context context, String serviceClassName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// ---- network ----

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnline1(Context context) {
		return isOnline(context);
	}

	public static boolean haveNetworkConnection(Context context) {
		return isOnline(context);
	}

	public static boolean isCurrentlyUsingWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getNoInternetErrorMessage(Context context) {
		return context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
	}

	/**
	 * TLS socket factory for the storage server: trusts the root certificate the app carries
	 * (PEM from NativeLib.getAppHardeningRoot()).
	 */
	public static SSLSocketFactory getSSLSocketFactory_Certificate(Context context) throws CertificateException,
			NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca = cf.generateCertificate(
					new ByteArrayInputStream(NativeLib.getAppHardeningRoot().getBytes("UTF-8")));
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (java.io.IOException e) {
			throw new CertificateException(e);
		}
	}

	// ---- messages and text ----

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** The current date and time in the given SimpleDateFormat pattern. */
	public static String now(String dateFormat) {
		return new SimpleDateFormat(dateFormat, Locale.US).format(new Date());
	}

	public static void createNotificationsForOreoAndAbove(NotificationManager notificationManager, String channelId,
			String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			notificationManager.createNotificationChannel(
					new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
		}
	}

	// ---- local files ----

	/** Length in bytes of a local file, as text ("0" when it is missing). */
	public static String getFileSize(String path) {
		return String.valueOf(new File(path).length());
	}

	/** Extension of a file name without the dot, "" when it has none. */
	public static String getExtensionFromFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/** MIME type from a file name or path by its extension; "" when it is unknown. */
	public static String getMimeTypeFromExtension(String fileName) {
		String type = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(getExtensionFromFileName(fileName).toLowerCase(Locale.US));
		return type == null ? "" : type;
	}

	// ==== part: signin ====

	// ==== part: backup ====

	// ==== part: upload ====

	// ==== part: browser ====

	// ==== part: pim ====

	// ==== part: settings ====

}
