package app.backup;

import android.app.Activity;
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
import java.util.Arrays;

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

	// ==== part: signin ====

	// ==== part: backup ====

	// ==== part: upload ====

	// ==== part: browser ====

	// ==== part: pim ====

	// ==== part: settings ====

	// ==== part: data ====
}
