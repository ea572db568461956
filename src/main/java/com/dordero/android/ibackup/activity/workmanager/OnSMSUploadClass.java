/*
 * Backs up the device's text messages: reads every conversation through the SMS content provider,
 * writes them into one sms.xml file, zips it and posts the zip as a multipart HTTPS request to the
 * configured server. startSmsHandling drives a run in this order: permission check, XML generation
 * and zipping, a server check for an identical backup, the upload, and finally handleResult, which
 * deletes the working files, reports the outcome and hands over to the next backup category. The
 * steps pass status strings to each other, such as SUCCESS, FAIL, No SMS, Upload Cancelled and
 * FILE ALREADY EXISTS. generateXmlWithSerializer stores the MD5 of the XML in UtilityBackupAll,
 * and the check, upload and result steps read it back, so generation must run first. The cancel
 * flag in UtilityBackupAll is polled between and inside the steps, and NotificationHelper draws
 * the progress notification that the upload loop updates.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.Manifest;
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
import com.dordero.android.ibackup.activity.phone.Compress;
import com.dordero.android.ibackup.activity.sms.KXmlSerializer;
import com.dordero.android.ibackup.activity.sms.SMSInfo;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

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
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/*
 * This class contains functions to generate XML file out of SMS, zip the file and upload it to the server 
 * with various check such as checking for status of user cancellation and or checking with the server
 * whether the SMS file with the same MD5 hash is already backed up
 */

public class OnSMSUploadClass {
	/**
	 * Byte size of the zip being sent. uploadToServer sets it before the copy loop, and
	 * publishProgress uses it as the total for the percentage.
	 */
	private long contentLength;
	/**
	 * IBackupPrefFile preferences, loaded by whichever method needs them first; they hold the
	 * current backup category, the server name and the stored credentials.
	 */
	private SharedPreferences settings;
	private Context mContext;
	/**
	 * The working directory <external storage>/Android/data/<package>/sms is rebuilt from root
	 * with the same expression in several methods. It holds sms.xml and <deviceID>.zip, and
	 * deleteZipFile removes it whole.
	 */
	private File root;
	private File dir;
	/**
	 * Exists only while Sms is the current backup category; handleResult completes it and sets it
	 * back to null.
	 */
	private NotificationHelper mNotificationHelper;
	/**
	 * Bound to the main looper, so toasts posted from showNotification appear on the UI thread
	 * whatever thread runs the backup.
	 */
	private Handler mHandler;

	/**
	 * Server-side folder /<model_deviceId>/SMS/, built on first use; the File_path header appends
	 * sms.xml to it to name the remote file.
	 */
	private String strXmlUploadPath = null;

	/**
	 * hasSelfPermissions must find all three granted, or no message is read.
	 */
	private String[] smsPermissions = { Manifest.permission.READ_SMS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * mContext is always null on a fresh instance, so the passed context is stored. A progress
	 * notification is shown at once only when the preference currentbackup equals Sms, ignoring
	 * case.
	 */
	public OnSMSUploadClass(Context context) {
		try {
			mHandler = new Handler(Looper.getMainLooper());
			if (mContext == null)
				this.mContext = context;
			if (settings == null) {
				settings = this.mContext.getSharedPreferences(
						"IBackupPrefFile", 0);
			}
			if (settings.getString("currentbackup", "").equalsIgnoreCase(
					"Sms")) {
				if (mNotificationHelper == null) {
					mNotificationHelper = new NotificationHelper(mContext);
				}
				mNotificationHelper.createNotification();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(mContext, e.toString());
		}
	}

	/**
	 * Runs one complete SMS backup. Every outcome except a missing permission ends in
	 * handleResult, which cleans up and reports the status string.
	 */
	public void startSmsHandling(Context context) {
		try {
			Log.i("MySmsService",
					"--------------> in startSmsHandling() in Thread: "
							+ Thread.currentThread().getName());
			SharedPreferences settings = context
					.getApplicationContext()
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor prefeditor = settings.edit();
			String fetchsmsstatus = "";

			if (PermissionUtils.hasSelfPermissions(context, smsPermissions))
				fetchsmsstatus = generateSmsXmlForUpload(context);
			else
				fetchsmsstatus = context.getResources().getString(
						R.string.permission_denied);
			String updatesmsstatus = fetchsmsstatus;
			// Only a generated and zipped XML goes on to the server. No SMS, FAIL, Upload
			// Cancelled, or the empty string left by an exception during generation go straight to
			// handleResult. Example: an empty status gets no notification from showNotification,
			// but handleResult still sends a failure summary with mode F.
			if (fetchsmsstatus.equalsIgnoreCase("SUCCESS")) {
				// The existence check comes before the cancel test; it makes no request when
				// already cancelled. A file already on the server with the same MD5 prevents a
				// second upload.
				boolean fileExList =  isFileExist(context);

				if (checkStatus()) {
					updatesmsstatus = "Upload Cancelled";
				} else if (fileExList) {
					updatesmsstatus = "FILE ALREADY EXISTS";
				} else {
					updatesmsstatus = startSmsUpload();
				}
			} else if (fetchsmsstatus.equalsIgnoreCase(context.getResources()
					.getString(R.string.permission_denied))) {
				// A missing permission sets the flag that checkStatus reads, so the run counts as
				// stopped. The progress notification is cleared by its id 623456789 and the method
				// returns without handleResult, so no summary or result notification follows.
				Log.e("MySmsService", "------>>>>>" + fetchsmsstatus);
				
				UtilityBackupAll.setSmsStatus(true);
				UtilityBackupAll.removefromPrefSet(
						context.getApplicationContext(),
						"Sms");
				UtilityBackupAll.clearNotification(
						context.getApplicationContext(),
						623456789,
						"Sms",
						2);
				prefeditor.putBoolean("backupProgressSms", false);
				prefeditor.apply();
				return;
			}
			if (updatesmsstatus != null) {
				handleResult(updatesmsstatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(mContext, e.toString());
		}
	}

	// this function simply checks status of upload cancellation and if flag is
	// true then skip the further process
	private String generateSmsXmlForUpload(Context context) {
		// Returns the generator's status, Upload Cancelled when the flag is already set, or an
		// empty string if an exception escapes.
		String generateResult = "";
		try {
			Log.i("MySmsService",
					"--------------> in generateSmsXmlForUpload() in Thread: "
							+ Thread.currentThread().getName());
			if (!checkStatus()) {
				if (settings == null) {
					settings = context.getSharedPreferences(
							"IBackupPrefFile", Context.MODE_PRIVATE);
				}
				if (settings.getString("currentbackup", "").equalsIgnoreCase(
						"Sms")) {
					// A helper created here posts a fresh notification. An existing one is redrawn
					// with a full bar by totalRequestUpdate while the XML is built.
					if (mNotificationHelper == null) {
						mNotificationHelper = new NotificationHelper(mContext);
						mNotificationHelper.createNotification();
					} else {
						mNotificationHelper.totalRequestUpdate();
					}
				}
				generateResult = startGeneratingSmsXml();
			} else {
				generateResult = "Upload Cancelled";
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(mContext, e.toString());
		}
		return generateResult;
	}

	// checks if file exists on server or not
	private boolean isFileExist(Context context) {
		Log.i("MySmsService",
				"------------------> isFileExist() in Thread: "
						+ Thread.currentThread().getName());
		// Starts false, so a cancelled run or any failed request lets the caller go on to upload.
		boolean isFileExist = false;

		if (strXmlUploadPath == null) {
			strXmlUploadPath = File.separator
					+ Utility.getdeviceModel_deviceId(mContext)
					+ File.separator + "SMS" 
					+ File.separator;
		}

		if (settings == null)
			settings = context.getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE);
		String uId = settings.getString("username", "");
		// Same endpoint and the same header set as uploadToServer, so both requests describe the
		// same remote file.
		String serverUrl = "https://"
				+ settings.getString("servername", "")
				+ "/evs/uploadFile";
		// MD5 of sms.xml as stored by generateXmlWithSerializer; it identifies this backup to the
		// server.
		String md5 = UtilityBackupAll.getHashkeySms();

		if (!checkStatus()) {
			isFileExist = hitServerForFileExistCheck(serverUrl,
					strXmlUploadPath, md5, uId);
		}

		return isFileExist;
	}

	private String startSmsUpload() {
		/*
		 * Get the zipped file path and upload it to the server.
		 */
		Log.i("MySmsService",
				"------------------> startSmsUpload() in Thread: "
						+ Thread.currentThread().getName());
		String devID = Utility.getDeviceID(mContext);
		// Get working directory
		if (root == null)
			root = Environment.getExternalStorageDirectory();
		if (dir == null) {
			dir = new File(root.getAbsolutePath()
					+ File.separator
					+ "Android/data"
					+ File.separator
					+ mContext.getApplicationContext().getPackageName()
					+ File.separator
					+ "sms");

		}
		// Must equal the path zipFile writes, <dir>/<deviceID>.zip. The substring after the last
		// separator, <deviceID>.zip, becomes the multipart filename.
		String zipCompPath = dir.toString() + File.separator + devID + ".zip";

		// extracting name from path.
		String name = zipCompPath.substring(zipCompPath
				.lastIndexOf(File.separator) + 1);
		String uploadResult = "";

		if (strXmlUploadPath == null) {
			strXmlUploadPath = File.separator
					+ Utility.getdeviceModel_deviceId(mContext)
					+ File.separator + "SMS" 
					+ File.separator;
		}

		if (settings == null)
			settings = this.mContext.getSharedPreferences(
					"IBackupPrefFile", Context.MODE_PRIVATE);
		String uId = settings.getString("username", "");
		String Pass = settings.getString("password", "");
		String pvtKey = settings.getString("encpassword", "");
		// A stored private key is decrypted before sending. An empty one stays empty, and
		// uploadToServer then leaves out the pvtkey part.
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(mContext, pvtKey);
		}
		String serverUrl = "https://"
				+ settings.getString("servername", "")
				+ "/evs/uploadFile";
		
		String encodedName = "";	
		try {
			encodedName = URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String md5 = UtilityBackupAll.getHashkeySms();

		if (checkStatus()) {
			uploadResult = "Upload Cancelled";
		} else {
			// uploads through a proxy are not supported and are reported as failed
			String proxyDetails = UtilityWorkManager.getProxyDetails(mContext);
			// Both the literal text null and an empty string count as no proxy.
			if (proxyDetails != null && !proxyDetails.equalsIgnoreCase("null")
					&& !proxyDetails.isEmpty()) {
				uploadResult = "fail";
			} else {
				uploadResult = uploadToServer(serverUrl, strXmlUploadPath,
						encodedName, uId, Pass, pvtKey, md5, zipCompPath);
			}
		}
		return uploadResult;
	}

	// deletes the sms working directory with the xml and zip files
	private void deleteZipFile() {
		// Rebuilds root and dir when needed, so cleanup works even when generation never set them.
		try {
			if (root == null)
				root = Environment.getExternalStorageDirectory();
			if (dir == null) {
				dir = new File(root.getAbsolutePath()
						+ File.separator
						+ "Android/data"
						+ File.separator
						+ mContext.getApplicationContext().getPackageName()
						+ File.separator
						+ "sms");

			}
			deleteRecursive(dir);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Depth-first: children are deleted before their directory because File.delete removes a
	 * directory only when it is empty. A failed delete is not reported.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Receives every status from startSmsHandling except on the permission-denied path.
	 */
	private void handleResult(String result) {
		try {
			// delete the files from the sms directory.
			deleteZipFile();
			// Cleanup comes before the cancel check, so files from a cancelled run are removed
			// too. A cancelled run reports nothing further here, since checkStatus has already
			// broadcast and moved the chain on.
			if (checkStatus()) {
				return;
			}
			showNotification(result);
			// check for login status
			if (!Utility.isLogin(mContext.getApplicationContext()))
				return;
			// Only the path string is used below; the zip itself was deleted at the start of this
			// method.
			String zippedFilePath = "";
			if (root == null)
				root = Environment.getExternalStorageDirectory();
			String devID = Utility.getDeviceID(mContext);
			if (dir == null) {
				dir = new File(root.getAbsolutePath()
						+ File.separator
						+ "Android/data"
						+ File.separator
						+ this.mContext.getApplicationContext()
								.getPackageName() + File.separator
						+ "sms");

			}

			zippedFilePath = dir.toString() + File.separator + devID + ".zip";

			String zippedFilePath_Path = "";
			if (strXmlUploadPath == null) {
				strXmlUploadPath = File.separator
						+ Utility.getdeviceModel_deviceId(mContext)
						+ File.separator + "SMS" 
						+ File.separator;
			}
			zippedFilePath_Path = strXmlUploadPath;
			// On SUCCESS the uploaded file's path, server folder and MD5 are recorded and a
			// summary with mode S is sent. FILE ALREADY EXISTS and No SMS send no summary. Every
			// other status, including an empty one or a server error message, sends mode F.
			if (result.trim().equalsIgnoreCase("SUCCESS")) {
				String zippedFileMD5 = UtilityBackupAll.getHashkeySms();
				UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext,
						zippedFilePath, zippedFilePath_Path,
						zippedFileMD5);
				String mode = "S";
				Utility.callUploadsummarytask(this.mContext, mode,
						"15");
			} else if (!result.trim().equals("FILE ALREADY EXISTS")
					&& !result.trim().equalsIgnoreCase("No SMS")) {
				String mode = "F";
				Utility.callUploadsummarytask(this.mContext, mode,
						"15");
			}

			if (!checkStatus()) {
				if (settings == null) {
					settings = mContext.getSharedPreferences(
							"IBackupPrefFile", Context.MODE_PRIVATE);
				}
				if (settings.getString("currentbackup", "").equalsIgnoreCase(
						"Sms")) {
					// completed cancels the progress notification and resets showPasscode; setting
					// the helper to null stops later progress calls from redrawing it.
					if (mNotificationHelper != null) {
						mNotificationHelper.completed();
						mNotificationHelper = null;
					}
					// SUCCESS is passed whatever the result was, so the chain moves to the next
					// category after any outcome that gets this far.
					sendBroadcastForProgress(0, "SUCCESS");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(mContext, e.toString());
		}
	}

	/**
	 * Posts the zip at outputZipFileName as multipart/form-data and returns the parsed server
	 * response. It returns fail when that response is empty, the server's error message when the
	 * response is ERROR, and an empty string when cancelled during the copy.
	 */
	public String uploadToServer(String urlvalue, String filePath,
			String fileName, String uid, String pwd, String rsaKey, String md5,
			String outputZipFileName) {
		HttpsURLConnection con = null;
		String rspdata = "";
		String iscontacts = "yes";

		final String attachmentName = "definition";
		final String attachmentFileName = fileName;
		final String crlf = "\r\n";
		final String twoHyphens = "--";
		// Each part is CRLF, --AaB03x, CRLF, a Content-Disposition header, a blank line and the
		// value; the body ends with --AaB03x--.
		final String boundary = "AaB03x";
		
		InputStream inputStream = null;
		DataOutputStream request = null;
		
		// fileName is rewritten in quotes for the filename= attribute, while attachmentFileName
		// keeps the plain form.
		try {
			// ------------------ CLIENT REQUEST
			fileName = "\"" + attachmentFileName + "\"";
			// open a URL
			URL url = new URL(urlvalue);
			// open a connection
			con = (HttpsURLConnection) url.openConnection();
			// Allow output and input
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setAllowUserInteraction(false);
			// Set HTTP method to POST
			con.setRequestMethod("POST");
			con.setUseCaches(false);
			// These headers repeat the ones hitServerForFileExistCheck sends, naming
			// <strXmlUploadPath>sms.xml and its MD5.
			con.setRequestProperty("Content-Type", "multipart/form-data"
					+ "; charset=UTF-8" + "; boundary=" + boundary);
			con.setRequestProperty("Camera_upload", "Yes");
			con.setRequestProperty("File_path", filePath
					+ "sms.xml");
			con.setRequestProperty("Photo_MD5", md5);
			con.setRequestProperty("User", uid);

			request = new DataOutputStream(con.getOutputStream());

			// ----- send uid

			request.writeBytes(twoHyphens + boundary + crlf);
			request.writeBytes("Content-Disposition: form-data;"
					+ " name=\"uid\"" + crlf);
			request.writeBytes(crlf);
			request.writeBytes(uid);

			// ----- send password
			request.writeBytes(crlf + twoHyphens + boundary + crlf);
			request.writeBytes("Content-Disposition: form-data; charset=UTF-8;"
					+ " name=\"pwd\"" + crlf);
			request.writeBytes(crlf);
			request.write(pwd.getBytes("UTF-8"));

			// ----- send pvtKey
			if (rsaKey != null && !rsaKey.equalsIgnoreCase("")) {
				// This part is written only when a private key is stored.
				request.writeBytes(crlf + twoHyphens + boundary + crlf);
				request.writeBytes("Content-Disposition: form-data; charset=UTF-8;"
						+ " name=\"pvtkey\"" + crlf);
				request.writeBytes(crlf);
				request.write(rsaKey.getBytes("UTF-8"));
			}

			// ------ send filepath
			request.writeBytes(crlf + twoHyphens + boundary + crlf);
			request.writeBytes("Content-Disposition: form-data; charset=UTF-8;"
					+ " name=\"p\"" + crlf);
			request.writeBytes(crlf);
			request.write(filePath.getBytes("UTF-8"));

			// -------- send iscontacts
			request.writeBytes(crlf + twoHyphens + boundary + crlf);
			request.writeBytes("Content-Disposition: form-data; charset=UTF-8;"
					+ " name=\"iscontacts\"" + crlf);
			request.writeBytes(crlf);
			request.write(iscontacts.getBytes("UTF-8"));

			// --------- send uplcamera
			String camup = "yes";
			request.writeBytes(crlf + twoHyphens + boundary + crlf);
			request.writeBytes("Content-Disposition: form-data; charset=UTF-8;"
					+ " name=\"Camera_upload\"" + crlf);
			request.writeBytes(crlf);
			request.write(camup.getBytes("UTF-8"));

			// ------- send MD5
			request.writeBytes(crlf + twoHyphens + boundary + crlf);
			request.writeBytes("Content-Disposition: form-data; charset=UTF-8;"
					+ " name=\"Photo_MD5\"" + crlf);
			request.writeBytes(crlf);
			request.write(md5.getBytes("UTF-8"));

			// ------ send the zipped file
			request.writeBytes(crlf + twoHyphens + boundary + crlf);
			request.write(("Content-Disposition: form-data; charset=UTF-8;"
					+ " name=\"" + attachmentName + "\";" + " filename="
					+ fileName + crlf).getBytes("UTF-8"));
			request.write(("Content-Type: application/octet-stream" + crlf + crlf)
					.getBytes("UTF-8"));

			// read the attachment
			File file = new File(outputZipFileName);
			// The attachment part's headers are already written, so the raw zip bytes follow
			// directly.
			inputStream = new FileInputStream(file);
			byte[] data = new byte[8192];

			long fileSize = file.length();
			contentLength = fileSize;
			long totalSent = 0;

			// write the zipped file
			int count = 0;
			// Copies in chunks of up to 8192 bytes and updates the notification after each one;
			// for example, a 20000-byte zip goes out as 8192, 8192 and 3616 bytes.
			while ((count = inputStream.read(data)) >= 0) {
				// check to see if its cancelled
				if (checkStatus()) {
					// A cancelled copy abandons the request without the closing boundary and
					// returns an empty string. The finally block still runs and closes the stream
					// and connection a second time.
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (con != null) {
						try {
							con.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					return rspdata;
				}
				request.write(data, 0, count);
				totalSent += count;
				publishProgress(totalSent);
			}

			// ------------------ read response from server/read inputstream
			request.writeBytes(crlf + twoHyphens + boundary + twoHyphens + crlf);
			// The closing boundary is written before getInputStream, which completes the request
			// and waits for the reply.
			request.flush();
			request.close();
			InputStream responseStream = con.getInputStream();
			BufferedReader responseStreamReader = new BufferedReader(
					new InputStreamReader(responseStream));
			String line = "";
			StringBuffer stringBuffer = new StringBuffer();
			// Response lines are joined with no separators before parsing.
			while ((line = responseStreamReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			rspdata = stringBuffer.toString();
			responseStream.close();

		} catch (Exception e) {
			// Any exception leaves rspdata empty, and that empty text is still parsed below.
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// ----- parse the response data
		XMLParser parser = new XMLParser(8, mContext);
		parser.parseDocument(rspdata);

		// --------- Get Response data
		String response = parser.getResponse();
		String msg = parser.getErrorMessage();
		// Example: an ERROR response with message INVALID PASSWORD returns INVALID PASSWORD, which
		// showNotification matches to clear stored data.
		if (response.trim().equals("")) {
			response = "fail";
		} else if (response.trim().equalsIgnoreCase("ERROR")) {
			response = msg;
		}
		return response;
	}

	// Post progress update
	private void publishProgress(long progress) {
		// A zero contentLength makes progressUpdate divide by zero; that exception is swallowed
		// here along with any other notification failure.
		try {
			if (mNotificationHelper != null) {
				mNotificationHelper.progressUpdate(progress, contentLength);
			}
		} catch (Exception e) {
			// Ignore this value because this is notification progress thing
		}
	}

	/**
	 * Sends only the identifying headers in a POST with no body. Returns true only when the parsed
	 * error message contains FILE ALREADY EXISTS; a network error parses the placeholder FAIL and
	 * returns false.
	 */
	private boolean hitServerForFileExistCheck(String urlvalue,
			String filePath, String md5, String uid) {
		String rspdata = "FAIL";
		InputStream inputStream = null;
		try {
			HttpsURLConnection webCon = null;
			URL url = new URL(urlvalue);
			webCon = (HttpsURLConnection) url.openConnection();
			webCon.setRequestMethod("POST");
			// One-minute connect and read limits bound how long a stalled server can hold up the
			// run.
			webCon.setReadTimeout(60000);
			webCon.setConnectTimeout(60000);
			webCon.setDoInput(true);
webCon.setDoOutput(true);
webCon.setRequestProperty("Camera_upload",
"Yes");
webCon.setRequestProperty("File_path",filePath+"sms.xml");
webCon.setRequestProperty("Photo_MD5",md5);
webCon.setRequestProperty("User", uid);
			inputStream = webCon.getInputStream();

			if (inputStream != null) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				StringBuffer sb = new StringBuffer("");
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				rspdata = sb.toString();
			} else {
				rspdata = "";
			}
		} catch (Exception e) {
			// the response stays FAIL
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// ----- parse the response data
		XMLParser parser = new XMLParser(8, mContext);
		parser.parseDocument(rspdata);
		String msg = parser.getErrorMessage().trim();

		// --------- Get Response data
		if (msg.contains("FILE ALREADY EXISTS")) {
			return true;
		} else {
			return false;
		}
	}

	// this function creates XML file from SMS data and zips it
	// com.dordero.android.ibackup.activity.sms.KXmlSerializer class is used to create XML file
	private String startGeneratingSmsXml() {
		// md5 is later reused to hold the sms.xml path, not a hash.
		String md5 = "";
		String result = "";
		try {
			Log.i("MySmsService",
					"--------------> in startGeneratingSmsXml() ");

			List<Map<Integer, SMSInfo>> allList = new ArrayList<Map<Integer, SMSInfo>>();
			ArrayList<String> aL = new ArrayList<String>();
			allList.clear();
			List<String> threadIdList = new ArrayList<String>();
			List<String> msgCountList = new ArrayList<String>();
			threadIdList.clear();
			msgCountList.clear();
			// The conversations view gives one row per thread. Thread ids are collected in order
			// of each thread's newest message, and msg_count is stored at the same index in
			// msgCountList; generateXmlWithSerializer relies on that alignment.
			Uri SMS_INBOX = Uri.parse("content://sms/conversations");
			Cursor c = mContext.getContentResolver().query(SMS_INBOX, null, null,
					null, "Date DESC");

			if (c != null && c.getCount() > 0) {
				try {
				while (c.moveToNext()) {
					// A cancel here only stops collecting threads; the code below still runs for
					// the threads already found, and checks the flag again itself.
					if (checkStatus()) {
						break;
					}
					String msg = c
							.getString(c.getColumnIndexOrThrow("thread_id"));
					if (!threadIdList.contains(msg)) {
						threadIdList.add(msg);

						String count = c.getString(c
								.getColumnIndexOrThrow("msg_count"));

						msgCountList.add(count);
					}
				}
				} finally {
					c.close();
				}

				int count = 0;
				String previousThread = null;
				int threadsize = threadIdList.size();
				// Each thread's messages are fetched by a separate query, newest first.
				for (int i = 0; i < threadsize; i++) {
					Uri uri = Uri.parse("content://sms/");
					if (checkStatus()) {
						break;
					}
					try {
						if (!threadIdList.get(i).equalsIgnoreCase(previousThread)
								|| !threadIdList.get(i).equalsIgnoreCase("")) {
							c = mContext.getContentResolver().query(
									uri,
									null,
									"thread_id="
											+ String.valueOf(threadIdList.get(i)),
									null, "date Desc");

							if (c != null && c.getCount() != 0) {
								if (c.moveToFirst()) {
									do {
										SMSInfo smsinfo = new SMSInfo();
										// Each message gets its own one-entry map keyed by its
										// position in allList (0, 1, 2, ...).
										// generateXmlWithSerializer looks messages up by that same
										// index, so the key and the position must stay equal.
										Map<Integer, SMSInfo> eachDetails = new HashMap<Integer, SMSInfo>();
										// index on which the content is
										smsinfo.setEventID(c.getString(c
												.getColumnIndexOrThrow("_id")));
										smsinfo.setThreadId(c.getString(c
												.getColumnIndexOrThrow("thread_id")));
										smsinfo.setAddress(c.getString(c
												.getColumnIndexOrThrow("address")));
										// A null person column becomes Unknown.
										if (c.getString(c
												.getColumnIndexOrThrow("person")) == null) {
											smsinfo.setContactName("Unknown");
										} else {
											smsinfo.setContactName(c.getString(c
													.getColumnIndexOrThrow("person")));
										}
										smsinfo.setDate(c.getString(c
												.getColumnIndexOrThrow("date")));
										smsinfo.setRead(c.getString(c
												.getColumnIndexOrThrow("read")));
										smsinfo.setStatus(c.getString(c
												.getColumnIndexOrThrow("status")));
										smsinfo.setType(c.getString(c
												.getColumnIndexOrThrow("type")));
										smsinfo.setBody(c.getString(c
												.getColumnIndexOrThrow("body")));

										eachDetails.put(count, smsinfo);
										allList.add(eachDetails);
										count = count + 1;

									} while (c.moveToNext());
								}
							}
							if (c != null) {

								try {
									c.close();
								} catch (Exception ex) {
									ex.printStackTrace();
								}

							}
						}
					} catch (Exception e) {
						// A thread whose query fails is skipped, and the loop goes on to the next.
						e.printStackTrace();
					}
					previousThread = threadIdList.get(i);

				}
				try {
					if (checkStatus())
						return "Upload Cancelled"; // check for user cancellation
					result = generateXmlWithSerializer(allList, threadIdList,
							msgCountList);

					// Only a generated XML is zipped, and a failed zip turns the status into FAIL.
					// Any other status, such as Upload Cancelled from the serializer, is returned
					// unchanged.
					if (result == "SUCCESS") {

						if (root == null)
							root = Environment.getExternalStorageDirectory();
						if (dir == null) {
							dir = new File(root.getAbsolutePath()
									+ File.separator
									+ "Android/data"
									+ File.separator
									+ this.mContext.getApplicationContext()
											.getPackageName()
									+ File.separator
									+ "sms");

						}
						md5 = dir + File.separator
								+ "sms.xml";

						aL.add(md5);
						if (!zipFile(aL))
							result = "FAIL";
					} else {
						return result;
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A missing or empty conversations cursor means No SMS.
				if (c != null)
					c.close();
				result = "No SMS";
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// A late cancel overrides any result, SUCCESS included.
		if (checkStatus())
			result = "Upload Cancelled"; // check for user cancellation
		return result;
	}

	// this function zip xml file
	private boolean zipFile(ArrayList<String> aL) {
		// A null or empty list counts as success without zipping. The target is the same
		// <dir>/<deviceID>.zip that startSmsUpload and handleResult rebuild, and Compress.zip
		// decides the result.
		if (aL != null && aL.size() > 0) {
			if (root == null)
				root = Environment.getExternalStorageDirectory();
			String devID = Utility.getDeviceID(mContext);
			// ziping xml file
			Compress spc = new Compress(aL,
					root.getAbsolutePath()
							+ File.separator
							+ "Android/data"
							+ File.separator
							+ this.mContext.getApplicationContext()
									.getPackageName()
							+ File.separator
							+ "sms"
							+ File.separator + devID + ".zip");
			return spc.zip();
		}
		return true;
	}

	// this function is used for create xml file :
	// com.dordero.android.ibackup.activity.sms.KXmlSerializer class is used
	private String generateXmlWithSerializer(
			List<Map<Integer, SMSInfo>> eachSmsList,
			List<String> threadIdList, List<String> msgCountList)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// Stays FAIL until the file is written and its MD5 computed.
		String status = "FAIL";
		XmlSerializer serializer = new KXmlSerializer();
		if (root == null)
			root = Environment.getExternalStorageDirectory();
		if (dir == null) {
			dir = new File(root.getAbsolutePath()
					+ File.separator
					+ "Android/data"
					+ File.separator
					+ this.mContext.getApplicationContext().getPackageName()
					+ File.separator
					+ "sms");

		}
		// mkdirs creates any missing parent folders under Android/data as well.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String md5 = dir + File.separator
				+ "sms.xml";
		try {

			BufferedOutputStream buf = new BufferedOutputStream(
					new FileOutputStream(md5));
			serializer.setOutput(buf, "UTF-8");
			serializer.startDocument("UTF-8", true);
			// Output shape: Conversations with isNew=yes, a Timezone/Zone element holding the
			// default zone's display name, then one SMSThread per thread with its SMS children.
			serializer.startTag("", "Conversations");
			serializer.attribute("", "isNew", "yes");
			serializer.startTag("", "Timezone");
			serializer.startTag("", "Zone");
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			serializer.attribute("", "value", tz.getDisplayName());
			serializer.endTag("", "Zone");
			serializer.endTag("", "Timezone");
			int threadIdSize = threadIdList.size();
			// Each thread scans the whole message list and writes only the entries with a matching
			// thread id, so messages keep their newest-first order within a thread. The work grows
			// with threads times messages.
			for (int synSizeI = 0; synSizeI < threadIdSize; synSizeI++) {
				serializer.startTag("", "SMSThread");
				serializer.attribute("", "threadId", threadIdList.get(synSizeI));
				serializer.attribute("", "msgCount", msgCountList.get(synSizeI));

				int smslistcount = eachSmsList.size();
				for (int indexsmslistcount = 0; indexsmslistcount < smslistcount; indexsmslistcount++) {
					// Cancelling closes the buffer and leaves a partial sms.xml, which
					// handleResult later deletes along with the directory.
					if (checkStatus()) {
						buf.close();
						return "Upload Cancelled";
					}

					Map<Integer, SMSInfo> eachsmsInfo = eachSmsList
							.get(indexsmslistcount);

					if (eachsmsInfo == null) {
						continue;
					}
					SMSInfo smsInfo = eachsmsInfo.get(indexsmslistcount);
					if (smsInfo == null) {
						continue;
					}

					// Thread ids are compared as integers, so 07 and 7 count as equal.
					if (Integer.parseInt(threadIdList.get(synSizeI)) != Integer
							.parseInt(smsInfo.getThreadId())) {
						continue;
					}

					String name = "";
					String address = "";
					String body = "";
					String displayName = "";
					String date = "";
					displayName = smsInfo.getAddress();
					if (displayName == null) {
						displayName = "";
					}
					// An address that passes the phone-number check is replaced by the matching
					// contact's name, or by an empty string when no contact matches; a lookup that
					// throws keeps the number.
					if (Utility.validatePhoneNumber(displayName)) {
						try {
							displayName = getDisplayNameForNumber(displayName);
						} catch (Exception e) {
							// keep the number when the contact lookup fails
						}
					}
					try {
						// The stored epoch-millisecond date is formatted as yyyy/MM/dd HH:mm in
						// the default time zone. If parsing fails, sdate carries the raw value.
						date = smsInfo.getDate();
						Date d = new Date(Long.parseLong(date));
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy/MM/dd HH:mm", new Locale("en"));
						date = sdf.format(d);
					} catch (Exception e) {
						// keep the raw date value
					}
					serializer.startTag("", "SMS");
					try {
						// A null field is written as an empty attribute, so every SMS element has
						// the same attribute set.
						if (smsInfo.getThreadId() != null)
							serializer.attribute("", "threadid",
									smsInfo.getThreadId());
						else
							serializer.attribute("", "threadid", "");
						if (smsInfo.getEventID() != null)
							serializer.attribute("", "eventid",
									smsInfo.getEventID());
						else
							serializer.attribute("", "eventid", "");
						if (smsInfo.getAddress() != null) {
							address = smsInfo.getAddress();
							serializer.attribute("", "address", address);
						} else
							serializer.attribute("", "address", "");
						if (smsInfo.getType() != null)
							serializer.attribute("", "type",
									smsInfo.getType());
						else
							serializer.attribute("", "type", "");
						if (smsInfo.getStatus() != null)
							serializer.attribute("", "status",
									smsInfo.getStatus());
						else
							serializer.attribute("", "status", "");
						if (smsInfo.getRead() != null)
							serializer.attribute("", "read",
									smsInfo.getRead());
						else
							serializer.attribute("", "read", "");
						if (smsInfo.getDate() != null)
							serializer.attribute("", "date",
									smsInfo.getDate());
						else
							serializer.attribute("", "date", "");
						if (date != null)
							serializer.attribute("", "sdate", date);
					} catch (Exception e) {
						e.printStackTrace();
					}
					serializer.startTag("", "body");
					try {
						if (smsInfo.getBody() != null) {
							body = smsInfo.getBody();
							serializer.text(body);
						} else
							serializer.text("");
						serializer.endTag("", "body");
					} catch (IllegalArgumentException e) {
						// If the serializer rejects the text, the tag is still closed so the
						// document stays balanced.
						serializer.endTag("", "body");
					} catch (Exception e) {
						e.printStackTrace();
					}
					serializer.startTag("", "displayname");
					try {
						if (displayName != null) {
							name = displayName;
							serializer.text(name);
						} else
							serializer.text("");
						serializer.endTag("", "displayname");
					} catch (IllegalArgumentException e) {
						serializer.endTag("", "displayname");
					} catch (Exception e) {
						e.printStackTrace();
					}

					serializer.endTag("", "SMS");
				}
				serializer.endTag("", "SMSThread");
			}
			serializer.endTag("", "Conversations");

			serializer.endDocument();
			buf.flush();
			buf.close();
			buf = null;
			// The finished file's MD5 goes into UtilityBackupAll, where isFileExist,
			// startSmsUpload and handleResult read it; without an MD5 the status stays FAIL.
			String md5x = Utility.getMd5FromFile(md5);
			// if md5 is genreated then only success
			if (md5x != null) {
				UtilityBackupAll.sethashkeySms(md5x);
				status = "SUCCESS";
			}

		} catch (IOException ex) {
			// status stays FAIL
		}
		return status;
	}

	// gets display name
	private String getDisplayNameForNumber(String number) {
		// PhoneLookup matches the number against contacts. The first row's display name is
		// returned, or an empty string when nothing matches or the name is null.
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor mcursor = mContext.getContentResolver()
				.query(lookupUri,
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
						null, null, null);
		String displayName = "";
		if (mcursor != null && mcursor.moveToFirst()) {
			displayName = mcursor.getString(mcursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		mcursor.close();
		if (displayName == null) {
			displayName = "";
		}
		return displayName;
	}

	/**
	 * Calling this has side effects: a call made while cancelled, while Sms is still the current
	 * backup, broadcasts an update and calls Backupnext. Backupnext makes the next category current,
	 * so the later calls of the same run do neither.
	 */
	private boolean checkStatus() {
		if (UtilityBackupAll.getSmsStatus() == true) {
			sendBroadcastForProgress(0, "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only while Sms is the current category. When not cancelled, it always broadcasts an
	 * update but moves to the next category only for SUCCESS or FILE ALREADY EXISTS.
	 */
	private void sendBroadcastForProgress(int progsize, String status) {
		
		if (settings == null)
			settings = mContext.getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE);
		if (settings.getString("currentbackup", "").equalsIgnoreCase(
				"Sms")) {
			if (!UtilityBackupAll.getSmsStatus()) {
				Utility.sendbroadcastForUpdate(this.mContext);
				if (status.equalsIgnoreCase("SUCCESS")
						|| status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
					if (settings.getString("currentbackup", "")
							.equalsIgnoreCase(
									"Sms")) {
						UtilityBackupAll.Backupnext(this.mContext,
										Utility.getbackupNext(mContext,2));
					}
				}
			} else {
				Utility.sendbroadcastForUpdate(this.mContext);
				if (settings.getString("currentbackup", "").equalsIgnoreCase(
						"Sms")) {
					UtilityBackupAll.Backupnext(this.mContext,
							Utility.getbackupNext(mContext,2));
				}
			}
		}
	}

	// shows the outcome of the backup to the user
	private void showNotification(String result) {
		// Only SUCCESS, FILE ALREADY EXISTS and FAIL reach the result notification at the end; the
		// comparison ignores case, so uploadToServer's fail matches. Other known results show a
		// toast or act and return.
		String title = "";
		String mSummeryTitle = "";
		NotificationManager manager;
		manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (result.equalsIgnoreCase("SUCCESS")) {
			title = "Backed up SMS";
			mSummeryTitle = "Backed up";
		} else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
			title = "SMS backup are up-to-date";
			mSummeryTitle = "Backup up-to-date";
		} else if (result.equalsIgnoreCase("Upload Cancelled")) {
			// The toast is posted to the main looper so it shows whatever thread runs the backup.
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(),
							"SMS backup cancelled", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("FAIL")) {
			title = "SMS backup failed";
			mSummeryTitle = "Backup failed";
		} else if (result.equalsIgnoreCase("No SMS")) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), "No SMS",
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (result.equalsIgnoreCase("invalid username or password")
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			// Credential and account errors clear stored data with Utility.deleteAlldata before
			// telling the user.
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(),
							R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
							.show();
				}
			});
			return;
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			// Matched as a substring, with no notification: the stored username and password are
			// used to look up the server address again.
			if (settings == null) {
				settings = mContext.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
			}
			HttpUtils.getServerAddress(settings.getString("username",
					""), settings.getString("password", ""),
					mContext.getApplicationContext());
			return;
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(),
							R.string.MSG_AUTHEHTICATION_FAILED,
							Toast.LENGTH_SHORT).show();
				}// End of run
			});// End of handler
			return;
		} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(),
							R.string.account_not_yet_configured,
							Toast.LENGTH_SHORT).show();
				}// End of run
			});// End of handler
			return;

		} else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(),
							R.string.try_to_access_cancelled_account,
							Toast.LENGTH_SHORT).show();
				}// End of run
			});// End of handler
			return;
		} else if (result.indexOf("Your account is temporarily unavailable") != -1) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext.getApplicationContext(),
							R.string.ERROR_ACCOUNT_MAINTENANCE,
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else {
			// other results show no notification
			return;
		}

		if (settings == null)
			settings = mContext.getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE);

		// For a scheduled run whose per-user preferences hold true under key "2", the summary
		// title plus a timestamp in MMM dd, yyyy, hh:mm aa form is stored as the scheduled SMS
		// status.
		if (settings.getString("schedulestatus", "").equalsIgnoreCase(
				"started")) {
			SharedPreferences preferences = mContext.getSharedPreferences(
					Utility.getPreferenceNameWithUsername(mContext),
					Context.MODE_PRIVATE);
			String fileNameTypeForScheduleBackup = settings.getString(
					"currentbackup", "");
			if (preferences
					.getBoolean("2", false)) {
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd, yyyy, hh:mm aa");
				UtilityBackupAll.setScheduleSMSStatus(mSummeryTitle + " ("
						+ sdf.format(date) + ")");
			}
		}

		long when = System.currentTimeMillis();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this.mContext, "435263");
		mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		mBuilder.setContentTitle("IBackup");
		mBuilder.setContentText(title);
		mBuilder.setTicker(title);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setAutoCancel(true);

		Intent notificationIntent = new Intent(this.mContext,
				BackupallActivtiy.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this.mContext,
				0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		
		Utility.createNotificationsForOreoAndAbove(manager, "435263", "Backup");
		
		if (manager != null) {
			// The id 72345678 differs from the progress notification's 623456789, so the result
			// stays visible after completed cancels the progress notification.
			manager.notify(72345678, mBuilder.build());
		}
	}

	// Notification Helper Class
	public class NotificationHelper {

		// Display Mesgs
		private final CharSequence DISPLAY_MESG = "Backing up SMS";
		/**
		 * The same id that startSmsHandling clears when permission is denied.
		 */
		private int NOTIFICATION_ID = 623456789;

		private Context mContext;

		/**
		 * Set only by createNotification, and the other methods use it, so createNotification must
		 * run first. Both places in this class that create a helper call it straight away.
		 */
		private NotificationManager mNotificationManager;

		/**
		 * Last percentage shown. It starts at 0, so a 0% update is never reposted.
		 */
		public int last = 0;

		// Constructor
		public NotificationHelper(Context context) {

			this.mContext = context;

		}

		private void createNotification() {

			String ns = Context.NOTIFICATION_SERVICE;

			mNotificationManager = (NotificationManager) mContext
					.getSystemService(ns);

			CharSequence tickerText = DISPLAY_MESG;

			long when = System.currentTimeMillis();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
			mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			mBuilder.setContentTitle("IBackup");
			mBuilder.setContentText(tickerText);
			mBuilder.setTicker(tickerText);
			mBuilder.setWhen(when);
			mBuilder.setProgress(100, 0, false);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);
			
			Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.setContentIntent(contentIntent);
			
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
		
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}

		public void progressUpdate(long progsize, long totalsize) {
			// whole percent, truncated
			int percent = Math.round(progsize * 100L / totalsize);

			// Example: 4096 of 10000 bytes gives 409600 / 10000 = 40. The notification is reposted
			// only when the whole percent changes, so at most about one update per percent.
			if (percent != last) {
				last = percent;

				long when = System.currentTimeMillis();

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
				mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				mBuilder.setContentTitle("IBackup");
				mBuilder.setContentText(DISPLAY_MESG);
				mBuilder.setWhen(when);
				mBuilder.setProgress(100, last,false);
				mBuilder.setOnlyAlertOnce(true);
				mBuilder.setOngoing(false);
				
				Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);

				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				mBuilder.setContentIntent(contentIntent);
				
				Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			}
		}

		/**
		 * Rounds to one decimal place: 2.46 becomes 24.6, rounds to 25 and returns 2.5.
		 */
		public Float roundFloat(Float f) {
			Float d = 0.0f;
			int val = (int) Math.pow(10, 1);
			d = Float.valueOf(f) * val;
			d = (float) Math.round(d);
			d = d / val;
			return d;
		}

		/**
		 * Shows a full bar, 100 of 100, while an existing helper waits for the XML to be rebuilt.
		 */
		public void totalRequestUpdate() {

			long when = System.currentTimeMillis();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
			mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			mBuilder.setContentTitle("IBackup");
			mBuilder.setContentText(DISPLAY_MESG);
			mBuilder.setWhen(when);
			mBuilder.setProgress(100, 100, false);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);
			
			Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.setContentIntent(contentIntent);
			
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}

		/**
		 * Removes only this helper's progress notification and resets showPasscode.
		 */
		public void completed() {
			mNotificationManager.cancel(NOTIFICATION_ID);
			clearShowPasscodeInPreferences();
		}

		/**
		 * Cancels every notification the app has posted, not only this one.
		 */
		public void cancelAll() {
			mNotificationManager.cancelAll();
			clearShowPasscodeInPreferences();
		}

		/**
		 * Uses the outer class's settings field, which this inner class shares. commit writes the
		 * value synchronously.
		 */
		private void clearShowPasscodeInPreferences() {
			if (settings == null)
				settings = mContext.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("showPasscode", " ");
			editor.commit();
		}
	}
}
