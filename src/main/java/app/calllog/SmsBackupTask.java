/*
 * Backs up the device's SMS conversations. It reads every thread from the SMS content provider,
 * writes the messages to sms.xml under the app's external data folder, zips that file, and uploads
 * the zip to the account's server as a multipart HTTPS POST unless the server already reports a
 * file with the same MD5. startBackup drives each run: runBackup and collectMessages build the XML
 * and the zip, checkRemoteFile and uploadZip talk to the server, and onBackupResult deletes the
 * local folder, shows the outcome, records it and chains the next backup. Steps pass their outcome
 * to each other as plain strings such as "SUCCESS", "FILE ALREADY EXISTS", "No SMS" and "Upload
 * Cancelled". Cancellation is polled through UtilityBackupAll.getSmsStatus() at many points, and
 * the lazily built folder fields, the stored SMS hash and the BackupNotifier progress notification
 * are shared by all steps.
 */
package app.calllog;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.AppPreferences;
import app.backup.XmlResponseHandler;
import android.util.Xml;
import app.filelist.SmsEntry;

import app.model.ZipArchiver;
import app.permission.PermissionHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the state of one backup run; the methods are meant to be driven through startBackup, which
 * calls the others in a fixed order.
 */
public class SmsBackupTask {

	/**
	 * Root of external storage and the <root>/Android/data/<package>/sms folder; both are filled
	 * in by whichever method needs them first, which is why each method repeats the null check
	 * before building paths.
	 */
	private File storageDir;
	private File backupDir;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Progress notification; created either in the constructor or in runBackup, and set back to
	 * null by onBackupResult after it cancels the notification.
	 */
	private BackupNotifier notifier;
	/**
	 * Server folder of the form "/<device label>/SMS/", built on first use; the existence check
	 * and the upload both send it with "sms.xml" appended in the File_path header.
	 */
	private String remoteFolder = null;
	/**
	 * Length of the file being uploaded; uploadFile sets it before streaming and onUploadProgress
	 * reads it to compute the percentage.
	 */
	private long totalBytes;
	
	/**
	 * Bound to the main looper so that the toasts queued by showResultNotification are shown on
	 * the main thread.
	 */
	private Handler mainHandler;

	/**
	 * Posts the start notification at once only when the "currentbackup" preference names "Sms";
	 * otherwise notifier stays null until runBackup creates it. Any exception is logged and
	 * swallowed, so fields after the failing step may stay unset.
	 */
	public SmsBackupTask (Context context) {
		try {
			mainHandler = new Handler(Looper.getMainLooper());
			if(this.context == null) {
				this.context = context;
			}
			if(this.prefs == null) {
				this.prefs = AppPreferences.getPreferences();
			}
			String status = prefs.getString("currentbackup", "");
			if(status.equalsIgnoreCase("Sms")) {
				if(notifier == null) {
					notifier = new BackupNotifier(this.context);
				}
				notifier.showStartNotification();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.log(this.context, ex.toString());
		}

	}

	/**
	 * Stops the sms backup service and returns true when the backup has to stop.
	 */
	private boolean checkCancelled() {
		// A true SMS status means this backup must stop. Every true check also calls
		// stopBackupService, so a caller that polls several times after cancellation repeats that
		// call each time.
		if(UtilityBackupAll.getSmsStatus()) {
			stopBackupService(0,"");
			return true;
		}
		return false;
	}

	/**
	 * Deletes a file or a directory with all its content.
	 */
	private void deleteRecursive(File fileOrDirectory) {

		// Children are removed depth first because File.delete only removes empty directories. Any
		// exception, for example listFiles returning null for an unreadable directory, ends the
		// walk silently and leaves the rest on disk.
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);

			fileOrDirectory.delete();

		} catch (Exception ex) {
		}

	}

	/**
	 * Deletes the local sms backup directory.
	 */
	private void clearBackupDir() {
		try {
			// Builds the same <external storage>/Android/data/<package>/sms path used by
			// writeSmsXml, zipFiles and uploadZip, so deleting it removes both sms.xml and the
			// device-id zip.
			if (storageDir == null) {
				storageDir = Environment.getExternalStorageDirectory();
			}
			if(backupDir==null){
				backupDir = new File(storageDir.getAbsolutePath() + File.separator
						+ "Android/data" + File.separator
						+ context.getApplicationContext().getPackageName()+ File.separator
						+"sms");
			}
			deleteRecursive(backupDir);

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Making a backup of sms to an xml file
	 */
	private String runBackup(Context context) {
		String result = "";
		try {
			// A cancelled run skips collection entirely and reports "Upload Cancelled".
			if(!checkCancelled()) {
				if (prefs == null) {
					prefs = AppPreferences.getPreferences();
				}
				String status = prefs.getString("currentbackup", "");
				// If the constructor already posted the start notification, notifier exists and
				// the bar is redrawn full through showCompleteNotification; otherwise the start
				// notification is created here.
				if(status.equalsIgnoreCase("Sms")){
					if(notifier == null) {
						notifier = new BackupNotifier(this.context);
						notifier.showStartNotification();
					} else {
						notifier.showCompleteNotification();
					}
				}
				// The returned status decides in startBackup whether the server is contacted at
				// all; only "SUCCESS" leads to the existence check and upload.
				result = collectMessages();
			}
			else {
				result = "Upload Cancelled";
			}

		} catch (Exception ex) {
			// After an exception the result stays empty, which startBackup passes to
			// onBackupResult, where it falls into the "F" upload-report branch.
			ex.printStackTrace();
			Logger.log(this.context, ex.toString());
		}
		return result;
	}

	/**
	 *   Display the result of sms backup along with updating backup result to the webserver.
	 * @param result The return value of backup method
	 */
	private void onBackupResult(String result) {

		try {
			 // The local sms folder is deleted first, whatever the result; by this point
			 // startBackup has already uploaded the zip or decided to skip it.
			 clearBackupDir();
				// A cancelled run stops here, so neither a result notification nor an upload
				// report is produced.
				if(checkCancelled()) {
					return;
				}

				showResultNotification(result);
				// Without a valid username the result is only shown, not reported to the upload
				// task.
				if(!Utility.isUsernameValid(this.context.getApplicationContext())) {
					return;
				}
				if( storageDir == null) {
					storageDir = Environment.getExternalStorageDirectory();
				}
				String deviceid = Utility.getPhoneState(this.context);
				if(backupDir == null) {
					backupDir = new File(storageDir.getAbsolutePath() + File.separator
							+ "Android/data" + File.separator
							+ this.context.getApplicationContext().getPackageName() + File.separator
							+ "sms");
				}

				// Same device-id zip path that uploadZip sent; the file itself was removed by
				// clearBackupDir above, so only the path and the stored hash are handed on.
				String imagePath = backupDir +  File.separator  + deviceid + ".zip";
				
				if(remoteFolder == null) {
					remoteFolder = "/" + Utility.getDeviceLabel(context) + "/SMS/";
				}
				// SUCCESS records the hash and reports "S"; "FILE ALREADY EXISTS" and "No SMS"
				// report nothing; every other string, such as "fail" or an empty result, reports
				// "F".
				if (result.trim().equalsIgnoreCase("SUCCESS") ) {
					UtilityBackupAll.uploadxmlHashcodeToUploadDB(context,imagePath,remoteFolder, UtilityBackupAll.getHashkeySms());
					Utility.executeUploadTask(context,"S","15");
					
				} else if(result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase("No SMS")) {
					//nothing to upload
				} else {
					Utility.executeUploadTask(context,"F","15");
				}

				if(!checkCancelled()) {
					
					if (prefs == null) {
						prefs = AppPreferences.getPreferences();
					}
					String status = prefs.getString("currentbackup", "");
					if (status.equalsIgnoreCase("Sms")) {
						if (notifier != null) {
							// Cancelling also writes a blank "showPasscode" preference through
							// resetPasscode; clearing notifier makes any later progress call do
							// nothing.
							notifier.cancelNotification();
							notifier = null;
						}
						// "SUCCESS" is passed here whatever the backup result was; since the SMS
						// status was just checked as clear, stopBackupService then chains the next
						// backup through UtilityBackupAll.Backupnext.
						stopBackupService(0,"SUCCESS");
					}
					
				}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.log(this.context, ex.toString());
		}

	}
	/**
	 * Check whether the file exist in the server.
	 * @param urlString The server web address,
	 * @param folder The remote folder,
	 * @param md5 The MD5 of the file
	 * @param username The username of the user
	 * @return true if file exist otherwise false
	 */

	private boolean checkFileExists(String urlString,String folder,String md5,String username) {

			InputStream is = null;
			String response = "";
			try {
				URL url = new URL(urlString);

				// Sends a POST with the same identifying headers as uploadFile but writes no body,
				// so the server only compares the MD5 against the file stored at folder +
				// "sms.xml".
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				// Connect and read each wait up to 60 seconds before throwing, which the catch
				// below turns into a failed check.
				connection.setReadTimeout(60000);
				connection.setConnectTimeout(60000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty("Camera_upload", "Yes");
				connection.setRequestProperty("File_path", folder + "sms.xml");
				connection.setRequestProperty("Photo_MD5", md5);
				connection.setRequestProperty("User", username);
				connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(context) + ")");
				is = connection.getInputStream();

				if (is != null) {
					BufferedReader r = new BufferedReader(new InputStreamReader(is));
					StringBuffer total = new StringBuffer();
					String line;
					while ((line = r.readLine()) != null) {
						total.append(line);
					}
					response = total.toString();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// A network failure replaces the reply with "FAIL", which is then parsed like any
				// other reply.
				response = "FAIL";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}


			// Only the parser's error message is examined: the file counts as present when that
			// message, trimmed, contains "FILE ALREADY EXISTS" anywhere.
			XmlResponseHandler parser = new XmlResponseHandler(8, context);
			parser.parseString(response);
			String errormsg = parser.getErrorMessage();
			return errormsg.trim().contains("FILE ALREADY EXISTS");
		}

	/**
	 * Checks whether the sms backup file already exists on the server.
	 * @return true if it exists, otherwise false.
	 */
	private boolean checkRemoteFile(Context context) {

		// Built with the same device label as uploadZip and onBackupResult, so all three refer to
		// one remote folder.
		if(remoteFolder==null) {
			remoteFolder = "/" + Utility.getDeviceLabel(this.context) + "/SMS/";
		}

		String username=null;
		String serverAddress=null;
		if(prefs == null) {
			prefs = AppPreferences.getPreferences();
		}
		username = prefs.getString("username", "");
		serverAddress = prefs.getString("servername", "");
		// The existence check goes to the same /evs/uploadFile endpoint as the upload; the request
		// differs only in having no multipart body.
		String urlString = "https://"+serverAddress+"/evs/uploadFile";
		// This MD5 is the hash of sms.xml stored by writeSmsXml, not a hash of the zip.
		String md5 = UtilityBackupAll.getHashkeySms();

		boolean isFileExist = false;

			if (checkCancelled()) {
				return isFileExist;
			}

			// With a proxy configured, where the text "null" counts as none, no request is made
			// and false is returned; uploadZip also declines to upload through a proxy.
			String proxy = UtilityWorkManager.getProxyAddress(this.context);
			if (proxy == null || proxy.equalsIgnoreCase("null") || proxy.isEmpty()) {
				isFileExist = checkFileExists(urlString, remoteFolder, md5, username);
				return isFileExist;
			}

		return false;

	}

	/**
	 * Update the progress of uploading to the server.
	 * @param totalread The total length of the file read,
	 */
	private void onUploadProgress(long totalread){
		// Called once per 8 KB chunk by uploadFile; updateProgress skips repeated percentages, and
		// any failure here is ignored so progress display cannot interrupt the upload.
		try {
			if(notifier!=null) {
				notifier.updateProgress(totalread, totalBytes);
			}
		} catch(Exception ex) {

		}
	}

	/**
	 * Stopping the background backup service of Sms.
	 * @param uploadCount The number of sms list,
	 * @param result The sms backup result
	 */
	private void stopBackupService(int uploadCount, String result) {

		// Acts only while "currentbackup" is "Sms", so a different backup type in progress is left
		// alone.
		if(prefs == null) {
			prefs = AppPreferences.getPreferences();
		}
		String backupOption = prefs.getString("currentbackup", "");
		if( (backupOption.equalsIgnoreCase("Sms"))){
			// With the SMS status clear, as on the call from onBackupResult, the adapter is
			// refreshed and the next backup is started only for "SUCCESS" or "FILE ALREADY
			// EXISTS".
			if( ! UtilityBackupAll.getSmsStatus()){
				Utility.sendAdapterUpdate(context);
				// Without wifi-only, UtilityBackupAll.Backupnext runs only after SUCCESS or FILE
				// ALREADY EXISTS. With wifi-only it runs whatever the result.
				if( (result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("FILE ALREADY EXISTS") ) && prefs.getString("currentbackup","").equalsIgnoreCase("Sms") )
					UtilityBackupAll.Backupnext(context, com.dordero.android.ibackup.activity.util.Utility.getbackupNext(context, 2));
			}else{
				// With the SMS status set, as on every call from checkCancelled, the adapter is
				// refreshed and the next backup is chained whatever the result.
				Utility.sendAdapterUpdate(context);
				if(prefs.getString("currentbackup","").equalsIgnoreCase("Sms"))
					UtilityBackupAll.Backupnext(context, com.dordero.android.ibackup.activity.util.Utility.getbackupNext(context, 2));
			}

		}
	}
	/**
	 *   Displays a result notification for sms backup operation, excluding an upload result.
	 * @param result The sms backup result
	 */
	private void showResultNotification(String result) {


		// Only "SUCCESS", "FILE ALREADY EXISTS" and "FAIL", in any letter case, fall through to
		// the schedule status and the notification; the other known results show a toast or act on
		// the account and return, and unknown strings return silently.
		NotificationManager manager = (NotificationManager) this.context.getSystemService(BackupallActivtiy.NOTIFICATION_SERVICE);

		CharSequence title = "";
		String msg = "";

		if (result.equalsIgnoreCase("SUCCESS")) {
			title = "Backed up SMS";
			msg = "Backed up";
		} else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
			title = "SMS backup are up-to-date";
			msg = "Backup up-to-date";
		} else if(result.equalsIgnoreCase("Upload Cancelled")) {
			// Toasts are posted through mainHandler so they appear on the main thread whichever
			// thread calls this method.
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), "SMS backup cancelled", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("FAIL")) {
			title ="SMS backup failed";
			msg = "Backup failed";
		} else if(result.equalsIgnoreCase("No SMS")) {
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), "No SMS", Toast.LENGTH_SHORT).show();
				}
			});

			return;

		} else if (result.equalsIgnoreCase("invalid username or password")||result.equalsIgnoreCase("INVALID PASSWORD")) {
			// Credential errors call Utility.clearAllAndRestart before the explanatory toast is
			// queued.
			Utility.clearAllAndRestart(context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

				}
			});
			return;
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			if (prefs == null) {
				prefs = AppPreferences.getPreferences();
			}
			String username = prefs.getString("username", "");
			String password = prefs.getString("password", "");
			AccountLoginHelper.fetchServerAddress(username, password, context.getApplicationContext());
			return;
		}
		else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){
			Utility.clearAllAndRestart(context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
			Utility.clearAllAndRestart(context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.account_not_yet_configured,
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}else if(result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.clearAllAndRestart(context.getApplicationContext());
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.try_to_access_cancelled_account,
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}else if(result.indexOf("Your account is temporarily unavailable") != -1){
			mainHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else {
			return;
		}
		

		// Schedule
		if(prefs == null) {
			prefs = AppPreferences.getPreferences();
		}
		// When a schedule is running and the named preference key "2" is true, the short outcome
		// text plus the current time in "MMM dd, yyyy, hh:mm aa" form, in parentheses, becomes the
		// scheduled SMS status.
		String schedulestatus = prefs.getString("schedulestatus","");
		if(schedulestatus.equalsIgnoreCase("started")){
			SharedPreferences namedPrefs = context.getSharedPreferences(Utility.getPreferenceName(context),Context.MODE_PRIVATE);
			String currentBackup = prefs.getString("currentbackup","");

			if (namedPrefs.getBoolean("2", false)) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
				String scheduleDate = dateFormat.format(new Date());
				UtilityBackupAll.setScheduleSMSStatus(msg + " (" + scheduleDate + ")");
			}

		}


		long when = System.currentTimeMillis();
		// Shares channel "435263" with BackupNotifier but uses its own id 72345678, so this result
		// stays visible after onBackupResult cancels the progress notification 623456789.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,"435263");
		builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		builder.setContentTitle( "IBackup");
		builder.setContentText(title);
		builder.setTicker(title);
		builder.setWhen(when);
		builder.setOngoing(true);
		// Tapping opens BackupallActivtiy, and auto-cancel removes the notification on that tap.
		builder.setAutoCancel(true);
		Intent intent = new Intent(context, BackupallActivtiy.class);
		builder.setContentIntent(PendingIntent.getActivity(context,0, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE));

		// The channel is created before notify because Android 8 and later show nothing on a
		// channel that does not exist.
		Utility.createNotificationChannel(manager,"435263","Backup");
		if (manager != null) {
			manager.notify(72345678, builder.build());
		}
	}

	/**
	 * Owns the progress notification with id 623456789. manager is set only in
	 * showStartNotification, and in this class every creation of the object is followed by that
	 * call, so the other methods can use manager.
	 */
	public class BackupNotifier {

		private NotificationManager manager;
		/**
		 * Same id that startBackup passes to UtilityBackupAll.clearNotification when SMS
		 * permission is missing.
		 */
		private int notificationId = 623456789;
		private final CharSequence title = "Backing up SMS";
		private Context context;
		/**
		 * Last percentage shown; starting at 0 means a 0% update right after the start
		 * notification is not redrawn.
		 */
		public int lastProgress = 0;

		public BackupNotifier(Context context) {
			this.context = context;
		}

		private void showStartNotification() {
			manager = (NotificationManager) this.context.getSystemService(BackupallActivtiy.NOTIFICATION_SERVICE);

			CharSequence showContent = title;
			long when = System.currentTimeMillis();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,"435263");
			builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			builder.setContentTitle("IBackup");
			builder.setContentText(showContent);
			builder.setTicker(showContent);
			builder.setWhen(when);
			// Starts a determinate bar at 0 of 100.
			builder.setProgress(100, 0, false);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(false);
			Intent intent = new Intent(context, BackupallActivtiy.class);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE));

			Utility.createNotificationChannel(manager,"435263","Backup");
			manager.notify(notificationId, builder.build());
		}

		public void cancelNotification(){
			manager.cancel(notificationId);
			resetPasscode();
		}

		private void resetPasscode(){
			if(prefs == null) {
				prefs = AppPreferences.getPreferences();
			}
			SharedPreferences.Editor editor = prefs.edit();
			// A single space is stored rather than removing the key, and commit writes it
			// synchronously before cancelNotification returns.
			editor.putString("showPasscode"," ");
			editor.commit();
		}


		public void updateProgress( long totalRead, long totalBytes) {
			// The division is on longs and truncates before rounding: 8192 of 20000 bytes gives
			// 819200 / 20000 = 40. The notification is rebuilt only when this whole percentage
			// changes, so at most 100 times for one upload.
			int newProgress = Math.round(totalRead * 100 / totalBytes);
			if(newProgress != lastProgress){
				CharSequence showContent = title;
				long when = System.currentTimeMillis();
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,"435263");
				builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				builder.setContentTitle("IBackup");
				builder.setContentText(showContent);
				builder.setWhen(when);
				builder.setProgress(100, newProgress, false);
				builder.setOngoing(true);
				builder.setOnlyAlertOnce(false);
				Intent intent = new Intent(context, BackupallActivtiy.class);
				builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE));

				Utility.createNotificationChannel(manager,"435263","Backup");
				manager.notify(notificationId, builder.build());
				lastProgress=newProgress;
			}
		}

		public void showCompleteNotification() {
			CharSequence showContent = title;
			long when = System.currentTimeMillis();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,"435263");
			builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			builder.setContentTitle("IBackup");
			builder.setContentText(showContent);
			builder.setWhen(when);
			// The bar is drawn full, 100 of 100, under the same id, replacing any earlier
			// progress.
			builder.setProgress(100, 100, false);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(false);
			Intent intent = new Intent(context, BackupallActivtiy.class);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE));

			Utility.createNotificationChannel(manager,"435263","Backup");
			manager.notify(notificationId, builder.build());
		}


	}  

	/**
	 * Sends the zip as multipart/form-data to urlString and turns the XML reply into a result
	 * string: an empty result becomes "fail", "ERROR" becomes the server's error message, and any
	 * other result is returned as given. Returns "" without parsing when cancelled mid-stream.
	 */
	public String uploadFile(final String urlString, final String folder, final String zipFileName,
							 final String username, final String password,
							 final String encPassword,
							 final String md5, final String file_path) {

		final String twoHyphens = "--";
		final String boundary = "AaB03x";
		final String lineEnd = "\r\n";
		// Files are read in chunks of 8192 bytes, which is also the step of each progress update.
		final int maxBufferSize = 1024 * 8;
		String serverResponse = "";
		HttpsURLConnection connection = null;
		DataOutputStream outputStream = null;
		InputStream inputStream = null;
		// The name is quoted for the filename parameter of Content-Disposition; uploadZip has
		// already URL-encoded it.
		String zipFileNameWithQuote = "\"" + zipFileName + "\"";

		try {
			URL url = new URL(urlString);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);	
			// Every part below starts with the line "--AaB03x" and the body ends with
			// "--AaB03x--", so this header value must match the boundary used in those lines.
			connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
			connection.setRequestProperty("User-Agent", "IBackup-Android("+Utility.getVersionName(context)+")");
			connection.setRequestProperty("Camera_upload", "Yes");
			// File_path names sms.xml inside the remote folder even though the uploaded part is
			// the zip; checkFileExists sends the same header, so both calls refer to one server
			// path.
			connection.setRequestProperty("File_path", folder + "sms.xml");
			connection.setRequestProperty("Photo_MD5", md5);
			connection.setRequestProperty("User", username);
			outputStream = new DataOutputStream(connection.getOutputStream( ));

			// uid
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd);
			outputStream.writeBytes(username);

			// pwd
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd + lineEnd);
			outputStream.write(password.getBytes("UTF-8"));

			// enc passwd
			if(encPassword != null && !encPassword.equalsIgnoreCase("")) {
				outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
				outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + lineEnd + lineEnd);
				outputStream.write(encPassword.getBytes("UTF-8"));
			}

			// File path
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd + lineEnd);
			outputStream.write(folder.getBytes("UTF-8"));

			// iscontacts
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd + lineEnd);
			outputStream.write("yes".getBytes("UTF-8"));

			// Camera_upload
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd + lineEnd);
			outputStream.write("yes".getBytes("UTF-8"));

			// Photo_MD5
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd);
			outputStream.write(md5.getBytes("UTF-8"));
			
			// definition
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			// The file part is named "definition" and is declared as raw bytes through
			// application/octet-stream.
			outputStream.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + zipFileNameWithQuote + lineEnd).getBytes("UTF-8"));

			outputStream.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));

			File uploadFile = new File(file_path);
			inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[maxBufferSize];

			long totalread = 0l;
			// totalBytes is set before the first chunk so updateProgress always divides by this
			// file's length.
			totalBytes = uploadFile.length();

			int bytesRead = -1;
			// read returns -1 only at end of file, so the loop ends there; an empty file sends an
			// empty part and never updates progress.
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				// Cancellation is checked before each chunk is written, so no further chunk is
				// sent once the SMS status is seen as set.
				if(checkCancelled()) {
					// the stream and the connection are closed in finally
					return "";
				}
				outputStream.write(buffer, 0, bytesRead);
				totalread += bytesRead;
				onUploadProgress(totalread);
			}

			// The closing boundary with trailing "--" ends the body; flushing and closing the
			// stream before reading the reply completes the request.
			outputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
			outputStream.flush( );
			outputStream.close( );


			// The reply lines are joined without separators and then parsed as XML below.
			InputStream is = connection.getInputStream();

			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			StringBuffer total = new StringBuffer();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			serverResponse = total.toString();

			is.close( );

		} catch(Exception ex) {
			// Any failure leaves serverResponse empty, and the parsing below then decides the
			// result from an empty string.
			ex.printStackTrace();
		} finally {
			// The file stream and the connection are released on every path, including the early
			// return on cancellation.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (connection != null) {
					connection.disconnect();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		XmlResponseHandler parser = new XmlResponseHandler(8, context);
		parser.parseString(serverResponse);
		String reason = parser.getResult();
		String errormsg = parser.getErrorMessage();
		// For example, a reply whose result is "ERROR" with the error message "INVALID PASSWORD"
		// returns "INVALID PASSWORD", which showResultNotification answers with
		// clearAllAndRestart.
		if(reason.trim().equals("")) {
			reason = "fail";
		} else if(reason.trim().equalsIgnoreCase("ERROR")) {
			reason = errormsg;
		}

		return reason;



	}


	/**
	 * Reading sms List array retrieved from the content resolver to the xml.
	 * @return The return value of backup method
	 */
	@SuppressLint("SimpleDateFormat")
	private String writeSmsXml(List<Map<Integer, SmsEntry>> smsListArray, List<String> threadIDs, List<String> msgCount) {

		// Writes a Conversations root with a Timezone/Zone element and one SMSThread per thread
		// id, each holding the SMS elements of that thread; returns "SUCCESS" only when the file
		// is written and its MD5 computed.
		XmlSerializer serializer = Xml.newSerializer();
		BufferedOutputStream stream = null;
		String result = "FAIL";
		if( storageDir == null) {
			storageDir = Environment.getExternalStorageDirectory();
		}

		if(backupDir==null) {
			backupDir = new File(storageDir.getAbsolutePath() + File.separator
					+ "Android/data" + File.separator
					+ context.getApplicationContext().getPackageName() + File.separator
					+"sms");
		}
		// mkdirs recreates Android/data/<package>/sms when clearBackupDir or a first run left it
		// missing.
		if(!backupDir.exists()){
			backupDir.mkdirs();
		}
		String xmlPath = backupDir +  File.separator + "sms.xml";
		SmsEntry smsEntry = null;
		try {
			stream = new BufferedOutputStream(new FileOutputStream(xmlPath));
			serializer.setOutput(stream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Conversations");
			serializer.attribute("", "isNew", "yes");
			serializer.startTag("", "Timezone");
			serializer.startTag("", "Zone");
			// This is the device time-zone id at backup time, the same default zone that the sdate
			// values are formatted in; the conversation screens read it back as a TimeZone id.
			serializer.attribute("", "value", (Calendar.getInstance().getTimeZone().getID()));
			serializer.endTag("", "Zone");
			serializer.endTag("", "Timezone");

		} catch(IOException ex) {
			return "FAIL";
		}

		String address = "";
		String personName = "";
		String date = "";

		try {
			// threadIDs and msgCount are read at the same index, so they must stay parallel as
			// collectMessages builds them.
			for(int i=0; i < threadIDs.size(); i++) {
				serializer.startTag("", "SMSThread");
				serializer.attribute("", "threadId", threadIDs.get(i));
				serializer.attribute("", "msgCount", msgCount.get(i));

				// Every entry is scanned for every thread, so the work is threads times messages.
				// Each map holds one entry whose key equals its list position, which is why get(j)
				// finds it.
				for (int j = 0; j < smsListArray.size(); j++) {
					if(checkCancelled()) {
						// The partly written file is closed and left on disk; onBackupResult
						// deletes the folder before its own cancellation check.
						stream.close();
						return "Upload Cancelled";
					}
					Map<Integer, SmsEntry> allSmsList = smsListArray.get(j);
					if (allSmsList != null) {
						smsEntry = allSmsList.get(j);
						// Thread ids are compared as integers, so "07" and "7" match; a
						// non-numeric id throws NumberFormatException, which leaves this method
						// and makes collectMessages return an empty result.
						if (smsEntry!= null && Integer.parseInt(threadIDs.get(i)) == Integer.parseInt(smsEntry.getThreadId())) {

							address = smsEntry.getAddress();
							if(address == null) {
								address = "";
							}
							// The display name starts as the raw address; for a phone number it
							// becomes the contact lookup result, which is "" when no contact
							// matches, and it stays the address only if the lookup throws.
							personName = address;
							if(Utility.isPhoneNumber(address)){
								try {
									personName = lookupContactName(address);
								} catch (Exception e) {

								}
							}

							date = smsEntry.getDate();
							SimpleDateFormat formatter;
							try {
								// date holds epoch milliseconds as text and is rewritten as
								// "yyyy/MM/dd HH:mm" in the default time zone. If parsing fails
								// the raw text is kept, and a null date stays null so no sdate
								// attribute is written.
								Date dat = new Date(Long.parseLong(date));
								formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", new Locale("en"));
								date = formatter.format(dat);
							} catch (Exception e) {

							}

							serializer.startTag("", "SMS");

							// Each missing value is written as an empty attribute so every SMS
							// element has the same attribute set; an attribute failure is only
							// logged and the element is still completed.
							try{
								if (smsEntry.getThreadId() != null) {
									serializer.attribute("", "threadid", smsEntry.getThreadId());
								}else {
									serializer.attribute("", "threadid", "");
								}
								if (smsEntry.getEventId() != null) {
									serializer.attribute("", "eventid", smsEntry.getEventId());
								}else{
									serializer.attribute("", "eventid", "");
								}
								if (smsEntry.getAddress() != null) {
									serializer.attribute("", "address", smsEntry.getAddress());
								}else{
									serializer.attribute("", "address", "");
								}
								if (smsEntry.getType() != null) {
									serializer.attribute("", "type", smsEntry.getType());
								}else{
									serializer.attribute("", "type", "");
								}
								if (smsEntry.getStatus() != null) {
									serializer.attribute("", "status", smsEntry.getStatus());
								}else{
									serializer.attribute("", "status", "");
								}
								if (smsEntry.getRead() != null) {
									serializer.attribute("", "read", smsEntry.getRead());
								}else{
									serializer.attribute("", "read", "");
								}
								if (smsEntry.getDate() != null) {
									serializer.attribute("", "date", smsEntry.getDate());
								}else{
									serializer.attribute("", "date", "");
								}
								if (date != null) {
									serializer.attribute("", "sdate", date);
								}
							}catch (Exception e){
								e.printStackTrace();
							}
							serializer.startTag("", "body");
							try {
								if (smsEntry.getBody() != null) {
									serializer.text(smsEntry.getBody());
								}else{
									serializer.text("");
								}
								serializer.endTag("", "body");
							}catch(IllegalArgumentException e){
								serializer.endTag("", "body");
							}catch(Exception e){
								e.printStackTrace();
							}
							serializer.startTag("", "displayname");

							try{
								if(personName != null){
									serializer.text(personName);
								}else{
									serializer.text("");
								}
								serializer.endTag("", "displayname");
							}catch(IllegalArgumentException e){
								serializer.endTag("", "displayname");
							}catch(Exception e){
								e.printStackTrace();
							}

							serializer.endTag("", "SMS");
						}
					}
				}
				serializer.endTag("", "SMSThread");
			}

			serializer.endTag("", "Conversations");
			serializer.endDocument();
			stream.flush();
			stream.close();

			// The MD5 of sms.xml becomes the shared SMS hash used by the existence check, the
			// Photo_MD5 header and field of the upload, and the report in onBackupResult; a null
			// hash leaves the result "FAIL".
			String md5 = Utility.computeMd5(xmlPath);
			if (md5 != null){
				UtilityBackupAll.sethashkeySms(md5);
				result = "SUCCESS";
			}
		} catch (IOException ex) {
			// On a write error the stream is closed and "FAIL" is returned; any partly written
			// file stays until clearBackupDir runs.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return "FAIL";
		}

		return result;
	}

	/**
	 * Reading contact name from content resolver to xml.
	 * @param phoneNumber
	 * @return contact name
	 */
	private String lookupContactName(String phoneNumber){

		// Queries the contacts PhoneLookup filter for this number and reads display_name from the
		// first row only; the result is "" when no contact matches or the name is null.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = this.context.getContentResolver().query(uri, new String[] { "display_name" }, null, null, null);

		String personName = "";

		if(cursor!=null&&cursor.moveToFirst()) {
			personName = cursor.getString(cursor.getColumnIndex("display_name"));
		}
		cursor.close();
		if( personName == null ) {
			personName = "";
		}

		return personName;

	}

	/**
	 * Retrieving sms from content resolver for making a backup in the thread ID wise.
	 */

	@SuppressLint("UseSparseArrays")
	private String collectMessages() {

		String backupStatus = "";
		try {
			List<Map<Integer, SmsEntry>> smsListArray = new ArrayList<Map<Integer, SmsEntry>>();
			ArrayList<String> zipFileNames = new ArrayList<String>();
			smsListArray.clear();
			List<String> threadID = new ArrayList<String>();
			List<String> msgCount = new ArrayList<String>();
			threadID.clear();
			msgCount.clear();

			Uri uri = Uri.parse("content://sms/conversations");
			Cursor cursor = context.getContentResolver().query(uri, null, null, null,"Date DESC");

			// An empty or unavailable conversations table yields "No SMS", which onBackupResult
			// treats as nothing to upload.
			if (cursor == null || cursor.getCount() <= 0) {
				if (cursor != null)
					cursor.close();
				if(checkCancelled()) {
					return "Upload Cancelled";
				}
				return "No SMS";
			}
			// Moves to the first row; the loop below stops at the end or as soon as a cancellation
			// is seen.
			cursor.moveToNext();

			try {
			while (!cursor.isAfterLast() && !checkCancelled() ) {

				String tid = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
				// A thread seen again keeps its first msg_count; threadID and msgCount grow
				// together so their indexes stay paired.
				if(!threadID.contains(tid)) {
					threadID.add(tid);
					msgCount.add(cursor.getString(cursor.getColumnIndexOrThrow("msg_count")));
				}

				cursor.moveToNext();
			}
			} finally {
				cursor.close();
			}

			String lastThreadId = null;
			// mapvalue counts every message added across all threads, so it always equals the size
			// of smsListArray before each add; writeSmsXml relies on this key.
			int mapvalue = 0;
			for(int j = 0; j < threadID.size(); j++) {
				Uri smsUri = Uri.parse("content://sms/");
				if(checkCancelled()) {
					break;
				}
				// Consecutive entries of threadID were de-duplicated in the first pass, so for
				// numeric thread ids this test passes and every thread is queried.
				if (!threadID.get(j).equalsIgnoreCase(lastThreadId) || !(threadID.get(j).equalsIgnoreCase("")) ) {
					Cursor c = null;
					try {
						c = context.getContentResolver().query(smsUri, null, "thread_id=" + threadID.get(j), null,"date Desc");
						if (c != null) {
							if (c.getCount() != 0) {
								if(c.moveToFirst()) {
									do {
										SmsEntry texMsg = new SmsEntry();
										Map<Integer, SmsEntry> smsSubListArray = new HashMap<Integer, SmsEntry>();

										texMsg.setEventId(c.getString( c.getColumnIndexOrThrow("_id")) );
										texMsg.setThreadId(c.getString( c.getColumnIndexOrThrow("thread_id")) );
										texMsg.setAddress(c.getString(c.getColumnIndexOrThrow("address")) );
										// A null person column is stored as the subject "Unknown";
										// writeSmsXml does not write the subject.
										texMsg.setSubject( c.getString(c.getColumnIndexOrThrow("person")) == null ? "Unknown" : c.getString(c.getColumnIndexOrThrow("person")) );
										texMsg.setDate( c.getString(c.getColumnIndexOrThrow("date")) );
										texMsg.setRead( c.getString(c.getColumnIndexOrThrow("read")) );
										texMsg.setStatus( c.getString(c.getColumnIndexOrThrow("status")) );
										texMsg.setType(c.getString(c.getColumnIndexOrThrow("type")) );
										texMsg.setBody(c.getString( c.getColumnIndexOrThrow("body")) );

										smsSubListArray.put(mapvalue, texMsg);
										smsListArray.add(smsSubListArray);
										mapvalue = mapvalue + 1;

									} while (c.moveToNext());
								}
							}
						}

					} catch(Exception ex) {
						// A failure inside one thread is logged and the loop goes on with the
						// next; messages already added from that thread stay in the list.
						ex.printStackTrace();
					}
					finally {
						try {
							if (c != null) {
								c.close();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				lastThreadId = threadID.get(j);
			}

			// A cancellation seen here skips writing and reports "Upload Cancelled".
			if(!checkCancelled()) {
				backupStatus = writeSmsXml(smsListArray, threadID, msgCount);
				if(backupStatus == "SUCCESS") {
					if( storageDir == null) {
						storageDir = Environment.getExternalStorageDirectory();
					}

					if(backupDir==null) {
						backupDir = new File(storageDir.getAbsolutePath()+ File.separator
								+ "Android/data" + File.separator
								+ context.getApplicationContext().getPackageName() + File.separator
								+"sms");
					}
					// Only sms.xml goes into the zip, which zipFiles writes as <backupDir>/<device
					// id>.zip, the file uploadZip sends.
					zipFileNames.add(backupDir+ File.separator + "sms.xml");
					// A failed zip turns "SUCCESS" into "FAIL", so startBackup makes no upload.
					if(!zipFiles(zipFileNames)) {
						backupStatus = "FAIL";
					}
				} else {
					return backupStatus;
				}
			} else {
				return "Upload Cancelled";
			}

		} catch(IllegalArgumentException ex) {
			// After any exception backupStatus keeps its last value, which is "" when writeSmsXml
			// was never reached or did not return.
			ex.printStackTrace();

		} catch(IllegalStateException ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();

		}
		// A cancellation at the end overrides every status, including "SUCCESS".
		if(checkCancelled()) {
			return "Upload Cancelled";
		}
		return backupStatus;

	}

	/**
	 * Uploads the zipped sms backup to the server.
	 * @return the final upload result in a string.
	 */
	private String uploadZip() {
		String result = "";
		// The zip name is the device id from Utility.getPhoneState plus ".zip", matching the file
		// zipFiles wrote.
		String deviceid = Utility.getPhoneState(context);

		if( storageDir == null) {
			storageDir = Environment.getExternalStorageDirectory();
		}

		if(backupDir==null) {
			backupDir = new File(storageDir.getAbsolutePath() + File.separator
					+ "Android/data" + File.separator
					+ context.getApplicationContext().getPackageName() + File.separator
					+"sms");
		}

		String imagePath = backupDir + File.separator + deviceid + ".zip";
		// Takes the part after the last separator; it is URL-encoded below, so for example a space
		// becomes "+".
		String imageName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);

		if(remoteFolder == null) {
			remoteFolder = "/" + Utility.getDeviceLabel(context) + "/SMS/";
		}
		String username = null;
		String serverAddress = null;
		String password = null;
		String encPassword = null;

		if(prefs == null) {
			prefs = AppPreferences.getPreferences();
		}
		username = prefs.getString("username", "");
		serverAddress = prefs.getString("servername", "");
		password = prefs.getString("password", "");
		encPassword = prefs.getString("encpassword", "");

		// The stored private key is decrypted only when non-empty; an empty value is passed on and
		// uploadFile then omits the pvtkey part.
		if(encPassword != null){
			if(!encPassword.equalsIgnoreCase("")){
				encPassword = Utility.decryptPassword(context, encPassword);
			}
		}

		String urlString = "https://"+serverAddress+"/evs/uploadFile";

		try {
			imageName = URLEncoder.encode(imageName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			imageName = "";
			ex.printStackTrace();
		}
		String md5 = UtilityBackupAll.getHashkeySms();
		if(!checkCancelled()) {
			String proxy = UtilityWorkManager.getProxyAddress(context);
			// The upload runs only when no proxy is set; with a proxy the result is "fail" without
			// any request, which onBackupResult reports as a failure.
			if (proxy == null || proxy.equalsIgnoreCase("null") || proxy.isEmpty()) {
				result = uploadFile(urlString, remoteFolder, imageName, username, password, encPassword, md5, imagePath);
			} else {
				result = "fail";
			}
		} else {
			result = "Upload Cancelled";
		}
		return result;
	}

	/**
	 * Zips the backup files into the sms backup directory.
	 * @param zipFileNames The files to zip
	 * @return false when the zip cannot be written
	 */

	private boolean zipFiles(ArrayList<String> zipFileNames) {
		// An empty or null list counts as success without writing a zip.
		if (zipFileNames != null && zipFileNames.size() > 0) {


			if( storageDir == null) {
				storageDir = Environment.getExternalStorageDirectory();
			}
			String mShareName = Utility.getPhoneState(this.context);
			// The target path is built here from storageDir with the same <package>/sms form and
			// the same device id as uploadZip, so the zip lands where the upload reads it.
			ZipArchiver zipArchiver = new ZipArchiver(zipFileNames, storageDir.getAbsolutePath() + File.separator
					+ "Android/data" + File.separator
					+ this.context.getApplicationContext().getPackageName() + File.separator
					+ "sms" + File.separator + mShareName + ".zip");

			// Returns what ZipArchiver.zipFiles reports; collectMessages maps false to "FAIL".
			return zipArchiver.zipFiles();
		}
		return true;
	}

	/**
	 * The main backup method.
	 * @param context
	 */
	public void startBackup(Context context) {
		// Without SMS permission the result is the permission_denied string, and the run is torn
		// down here without calling onBackupResult.
		try {
			SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
			String result = null;
			if (PermissionHelper.hasSmsPermission(context)) {
				result = runBackup(context);
			} else {
				result = context.getResources().getString(R.string.permission_denied);
			}
			if (result.equalsIgnoreCase("SUCCESS")) {

				// Only a backup that succeeded locally reaches the server: first the MD5 existence
				// check, then the upload if the server lacks the file.
				boolean isFileExist = checkRemoteFile(context);
				if (!checkCancelled()) {
					if (isFileExist) {
						// An existing file is reported as "FILE ALREADY EXISTS", shown as up to
						// date and not uploaded again.
						result = "FILE ALREADY EXISTS";
					} else {
						result = uploadZip();
					}
				} else {
					result = "Upload Cancelled";
				}
			}
			else if (result.equalsIgnoreCase(context.getResources().getString(R.string.permission_denied))) {
				Log.e("MySmsService", "------>>>>>" + result);
				// Setting the SMS status makes every later checkCancelled call return true.
				UtilityBackupAll.setSmsStatus(true);
				UtilityBackupAll.removefromPrefSet(context.getApplicationContext(), "Sms");
				// 623456789 is BackupNotifier's notification id, so this removes the progress
				// notification the constructor may have posted.
				UtilityBackupAll.clearNotification(context.getApplicationContext(), 623456789, "Sms", 2);
				// apply writes backupProgressSms asynchronously, and the method returns before any
				// result is reported.
				editor.putBoolean("backupProgressSms", false);
				editor.apply();
				return;
			}

			if (result != null) {
				onBackupResult(result);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.log(this.context, ex.toString());
		}
	}
}
