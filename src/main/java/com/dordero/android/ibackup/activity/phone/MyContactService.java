/*
 * Backs up the device's contacts by reading raw contacts and their data rows from ContactsContract
 * into ContactDetails objects, writing them to contacts.xml, and packing that file and PNG contact
 * photos into a zip under the app's external data folder. Control runs from onHandleIntent through
 * startContactHandling, generateContactXmlForUpload and startGeneratingContactsXml
 * (getContactDetails, generateXML, zipFile), then isFileExist, startContactUpload and
 * uploadToServer, and ends in handleResult. The md5 of contacts.xml is passed between steps
 * through UtilityBackupAll. checkStatus is polled between steps so a cancellation flag stops the
 * run. Results are reported through notifications, toasts, an upload summary and a broadcast that
 * starts the next backup.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import permissions.dispatcher.PermissionUtils;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the fields
 * below are touched by that thread, except mHandler's posted toasts; onDestroy clears them.
 */
public class MyContactService extends IntentService {

	/**
	 * Keyed by raw contact _ID, not aggregate contact id, because data rows point at
	 * RAW_CONTACT_ID; getName removes entries whose display name was already seen.
	 */
	private Hashtable<String, ContactDetails> htContacts;
	/**
	 * Display names already met in this run; key and value are the same string, so the value
	 * lookup in getName behaves like a key lookup.
	 */
	private Hashtable<String, String> htContactsDuplicate;
	/**
	 * Raw contact ids in the order first met in the name-sorted data cursor; generateXML writes
	 * contacts in this order and nowhere else.
	 */
	private ArrayList<String> listContactID = null;
	/**
	 * Zip entry names of photos that add2zip actually wrote; getPhotoDetails checks this list
	 * before naming an image in the XML.
	 */
	private ArrayList<String> photosAdded = new ArrayList<String>();
	/**
	 * Files added to the zip after the photos; generateXML is the only place that adds to it, and
	 * it adds contacts.xml.
	 */
	private ArrayList<String> photoPathList;
	/**
	 * Zip being built at dir/<deviceId>.zip; NotificationHelper.createNotification sets it to null
	 * so each run opens a new file.
	 */
	private ZipOutputStream out;
	private File root;
	private File dir;
	private Context mContext;
	private SharedPreferences settings;
	private NotificationHelper mNotificationHelper;
	private Handler mHandler;
	/**
	 * Byte size of the zip being uploaded, set in uploadToServer and used as the denominator of
	 * the progress percentage.
	 */
	private long contentLength;
	private WifiManager.WifiLock _wifiLock;
	private WifiManager wifiManager;
	/**
	 * Both permissions must be granted for the backup to run; missing either sends
	 * startContactHandling down the permission-denied path.
	 */
	private String contactsPermissions[] = {android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_EXTERNAL_STORAGE};
	/**
	 * Remote folder of the backup, built once from Utility.getdeviceModel_deviceId and reused by
	 * the existence check, the upload and handleResult.
	 */
	private String strXmlUploadPath = null;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public MyContactService(String name) {
		super(name);
	}

	/**
	 * The system creates services through a no-argument constructor, so this one must stay.
	 */
	public MyContactService() {
		super("Contact Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler posts to the main looper;
		// showNotification uses it to show toasts from the worker thread.
		mHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Context and preferences are fetched lazily and kept in fields that the other methods
		// reuse.
		if (mContext == null) {
			mContext = getApplicationContext();
		}

		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		// Work happens only when the shared "currentbackup" preference equals "Contacts" ignoring
		// case; any other value ends the intent without output.
		String strcurBk = settings.getString("currentbackup", "");

		if (strcurBk.equalsIgnoreCase("Contacts")) {
			if (mNotificationHelper == null) {
				mNotificationHelper = new NotificationHelper(mContext);
			}

			// Posts the progress notification at 0 and, as a side effect, sets out to null so a
			// fresh zip is opened later.
			mNotificationHelper.createNotification();

			// Any exception escaping the backup is only printed, so no result notification or
			// summary follows in that case.
			try {
				startContactHandling();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


	}

	/**
	 * Releases the wifi lock first, then cancels the progress notification and every notification
	 * of this manager, which also removes the result notification from showNotification, and
	 * finally drops the collected data.
	 */
	@Override
	public void onDestroy() {
		// release the wifi lock
		_keepOnStop();

		if (mNotificationHelper != null) {
			mNotificationHelper.completed();
			mNotificationHelper.cancelAll();
			mNotificationHelper = null;
		}

		settings = null;
		out = null;
		listContactID = null;
		photosAdded = null;
		photoPathList = null;
		htContacts = null;
		htContactsDuplicate = null;
		super.onDestroy();
	}

	/**
	 * Acquire a wifi lock while the device is online and currently using
	 * wifi, so the connection is kept during the upload.
	 */
	private void _keepOnStart() {

		// The lock is taken only when online over wifi; on mobile data nothing is held.
		if (Utility.isOnline(mContext)) {
			boolean isOnWifi = Utility.isCurrentlyUsingWifi(mContext);
			if (isOnWifi) {
				if (wifiManager == null) {
					wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				}
				if (wifiManager != null) {
					// Created once and reused until _keepOnStop clears the reference.
					if (_wifiLock == null) {
						_wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
					}
					// Wifi locks are reference counted by default, so acquiring only when not held
					// keeps the count at one, matching the single release in _keepOnStop.
					if (!_wifiLock.isHeld()) {
						_wifiLock.acquire();
					}
				}
			}
		}
	}

	/**
	 * Releases the wifi lock if it is held.
	 */
	private void _keepOnStop() {

		// Releasing only a held lock avoids an exception on an unheld one; clearing both
		// references makes the next _keepOnStart build a new lock.
		if (_wifiLock != null && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
		_wifiLock = null;
		wifiManager = null;
	}

	/**
	 * Decides the outcome string of the whole run: generate the XML and zip, ask the server
	 * whether that hash is already stored, upload if not, and pass the result to handleResult,
	 * except on denied permission.
	 */
	private void startContactHandling() {
		// This local shadows the settings field; handleResult later uses the field set in
		// onHandleIntent.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String scheduleStatus = settings.getString("schedulestatus", "");
		SharedPreferences.Editor editor = settings.edit();
		String strResult = "";

		if (PermissionUtils.hasSelfPermissions(this, contactsPermissions)) {
			strResult = generateContactXmlForUpload();
			// A null result means startGeneratingContactsXml caught an exception; mapping it to
			// "FAIL" gives the user a failure notification.
			if (strResult == null) {
				strResult = "FAIL";
			}
		} else {
			strResult = getResources().getString(R.string.permission_denied);
		}

		// Only a successfully generated file goes to the server, and the wifi lock is taken just
		// before the first request.
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			_keepOnStart();
			// The existence check runs before the cancel check below; the ternary then yields
			// "Upload Cancelled" when cancelled, "FILE ALREADY EXISTS" when the server has the
			// hash, and otherwise the upload result.
			boolean resultcontact = isFileExist();
			strResult = !checkStatus() ?
					resultcontact
							? "FILE ALREADY EXISTS"
							: startContactUpload()
					: "Upload Cancelled";
		} else if(strResult.equalsIgnoreCase(getResources().getString(R.string.permission_denied))) {
			// On denied permission the run sets the contact status flag, drops Contacts from the
			// preference set, clears the progress notification and the in-progress flag, and
			// returns without handleResult, so no summary or next-backup broadcast comes from
			// here.
			boolean isCancelled = true;
			UtilityBackupAll.setContactStatus(isCancelled);
			UtilityBackupAll.removefromPrefSet(this.getApplicationContext(), "Contacts");
			UtilityBackupAll.clearNotification(this.getApplicationContext(), 123456789, "Contacts", 0);

			editor.putBoolean("backupProgressContact", false);
			editor.apply();
			return;
		}
		Log.i("MyContactService" , "----------> strResult: " + strResult + " in Thread: " +
				Thread.currentThread().getName());
		if(strResult != null) {
			// Every other outcome, such as "Address book is empty", "FAIL" or "Upload Cancelled",
			// is reported through handleResult.
			handleResult(strResult);
		}
	}

	/**
	 * Returns "Upload Cancelled" without reading contacts when the flag is already set; otherwise
	 * returns whatever startGeneratingContactsXml returns, including null on an exception.
	 */
	private String  generateContactXmlForUpload() {
		Log.i("MyContactService" , "--------------> in generateContactXmlForUpload() in Thread: " +
				Thread.currentThread().getName());
		String strResult = "";

		if (!checkStatus()) {

			if (settings == null) {
				settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}

			String strcurBk = settings.getString("currentbackup", "");

			if (strcurBk.equalsIgnoreCase("Contacts")) {
				// When reached from onHandleIntent the helper already exists, so the else branch
				// shows a full bar while contacts are read, since no byte count exists yet.
				if (mNotificationHelper == null) {
					mNotificationHelper = new NotificationHelper(mContext);
					mNotificationHelper.createNotification();
				} else {
					mNotificationHelper.totalRequestUpdate();
				}
			}
			strResult = startGeneratingContactsXml();
		} else {
			strResult = "Upload Cancelled";
		}
		return strResult;
	}

	/**
	 * <p>
	 * Asks the server whether the generated contacts xml, identified by its
	 * md5, already exists there.
	 * </p>
	 */
	private boolean isFileExist() {
		Log.i("MyContactService" , "------------------> isFileExist() in Thread: " +
				Thread.currentThread().getName());

		// root and dir are resolved lazily with the same formula in several methods, so all of
		// them agree on dir/contacts.xml and dir/<deviceId>.zip.
		if (root == null)
			root = Environment.getExternalStorageDirectory();

		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data"
					+ File.separator + getApplication().getPackageName() + File.separator + "contact");
		}
		if (!dir.exists())
			dir.mkdirs();

		// A .nomedia file makes the media scanner skip this folder; failing to create it is only
		// logged and does not stop the backup.
		File nomedia = new File(dir, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(strXmlUploadPath == null) {
			// For a device string "M_D" the folder is "/M_D/Contacts/", and requests name the file
			// "/M_D/Contacts/contacts.xml".
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
		}
		String strUsername = ""; // username required to upload xml
		String filehash = ""; // hash key required to upload xml
		String uploadFileRequestUrl = ""; // url to which the xml file is uploaded
		boolean fileExistOnServer = false; // return true for Yes and false for No
		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		strUsername = settings.getString("username", "");
		uploadFileRequestUrl = "https://" + settings.getString("servername", "") + "/evs/uploadFile";
		// The hash was stored by generateXML from contacts.xml, so this check is only meaningful
		// after generation has succeeded.
		filehash = UtilityBackupAll.getHashkeyContact();

		// When cancelled the method returns false without contacting the server.
		if (!checkStatus()) {
			fileExistOnServer = hitServerForFileExistCheck(uploadFileRequestUrl, strXmlUploadPath, filehash, strUsername);

		}

		return fileExistOnServer;
	}

	/**
	 * <p>
	 * Upload the generated zip file.
	 * </p>
	 *
	 * @return returns status of the upload
	 */
	private String startContactUpload() {

		String strResult = "";
		Log.i("MyContactService" , "------------------> startContactUpload() in Thread: " +
				Thread.currentThread().getName());
		// The device id names the zip, matching the file opened in startGeneratingContactsXml.
		String deviceId = Utility.getDeviceID(mContext);

		if (root == null)
			root = Environment.getExternalStorageDirectory();

		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data"
					+ File.separator + getApplication().getPackageName() + File.separator + "contact");
		}
		if (!dir.exists())
			dir.mkdirs();

		File nomedia = new File(dir, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// With device id "d1" the full path is dir/d1.zip and strZipPath, the part after the last
		// separator, is "d1.zip".
		String strZipFilePath = dir + File.separator + deviceId + ".zip";
		String strZipPath = strZipFilePath.substring(strZipFilePath.lastIndexOf(File.separator) + 1);

		if(strXmlUploadPath == null) {
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
		}
		String userName = ""; // username required to upload
		String password = null; // password required to upload
		String pvtKey = ""; // pvtKey to upload
		String pvtKeyEnc = ""; // pvtKeyEnc to upload
		String servername = ""; // servername on which the userName exists
		String uploadServerUrl = ""; // url to upload
		String uploadFilePath = ""; // zip file to upload
		String md5fromXml = ""; // md5 to upload
		String encodedZipPath = ""; // encodedZipPath to upload

		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		userName = settings.getString("username", "");
		servername = settings.getString("servername", "");
		password = settings.getString("password", "");
		pvtKeyEnc = settings.getString("encpassword", "");

		// The stored encrypted key is decrypted only when present; otherwise the empty string is
		// passed on, and uploadToServer then leaves out the pvtkey part.
		if (pvtKeyEnc != null && !pvtKeyEnc.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(mContext, pvtKeyEnc);
		} else {
			pvtKey = pvtKeyEnc;
		}

		uploadServerUrl = "https://" + servername + "/evs/uploadFile";
		uploadFilePath = strZipFilePath;
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run; the encoded name becomes the multipart filename.
			encodedZipPath = URLEncoder.encode(strZipPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// This md5 is of contacts.xml, not of the zip, so the same contact data yields the same
		// hash even if photo bytes differ.
		md5fromXml = UtilityBackupAll.getHashkeyContact();

		// Last cancel check before any bytes are sent.
		if (!checkStatus()) {
			strResult = uploadToServer(uploadServerUrl, strXmlUploadPath, encodedZipPath, userName, password,
					pvtKey, md5fromXml, uploadFilePath);

		} else {
			strResult = "Upload Cancelled";
		}

		return strResult;
	}

	/**
	 * Clears the in-progress flag, shows the outcome, records a summary for logged-in users and,
	 * unless cancelled, closes the progress notification and moves the backup chain on.
	 */
	private void handleResult(String strResult) {
		Log.i("MyContactService" , "------------------> handleResult() in Thread: " +
						Thread.currentThread().getName());
		try {
			// commit writes the flag synchronously, unlike the apply used on the permission path.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("backupProgressContact", false);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The outcome is shown before the login check; for credential errors showNotification
		// calls Utility.deleteAlldata first, and the isLogin check below then decides whether the
		// summary steps run.
		showNotification(strResult);

		boolean isLoginSuccessful = Utility.isLogin(getApplicationContext());
		if (!isLoginSuccessful)
			return;
		if (root == null)
			root = Environment.getExternalStorageDirectory();
		String deviceId = Utility.getDeviceID(mContext);

		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data"
					+ File.separator + getApplication().getPackageName() + File.separator + "contact");
		}
		// Same zip path as startContactUpload, passed on when recording the hash.
		String strZipFilePath = dir + File.separator + deviceId + ".zip";

		if(strXmlUploadPath == null) {
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
		}

		// trim tolerates surrounding whitespace in server text; on success the zip path, remote
		// folder and contacts.xml hash are recorded and an "S" summary is sent.
		if (strResult.trim().equalsIgnoreCase("SUCCESS")) {
			UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strZipFilePath, strXmlUploadPath, UtilityBackupAll.getHashkeyContact());
			Utility.callUploadsummarytask(mContext, "S", "11");
		} else {
			// "FILE ALREADY EXISTS" and an empty address book send no summary; any other result,
			// including "" from a cancelled upload and "FAIL", sends an "F" summary.
			if (strResult.trim().equals("FILE ALREADY EXISTS") || strResult.trim().equalsIgnoreCase("Address book is empty")) { // nothing will happen, if the file already exists
			} else {
				Utility.callUploadsummarytask(mContext, "F", "11");
			}
		}
		// Unless cancelled, the progress notification is removed and "SUCCESS" is broadcast
		// whatever strResult was, so sendBroadcastForProgress starts the next backup after
		// failures too.
		if (!checkStatus()) {
			if (settings == null) {
				settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			String strcurBk = settings.getString("currentbackup", "");
			if (strcurBk.equalsIgnoreCase("Contacts")) {
				if (mNotificationHelper != null) {
					mNotificationHelper.completed();
					mNotificationHelper = null;
				}
				sendBroadcastForProgress(0, "SUCCESS");
			}
		}
	}

	/**
	 * <p>
	 * Upload the generated zip to the server as a multipart request.
	 * </p>
	 *
	 * @param uploadServerUrl      server url to push to
	 * @param strXmlUploadPathIn	remote folder of the contacts backup
	 * @param uploadFileName       file name sent for the zip
	 * @param strUserName          username which is uploading the file
	 * @param strPassword          password of the uploader
	 * @param strPvtKey            pvtkey of the uploader
	 * @param filehash             md5 of the file to be pushed
	 * @param uploadFilePath       local path
	 * @return the parsed server response, or an empty string if cancelled during upload
	 */
	public String uploadToServer(String uploadServerUrl, String strXmlUploadPathIn, String uploadFileName,
								 String strUserName, String strPassword, String strPvtKey, String filehash, String uploadFilePath) {

		String responsefromserver = "";
		String xmlresponse = "";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary must match the one in the Content-Type header; each part is "--AaB03x",
		// CRLF, its headers, a blank line, the value and a CRLF.
		String boundary = "AaB03x";
		// The zip is streamed in 8 KB chunks.
		int BUFFER_SIZE = 1024 * 8;
		InputStream is = null;
		FileInputStream is2 = null;
		HttpsURLConnection uploadServerConn = null;
		// Becomes true when the cancellation flag is seen during streaming; it then skips the rest
		// of the body and the response.
		boolean stop = false;

		try {
			uploadServerConn = (HttpsURLConnection) new URL(uploadServerUrl).openConnection();
			uploadServerConn.setDoOutput(true);
			uploadServerConn.setDoInput(true);
			uploadServerConn.setAllowUserInteraction(false);
			uploadServerConn.setRequestMethod("POST");
			uploadServerConn.setUseCaches(false);
			// The custom headers repeat the ones of the existence check, so both requests describe
			// the same remote file and hash.
			uploadServerConn.setRequestProperty("Content-Type",
					"multipart/form-data; charset=UTF-8; boundary=AaB03x");
			uploadServerConn.setRequestProperty("Camera_upload", "Yes");
			uploadServerConn.setRequestProperty("File_path", strXmlUploadPathIn + "contacts.xml");
			uploadServerConn.setRequestProperty("Photo_MD5", filehash);
			uploadServerConn.setRequestProperty("User", strUserName);

			// The body is written straight to the connection's stream as it is produced.
			DataOutputStream wr = new DataOutputStream(uploadServerConn.getOutputStream());
			wr.writeBytes(twoHyphens + boundary + lineEnd);
			wr.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd);
			// writeBytes keeps only the low eight bits of each char, while the password and later
			// values are encoded as UTF-8 bytes.
			wr.writeBytes(strUserName);
			wr.writeBytes(lineEnd);

			wr.writeBytes(twoHyphens + boundary + lineEnd);
			wr.writeBytes("Content-Disposition: form-data; name=\"pwd\"" + lineEnd + lineEnd);
			wr.write(strPassword.getBytes("UTF-8"));
			wr.writeBytes(lineEnd);

			// The pvtkey part is sent only for a non-empty key.
			if (strPvtKey != null && !strPvtKey.equalsIgnoreCase("")) {
				wr.writeBytes(twoHyphens + boundary + lineEnd);
				wr.writeBytes("Content-Disposition: form-data; name=\"pvtkey\"" + lineEnd + lineEnd);
				wr.write(strPvtKey.getBytes("UTF-8"));
				wr.writeBytes(lineEnd);
			}
			wr.writeBytes(twoHyphens + boundary + lineEnd);
			wr.writeBytes("Content-Disposition: form-data; name=\"p\"" + lineEnd + lineEnd);
			wr.write(strXmlUploadPathIn.getBytes("UTF-8"));
			wr.writeBytes(lineEnd);

			wr.writeBytes(twoHyphens + boundary + lineEnd);
			wr.writeBytes("Content-Disposition: form-data; name=\"iscontacts\"" + lineEnd + lineEnd);
			wr.write("yes".getBytes("UTF-8"));
			wr.writeBytes(lineEnd);

			wr.writeBytes(twoHyphens + boundary + lineEnd);
			wr.writeBytes("Content-Disposition: form-data; name=\"Camera_upload\"" + lineEnd + lineEnd);
			wr.write("Yes".getBytes("UTF-8"));
			wr.writeBytes(lineEnd);

			wr.writeBytes(twoHyphens + boundary + lineEnd);
			wr.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd);
			wr.write(filehash.getBytes("UTF-8"));
			wr.writeBytes(lineEnd);

			wr.writeBytes(twoHyphens + boundary + lineEnd);
			// The file part is named "definition" and carries the URL-encoded zip name; its
			// Content-Type is guessed from the name's extension.
			wr.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=\""
					+ uploadFileName + "\"" + lineEnd).getBytes("UTF-8"));
			wr.write(("Content-Type:" + URLConnection.guessContentTypeFromName(uploadFileName)
					+ lineEnd + lineEnd).getBytes("UTF-8"));

			File file = new File(uploadFilePath);
			is2 = new FileInputStream(file);

			byte bytes[] = new byte[BUFFER_SIZE];
			// Progress is measured against the file size read here.
			contentLength = file.length();
			int counter = 0;
			long total = 0;
			// The cancel check runs before each write, so cancelling stops at a chunk boundary. A
			// 20000-byte zip is sent as 8192, 8192 and 3616 bytes, with totals giving 40, 81 and
			// 100 percent.
			while ((counter = is2.read(bytes)) >= 0) {
				stop = checkStatus();
				if (stop) {
					break;
				}
				wr.write(bytes, 0, counter);
				total += counter;
				publishProgress(total);
			}
			// On cancel no closing boundary is written and no response is read; the finally block
			// still disconnects.
			if (!stop) {
				// The final delimiter "--AaB03x--" closes the multipart body.
				wr.writeBytes(lineEnd + lineEnd);
				wr.writeBytes(twoHyphens + boundary + twoHyphens);
				wr.flush();
				wr.close();

				is = uploadServerConn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuffer response = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line);
				}

				responsefromserver = response.toString();
				is.close();
				response = null;
				rd = null;
			}

			file = null;
			wr = null;

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// The file stream, response stream and connection are closed on every path, including
			// after an exception.
			if (is2 != null) {
				try {
					is2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (is != null) {
					is.close();
				}
				if (uploadServerConn != null) {
					uploadServerConn.disconnect();
					uploadServerConn = null;
				}
				is = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (stop) {
			return "";
		}

		// getResponse gives the status text and getErrorMessage the detail that accompanies an
		// "ERROR" status.
		XMLParser xmlparser = new XMLParser(8, mContext);
		xmlparser.parseDocument(responsefromserver);
		xmlresponse = xmlparser.getResponse();
		String errorMessage = xmlparser.getErrorMessage();
		xmlparser = null;

		// An empty status becomes "fail", which showNotification treats like "FAIL" because it
		// ignores case; "ERROR" is replaced by the error text so messages such as "AUTHENTICATION
		// FAILED" can be matched; any other status, for example "SUCCESS", is returned unchanged.
		if (xmlresponse.trim().equals(""))
			xmlresponse = "fail";
		else if (xmlresponse.trim().equalsIgnoreCase("ERROR"))
			xmlresponse = errorMessage;

		return xmlresponse;

	}

	/**
	 * Errors from the notification are swallowed so a progress update cannot abort the upload;
	 * without a helper nothing happens.
	 */
	private void publishProgress(Long total) {
		try {
			if (mNotificationHelper != null) {
				mNotificationHelper.progressUpdate(total, contentLength);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Sends a POST carrying only the custom headers, with 60-second connect and read timeouts, and
	 * returns true only when the parsed error message contains "FILE ALREADY EXISTS". A network
	 * failure turns the response into "fail", so the result is false and an upload is attempted.
	 */
	private boolean hitServerForFileExistCheck(String uploadServerUrl, String strXmlUploadPathIn, String filehash, String strUsername) {

		InputStream is = null;
		if (mContext == null)
			mContext = getApplicationContext();

		boolean fileExistOnServer = false;
		String responsefromserver = "";

		try {
			HttpsURLConnection uploadServerConn = (HttpsURLConnection) (new URL(uploadServerUrl).openConnection());
			uploadServerConn.setRequestMethod("POST");

			uploadServerConn.setReadTimeout(60 * 1000);
			uploadServerConn.setConnectTimeout(60 * 1000);

			// configure connection for input and output
			uploadServerConn.setDoInput(true);
			uploadServerConn.setDoOutput(true);

			// custom request headers
			uploadServerConn.setRequestProperty("Camera_upload", "Yes");
			uploadServerConn.setRequestProperty("File_path", strXmlUploadPathIn + "contacts.xml");
			uploadServerConn.setRequestProperty("Photo_MD5", filehash);
			uploadServerConn.setRequestProperty("User", strUsername);

			is = uploadServerConn.getInputStream();
			if (is != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(is));
				StringBuffer response = new StringBuffer();
				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line);
				}
				responsefromserver = response.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			responsefromserver = "fail";
		} finally {
			try {
				if (is != null) {
					is.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		XMLParser xmlparser = new XMLParser(8, mContext);
		xmlparser.parseDocument(responsefromserver);
		String errorMessage = xmlparser.getErrorMessage();
		xmlparser = null;

		fileExistOnServer = errorMessage.trim().contains("FILE ALREADY EXISTS");

		return fileExistOnServer;

	}



	private String startGeneratingContactsXml() {
		// Returned when there are no raw contacts or no data rows.
		String status = "Address book is empty";
		try {
			Log.i("MyContactService" , "--------------> in startGeneratingContactsXml() in Thread: " +
					Thread.currentThread().getName());

			// A new list for each run; generateXML adds contacts.xml to it.
			photoPathList = new ArrayList<String>();
			Uri rawUri = ContactsContract.RawContacts.CONTENT_URI;
			String rawContactId = ContactsContract.RawContacts._ID;

			String rawContactContactId = ContactsContract.RawContacts.CONTACT_ID;
			String rawProjection[] = { rawContactId, rawContactContactId };

			ContentResolver cr = mContext.getContentResolver();
			// Only raw contacts not marked deleted are kept; column 0 is the raw _ID and column 1
			// the aggregate CONTACT_ID.
			Cursor cur = cr
					.query(rawUri, rawProjection, "deleted=0", null, null);

			htContacts = new Hashtable<String, ContactDetails>();
			htContactsDuplicate = new Hashtable<String, String>();

			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					if (checkStatus()) {
						break;
					}
					ContactDetails raw = new ContactDetails();
					raw.setID(cur.getString(0));
					raw.setContactID(cur.getString(1));
					raw.setDuplicate(false);
					// Each raw contact gets its own entry, so an aggregated contact made of
					// several raw contacts starts with several entries.
					htContacts.put(cur.getString(0), raw);
				} while (cur.moveToNext());
				cur.close();

				// Checking between phases lets a cancel stop the run before the larger data query.
				if (checkStatus()) {
					return "Upload Cancelled";
				}
			} else if (cur != null) {
				cur.close();
			}

			Log.i("MyContactService" , "------------------> htContacts: " + htContacts.size() +
					" in Thread: " + Thread.currentThread().getName());
			if (htContacts != null && htContacts.size() > 0) {
				Uri groupUri = ContactsContract.Data.CONTENT_URI;
				String columnId = ContactsContract.Data._ID;
				String columnRawcontactId = ContactsContract.Data.RAW_CONTACT_ID;
				String columnMimetype = ContactsContract.Data.MIMETYPE;
				String columnData_1 = ContactsContract.Data.DATA1;
				String columnData_2 = ContactsContract.Data.DATA2;
				String columnData_3 = ContactsContract.Data.DATA3;
				String columnData_4 = ContactsContract.Data.DATA4;
				String columnData_5 = ContactsContract.Data.DATA5;
				String columnData_6 = ContactsContract.Data.DATA6;
				String columnData_7 = ContactsContract.Data.DATA7;
				String columnData_8 = ContactsContract.Data.DATA8;
				String columnData_9 = ContactsContract.Data.DATA9;
				String columnData_10 = ContactsContract.Data.DATA10;
				String columnData_11 = ContactsContract.Data.DATA11;
				String columnData_12 = ContactsContract.Data.DATA12;
				String columnData_13 = ContactsContract.Data.DATA13;
				String columnData_14 = ContactsContract.Data.DATA14;
				String columnData_15 = ContactsContract.Data.DATA15;
				String columnPhotoId = ContactsContract.Data.PHOTO_ID;

				// getContactDetails and the row handlers read columns 0, 1 and 2 by position (data
				// row _ID, RAW_CONTACT_ID, MIMETYPE), so those three must stay first; the rest are
				// looked up by name.
				String dataProjecttion[] = new String[] { columnId, columnRawcontactId, columnMimetype, columnData_1, columnData_2,
						columnData_3, columnData_4, columnData_5, columnData_6, columnData_7,
						columnData_8, columnData_9, columnData_10, columnData_11, columnData_12, columnData_13, columnData_14, columnData_15,
						columnPhotoId};

				// Case-insensitive display-name order fixes the order of listContactID and so of
				// the XML; among raw contacts with the same display name it decides which one
				// getName keeps.
				String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC";

				// All data rows are read with no selection, including rows of raw contacts that
				// are not in htContacts.
				Cursor dataCursor = cr.query(groupUri, dataProjecttion, null, null, sortOrder);

				if (dataCursor != null && dataCursor.getCount() > 0) {

					try {
						// The zip must be open before rows are read, because add2zip writes each
						// photo into it while getContactDetails walks the cursor.
						if (out == null) {
							String deviceid = Utility.getDeviceID(mContext);
							if (root == null)
								root = Environment.getExternalStorageDirectory();

							if (dir == null) {
								dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getApplication()
										.getPackageName() + File.separator + "contact");
							}
							if (!dir.exists())
								dir.mkdirs();

							String path = dir + File.separator + deviceid + ".zip";
							FileOutputStream fos = new FileOutputStream(path);
							out = new ZipOutputStream(new BufferedOutputStream(fos));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (checkStatus()) {
						dataCursor.close();
						closeZip();
						return "Upload Cancelled";
					}

					// Fills htContacts and listContactID and writes photos into the zip.
					getContactDetails(dataCursor);
					dataCursor.close();
					if (checkStatus()) {
						closeZip();
						return "Upload Cancelled";
					}
					// generateXML returns "SUCCESS", "FAIL", or "" when no contact was listed or
					// the loop stopped early.
					status = generateXML();

					try {
						if (!checkStatus()) {
							// contacts.xml is added after all photo entries; closing the stream
							// then writes the zip's central directory, which the uploaded file
							// needs.
							zipFile(photoPathList);
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							if (status.trim().equalsIgnoreCase("SUCCESS")) {
								status = "SUCCESS";
							}
						} else {
							closeZip();
							return "Upload Cancelled";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Raw contacts exist but no data rows were returned, so the empty-book status
					// is returned.
					if (dataCursor != null) {
						dataCursor.close();
					}

					try {

						settings.edit().putBoolean("backupProgressContact", false);

					} catch (Exception e) {
						e.printStackTrace();
					}

					return status;
				}
			} else {

				try {
					settings.edit().putBoolean("backupProgressContact", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// Any exception turns into null, which startContactHandling maps to "FAIL".
			e.printStackTrace();
			return null;
		}
		return status;
	}

	/**
	 * Closing and nulling out lets the next run open a fresh zip.
	 */
	private void closeZip() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}
	}

	private void getContactDetails(Cursor cursor) {
		Log.i("MyContactService" , "--------------> in getContactDetails() in Thread: " +
				Thread.currentThread().getName());
		// A new list per call; getName may remove ids from it while rows are still being read.
		listContactID = new ArrayList<String>();
		String contactid = "";
		String columnMimetype = "";

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			// Rows are visited by index with moveToPosition; the loop ends early on cancellation
			// or at the last row.
			for (int i = 0; i < count; i++) {
				if (checkStatus()) {
					return;
				}
				try {
					cursor.moveToPosition(i);
				} catch (Exception e) {
					continue;
				}
				try {
					// Column 1 is RAW_CONTACT_ID, so contactid here is a raw contact id; each id
					// is listed once, at its first row.
					contactid = cursor.getString(1);
					// Rows of raw contacts missing from htContacts, whether deleted or removed as
					// duplicates, are not listed; their handlers get null from htContacts and the
					// empty catch drops the row.
					if (htContacts.containsKey(contactid)) {
						if (!listContactID.contains(contactid)) {
							listContactID.add(contactid);
						}
					}
					columnMimetype = cursor.getString(2);
				} catch (Exception e) {
				}

				// Each supported mimetype is stored by its own handler; rows of other kinds, such
				// as group membership, are ignored.
				if (columnMimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					try {
						getName(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
					try {
						getPhone(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
					try {
						getEmail(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
					try {
						getIM(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
					try {
						getNickName(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
					try {
						getNote(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
					try {
						getOrganization(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
					try {
						getPostalDetails(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
					try {
						getWebsites(contactid, cursor);
					} catch (Exception e) {
					}
				} else if (columnMimetype.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
					try {
						getContactPhoto(contactid, cursor);
					} catch (Exception e) {
					}
				}

				if (cursor.isLast()) {
					return;
				}
			}
		}
	}

	/**
	 * Writes one contactr element per listed raw contact to dir/contacts.xml, then stores its md5
	 * for the existence check and the upload.
	 */
	private String generateXML() {
		Log.i("MyContactService" , "--------------> in generateXML() in Thread: " +
				Thread.currentThread().getName());
		String status = "";
		if (root == null)
			root = Environment.getExternalStorageDirectory();
		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data"
					+ File.separator + getApplication().getPackageName() + File.separator + "contact");
		}

		if (!dir.exists())
			dir.mkdirs();

		// FileWriter truncates, so each run replaces the previous contacts.xml.
		String path = dir + File.separator + "contacts.xml";

		BufferedWriter output;
		try {
			// A file that cannot be opened fails the run with "FAIL".
			output = new BufferedWriter(new FileWriter(path));
		} catch (IOException e) {
			status = "FAIL";
			return status;
		}

		if (htContacts != null && htContacts.size() > 0) {
			if (listContactID != null && listContactID.size() > 0) {
				htContacts.keySet().iterator();
				try {
					StringBuilder dataXML = new StringBuilder();

					int count = listContactID.size();
					status = "";

					// Contacts are written in listContactID order, which is display-name order.
					for (int i = 0; i < count; i++) {
						if (checkStatus()) {
							break;
						}
						String contactID = listContactID.get(i);
						// The header is written with the first contact and the closing tag after
						// the last, so an empty list leaves an empty file and a cancel leaves an
						// unterminated one with status "".
						if (i == 0) {
							output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contacts>\n");
						}
						ContactDetails details = htContacts.get(contactID);
						dataXML.append("<contactr>\n");

						// idstring holds the raw contact id and contactid the aggregate id.
						appendXML("idstring", details.getID(), null, dataXML);
						appendXML("contactid", details.getContactID(), null, dataXML);
						// The only setDuplicate call in this class passes false, so this element
						// is "0" for every contact.
						if (details.isDuplicate()) {
							appendXML("duplicate", "1", null, dataXML);
						} else {
							appendXML("duplicate", "0", null, dataXML);
						}
						// Sections are appended in this fixed order inside each contactr element.
						getName(details, dataXML);
						getPhone(details, dataXML);
						getEmail(details, dataXML);
						getIM(details, dataXML);
						getNickName(details, dataXML);
						getNote(details, dataXML);
						getOrganization(details, dataXML);
						getPostalDetails(details, dataXML);
						getWebsites(details, dataXML);
						getPhotoDetails(details, dataXML);

						dataXML.append("</contactr>\n");
						// Each contact is flushed to the writer and the builder cleared, so memory
						// holds one contact's XML at a time.
						output.write(dataXML.toString());
						dataXML.delete(0, dataXML.length());
						// After the last contact the file is closed before hashing; its path is
						// queued for the zip and its md5 stored through sethashkeyContact, and a
						// null md5 makes the status "FAIL".
						if (i == (count - 1)) {

							output.write("</contacts>\n");
							output.flush();
							output.close();
							photoPathList.add(path);

							String currentFilehash = "";
							currentFilehash = Utility.getMd5FromFile(path);

							if (currentFilehash != null) {
								UtilityBackupAll.sethashkeyContact(currentFilehash);
								status = "SUCCESS";
							} else {
								status = "FAIL";
							}
						}
					}

					dataXML = null;
				} catch (IOException e) {
					status = "FAIL";
				}
			}
		}
		// Closing again after the close in the loop has no effect on a BufferedWriter; this close
		// covers the paths that never reached the last contact.
		try {
			output.close();
		} catch (IOException e) {
		}
		output = null;

		return status;
	}

	/**
	 * add the given files (the contacts xml) to the zip
	 */
	private void zipFile(ArrayList<String> photoPathList) {
		// Adds each readable file under its last path segment, so ".../contact/contacts.xml"
		// becomes the entry "contacts.xml"; a missing or unreadable file is skipped and a failing
		// file is logged without stopping the loop.
		Log.i("MyContactService" , "--------------> in zipPhoto() in Thread: " +
				Thread.currentThread().getName());
		if (photoPathList != null && photoPathList.size() > 0) {
			int BUFFER = 2048;
			byte data[] = new byte[BUFFER];
			for (int i = 0; i < photoPathList.size(); i++) {
				boolean stop = checkStatus();
				if (stop)
					break;
				try {
					File photoFile = new File(photoPathList.get(i));
					if (photoFile.exists() && photoFile.canRead()) {
						FileInputStream fi = new FileInputStream(photoPathList.get(i));
						BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
						ZipEntry entry = new ZipEntry(photoPathList.get(i).substring(photoPathList.get(i).lastIndexOf("/") + 1));
						out.putNextEntry(entry);
						for (int count = 0; (count = origin.read(data, 0, BUFFER)) != -1; ) {
							out.write(data, 0, count);
						}
						out.closeEntry();
						fi.close();
						origin.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void showNotification(String strStatus) {
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence ticker = null;
		CharSequence contentText = null;
		CharSequence totalText = null;

		// SUCCESS, FILE ALREADY EXISTS and FAIL fall through to a result notification; the other
		// recognised statuses show a toast or refresh the server address and return early.
		if (strStatus.equalsIgnoreCase("SUCCESS")) {
			ticker = "Backed up";
			totalText = "Backed up Contact(s)";
		} else if (strStatus.equalsIgnoreCase("FILE ALREADY EXISTS")) {
			ticker = "Backup up-to-date";
			totalText = "Contact(s) backup are up-to-date";
		} else if (strStatus.equalsIgnoreCase("Upload Cancelled")) {
			// Toasts need a looper thread, so they are posted through mHandler to the main thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MyContactService.this.mContext, "Contacts backup cancelled",
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strStatus.equalsIgnoreCase("Address book is empty")) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MyContactService.this.mContext, R.string.ERROR_ADDR_EMPTY, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strStatus.equalsIgnoreCase("FAIL")) {
			ticker = "Backup failed";
			totalText = "Contact(s) backup failed";
		} else if (strStatus.equalsIgnoreCase("invalid username or password") || strStatus.equalsIgnoreCase("INVALID PASSWORD")) {

			// Both invalid-password texts wipe the stored data through Utility.deleteAlldata
			// before the toast is shown.
			Utility.deleteAlldata(getApplicationContext());
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if(strStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
			if (settings == null) {
				settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			String strUserName = settings.getString("username", "");
			String strPassword = settings.getString("password", "");
			HttpUtils.getServerAddress(strUserName, strPassword, getApplicationContext());

			return;
		} else if (strStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getApplicationContext());
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strStatus.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(getApplicationContext());

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.account_not_yet_configured, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strStatus.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getApplicationContext());
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
				}
			});

			return;
		} else if (strStatus.indexOf("Your account is temporarily unavailable") != -1) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else {
			return;
		}
		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		String scheduleStatus = settings.getString("schedulestatus", "");
		// Only for a scheduled run with the per-user boolean "0" set, the short ticker plus the
		// current time in "MMM dd, yyyy, hh:mm aa" form is saved as the schedule status.
		if (scheduleStatus.equalsIgnoreCase("started")) {
			SharedPreferences settingsnew = getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
			String curBkTab = settings.getString("currentbackup", "");
			if (settingsnew.getBoolean("0", false)) {
				String lastbackupdate = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa").format(new Date());
				UtilityBackupAll.setScheduleContactStatus(ticker + " (" + lastbackupdate + ")");
			}
		}
		long when = System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,"435263");
		builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		builder.setContentTitle("IBackup");
		// The ticker is replaced by the longer text only after the schedule status was saved with
		// the short one.
		contentText = totalText; 				// notification text
		ticker = totalText; 					//ticker text
		builder.setContentText(contentText);
		builder.setTicker(ticker);
		builder.setWhen(when);
		builder.setOnlyAlertOnce(true);
		builder.setAutoCancel(true);

		// pending Intent
		Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
		// Tapping the notification opens BackupallActivtiy; FLAG_UPDATE_CURRENT reuses an existing
		// matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		// On Android 8 and later a notification is shown only on an existing channel, so the
		// channel is ensured before notify.
		Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
		if (mNotificationManager != null)
			mNotificationManager.notify(12345678, builder.build());
	}

	/**
	 * Writes one imageindex per stored photo row, or a single "noimage" when there are none. A
	 * name like "<id>.png" is used only when it is in photosAdded, because add2zip returns the
	 * name even when writing failed.
	 */
	private void getPhotoDetails(ContactDetails details, StringBuilder dataXML) {
		if (details.getPhoto() != null && details.getPhoto().size() > 0) {
			ArrayList<PhotoDetails> listPhoto = details.getPhoto();
			int count = listPhoto.size();
			for (int i = 0; i < count; i++) {
				PhotoDetails photoDetails = listPhoto.get(i);
				if (photoDetails != null) {
					String photoid = photoDetails.getPhotoName();
					String photopath = photoDetails.getPhotoPath();
					if (photopath == null || photopath.trim().equalsIgnoreCase("")) {
						appendXML("imageindex", "noimage", null, dataXML);
					} else {
						if (photosAdded.contains(photoid + ".png")) {
							appendXML("imageindex", photoid + ".png", null, dataXML);
						} else {
							appendXML("imageindex", "noimage", null, dataXML);
						}
					}
				} else {
					appendXML("imageindex", "noimage", null, dataXML);
				}
			}
		} else {
			appendXML("imageindex", "noimage", null, dataXML);
		}
	}

	/**
	 * Column 1 is the raw contact id and becomes the photo name, so the zip entry is
	 * "<rawId>.png"; a row with no blob keeps an empty path and is written as "noimage".
	 */
	private void getContactPhoto(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<PhotoDetails> listPhoto = null;

		if (details.getPhoto() != null)
			listPhoto = details.getPhoto();
		else
			listPhoto = new ArrayList<PhotoDetails>();

		PhotoDetails photoDetails = new PhotoDetails();

		String photoDataID = cursor.getString(0);

		String photoid = cursor.getString(1);
		photoDetails.setPhotoDataID(photoDataID);
		photoDetails.setPhotoName(photoid);

		String path = "";
		String photoPk = ContactsContract.CommonDataKinds.Photo.PHOTO;
		Uri photoUri = getPhotoUri(Long.parseLong(photoid));

		// Photo.PHOTO is the DATA15 column included in the projection.
		byte[] photobyte = cursor.getBlob(cursor.getColumnIndex(photoPk));

		if (photobyte != null) {
			path = add2zip(photobyte, photoid + ".png");
		}
		photobyte = null;
		photoUri = null;
		photoPk = null;
		photoDetails.setPhotoPath(path);

		listPhoto.add(photoDetails);
		details.setPhoto(listPhoto);
	}

	/**
	 * @param contactId The contact's {@link ContactsContract.Contacts#_ID} value.
	 * @return A content URI that can be used to retrieve the photo.
	 */
	private Uri getPhotoUri(long contactId) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

	}

	/**
	 * add photo in bytes to zip file; the entry name is returned even if adding fails
	 */
	private String add2zip(byte[] photobyte, String photoid) {
		boolean photoZip = true;
		try {
			if (photobyte != null) { // convert to computable bitmap
				Bitmap selectedImage = BitmapFactory.decodeByteArray(photobyte, 0, photobyte.length);

				ZipEntry photoEntry = new ZipEntry(photoid);  // photoId for the Contact
				// Writes into the shared zip, so out must already be open; photo entries come
				// before contacts.xml.
				out.putNextEntry(photoEntry);
				selectedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.closeEntry();
				// Recording the name here is what lets getPhotoDetails reference the image.
				photosAdded.add(photoid);
				selectedImage = null;
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (photoZip) {
			return photoid;
		} else {
			return "";
		}
	}

	/**
	 * Stores the URL from data1 with a numeric type code; the XML writer maps the code back to a
	 * label, and unknown types become "7", written as "other url".
	 */
	private void getWebsites(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<WebsiteDetails> listWebsites = null;

		if (details.getWebsite() != null)
			listWebsites = details.getWebsite();
		else
			listWebsites = new ArrayList<WebsiteDetails>();

		WebsiteDetails websiteDetails = new WebsiteDetails();

		String id = cursor.getString(0);
		websiteDetails.setWebsiteDataID(id);

		int typecatarg = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

		String website = cursor.getString(cursor.getColumnIndex("data1"));

		websiteDetails.setWebsite(website);
		switch (typecatarg) {
			case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
				websiteDetails.setType("2");
				break;

			case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
				websiteDetails.setType("6");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
				websiteDetails.setType("1");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
				websiteDetails.setType("4");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
				websiteDetails.setType("7");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
				websiteDetails.setType("5");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
				websiteDetails.setType("3");
				break;
			default:
				websiteDetails.setType("7");
				break;
		}
		listWebsites.add(websiteDetails);
		details.setWebsite(listWebsites);
	}

	/**
	 * Writes one urlr element per website, with the data row id as attribute and a null code
	 * written as "other url".
	 */
	private void getWebsites(ContactDetails details, StringBuilder dataXML) {
		if (details.getWebsite() != null && details.getWebsite().size() > 0) {
			ArrayList<WebsiteDetails> listWebsite = details.getWebsite();
			int count = listWebsite.size();
			for (int i = 0; i < count; i++) {
				WebsiteDetails websiteDetails = listWebsite.get(i);
				if (websiteDetails != null) {
					appendStartTag("urlr", websiteDetails.getWebsiteDataID(), dataXML);
					appendXML("urlstring", websiteDetails.getWebsite(), null, dataXML);
					if (websiteDetails.getType() != null) {
						if (websiteDetails.getType().equals("2")) { // blog web
							appendXML("urlcategory", "blogurl", null, dataXML);
						} else if (websiteDetails.getType().equals("6")) { // ftp web
							appendXML("urlcategory", "ftpurl", null, dataXML);
						} else if (websiteDetails.getType().equals("4")) { // home web
							appendXML("urlcategory", "home url", null, dataXML);
						} else if (websiteDetails.getType().equals("1")) { // homepage web
							appendXML("urlcategory", "home page url", null, dataXML);
						} else if (websiteDetails.getType().equals("7")) { // other web
							appendXML("urlcategory", "other url", null, dataXML);
						} else if (websiteDetails.getType().equals("3")) { // profile web
							appendXML("urlcategory", "profileurl", null, dataXML);
						} else if (websiteDetails.getType().equals("5")) { // work web
							appendXML("urlcategory", "work url", null, dataXML);
						}
					} else {
						appendXML("urlcategory", "other url", null, dataXML);
					}
					appendEndTag("urlr", dataXML);
				}
			}
		}
	}

	/**
	 * Reads the address columns and maps the type to a code; a custom label, defaulting to
	 * "Custom" when empty, is stored only for TYPE_CUSTOM.
	 */
	private void getPostalDetails(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<AddressDetails> listAddress = null;

		if (details.getAddress() != null)
			listAddress = details.getAddress();
		else
			listAddress = new ArrayList<AddressDetails>();

		AddressDetails addressDetails = new AddressDetails();
		String addressDataID = cursor.getString(0);

		addressDetails.setAddressDataID(addressDataID);
		int typeCat = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)); // data2

		String ciyt = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)); // data7
		addressDetails.setCity(ciyt);

		String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)); // data10
		addressDetails.setCountry(country);

		String formattedaddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)); // data1
		addressDetails.setFormattedaddress(formattedaddress);

		String neibourhood = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD)); // data6
		addressDetails.setNeighbourhood(neibourhood);

		String pobox = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX)); // data5
		addressDetails.setPobox(pobox);

		String postcode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)); // data9
		addressDetails.setPostcode(postcode);

		String region = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)); // data8
		addressDetails.setRegion(region);

		String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)); // data4
		addressDetails.setStreet(street);

		if (typeCat == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
			String customlabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
			if (customlabel == null) {
				customlabel = "Custom";
			}
			addressDetails.setCustomlabel(customlabel);
		}
		// Types other than home, other, work and custom leave the code null, and the writer then
		// skips the whole address.
		switch (typeCat) {
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
				addressDetails.setType("1");
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
				addressDetails.setType("3");
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
				addressDetails.setType("2");
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM: // 0
				addressDetails.setType("0");
				break;
		}

		listAddress.add(addressDetails);
		details.setAddress(listAddress);
	}

	/**
	 * Each address with a type code becomes an addressr element; customaddress appears only when a
	 * custom label was stored, because appendXML drops null values.
	 */
	private void getPostalDetails(ContactDetails details, StringBuilder dataXML) {
		if (details.getAddress() != null && details.getAddress().size() > 0) {
			ArrayList<AddressDetails> listAddress = details.getAddress();
			int count = listAddress.size();
			for (int i = 0; i < count; i++) {
				AddressDetails addressDetails = listAddress.get(i);
				if (addressDetails != null && addressDetails.getType() != null) {
					appendStartTag("addressr", addressDetails.getAddressDataID(), dataXML);
					appendXML("city", addressDetails.getCity(), null, dataXML);
					appendXML("country", addressDetails.getCountry(), null, dataXML);
					appendXML("formattedaddress", addressDetails.getFormattedaddress(), null, dataXML);
					appendXML("neighbourhood", addressDetails.getNeighbourhood(), null, dataXML);
					appendXML("countrycode", addressDetails.getPobox(), null, dataXML);
					appendXML("zip", addressDetails.getPostcode(), null, dataXML);
					appendXML("region", addressDetails.getRegion(), null, dataXML);
					appendXML("street", addressDetails.getStreet(), null, dataXML);
					if (addressDetails.getType().equals("1")) {
						appendXML("category", "home", null, dataXML);
					} else if (addressDetails.getType().equals("3")) {
						appendXML("category", "other", null, dataXML);
					} else if (addressDetails.getType().equals("2")) {
						appendXML("category", "work", null, dataXML);
					} else if (addressDetails.getType().equals("0")) {
						appendXML("category", addressDetails.getCustomlabel(), null, dataXML);
					}
					appendXML("customaddress", addressDetails.getCustomlabel(), null, dataXML);
					appendEndTag("addressr", dataXML);
				}
			}
		}
	}

	/**
	 * The type is stored as a word, "Work", "Other" or "Custom", and written directly as
	 * companytype; other types leave it null and the organization is skipped when writing.
	 */
	private void getOrganization(String contactID, Cursor cursor) {

		ContactDetails details = htContacts.get(contactID);
		ArrayList<OrganizationDetails> listOrganization = null;

		if (details.getOrganization() != null)
			listOrganization = details.getOrganization();
		else
			listOrganization = new ArrayList<OrganizationDetails>();

		OrganizationDetails organizationDetails = new OrganizationDetails();
		String orgDataID = cursor.getString(0);

		organizationDetails.setOrgDataID(orgDataID);
		/*
		 * Retrieve Organization details from the database
		 */
		int typeCat = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE)); // data2

		String company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)); // data1
		organizationDetails.setCompany(company);

		String department = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)); // data5
		organizationDetails.setDepartment(department);

		String jobdesc = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION)); // data6
		organizationDetails.setJobdesc(jobdesc);

		String location = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION)); // data9
		organizationDetails.setLocation(location);

		String phoneticname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME)); // data8
		organizationDetails.setPhoneticname(phoneticname);

		String symbol = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.SYMBOL)); // data7
		organizationDetails.setSymbol(symbol);

		String title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)); // data4
		organizationDetails.setTitle(title);

		if (typeCat == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
			String customlabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.LABEL)); // data3
			if (customlabel == null) {

				customlabel = "Custom";
			}
			organizationDetails.setCustomlabel(customlabel);
		}

		switch (typeCat) {
			case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
				organizationDetails.setType("Work");
				break;
			case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
				organizationDetails.setType("Other");
				break;
			case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
				organizationDetails.setType("Custom");
				break;
		}

		listOrganization.add(organizationDetails);
		details.setOrganization(listOrganization);
	}

	/**
	 * Writes one organization element per entry that has a type, with the data row id as
	 * attribute.
	 */
	private void getOrganization(ContactDetails details, StringBuilder dataXML) {
		if (details.getOrganization() != null && details.getOrganization().size() > 0) {
			ArrayList<OrganizationDetails> listOrganization = details.getOrganization();
			int count = listOrganization.size();
			for (int i = 0; i < count; i++) {
				OrganizationDetails organizationDetails = listOrganization.get(i);
				if (organizationDetails != null && organizationDetails.getType() != null) {
					appendStartTag("organization", organizationDetails.getOrgDataID(), dataXML);
					appendXML("companyname", organizationDetails.getCompany(), null, dataXML);
					appendXML("title", organizationDetails.getTitle(), null, dataXML);
					appendXML("companytype", organizationDetails.getType(), null, dataXML);
					appendXML("customlabel", organizationDetails.getCustomlabel(), null, dataXML);
					appendXML("companydept", organizationDetails.getDepartment(), null, dataXML);
					appendXML("jobdesc", organizationDetails.getJobdesc(), null, dataXML);
					appendXML("companylocation", organizationDetails.getLocation(), null, dataXML);
					appendXML("phoneticcompanyname", organizationDetails.getPhoneticname(), null, dataXML);
					appendXML("companysymbol", organizationDetails.getSymbol(), null, dataXML);
					appendEndTag("organization", dataXML);
				}
			}
		}
	}

	/**
	 * Each note is kept as {data row id, text}; a null note becomes "", which appendXML then
	 * omits.
	 */
	private void getNote(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<String[]> listNotes = null;

		if (details.getNote() != null)
			listNotes = details.getNote();
		else
			listNotes = new ArrayList<String[]>();

		String noteid = cursor.getString(0);
		String note = "";
		if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)) != null) {
			note = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
		}
		listNotes.add(new String[]{noteid, note});
		details.setNote(listNotes);
	}

	/**
	 * Arrays shorter than two items are skipped; the note text is written with the data row id as
	 * attribute.
	 */
	private void getNote(ContactDetails details, StringBuilder dataXML) {
		if (details.getNote() != null && details.getNote().size() > 0) {
			ArrayList<String[]> listNotes = details.getNote();
			int count = listNotes.size();
			for (int i = 0; i < count; i++) {
				String[] nameArr = listNotes.get(i);
				if (nameArr != null && nameArr.length > 1) {
					appendXML("personnote", nameArr[1], nameArr[0], dataXML);
				}
			}
		}
	}

	/**
	 * Default and custom nicknames share code "1" and are written as plain nickname; a row with a
	 * null name gets no code and a null nick, so nothing is written for it.
	 */
	private void getNickName(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<NicknameDetails> listNickname = null;
		if (details.getNicks() != null) {
			listNickname = details.getNicks();
		} else {
			listNickname = new ArrayList<NicknameDetails>();
		}

		NicknameDetails nickname = new NicknameDetails();
		String nickid = cursor.getString(0);
		nickname.setNickDataID(nickid);
		int typeCat = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.TYPE));
		int colindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
		if (cursor.getString(colindex) != null) {
			String nick = cursor.getString(colindex);
			nickname.setNick(nick);
			switch (typeCat) {
				case ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT:
					nickname.setNickType("1");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM:
					nickname.setNickType("1");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS:
					nickname.setNickType("5");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME:
					nickname.setNickType("3");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME:
					nickname.setNickType("2");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME:
					nickname.setNickType("4");
					break;
				default:
					nickname.setNickType("1");
					break;
			}
		}
		listNickname.add(nickname);
		details.setNicks(listNickname);
	}

	/**
	 * A null code falls back to the nickname element, and appendXML still drops it if the nick is
	 * null.
	 */
	private void getNickName(ContactDetails details, StringBuilder dataXML) {
		if (details.getNicks() != null && details.getNicks().size() > 0) {
			ArrayList<NicknameDetails> listNickname = details.getNicks();
			int count = listNickname.size();
			for (int i = 0; i < count; i++) {
				NicknameDetails nicknameDetails = listNickname.get(i);
				if (nicknameDetails != null) {
					if (nicknameDetails.getNickType() != null) {
						if (nicknameDetails.getNickType().equals("5")) {
							appendXML("nicknameinitials", nicknameDetails.getNick(), nicknameDetails.getNickDataID(), dataXML);
						} else if (nicknameDetails.getNickType().equals("3")) {
							appendXML("nicknamemaiden", nicknameDetails.getNick(), nicknameDetails.getNickDataID(), dataXML);
						} else if (nicknameDetails.getNickType().equals("2")) {
							appendXML("nicknameother", nicknameDetails.getNick(), nicknameDetails.getNickDataID(), dataXML);
						} else if (nicknameDetails.getNickType().equals("4")) {
							appendXML("nicknameshort", nicknameDetails.getNick(), nicknameDetails.getNickDataID(), dataXML);
						} else if (nicknameDetails.getNickType().equals("1")) {
							appendXML("nickname", nicknameDetails.getNick(), nicknameDetails.getNickDataID(), dataXML);
						}
					} else {
						appendXML("nickname", nicknameDetails.getNick(), nicknameDetails.getNickDataID(), dataXML);
					}
				}
			}
		}
	}

	/**
	 * The custom protocol name is read only when the protocol is -1, the value of
	 * Im.PROTOCOL_CUSTOM handled in the switch below; unlisted protocols leave the service null.
	 */
	private void getIM(String contactID, Cursor cursor) {

		ContactDetails details = htContacts.get(contactID);
		ArrayList<IMDetails> listIM = null;
		if (details.getIm() != null) {
			listIM = details.getIm();
		} else {
			listIM = new ArrayList<IMDetails>();
		}

		IMDetails im = new IMDetails();
		String imid = cursor.getString(0);
		im.setImDataID(imid);

		String imstring = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA1));
		im.setImID(imstring);

		int service = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
		int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE));

		String serviceCustom = "";

		if (service == -1)
			serviceCustom = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
		switch (service) {
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
				im.setImService("AIM");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
				im.setImService(serviceCustom);
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
				im.setImService("GOOGLE TALK");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
				im.setImService("ICQ");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
				im.setImService("JABBER");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
				im.setImService("MSN");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
				im.setImService("NETMEETING");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
				im.setImService("QQ");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
				im.setImService("SKYPE");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
				im.setImService("YAHOO");
				break;
		}
		// Only home, other and work set a code; other types, including custom, leave it null and
		// the writer skips the entry.
		switch (type) {
			case ContactsContract.CommonDataKinds.Im.TYPE_HOME:
				im.setImType("1");
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_OTHER:
				im.setImType("3");
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_WORK:
				im.setImType("2");
				break;
		}
		listIM.add(im);
		details.setIm(listIM);
	}

	/**
	 * instantmessageservice is omitted when no service name was set, because appendXML drops null
	 * values.
	 */
	private void getIM(ContactDetails details, StringBuilder dataXML) {
		if (details.getIm() != null && details.getIm().size() > 0) {
			ArrayList<IMDetails> listIM = details.getIm();
			int count = listIM.size();
			for (int i = 0; i < count; i++) {
				IMDetails imDetails = listIM.get(i);
				if (imDetails != null && imDetails.getImType() != null) {
					appendStartTag("instantmessager", imDetails.getImDataID(), dataXML);
					appendXML("instantmessageuser", imDetails.getImID(), null, dataXML);
					if (imDetails.getImType().equals("1")) {
						appendXML("instantmessagecategory", "Home", null, dataXML);
					} else if (imDetails.getImType().equals("3")) {
						appendXML("instantmessagecategory", "Other", null, dataXML);
					} else if (imDetails.getImType().equals("2")) {
						appendXML("instantmessagecategory", "Work", null, dataXML);
					}
					appendXML("instantmessageservice", imDetails.getImService(), null, dataXML);
					appendEndTag("instantmessager", dataXML);
				}
			}
		}
	}

	/**
	 * A row without an address keeps a null type and is skipped when writing; a custom label,
	 * defaulting to "Custom", is kept only for TYPE_CUSTOM.
	 */
	private void getEmail(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<EmailDetails> listEmail = null;
		if (details.getEmails() != null) {
			listEmail = details.getEmails();
		} else {
			listEmail = new ArrayList<EmailDetails>();
		}

		EmailDetails emails = new EmailDetails();
		String emailid = cursor.getString(0);
		emails.setEmailDataID(emailid);
		int typeCat = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		int colindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
		if (cursor.getString(colindex) != null) {
			String email = cursor.getString(colindex);
			if (typeCat == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
				String customlabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
				if (customlabel == null) {
					customlabel = "Custom";
				}
				emails.setCustomLabel(customlabel);
			}
			emails.setEmail(email);
			switch (typeCat) {
				case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
					emails.setEmailType("0");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
					emails.setEmailType("1");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
					emails.setEmailType("4");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
					emails.setEmailType("3");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
					emails.setEmailType("2");
					break;
			}
		}

		listEmail.add(emails);
		details.setEmails(listEmail);
	}

	/**
	 * Custom emails use their stored label as category; the others use fixed words.
	 */
	private void getEmail(ContactDetails details, StringBuilder dataXML) {
		if (details.getEmails() != null && details.getEmails().size() > 0) {
			ArrayList<EmailDetails> listEmail = details.getEmails();
			int count = listEmail.size();
			for (int i = 0; i < count; i++) {
				EmailDetails emailDetails = listEmail.get(i);
				if (emailDetails != null && emailDetails.getEmailType() != null) {
					appendStartTag("emailr", emailDetails.getEmailDataID(), dataXML);
					appendXML("emailid", emailDetails.getEmail(), null, dataXML);
					if (emailDetails.getEmailType().equals("1")) {
						appendXML("emailcategory", "home", null, dataXML);
					} else if (emailDetails.getEmailType().equals("4")) {
						appendXML("emailcategory", "mobile", null, dataXML);
					} else if (emailDetails.getEmailType().equals("3")) {
						appendXML("emailcategory", "other", null, dataXML);
					} else if (emailDetails.getEmailType().equals("2")) {
						appendXML("emailcategory", "work", null, dataXML);
					} else if (emailDetails.getEmailType().equals("0")) {
						appendXML("emailcategory", emailDetails.getCustomLabel(), null, dataXML);
					}
					appendEndTag("emailr", dataXML);
				}
			}
		}
	}

	/**
	 * A row with a null number gets no type and is skipped when writing. For TYPE_CUSTOM the
	 * label, defaulting to "Custom", becomes the category; for TYPE_ASSISTANT the label is put in
	 * front of the number, so label "Desk" and number "555" give "Desk#######555".
	 */
	private void getPhone(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		ArrayList<PhoneDetails> listPhone = null;
		if (details.getPhones() != null) {
			listPhone = details.getPhones();
		} else {
			listPhone = new ArrayList<PhoneDetails>();
		}

		PhoneDetails phoneDetails = new PhoneDetails();
		String phoneid = cursor.getString(0);
		phoneDetails.setPhoneDataID(phoneid);

		int PhoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		String phonenumber = "";
		int colindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		if (cursor.getString(colindex) != null) {
			phonenumber = cursor.getString(colindex);
			if ((PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) || (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT)) {
				String customlabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
				if (PhoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
					if (customlabel == null) {
						customlabel = "Custom";
					}
					phoneDetails.setCustomLabel(customlabel);
				} else {
					phonenumber = customlabel + "#######" + phonenumber;
				}
			}
			phoneDetails.setPhone(phonenumber);
			switch (PhoneType) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
					phoneDetails.setPhoneType("19");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
					phoneDetails.setPhoneType("8");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
					phoneDetails.setPhoneType("9");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
					phoneDetails.setPhoneType("10");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
					phoneDetails.setPhoneType("0");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					phoneDetails.setPhoneType("5");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
					phoneDetails.setPhoneType("4");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					phoneDetails.setPhoneType("1");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
					phoneDetails.setPhoneType("11");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
					phoneDetails.setPhoneType("12");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
					phoneDetails.setPhoneType("20");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					phoneDetails.setPhoneType("2");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
					phoneDetails.setPhoneType("13");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
					phoneDetails.setPhoneType("7");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
					phoneDetails.setPhoneType("6");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
					phoneDetails.setPhoneType("14");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
					phoneDetails.setPhoneType("15");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
					phoneDetails.setPhoneType("16");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					phoneDetails.setPhoneType("17");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
					phoneDetails.setPhoneType("18");
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					phoneDetails.setPhoneType("3");
					break;
			}
		}
		listPhone.add(phoneDetails);
		details.setPhones(listPhone);
	}

	/**
	 * Writes one phoner element per phone with a type code, mapping each code back to a category
	 * word; code "0" uses the stored custom label.
	 */
	private void getPhone(ContactDetails details, StringBuilder dataXML) {
		if (details.getPhones() != null && details.getPhones().size() > 0) {
			ArrayList<PhoneDetails> listPhone = details.getPhones();
			int count = listPhone.size();
			for (int i = 0; i < count; i++) {
				PhoneDetails phoneDetails = listPhone.get(i);
				if (phoneDetails != null && phoneDetails.getPhoneType() != null) {
					appendStartTag("phoner", phoneDetails.getPhoneDataID(), dataXML);
					appendXML("phonenumber", phoneDetails.getPhone(), null, dataXML);

					if (phoneDetails.getPhoneType().equals("19")) {
						appendXML("phonecategory", "assistant", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("8")) {
						appendXML("phonecategory", "callback", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("9")) {
						appendXML("phonecategory", "car", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("10")) {
						appendXML("phonecategory", "phonemainlabel", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("5")) {
						appendXML("phonecategory", "home fax", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("4")) {
						appendXML("phonecategory", "work fax", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("1")) {
						appendXML("phonecategory", "home", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("11")) {
						appendXML("phonecategory", "isdn", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("12")) {
						appendXML("phonecategory", "main", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("20")) {
						appendXML("phonecategory", "mms", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("2")) {
						appendXML("phonecategory", "mobile", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("13")) {
						appendXML("phonecategory", "other fax", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("7")) {
						appendXML("phonecategory", "other", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("6")) {
						appendXML("phonecategory", "pager", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("14")) {
						appendXML("phonecategory", "radio", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("15")) {
						appendXML("phonecategory", "telex", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("16")) {
						appendXML("phonecategory", "ttd", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("17")) {
						appendXML("phonecategory", "workmobile", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("18")) {
						appendXML("phonecategory", "workpager", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("3")) {
						appendXML("phonecategory", "workphone", null, dataXML);
					} else if (phoneDetails.getPhoneType().equals("0")) {
						appendXML("phonecategory", phoneDetails.getCustomLabel(), null, dataXML);
					}
					appendEndTag("phoner", dataXML);
				}
			}
		}
	}

	/**
	 * Records the name row's id and fields on the raw contact. If the display name was seen
	 * before, this raw contact is removed from htContacts and listContactID, so only the first one
	 * met in display-name order is written.
	 */
	private void getName(String contactID, Cursor cursor) {
		ContactDetails details = htContacts.get(contactID);
		details.setNameDataID(cursor.getString(0));

		int colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
		if (cursor.getString(colIndex) != null) {
			String displayName = cursor.getString(colIndex);
			// Rows of a removed raw contact that were read before its name row were stored on the
			// removed object and are dropped with it.
			if (htContactsDuplicate.contains(displayName)) {
				htContacts.remove(contactID);
				listContactID.remove(contactID);
			} else {
				details.setDisplayName(displayName);
				htContactsDuplicate.put(displayName, displayName);
			}
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
		if (cursor.getString(colIndex) != null) {
			details.setFamilyName(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		if (cursor.getString(colIndex) != null) {
			details.setGivenName(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
		if (cursor.getString(colIndex) != null) {
			details.setMiddleName(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);
		if (cursor.getString(colIndex) != null) {
			details.setPhoneticFamilyName(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
		if (cursor.getString(colIndex) != null) {
			details.setPhoneticGivenName(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
		if (cursor.getString(colIndex) != null) {
			details.setPhoneticMiddleName(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
		if (cursor.getString(colIndex) != null) {
			details.setSuffix(cursor.getString(colIndex));
		}

		colIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX);
		if (cursor.getString(colIndex) != null) {
			details.setPrefix(cursor.getString(colIndex));
		}
	}

	/**
	 * Each name element carries the name data row id as attribute; null or blank parts are
	 * omitted.
	 */
	private void getName(ContactDetails details, StringBuilder dataXML) {
		appendXML("displyname", details.getDisplayName(), details.getNameDataID(), dataXML);
		appendXML("lname", details.getFamilyName(), details.getNameDataID(), dataXML);
		appendXML("fname", details.getGivenName(), details.getNameDataID(), dataXML);
		appendXML("mname", details.getMiddleName(), details.getNameDataID(), dataXML);
		appendXML("phoneticlast", details.getPhoneticFamilyName(), details.getNameDataID(), dataXML);
		appendXML("phoneticfirst", details.getPhoneticGivenName(), details.getNameDataID(), dataXML);
		appendXML("phoneticmiddlename", details.getPhoneticMiddleName(), details.getNameDataID(), dataXML);
		appendXML("suffixname", details.getSuffix(), details.getNameDataID(), dataXML);
		appendXML("prefixname", details.getPrefix(), details.getNameDataID(), dataXML);
	}

	/**
	 * Opens a container element with an id attribute when the data row id is present, followed by
	 * a newline.
	 */
	private void appendStartTag(String type, String id, StringBuilder dataXML) {
		if (id != null) {
			dataXML.append("<" + type + " id=\"" + id + "\">\n");
		} else {
			dataXML.append("<" + type + ">\n");
		}
	}

	/**
	 * Writes nothing for null or blank values. The value "a]]>b" is written as
	 * <![CDATA[a]]]]><![CDATA[>b]]>, which an XML reader joins back into "a]]>b".
	 */
	private void appendXML(String type, String value, String id, StringBuilder dataXML) {
		if (value != null && value.trim().length() > 0) {
			if (id != null) {
				dataXML.append("<" + type + " id=\"" + id + "\">");
			} else {
				dataXML.append("<" + type + ">");
			}
			// split any "]]>" in the value so it cannot close the CDATA section
			dataXML.append("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			dataXML.append("</" + type + ">\n");
		}
	}

	private void appendEndTag(String type, StringBuilder dataXML) {
		dataXML.append("</" + type + ">\n");
	}

	/**
	 * Polled between phases, per cursor row and per upload chunk; while the flag is true each call
	 * also broadcasts with status "", which starts the next backup when Contacts is current, so
	 * every such call sends that broadcast again.
	 */
	private boolean checkStatus() {
		boolean stop = UtilityBackupAll.getContactStatus();
		if (stop) {
			sendBroadcastForProgress(0, "");
		}
		return stop;
	}

	/**
	 * Broadcasts a progress update for the contacts backup and, once it is finished or
	 * cancelled, starts the next backup.
	 */
	private void sendBroadcastForProgress(int progress, String status) {

		// Nothing is broadcast unless Contacts is the current backup.
		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		String strcurBk = settings.getString("currentbackup", "");

		if (strcurBk.equalsIgnoreCase("Contacts")) {
			// Without cancellation the next backup starts only for "SUCCESS" or "FILE ALREADY
			// EXISTS"; handleResult always passes "SUCCESS". With cancellation the next backup
			// always starts.
			if (!UtilityBackupAll.getContactStatus()) {
				Utility.sendbroadcastForUpdate(mContext);
				if (status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
					if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
						UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 0));
					}
				}

			} else {
				Utility.sendbroadcastForUpdate(mContext);
				if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
					UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 0));
				}
			}
		}
	}

	/**
	 * Shows and updates the progress notification of the contacts backup.
	 */
	private class NotificationHelper {

		private final CharSequence DISPLAY_MESG = "Backing up Contact(s)";
		/**
		 * Id of the progress notification, shared by every update so each one replaces the
		 * previous; showNotification uses a different id for the result.
		 */
		private int NOTIFICATION_ID = 123456789;
		private NotificationManager mNotificationManager;
		private Context mContext;

		public NotificationHelper(Context context) {
			mContext = context;
		}

		@SuppressWarnings("deprecation")
		private void createNotification() {
			// Resetting the outer zip stream here makes startGeneratingContactsXml open a new zip,
			// so this must run before generation.
			out = null;
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = DISPLAY_MESG;
			long when = System.currentTimeMillis();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,"435263");
			builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			builder.setContentTitle("IBackup");
			builder.setContentText(tickerText);
			builder.setTicker(tickerText);
			builder.setWhen(when);
			// The bar runs from 0 to 100 and starts empty.
			builder.setProgress(100, 0, false);
			builder.setOnlyAlertOnce(true);
			// Not ongoing, so the user can swipe it away.
			builder.setOngoing(false);
			//pending Intent
			Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		}

		/**
		 * Last percentage posted, starting at 0 so a 0% update is not posted again.
		 */
		public int last = 0;

		private void progressUpdate(long progress, long total) {
			// The product is computed in long before division, so large files do not overflow;
			// 40960 of 81920 bytes gives 50.
			int percent = (int) (progress * 100 / total);
			// The notification is rebuilt only when the whole percentage changes, which caps
			// updates at about one hundred per upload.
			if (percent != last) {

				long when = System.currentTimeMillis();

				NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,"435263");
				builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				builder.setContentTitle("IBackup");
				builder.setContentText(DISPLAY_MESG);
				builder.setWhen(when);
				builder.setProgress(100, percent, false);
				builder.setOnlyAlertOnce(true);
				builder.setOngoing(false);
				Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(contentIntent);
				Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
				mNotificationManager.notify(NOTIFICATION_ID, builder.build());
				last = percent;
			}
		}


		/**
		 * Shows a full bar while contacts are being read, since no byte count is known then.
		 */
		private void totalRequestUpdate() {

			long when = System.currentTimeMillis();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,"435263");
			builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			builder.setContentTitle("IBackup");
			builder.setContentText(DISPLAY_MESG);
			builder.setWhen(when);
			builder.setProgress(100, 100, false);
			builder.setOnlyAlertOnce(true);
			builder.setOngoing(false);
			Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());

		}

		/**
		 * Cancels only the progress notification, leaving the result notification in place.
		 */
		public void completed() {
			mNotificationManager.cancel(NOTIFICATION_ID);

		}

		/**
		 * Removes every notification posted through this manager, including the result
		 * notification.
		 */
		public void cancelAll() {
			mNotificationManager.cancelAll();
		}
	}

}
