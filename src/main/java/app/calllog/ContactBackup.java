/*
 * Backs up the device address book to a remote server: it reads contacts from the Android contacts
 * provider, writes them into a contacts.xml document, packs that file with PNG contact photos into
 * a zip under the app's external data folder, and uploads the zip as a multipart HTTPS POST.
 * startBackup drives a run in a fixed order: permission check, XML and zip generation, a server
 * check keyed on the MD5 of contacts.xml, the upload, then handleResult for notifications, upload
 * summaries and handing over to the next backup type. The contact map, the ordered id list, the
 * open zip stream and the photo lists are fields shared by these steps, so the steps must run in
 * that order on one instance. Cancellation is polled through checkStatus between most steps. The
 * progress notification belongs to the inner NotificationHelper.
 */
package app.calllog;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.util.IOUtils;
import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.AddressDetails;
import com.dordero.android.ibackup.activity.phone.ContactDetails;
import com.dordero.android.ibackup.activity.phone.EmailDetails;
import com.dordero.android.ibackup.activity.phone.IMDetails;
import com.dordero.android.ibackup.activity.phone.NicknameDetails;
import com.dordero.android.ibackup.activity.phone.OrganizationDetails;
import com.dordero.android.ibackup.activity.phone.PhoneDetails;
import com.dordero.android.ibackup.activity.phone.PhotoDetails;
import com.dordero.android.ibackup.activity.phone.WebsiteDetails;
import app.backup.Logger;
import app.backup.AccountLoginHelper;
import com.dordero.android.ibackup.activity.util.IBackupApplication;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import app.backup.XmlResponseHandler;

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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import permissions.dispatcher.PermissionUtils;

//This class is included for contact backup work using Work Manager

public class ContactBackup {

	/**
	 * External storage root, set by whichever method first needs it and combined into dir.
	 */
	private File root;
	/**
	 * Working folder <storage>/Android/data/<package>/contact holding contacts.xml, the .nomedia
	 * marker and <deviceID>.zip; each method that uses it rebuilds the same path while it is null,
	 * and deleteContactsZipFile removes the whole folder.
	 */
	private File dir;
	/**
	 * Contact beans keyed by contact _id: filled by initializeContactDetailsBeanWithContactId,
	 * enriched row by row in getContactDetails, then replaced by a filtered copy in
	 * removeInvalidContactDetailBeans.
	 */
	private HashMap<String, ContactDetails> htContacts;
	/**
	 * Byte size of the zip being uploaded, set in uploadToServer and used by publishProgress as
	 * the denominator of the percentage.
	 */
	private long contentLength;
	private Hashtable<String, String> htContactsDuplicate;
	/**
	 * Contact ids in XML output order; getContactDetails rebuilds it in the order the sorted Data
	 * cursor first meets each known contact, and generateXML walks it.
	 */
	private ArrayList<String> listContactID = null;
	/**
	 * Zip stream written by add2zip during the cursor pass and by zipFile afterwards;
	 * NotificationHelper.createNotification sets it to null so startGeneratingContactsXml opens a
	 * new file.
	 */
	private ZipOutputStream out;
	/**
	 * Names of photo entries that reached the zip; getPhotoDetails looks names up here to choose
	 * between the file name and noimage.
	 */
	private ArrayList<String> photosAdded = new ArrayList<>();
	private NotificationHelper mNotificationHelper;
	/**
	 * Files copied into the zip after the XML is written; generateXML adds the contacts.xml path
	 * to it once the document is complete.
	 */
	private ArrayList<String> photoPathList;
	private Context mContext;
	private SharedPreferences settings;

	/**
	 * All four must be granted, the storage ones included. Missing any of them sends
	 * startBackup down the permission-denied path.
	 */
	private String[] contactsPermissions = {
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Server-side folder /<model_deviceId>/Contacts/, built on first use; contacts.xml is appended
	 * to it for the File_path header and the p form field.
	 */
	private String strXmlUploadPath = null;
	/**
	 * Data table cursor of the current run; getName reads its columns directly, so it must be the
	 * cursor being walked by getContactDetails.
	 */
	private Cursor managedCursor = null;
	/**
	 * Handler on the main looper, so toasts from showNotification are shown there whatever thread
	 * calls it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Constructor
	 */
	public ContactBackup(Context context) {
		// Both fields are null on a fresh instance, so these checks always assign them; the
		// progress notification is posted only when the stored current backup type is Contacts,
		// and createNotification also clears the zip stream field.
		if (mContext == null) {
			mContext = context.getApplicationContext();
		}
		if (settings == null) {
			settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
			if (mNotificationHelper == null) {
				mNotificationHelper = new NotificationHelper(mContext);
			}
			mNotificationHelper.createNotification();
		}
	}

	/**
	 * Runs one complete contacts backup synchronously, passing results along as strings. SUCCESS
	 * from generation leads to the server check and then either the upload or FILE ALREADY EXISTS,
	 * in which case the local folder is deleted; any other string goes straight to handleResult. A
	 * null result, produced when XML generation throws, skips handleResult entirely.
	 */
	public void startBackup(Context context) {
		String strResult = "";
		boolean fileExist=false;
		SharedPreferences preferences=context.getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE);
		String sheduleStatus=preferences.getString("schedulestatus","");
		SharedPreferences.Editor editor=preferences.edit();

		// Every permission in contactsPermissions is needed; if any is missing, contacts are never
		// read and the run is abandoned below.
		if (PermissionUtils.hasSelfPermissions(context.getApplicationContext(), contactsPermissions)) {
			strResult = generateContactXmlForUpload();
		} else {
			strResult = context.getResources().getString(R.string.permission_denied);
		}
		// Any non-null result other than SUCCESS or permission denied goes straight to handleResult, for
		// example "Address book is empty" or "Upload Cancelled".
		if("SUCCESS".equalsIgnoreCase(strResult)){
			// The server check sends the hash stored by generateXML, so it has to follow
			// generation.
			fileExist=isFileExist();
            if(checkStatus()){
            	strResult="Upload Cancelled";
			}else {
				if (!fileExist) {
					strResult = startContactUpload();
				} else {
					// When the server reports FILE ALREADY EXISTS for this hash, the freshly built
					// files are discarded and nothing is uploaded.
					deleteContactsZipFile();
					strResult = "FILE ALREADY EXISTS";
				}
			}
		}else if(context.getResources().getString(R.string.permission_denied).equalsIgnoreCase(strResult)){
			// Permission denial marks the contact backup as stopped, drops Contacts from the
			// pending set, clears progress notification 123456789 and resets the progress flag;
			// returning here skips handleResult, so no result notification or upload summary
			// follows.
			UtilityBackupAll.setContactStatus(true);
			UtilityBackupAll.removefromPrefSet(context.getApplicationContext(),"Contacts");
			UtilityBackupAll.clearNotification(context.getApplicationContext(), 123456789, "Contacts", 0);
			editor.putBoolean("backupProgressContact",false);
			editor.apply();
			return;
		}
		Log.i("MyContactService", "----------> strResult: " + strResult + " in Thread: " + Thread.currentThread().getName());
		// null comes from startGeneratingContactsXml when an exception escapes it.
		if (strResult != null) {
			handleResult(strResult);
		}
	}

	/**
	 * Refreshes the progress notification before the contacts scan: a new helper posts an empty
	 * bar, while an existing one shows a full bar through totalRequestUpdate. Creating the helper
	 * here also nulls out through createNotification. Returns Upload Cancelled without scanning
	 * when the run is already stopped.
	 */
	private String generateContactXmlForUpload(){
		Log.i("MyContactService", "--------------> in generateContactXmlForUpload() in Thread: " + Thread.currentThread().getName());
		String generatingXML="";
		if (!checkStatus()) {
			if (settings == null) {
				settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
				if (mNotificationHelper == null) {
					mNotificationHelper = new NotificationHelper(mContext);
					mNotificationHelper.createNotification();
				} else {
					mNotificationHelper.totalRequestUpdate();
				}
			}
			generatingXML=startGeneratingContactsXml();
		}else{
			generatingXML="Upload Cancelled";
		}
		return generatingXML;
	}

	/**
	 * Asks the server whether a contacts.xml with the current hash already exists under this
	 * device's folder. It prepares dir and its .nomedia marker as a side effect, and returns false
	 * without any network call when the run has been stopped.
	 */
	private boolean isFileExist(){
		Log.i("MyContactService", "------------------> isFileExist() in Thread: " + Thread.currentThread().getName());
		if(root==null){
			root = Environment.getExternalStorageDirectory();
		}
		if(dir==null){
			dir = new File(root.getAbsolutePath()+File.separator + "Android/data" + File.separator+mContext.getPackageName()+File.separator+"contact");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A .nomedia file keeps media scanners from indexing the folder; failure to create it is
		// only logged.
		File file = new File(dir, ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (strXmlUploadPath == null) {
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
		}
		if (settings == null) {
			settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		String uid = settings.getString("username", "");
		String serverName=settings.getString("servername","");
		// The check posts to the same endpoint and with the same headers as uploadToServer, but
		// without the multipart body.
		String serverAddress = "https://" + serverName + "/evs/uploadFile";
		String hashCode = UtilityBackupAll.getHashkeyContact();
		boolean isFileExist=false;
		if(!checkStatus()) {
			isFileExist=hitServerForFileExistCheck(serverAddress, strXmlUploadPath, hashCode, uid);
		}
		return isFileExist;
	}

	/**
	 * True when UtilityBackupAll reports the contact backup as stopped. Each true result also
	 * calls sendBroadcastForProgress with an empty message, so callers that poll this repeatedly
	 * trigger that broadcast once per poll.
	 */
	private boolean checkStatus() {
		if (UtilityBackupAll.getContactStatus()) {
			sendBroadcastForProgress(0, "");
			return true;
		}
		return false;
	}

	/**
	 * Uploads the zip built by startGeneratingContactsXml. The local file is <dir>/<deviceID>.zip;
	 * its bare name, URL-encoded and later quoted, becomes the filename of the multipart file
	 * part. Credentials come from preferences: username as uid, password as the pwd field, and
	 * encpassword decrypted into the optional pvtkey.
	 */
	private String startContactUpload() {
		String strResult="";
		String webConstant = Utility.getDeviceID(mContext);
		String zipFileName = "";
		if(root==null){
			root = Environment.getExternalStorageDirectory();
		}
		if(dir==null){
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator+mContext.getApplicationContext().getPackageName()+File.separator+"contact");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String strFileName = dir + File.separator + webConstant + ".zip";
		// Keeps only the text after the last separator, e.g. <dir>/ABC.zip gives ABC.zip.
		zipFileName = strFileName.substring(strFileName.lastIndexOf(File.separator) + 1);
		if (strXmlUploadPath == null) {
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
		}
		if (settings == null) {
			settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		String uid = settings.getString("username", "");
		String serverName=settings.getString("servername","");
		String deviceId = settings.getString("password", "");
		String pvtKey=settings.getString("encpassword","");
		// An empty stored key stays empty, which makes uploadToServer leave out the pvtkey part.
		if(pvtKey!=null&&!pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(mContext, pvtKey);
		}
		String serverAddress = "https://" + serverName + "/evs/uploadFile";
		try {
			// On encoding failure the name becomes empty, and the file part then carries an empty
			// quoted filename.
			zipFileName = URLEncoder.encode(zipFileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			zipFileName = "";
		}

		String hashCode = UtilityBackupAll.getHashkeyContact();

		if (!checkStatus()) {
			// A configured proxy, meaning anything other than null, the text null or an empty
			// string, means no upload is attempted and the result is fail, which handleResult
			// reports as a failed backup.
			String proxy = UtilityWorkManager.getProxyAddress(mContext);
			if (proxy == null || proxy.equalsIgnoreCase("null") || proxy.isEmpty()) {
				strResult = uploadToServer(serverAddress, strXmlUploadPath, zipFileName, uid, deviceId, pvtKey, hashCode, strFileName);
			}else {
				strResult ="fail";
			}
		} else {
			strResult="Upload Cancelled";
		}
		return strResult;
	}

	/**
	 * Finishes a run: clears the in-progress flag, reports the result, records the upload summary
	 * and hands over to the next backup type. A stop seen at the start suppresses everything after
	 * the flag reset.
	 */
	private void handleResult(String strSubmitMessage) {
		try {
			// commit writes the flag synchronously, before the checks that follow, unlike apply.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("backupProgressContact", false);
			editor.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (checkStatus()){
			return;
		}
		// The result notification appears even when not logged in; the hash recording, summary and
		// hand-over below are skipped in that case.
		showNotification(strSubmitMessage);
		if(!Utility.isLogin(mContext)){
			return;
		}
		if(root==null){
			root = Environment.getExternalStorageDirectory();
		}
		String webConstant = Utility.getDeviceID(mContext);
		if(dir==null){
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator+mContext.getPackageName()+File.separator+"contact");
		}
		// Rebuilds the zip path the same way startContactUpload does, so the upload database entry
		// refers to the uploaded file.
		String strFileName = dir + File.separator + webConstant + ".zip";
		if (strXmlUploadPath == null) {
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/Contacts/";
		}
		// Summary status S or F is reported under code 11. FILE ALREADY EXISTS and an empty
		// address book produce no summary, and any other string, such as fail or a server error
		// message, counts as F.
		if (strSubmitMessage.trim().equalsIgnoreCase("SUCCESS")) {
			// Stores the hash of the uploaded contacts.xml against the local zip path and the
			// server folder.
			UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strFileName, strXmlUploadPath, UtilityBackupAll.getHashkeyContact());
			Utility.callUploadsummarytask(mContext, "S", "11");
		} else if (strSubmitMessage.trim().equals("FILE ALREADY EXISTS")) {
		}else if(strSubmitMessage.trim().equalsIgnoreCase("Address book is empty")){
		}else {
			Utility.callUploadsummarytask(mContext, "F", "11");
		}
		if (!checkStatus()) {
			if (settings == null) {
				settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
				if(mNotificationHelper!=null){
					mNotificationHelper.completed();
					mNotificationHelper=null;
				}
				// The SUCCESS passed here does not depend on strSubmitMessage, so any result that
				// reaches this point makes sendBroadcastForProgress start the next backup type.
				sendBroadcastForProgress(0, "SUCCESS");
			}
		}
	}

	/**
	 * Builds the whole backup archive in a set order: contact beans first, then one pass over the
	 * Data table that fills them and writes photo entries straight into the open zip, then removal
	 * of invalid beans, then contacts.xml, and last zipFile, which appends contacts.xml after the
	 * photos. Returns what generateXML returned (SUCCESS, FAIL or an empty string), Address book
	 * is empty when there are no contacts or no data rows, Upload Cancelled on a stop, or null
	 * when an exception escapes.
	 */
	private String startGeneratingContactsXml() {
		String retval = "Address book is empty";
		try {
			photoPathList = new ArrayList<String>();
			initializeContactDetailsBeanWithContactId();
			if (!checkStatus()) {
				Log.i("MyContactService", "------------------> htContacts: " + htContacts.size() + " in Thread: " + Thread.currentThread().getName());
				if (htContacts != null && htContacts.size() > 0) {
					Uri uri = ContactsContract.Data.CONTENT_URI;
					// Column 19 (contact id) and column 2 (MIME type) drive the dispatch in
					// getContactDetails; column 0 is the data row id and column 1 the raw contact
					// id, used as a photo's file name. The per-kind readers look up the other
					// columns by their data1 to data15 names.
					String[] projection = new String[]{
							ContactsContract.CommonDataKinds.StructuredName._ID, // 0
							ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, // 1
							ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, // 2

							ContactsContract.CommonDataKinds.StructuredName.DATA1, // 3
							ContactsContract.CommonDataKinds.StructuredName.DATA2, // 4
							ContactsContract.CommonDataKinds.StructuredName.DATA3, // 5
							ContactsContract.CommonDataKinds.StructuredName.DATA4, // 6
							ContactsContract.CommonDataKinds.StructuredName.DATA5, // 7
							ContactsContract.CommonDataKinds.StructuredName.DATA6, // 8

							ContactsContract.CommonDataKinds.StructuredName.DATA7, // 9
							ContactsContract.CommonDataKinds.StructuredName.DATA8, // 10
							ContactsContract.CommonDataKinds.StructuredName.DATA9, // 11
							ContactsContract.CommonDataKinds.StructuredName.DATA10, // 12

							ContactsContract.CommonDataKinds.StructuredName.DATA11, // 13
							ContactsContract.CommonDataKinds.StructuredName.DATA12, // 14
							ContactsContract.CommonDataKinds.StructuredName.DATA13, // 15
							ContactsContract.CommonDataKinds.StructuredName.DATA14, // 16
							ContactsContract.CommonDataKinds.StructuredName.DATA15, // 17
							ContactsContract.CommonDataKinds.Photo.PHOTO_ID, // 18
							ContactsContract.CommonDataKinds.Photo.CONTACT_ID // 19
					};
					// Sorting by display name, ignoring case, fixes the order in which
					// getContactDetails first meets each contact, and that order becomes the
					// contact order in the XML.
					String sort = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";
					managedCursor = IBackupApplication.getInstance().getContentResolver().query(uri, projection, null, null, sort);
					if (managedCursor != null && managedCursor.getCount() > 0) {
						try {
							// A new zip named <deviceID>.zip is opened when out is null, which
							// createNotification ensures at the start of a run; failure to open it
							// is only logged.
							if (out == null) {
								String strTimeStamp = Utility.getDeviceID(mContext);
								if (root == null) {
									root = Environment.getExternalStorageDirectory();
								}
								if (dir == null) {
									dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getPackageName() + File.separator + "contact");
								}

								if (!dir.exists()) {
									dir.mkdirs();
								}

								String strFileName = dir + File.separator + strTimeStamp + ".zip";
								FileOutputStream dest = new FileOutputStream(strFileName);
								out = new ZipOutputStream(new BufferedOutputStream(dest));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!checkStatus()) {
							getContactDetails(managedCursor);
							// Beans rejected by ContactDetails.isValidContact are removed from
							// both the map and the id list before any XML is written.
							removeInvalidContactDetailBeans();
							// The cursor can be closed here because getName, its only other
							// reader, has finished.
							managedCursor.close();
							managedCursor = null;
							if (!checkStatus()) {
								retval = generateXML();
								try {
									if (!checkStatus()) {
										// photoPathList holds contacts.xml by now, so the XML
										// becomes the last zip entry, after the photos.
										zipFile(photoPathList);
										closeZip();
										if (retval.trim().equalsIgnoreCase("SUCCESS")) {
											retval = "SUCCESS";
										}
									} else {
										closeZip();
										return "Upload Cancelled";
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								closeZip();
								return "Upload Cancelled";
							}
						} else {
							managedCursor.close();
							closeZip();
							return "Upload Cancelled";
						}
					} else {
						// Contacts exist but the Data table returned no rows, so the default
						// Address book is empty result is kept.
						if (managedCursor != null) {
							managedCursor.close();
						}
						try {
							settings.edit().putBoolean("backupProgressContact", false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					retval = "Address book is empty";
					try {
						settings.edit().putBoolean("backupProgressContact", false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Logger.log(mContext, " :in generating contacts xml checking status for canceled");
				return "Upload Cancelled";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return retval;
	}

	/**
	 * Sends the target path, hash and user as headers with no body and reads the reply as text;
	 * any exception leaves the response as fail. Returns true only when the parsed error message
	 * contains FILE ALREADY EXISTS, so every other reply, failures included, lets the upload go
	 * ahead.
	 */
	private boolean hitServerForFileExistCheck(String url, String contactFolder, String hashCode, String user) {
		BufferedReader reader = null;
		String response = "fail";
		InputStream inputStream=null;
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// Sixty-second connect and read timeouts limit how long the calling thread waits on
			// the server.
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(60000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Camera_upload", "Yes");
			connection.setRequestProperty("File_path", contactFolder + "contacts.xml");
			connection.setRequestProperty("Photo_MD5", hashCode);
			connection.setRequestProperty("User", user);
			inputStream = connection.getInputStream();
			StringBuffer sb = new StringBuffer();
			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream));

				String line = "";
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				response = sb.toString();
			} else {
				response = "";
			}
		} catch (Exception e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The reply is parsed with the same handler settings uploadToServer uses for this
		// endpoint.
		XmlResponseHandler xmlParse = new XmlResponseHandler(8, mContext);
		xmlParse.parseString(response);
		String serverMessage = xmlParse.getErrorMessage();
		if (serverMessage.trim().contains("FILE ALREADY EXISTS")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only while the stored current backup type is Contacts, and then always broadcasts an
	 * update. It starts the next backup type when the run is stopped, or when the message is
	 * SUCCESS or FILE ALREADY EXISTS.
	 */
	private void sendBroadcastForProgress(final int progress, String strSubmitMessage) {
		if (settings == null) {
			settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		if(settings.getString("currentbackup","").equalsIgnoreCase("Contacts")){
			if (!UtilityBackupAll.getContactStatus()) {
				Utility.sendbroadcastForUpdate(mContext);
				if (strSubmitMessage.equalsIgnoreCase("SUCCESS") || strSubmitMessage.equalsIgnoreCase("FILE ALREADY EXISTS")) {
					if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
						UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 0));
					}
				}
			} else {
				// Stopped runs, including every positive checkStatus poll, reach Backupnext
				// whatever the message is.
				Utility.sendbroadcastForUpdate(mContext);
				if (settings.getString("currentbackup", "").equalsIgnoreCase("Contacts")) {
					UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 0));
				}
			}
		}
	}
	
	/**
	 * Streams the zip at filepath to add as a multipart/form-data POST. Parts go out in a fixed
	 * order: uid, pwd, the optional pvtkey, p (the server folder), iscontacts, Camera_upload,
	 * Photo_MD5, then the file part named definition, whose filename is key in quotes. Returns the
	 * parsed result, the server's error text when the result is ERROR, fail when the parsed result
	 * is blank, or an empty string when the run is stopped mid-stream.
	 */
	public String uploadToServer(String add,String p,String key,String userid,String pwd,String pvtKey,String photo_md5,String filepath) {
		String serverResponse = "";
		HttpsURLConnection conn = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "AaB03x";
		DataOutputStream dos = null;
		InputStream iStream =null;
		try{
			// The quotes added here produce filename="<name>.zip" in the file part header.
			key = "\"" + key + "\"";
			URL url = new URL(add);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type","multipart/form-data; charset=UTF-8; boundary=" + boundary);
			conn.setRequestProperty("Camera_upload", "Yes");
			conn.setRequestProperty("File_path", p + "contacts.xml");
			conn.setRequestProperty("Photo_MD5", photo_md5);
			conn.setRequestProperty("User", userid);
			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd);
			// writeBytes keeps only the low byte of each char, so uid goes out as single bytes,
			// while the values after it are encoded as UTF-8.
			dos.writeBytes(userid);
			dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd + lineEnd);
			byte []bytes=pwd.getBytes("UTF-8");
			dos.write(bytes);
			if(pvtKey!=null&&!pvtKey.equalsIgnoreCase("")) {
				dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + lineEnd + lineEnd);
				byte[] pvtKeyByte = pvtKey.getBytes("UTF-8");
				dos.write(pvtKeyByte);
			}
			dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd + lineEnd);
			byte []bytes1=p.getBytes("UTF-8");
			dos.write(bytes1);

			dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd + lineEnd);
			byte []bytes2="yes".getBytes("UTF-8");
			dos.write(bytes2);

			dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd + lineEnd);
			byte []bytes3="yes".getBytes("UTF-8");
			dos.write(bytes3);

			dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd);
			byte []bytes4=photo_md5.getBytes("UTF-8");
			dos.write(bytes4);

			dos.writeBytes(lineEnd + "--" + boundary + lineEnd);
			String stringDefinition = "Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + "" + key + "" + lineEnd;
			byte []byteDefinition=stringDefinition.getBytes("UTF-8");
			dos.write(byteDefinition);
			String stringContentType = "Content-Type: application/octet-stream" + lineEnd + lineEnd;
			byte []byteContentType=stringContentType.getBytes("UTF-8");
			dos.write(byteContentType);
			File file = new File(filepath);

			iStream = new FileInputStream(file);
			byte[] b = new byte[8192];
			long len = 0;
			int read;
			contentLength=file.length();
			// Copies 8 KiB at a time, polling for a stop before each write and reporting the
			// running total; e.g. a 40960-byte zip reports 8192, 16384 and so on, shown as 20%,
			// 40% and up to 100%.
			while ((read = iStream.read(b)) >= 0) {
				if (checkStatus()) {
					// Returning here skips the closing boundary and the reply; the finally block
					// still closes the file and disconnects.
					return "";
				} else {

					dos.write(b, 0, read);
					len += read;
					publishProgress(len);
				}
			}
			dos.writeBytes(lineEnd + "--" + boundary + "--" + lineEnd);
			dos.flush();
			dos.close();

			// The reply is read only after the request body has been completely written and
			// closed.
			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder builder = new StringBuilder();
			String line="";
			while( (line = reader.readLine()) !=null)
			{
				builder.append(line);
			}
			serverResponse=builder.toString();
			inputStream.close();

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(iStream!=null){
				try {
					iStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn!=null){
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		XmlResponseHandler xpp=new XmlResponseHandler(8,mContext);
		xpp.parseString(serverResponse);
		String errRes=xpp.getResult();
		String strErrMsg=xpp.getErrorMessage();
		// Example: a SUCCESS result is returned unchanged; ERROR with message INVALID PASSWORD
		// returns INVALID PASSWORD, which showNotification matches; a blank result becomes fail.
		if(errRes.trim().equals("")) {
			errRes="fail";
		}else if(errRes.trim().equalsIgnoreCase("ERROR")){
			errRes=strErrMsg;
		}
		return errRes;
	}

	/**
	 * Turns a result string into user feedback. SUCCESS, FILE ALREADY EXISTS and FAIL post
	 * notification 12345678 and may update the schedule status; a stop or an empty address book
	 * only shows a toast; credential and account errors wipe app data through
	 * Utility.deleteAlldata and show a toast; INVALID SERVER ADDRESS refetches the server address;
	 * anything else is silent. The equality checks ignore case, but the two indexOf checks are
	 * case-sensitive substring matches.
	 */
	private void showNotification(String strResult) {
		String strShortDesc = "";
		String strNtfTicker = "";
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			strNtfTicker = "Backed up Contact(s)";
			strShortDesc = "Backed up";
		} else if (strResult.equalsIgnoreCase("FILE ALREADY EXISTS")) {
			strNtfTicker = "Contact(s) backup are up-to-date";
			strShortDesc = "Backup up-to-date";
		} else if (strResult.equalsIgnoreCase("Upload Cancelled")) {
			// Toasts go through mHandler, so they are shown on the main looper.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, "Contacts backup cancelled", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if(strResult.equalsIgnoreCase("Address book is empty")){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.ERROR_ADDR_EMPTY, Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if(strResult.equalsIgnoreCase("FAIL")){
			strNtfTicker = "Contact(s) backup failed";
			strShortDesc = "Backup failed";
		} else if (strResult.equalsIgnoreCase("invalid username or password")||strResult.equalsIgnoreCase("INVALID PASSWORD")) {
			// The data wipe runs on the calling thread before the toast is queued.
			Utility.deleteAlldata(mContext);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
			if (settings == null) {
				settings = mContext.getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			// Uses the stored username and password to look up a new server address; no
			// notification follows.
			AccountLoginHelper.fetchServerAddress(settings.getString("username", ""), settings.getString("password", ""), mContext.getApplicationContext());
			return;
		} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getResources().getString(R.string.account_not_yet_configured), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(mContext.getApplicationContext());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else if (strResult.indexOf("Your account is temporarily unavailable") != -1) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext.getApplicationContext(), mContext.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		} else {
			return;
		}
		if(settings==null){
			settings=mContext.getApplicationContext().getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE);
		}
		String scheduleStatus=settings.getString("schedulestatus","");
		// During a scheduled run whose per-user preference under key 0 is on, the schedule status
		// becomes the short text plus a timestamp in MMM dd, yyyy, hh:mm aa form, as in Backed up
		// (<timestamp>).
		if(scheduleStatus.equalsIgnoreCase("started")){
			SharedPreferences prefs=mContext.getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext),Context.MODE_PRIVATE);
			String bacuptype=settings.getString("currentbackup","");
			boolean isEnabled=prefs.getBoolean("0",false);
			if(isEnabled){
				SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
				String date = df.format(new Date());
				UtilityBackupAll.setScheduleContactStatus(strShortDesc+" (" + date +")");
			}
		}
		long notifTime = System.currentTimeMillis();
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, "435263");
		notifBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		notifBuilder.setContentTitle("IBackup");
		notifBuilder.setContentText(strNtfTicker);
		notifBuilder.setTicker(strNtfTicker);
		notifBuilder.setWhen(notifTime);
		notifBuilder.setOnlyAlertOnce(true);
		notifBuilder.setAutoCancel(true);
		Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifBuilder.setContentIntent(contentIntent);
        Utility.createNotificationsForOreoAndAbove(notificationManager, "435263", "Backup");
		if (notificationManager != null) {
			// Result id 12345678 differs from the progress id 123456789, so this notification
			// remains after NotificationHelper.completed cancels the progress bar.
			notificationManager.notify(12345678, notifBuilder.build());
		}
	}
	/**
	 * One pass over the Data cursor that fills the beans in htContacts and rebuilds listContactID.
	 * Each row's contact id (column 19) and MIME type (column 2) select one of the per-kind
	 * readers, and photo rows also write their image into the zip. Errors are caught and logged
	 * per row, so one bad row does not stop the pass; a stop ends it early.
	 */
	private void getContactDetails(Cursor cursor) {
		listContactID = new ArrayList<String>();
		if (cursor != null&&cursor.getCount() > 0) {
			String contactId = "";
			String mimeType = "";
			try {

				cursor.moveToFirst();
				int count = cursor.getCount();
				Exception ex1,ex2,ex3,ex4,ex5,ex6,ex7,ex8,ex9,ex10,ex11;
				for (int i = 0; i < count; i++) {
					if(checkStatus()){
						break;
					}
					try {
						cursor.moveToPosition(i);
						try{
							contactId = cursor.getString(19);
							// A known contact is added once, at its first row, so the list follows
							// the cursor's display-name order; e.g. rows for contacts 7, 3, 7 give
							// [7, 3]. Ids missing from htContacts are left out.
							if(htContacts.containsKey(contactId) && !listContactID.contains(contactId)) {
								listContactID.add(contactId);
							}
							mimeType = cursor.getString(2);
						}catch(Exception e){
							ex1=e;
							Logger.log(mContext, " :in getContactDetails exception 1 = " + Utility.getStackTrace(ex1));
						}
					} catch (Exception e) {
						Logger.log(mContext, " :in getContactDetails exception = " + Utility.getStackTrace(e));
						continue;
					}

					// A row whose contact id is absent from htContacts makes its reader use a null
					// bean; the exception is logged and the row skipped.
					if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
						try{
							getName(contactId, cursor);
						}catch(Exception e){
							ex2=e;
							Logger.log(mContext, " :in getContactDetails exception 2 = " + Utility.getStackTrace(ex2));
						}
					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
						try{
							getPhone(contactId, cursor);
						}catch(Exception e){
							ex3=e;
							Logger.log(mContext, " :in getContactDetails exception 3 = " + Utility.getStackTrace(ex3));
						}

					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
						try{
							getEmail(contactId, cursor);
						}catch(Exception e){
							ex4=e;
							Logger.log(mContext, " :in getContactDetails exception 4 = " + Utility.getStackTrace(ex4));
						}

					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
						try{
							getIM(contactId, cursor);
						}catch(Exception e){
							ex5=e;
							Logger.log(mContext, " :in getContactDetails exception 5 = " + Utility.getStackTrace(ex5));
						}
					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
						try{
							getNickName(contactId, cursor);
						}catch(Exception e){
							ex6=e;
							Logger.log(mContext, " :in getContactDetails exception 6 = " + Utility.getStackTrace(ex6));
						}
					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
						try{
							getNote(contactId, cursor);
						}catch(Exception e){
							ex7=e;
							Logger.log(mContext, " :in getContactDetails exception 7 = " + Utility.getStackTrace(ex7));
						}
					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
						try{
							getOrganization(contactId, cursor);
						}catch(Exception e){
							ex8=e;
							Logger.log(mContext, " :in getContactDetails exception 8 = " + Utility.getStackTrace(ex8));
						}

					} else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
						try{
							getPostalDetails(contactId, cursor);
						}catch(Exception e){
							ex9=e;
							Logger.log(mContext, " :in getContactDetails exception 9 = " + Utility.getStackTrace(ex9));
						}

					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
						try{
							getWebsites(contactId, cursor);
						}catch(Exception e){
							ex10=e;
							Logger.log(mContext, " :in getContactDetails exception 10 = " + Utility.getStackTrace(ex10));
						}
					} else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
						try{
							getContactPhoto(contactId, cursor);
						}catch(Exception e){
							ex11=e;
							Logger.log(mContext, " :in getContactDetails exception 11 = " + Utility.getStackTrace(ex11));
						}
					}
					if (cursor.isLast()) {
						break;
					}

				}
			} catch (Exception e) {
				Logger.log(mContext, " : in getContactDetails exception = " + Utility.getStackTrace(e));
			}
		}
	}

	/**
	 * Writes contacts.xml into dir: the header with the first contact, one contactr element for
	 * each id in listContactID, and the closing tag, flush and close with the last. Only after the
	 * last contact is the file added to photoPathList and its MD5 stored as the contact hash,
	 * giving SUCCESS; a null MD5 gives FAIL. An empty id list, or a stop before the last contact,
	 * leaves retval empty with no closing tag written.
	 */
	private String generateXML() {
		Log.i("MyContactService", "--------------> in generateXML() in Thread: " + Thread.currentThread().getName());
		String retval = "";
		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}
		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getApplicationContext().getPackageName() + File.separator + "contact");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String strFilePath = dir + File.separator + "contacts.xml";
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new FileWriter(strFilePath));
		} catch (IOException e) {
			return "FAIL";
		}
		if (htContacts != null && htContacts.size() > 0 && listContactID != null && listContactID.size() > 0) {
			htContacts.keySet().iterator();
			String raw_contactId = null;
			StringBuilder sb = new StringBuilder();
			int contactsSize = listContactID.size();
			// n counts contacts written, starting at 1; e.g. with 3 ids the header goes out at n=1
			// and the closing tag after the third contact, when n equals 3.
			int n = 1;
			for (int i = 0; i < contactsSize && !checkStatus(); i++) {
				try {
					raw_contactId = listContactID.get(i);
					if (n == 1) {
							bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<contacts>\n");
					}
					ContactDetails contact = htContacts.get(raw_contactId);
					// verifyDisplayName may rewrite the name parts before getName writes them out.
					verifyDisplayName(contact);
					sb.append("<contactr>\n");
					appendXML("idstring", contact.getID(), null, sb);
					appendXML("contactid", contact.getContactID(), null, sb);
					if (contact.isDuplicate()) {
						appendXML("duplicate", "1", null, sb);
					} else {
						appendXML("duplicate", "0", null, sb);
					}

					getName(contact, sb);
					getPhone(contact, sb);
					getEmail(contact, sb);
					getIM(contact, sb);
					getNickName(contact, sb);
					getNote(contact, sb);
					getOrganization(contact, sb);
					getPostalDetails(contact, sb);
					getWebsites(contact, sb);
					getPhotoDetails(contact, sb);
					sb.append("</contactr>\n");
					bw.write(sb.toString());
					sb.delete(0, sb.length());


					// The builder is replaced for each contact, so only one contact's text is held
					// at a time.
					sb = null;
					contact = null;
					if (n != contactsSize) {
						sb = new StringBuilder();
						n++;
					} else {
						bw.write("</contacts>\n");
							bw.flush();
							bw.close();
						photoPathList.add(strFilePath);
						// This MD5 is what isFileExist sends as Photo_MD5 and what handleResult
						// records after an upload.
						String contactHash = Utility.getMd5FromFile(strFilePath);
						if (contactHash != null) {
							UtilityBackupAll.sethashkeyContact(contactHash);
							retval = "SUCCESS";
						} else {
							retval = "FAIL";
							break;
						}
					}
				} catch (IOException e) {
					retval = "FAIL";
				}
			}
		}
		try {
			// Closing a BufferedWriter that is already closed has no effect, so this second close
			// after the last contact does no harm.
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/** Closes the zip, after its last entry or when a run is cancelled. */
	private void closeZip() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies each readable file in the list into out in 2 KiB chunks, naming the entry after the
	 * text following the last slash. Missing or unreadable files are skipped, errors are logged
	 * per file, and a stop ends the loop; out is left open for the caller to close.
	 */
	private void zipFile(ArrayList<String> photoPathList) {
		Log.i("MyContactService", "--------------> in zipPhoto() in Thread: " + Thread.currentThread().getName());
		if (photoPathList != null && photoPathList.size() > 0) {
			BufferedInputStream origin = null;
			int BUFFER = 2048;
			byte[] data = new byte[BUFFER];
				for (int i = 0; i < photoPathList.size(); i++) {
					if(!checkStatus()){
						try {
							File file = new File(photoPathList.get(i));
							if (file.exists() && file.canRead()) {
								FileInputStream fi = new FileInputStream(photoPathList.get(i));
								origin = new BufferedInputStream(fi, BUFFER);
								// e.g. <dir>/contacts.xml becomes the entry contacts.xml.
								ZipEntry entry = new ZipEntry(photoPathList.get(i).substring(photoPathList.get(i).lastIndexOf("/") + 1));
								out.putNextEntry(entry);
								int count;
								while ((count = origin.read(data, 0, BUFFER)) != -1) {
									out.write(data, 0, count);
								}
								out.closeEntry();
								fi.close();
								origin.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (origin != null) {
								try {
									origin.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								origin = null;
							}
						}
					}else{
						break;
					}
				}
		}
	}

	/**
	 * Passes the bytes sent so far to the progress notification; exceptions are swallowed so a
	 * notification problem cannot interrupt the upload.
	 */
	private void publishProgress(Long len) {
		try {
			if (mNotificationHelper != null) {
				mNotificationHelper.progressUpdate(len, contentLength);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Writes one imageindex element per photo bean, or a single noimage when the contact has none.
	 * The value is <name>.png only when that entry is in photosAdded, so a photo that did not
	 * reach the zip is written as noimage even if it has a path.
	 */
	private void getPhotoDetails(ContactDetails contact, StringBuilder sb) {
		if(contact.getPhoto()!=null&&contact.getPhoto().size()>0){
			ArrayList<PhotoDetails> listPhotoWebDtls=contact.getPhoto();
			for (int len=0;len<listPhotoWebDtls.size();len++) {
				PhotoDetails photoBean = listPhotoWebDtls.get(len);
				if(photoBean!=null){
					String photoName=photoBean.getPhotoName();
					String photoPath=photoBean.getPhotoPath();
					if(photoPath != null && !photoPath.trim().equalsIgnoreCase("")){
						if(photosAdded.contains(photoName+".png")){
							 appendXML("imageindex",photoName+".png",null,sb);
						}else{
							appendXML("imageindex","noimage",null,sb);
						}
					}else{
						appendXML("imageindex","noimage",null,sb);
					}
				}else{
					appendXML("imageindex","noimage",null,sb);
				}
			}
		}else{
			appendXML("imageindex", "noimage", null, sb);
		}
	}

	/**
	 * Handles a Photo row: the photo's file name is the raw contact id from column 1 and its data
	 * id comes from column 0. The image is read through the URI getPhotoUri builds from the
	 * contact id in column 19, then re-encoded into the zip by add2zip. The bean is appended even
	 * when no image could be read, with an empty path.
	 */
	private void getContactPhoto(String contactId, Cursor cursor) {
		ContactDetails contact=htContacts.get(contactId);
		ArrayList<PhotoDetails> listPhotoDetails=null;
		if(contact.getPhoto()!=null){
			listPhotoDetails=contact.getPhoto();
		}else{
			listPhotoDetails=new ArrayList<PhotoDetails>();
		}
		PhotoDetails photoDetails=new PhotoDetails();
		String photoDataId=cursor.getString(0);
		String photoName=cursor.getString(1);
		photoDetails.setPhotoDataID(photoDataId);
		photoDetails.setPhotoName(photoName);
		InputStream inputStream = null;
		AssetFileDescriptor fd = null;
		// Long.parseLong throws on a null contact id; that exception reaches getContactDetails,
		// which logs it and skips the row.
		Uri uriPhoto=getPhotoUri(Long.parseLong(cursor.getString(19)));
		try {
			if (uriPhoto != null) {
				fd = mContext.getContentResolver().openAssetFileDescriptor(uriPhoto, "r");
			}
			if (fd != null) {
				inputStream = fd.createInputStream();
			}
		} catch (IOException ex) {
		}
		String photoPath="";
		if(inputStream!=null){
			try {
				// The whole image is held in memory before it is decoded.
				byte[] photoByteArray=IOUtils.toByteArray(inputStream);
				if(photoByteArray!=null){
				photoPath=add2zip(photoByteArray, photoName+".png");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			if (fd != null) {
				fd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		photoDetails.setPhotoPath(photoPath);
		listPhotoDetails.add(photoDetails);
		contact.setPhoto(listPhotoDetails);
	}

	/**
	 * Opens the contact's full-size display photo as a stream, or returns null when the provider
	 * has none or opening fails.
	 */
	private InputStream readContactDisplayPhoto(long contactId) {
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				contactId);
		Uri uri = Uri.withAppendedPath(photoUri,
				ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		try {
			AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(
					uri, "r");
			if (fd != null) {
				return fd.createInputStream();
			}
		} catch (IOException ex) {
			// Do nothing, fail
		}
		return null;
	}

	/**
	 * Returns the contact's photo URI (Contacts/<id>/photo) only when the Data table has a Photo
	 * row for that contact, otherwise null. The probe cursor is closed on every path before the
	 * URI is built.
	 */
	private Uri getPhotoUri(long contactId){
		try {
			ContentResolver cr = mContext.getContentResolver();
			// contactId is a long, so joining it into the selection yields plain digits.
			Cursor cursor = cr
					.query(ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID
									+ "="
									+ contactId
									+ " AND "
									+ ContactsContract.Data.MIMETYPE
									+ "='"
									+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
									+ "'", null, null);
			if (cursor == null) {
				return null;
			}

			try {
				if (!cursor.moveToFirst()) {
					return null;
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				contactId);
		return Uri.withAppendedPath(person,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Decodes the raw image bytes and writes them back as PNG at quality 100 into a new zip entry
	 * named fileName, then records the name in photosAdded. The normal and the exception path both
	 * return fileName, so the return value does not show whether the entry was written;
	 * photosAdded is the record of what reached the zip.
	 */
	private String add2zip(byte[] photoByteArray, String fileName) {
		boolean isSuccess=true;
		if(photoByteArray!=null) {
			try {
				Bitmap bitmap=BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length);
				ZipEntry entry = new ZipEntry(fileName);
				out.putNextEntry(entry);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.closeEntry();
				photosAdded.add(fileName);
				isSuccess=true;
			} catch (Exception e) {
				try {
					e.printStackTrace();
					isSuccess=true;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		if(isSuccess){
			return fileName;
		}else {
			return  "";
		}
	}

	/**
	 * Adds a website bean from a Website row, with data1 as the URL and data2 as the type. Types
	 * map to local codes 1 to 7, and any unlisted type falls back to 7, the same code as other.
	 */
	private void getWebsites(String contactId, Cursor cursor) {
		ContactDetails contact=htContacts.get(contactId);
		WebsiteDetails websiteDetails;
		ArrayList<WebsiteDetails> listWebDetails=null;
		if(contact.getWebsite()!=null){
			listWebDetails=contact.getWebsite();
		}else{
			listWebDetails=new ArrayList<WebsiteDetails>();
		}
		websiteDetails=new WebsiteDetails();
		websiteDetails.setWebsiteDataID(cursor.getString(0));
		int type=cursor.getInt(cursor.getColumnIndex("data2"));
		websiteDetails.setWebsite(cursor.getString(cursor.getColumnIndex("data1")));
		switch (type) {
			case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
				websiteDetails.setType("1");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
				websiteDetails.setType("2");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
				websiteDetails.setType("3");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
				websiteDetails.setType("4");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
				websiteDetails.setType("5");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
				websiteDetails.setType("6");
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
				websiteDetails.setType("7");
				break;
			default:
				websiteDetails.setType("7");
		}
		listWebDetails.add(websiteDetails);
		contact.setWebsite(listWebDetails);
	}

	/**
	 * Writes one urlr element per bean, turning the codes set by the cursor reader back into
	 * category words, e.g. 2 becomes blogurl and 7 other url; a null code is written as other url.
	 */
	private void getWebsites(ContactDetails contact,StringBuilder sb) {
		if(contact.getWebsite()!=null&&contact.getWebsite().size()>0){
			ArrayList<WebsiteDetails> listWebDetails=contact.getWebsite();
			for(int i=0,size=listWebDetails.size();i<size;i++){
				WebsiteDetails details=listWebDetails.get(i);
				if(details!=null){
					appendStartTag("urlr", details.getWebsiteDataID(), sb);
					appendXML("urlstring", details.getWebsite(), null, sb);
					if(details.getType()!=null){
						if(details.getType().equals("2")){
							appendXML("urlcategory", "blogurl", null, sb);
						}else if(details.getType().equals("6")){
							appendXML("urlcategory", "ftpurl", null, sb);
						}else if(details.getType().equals("4")){
							appendXML("urlcategory", "home url", null, sb);
						}else if(details.getType().equals("1")){
							appendXML("urlcategory", "home page url", null, sb);
						}else if(details.getType().equals("7")){
							appendXML("urlcategory", "other url", null, sb);
						}else if(details.getType().equals("3")){
							appendXML("urlcategory", "profileurl", null, sb);
						}else if(details.getType().equals("5")){
							appendXML("urlcategory", "work url", null, sb);
						}
					}else{
						appendXML("urlcategory", "other url", null, sb);
 					}
					appendEndTag("urlr", sb);
				}
			}
		}
	}

	/**
	 * Reads a StructuredPostal row: data1 formatted address, data4 street, data5 PO box, data6
	 * neighbourhood, data7 city, data8 region, data9 postcode, data10 country. Custom, home, work
	 * and other become codes 0 to 3; any other type leaves the code null, and the XML writer then
	 * skips the address.
	 */
	private void getPostalDetails(String contactId, Cursor cursor) {
		ArrayList<AddressDetails> listAddressDetails;
		ContactDetails contact=htContacts.get(contactId);

		if(contact.getAddress()==null){
			listAddressDetails=new ArrayList<AddressDetails>();
		}else{
			listAddressDetails=contact.getAddress();
		}
		AddressDetails beanObject =new AddressDetails() ;
		beanObject.setAddressDataID(cursor.getString(0));
		int type=cursor.getInt(cursor.getColumnIndex("data2"));
		beanObject.setCity(cursor.getString(cursor.getColumnIndex("data7")));
		beanObject.setCountry(cursor.getString(cursor.getColumnIndex("data10")));
		beanObject.setFormattedaddress(cursor.getString(cursor.getColumnIndex("data1")));
		beanObject.setNeighbourhood(cursor.getString(cursor.getColumnIndex("data6")));
		beanObject.setPobox(cursor.getString(cursor.getColumnIndex("data5")));
		beanObject.setPostcode(cursor.getString(cursor.getColumnIndex("data9")));
		beanObject.setRegion(cursor.getString(cursor.getColumnIndex("data8")));
		beanObject.setStreet(cursor.getString(cursor.getColumnIndex("data4")));


		// A custom address without a label is given the label Custom.
		if(type==ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM){
			String customLabel=cursor.getString(cursor.getColumnIndex("data3"));
			if(customLabel==null) {
				beanObject.setCustomlabel("Custom");
			}else{
				beanObject.setCustomlabel(customLabel);
			}
		}
		switch (type) {
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
				beanObject.setType("0");
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
				beanObject.setType("1");
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
				beanObject.setType("2");
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
				beanObject.setType("3");
				break;
		}

		listAddressDetails.add(beanObject);
		contact.setAddress(listAddressDetails);
	}

	/**
	 * Writes one addressr element per address that has a code. The PO box value goes under
	 * countrycode and the postcode under zip; for code 0 the custom label is the category, and
	 * customaddress repeats the label whenever one is set.
	 */
	private void getPostalDetails(ContactDetails contact, StringBuilder sb) {
		if(contact.getAddress()!=null&&contact.getAddress().size()>0){
			ArrayList<AddressDetails> listAddress=contact.getAddress();
			for (int i=0,size=listAddress.size();i<size;i++) {
				AddressDetails addressDetails = listAddress.get(i);
				if(addressDetails!=null&&addressDetails.getType()!=null){
					appendStartTag("addressr", addressDetails.getAddressDataID(), sb);
					appendXML("city", addressDetails.getCity(), null, sb);
					appendXML("country", addressDetails.getCountry(), null, sb);
					appendXML("formattedaddress", addressDetails.getFormattedaddress(), null, sb);
					appendXML("neighbourhood", addressDetails.getNeighbourhood(), null, sb);
					appendXML("countrycode", addressDetails.getPobox(), null, sb);
					appendXML("zip", addressDetails.getPostcode(), null, sb);
					appendXML("region", addressDetails.getRegion(), null, sb);
					appendXML("street", addressDetails.getStreet(), null, sb);

					if(addressDetails.getType().equals("1")){
						appendXML("category", "home", null, sb);
					}else if(addressDetails.getType().equals("3")){
						appendXML("category", "other", null, sb);
					}else if(addressDetails.getType().equals("2")){
						appendXML("category", "work", null, sb);
					}else if(addressDetails.getType().equals("0")){
						appendXML("category", addressDetails.getCustomlabel(), null, sb);
					}
					appendXML("customaddress", addressDetails.getCustomlabel(), null, sb);

					appendEndTag("addressr", sb);
				}
			}
		}
	}

	/**
	 * Reads an Organization row: data1 company, data4 title, data5 department, data6 job
	 * description, data7 symbol, data8 phonetic name, data9 location. Only the custom, other and
	 * work types get a type string; any other type leaves it null, and that bean is skipped on
	 * output.
	 */
	private void getOrganization(String contactId, Cursor cursor) {
		ArrayList<OrganizationDetails> listOrgDetails;
		ContactDetails contact=htContacts.get(contactId);
		if(contact.getOrganization()==null){
			listOrgDetails=new ArrayList<OrganizationDetails>();
		}else{
			listOrgDetails=contact.getOrganization();
		}
		OrganizationDetails organizationDetails=new OrganizationDetails();

		organizationDetails.setOrgDataID(cursor.getString(0));
		int type=cursor.getInt(cursor.getColumnIndex("data2"));

		organizationDetails.setCompany(cursor.getString(cursor.getColumnIndex("data1")));
		organizationDetails.setDepartment(cursor.getString(cursor.getColumnIndex("data5")));
		organizationDetails.setJobdesc(cursor.getString(cursor.getColumnIndex("data6")));
		organizationDetails.setLocation(cursor.getString(cursor.getColumnIndex("data9")));
		organizationDetails.setPhoneticname(cursor.getString(cursor.getColumnIndex("data8")));
		organizationDetails.setSymbol(cursor.getString(cursor.getColumnIndex("data7")));
		organizationDetails.setTitle(cursor.getString(cursor.getColumnIndex("data4")));



		if(type==ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM){

			String customLabel=cursor.getString(cursor.getColumnIndex("data3"));
			if(customLabel==null) {
				organizationDetails.setCustomlabel("Custom");
			}else{
				organizationDetails.setCustomlabel(customLabel);
			}

		}
		switch (type) {
			case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
				organizationDetails.setType("Custom");
				break;
			case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
				organizationDetails.setType("Other");
				break;
			case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
				organizationDetails.setType("Work");
				break;
		}
		listOrgDetails.add(organizationDetails);
		contact.setOrganization(listOrgDetails);
	}

	/**
	 * Writes one organization element per bean with a type; companytype carries Custom, Other or
	 * Work as stored, and empty fields produce no element.
	 */
	private void getOrganization(ContactDetails contact, StringBuilder sb) {
		if(contact.getOrganization()!=null&&contact.getOrganization().size()>0){
			ArrayList<OrganizationDetails> listOrgDetails=contact.getOrganization();
			for (int i=0,size=listOrgDetails.size();i<size;i++) {
				OrganizationDetails organizationDetails = listOrgDetails.get(i);
				if(organizationDetails!=null&&organizationDetails.getType()!=null){
					appendStartTag("organization", organizationDetails.getOrgDataID(), sb);
					appendXML("companyname", organizationDetails.getCompany(), null, sb);
					appendXML("title", organizationDetails.getTitle(), null, sb);
					appendXML("companytype", organizationDetails.getType(), null, sb);
					appendXML("customlabel", organizationDetails.getCustomlabel(), null, sb);
					appendXML("companydept", organizationDetails.getDepartment(), null, sb);
					appendXML("jobdesc", organizationDetails.getJobdesc(), null, sb);
					appendXML("companylocation", organizationDetails.getLocation(), null, sb);
					appendXML("phoneticcompanyname", organizationDetails.getPhoneticname(), null, sb);
					appendXML("companysymbol", organizationDetails.getSymbol(), null, sb);
					appendEndTag("organization", sb);
				}
			}
		}
	}

	/**
	 * Stores each Note row as a two-slot array of data row id and note text; the text slot stays
	 * null when data1 is null.
	 */
	private void getNote(String contactId, Cursor cursor) {
		ContactDetails contact=htContacts.get(contactId);
		ArrayList<String[]> listNote=null;
		if(contact.getNote()!=null){
			listNote=contact.getNote();
		}else{
			listNote=new ArrayList<String[]>();
		}
		String[] note=new String[2];
		note[0]=cursor.getString(0);
		if((cursor.getString(cursor.getColumnIndex("data1")))!=null){
			note[1]=cursor.getString(cursor.getColumnIndex("data1"));
		}
		listNote.add(note);
		contact.setNote(listNote);
	}

	/**
	 * Writes each note as personnote with its data row id as the attribute; a null text produces
	 * no element because appendXML drops empty values.
	 */
	private void getNote(ContactDetails contact, StringBuilder sb) {
		if(contact.getNote()!=null&&contact.getNote().size()>0){
			ArrayList<String[]> listNote=contact.getNote();
			for(int i=0,size=listNote.size();i<size;i++){
				String[] arrNote=listNote.get(i);
				if(arrNote!=null&&arrNote.length>1){
					appendXML("personnote",arrNote[1],arrNote[0],sb);
				}
			}
		}
	}

	/**
	 * Reads a Nickname row, mapping the five known types to codes 1 to 5 and unknown types to 1.
	 * The code is set only when data1 holds text, so a nickname row without text is stored with
	 * neither name nor code.
	 */
	private void getNickName(String contactId, Cursor cursor) {
		ContactDetails contact=htContacts.get(contactId);
		ArrayList<NicknameDetails> listNickDetails;
		if(contact.getNicks()!=null){
			listNickDetails=contact.getNicks();
		}else{
			listNickDetails=new ArrayList<NicknameDetails>();
		}
		NicknameDetails nicknameBean=new NicknameDetails();
		nicknameBean.setNickDataID(cursor.getString(0));
		int type=cursor.getInt(cursor.getColumnIndex("data2"));
		int index=cursor.getColumnIndex("data1");
		if(cursor.getString(index)!=null){
			nicknameBean.setNick(cursor.getString(index));
			switch (type) {
				case ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT:
					nicknameBean.setNickType("1");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME:
					nicknameBean.setNickType("2");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME:
					nicknameBean.setNickType("3");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME:
					nicknameBean.setNickType("4");
					break;
				case ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS:
					nicknameBean.setNickType("5");
					break;
				default:
					nicknameBean.setNickType("1");
					break;
			}
		}
		listNickDetails.add(nicknameBean);
		contact.setNicks(listNickDetails);
	}

	/**
	 * Chooses the element name from the code, e.g. 5 gives nicknameinitials and 3 nicknamemaiden;
	 * a bean without a code is written as nickname, and without text appendXML writes nothing.
	 */
	private void getNickName(ContactDetails contact, StringBuilder sb) {
		if(contact.getNicks()!=null&&contact.getNicks().size()>0){
			ArrayList<NicknameDetails> listNickDetails=contact.getNicks();
			for(int i=0,size=listNickDetails.size();i<size;i++){
				NicknameDetails nickName=listNickDetails.get(i);
				if(nickName!=null){
					if(nickName.getNickType()!=null) {
						if (nickName.getNickType().equals("5")) {
							appendXML("nicknameinitials", nickName.getNick(), nickName.getNickDataID(), sb);
						}else if(nickName.getNickType().equals("3")) {
							appendXML("nicknamemaiden", nickName.getNick(), nickName.getNickDataID(), sb);
 						}else if(nickName.getNickType().equals("2")){
							appendXML("nicknameother", nickName.getNick(), nickName.getNickDataID(), sb);
						}else if(nickName.getNickType().equals("4")){
							appendXML("nicknameshort", nickName.getNick(), nickName.getNickDataID(), sb);
						}else if(nickName.getNickType().equals("1")){
							appendXML("nickname", nickName.getNick(), nickName.getNickDataID(), sb);
						}
					}else{
						appendXML("nickname", nickName.getNick(), nickName.getNickDataID(), sb);
					}
				}
			}
		}
	}

	/**
	 * Reads an Im row: data1 user id, data2 type, data5 protocol, and data6 the custom protocol
	 * name. Known protocols become fixed service names; home, work and other become codes 1 to 3,
	 * and any other type leaves the code null so the entry is skipped on output.
	 */
	private void getIM(String contactId,Cursor cursor) {
		ContactDetails contact=htContacts.get(contactId);
		IMDetails imBean =null;
		int protocol=-1;
		int imType=-1;
		ArrayList<IMDetails> listIM;
		if(contact.getIm()!=null){
			listIM=contact.getIm();
		}else{
			listIM=new ArrayList<IMDetails>();
		}
		imBean=new IMDetails();
		imBean.setImDataID(cursor.getString(0));
		imBean.setImID(cursor.getString(cursor.getColumnIndex("data1")));
		imType = cursor.getInt(cursor.getColumnIndex("data2"));
		protocol = cursor.getInt(cursor.getColumnIndex("data5"));
		String otherLabel="";
		if (protocol==ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
			otherLabel = cursor.getString(cursor.getColumnIndex("data6"));
		}
		switch(protocol){
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
				imBean.setImService(otherLabel);
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
				imBean.setImService("AIM");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
				imBean.setImService("MSN");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
				imBean.setImService("YAHOO");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
				imBean.setImService("SKYPE");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
				imBean.setImService("QQ");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
				imBean.setImService("GOOGLE TALK");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
				imBean.setImService("ICQ");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
				imBean.setImService("JABBER");
				break;
			case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
				imBean.setImService("NETMEETING");
				break;
		}
		switch (imType) {
			case ContactsContract.CommonDataKinds.Im.TYPE_HOME:
				imBean.setImType("1");
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_WORK:
				imBean.setImType("2");
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_OTHER:
				imBean.setImType("3");
				break;
		}
		listIM.add(imBean);
		contact.setIm(listIM);
	}

	/**
	 * Writes one instantmessager element per bean with a code, holding the user, the category
	 * Home, Work or Other, and the service.
	 */
	private void getIM(ContactDetails contact, StringBuilder sb) {
		if(contact.getIm()!=null&&contact.getIm().size()>0) {
			ArrayList<IMDetails> listIM=contact.getIm();
			for (int i=0,size=listIM.size();i<size;i++) {
				IMDetails imDetails = listIM.get(i);
				if(imDetails!=null&&imDetails.getImType()!=null){
					appendStartTag("instantmessager", imDetails.getImDataID(), sb);
					appendXML("instantmessageuser", imDetails.getImID(), null, sb);
					if(imDetails.getImType().equals("1")){
						appendXML("instantmessagecategory","Home",null,sb);
					}else if(imDetails.getImType().equals("3")){
						appendXML("instantmessagecategory","Other",null,sb);
					}else if(imDetails.getImType().equals("2")){
						appendXML("instantmessagecategory","Work",null,sb);
					}
					appendXML("instantmessageservice", imDetails.getImService(), null, sb);
					appendEndTag("instantmessager", sb);
				}
			}
		}
	}

	/**
	 * Reads an Email row, mapping custom, home, work, other and mobile to codes 0 to 4; a custom
	 * type without data3 gets the label Custom. With no address text, or a type outside these
	 * five, the bean keeps a null code and the XML writer skips it.
	 */
	private void getEmail(String contactId, Cursor cursor) {
		ArrayList<EmailDetails> listEmail;
		ContactDetails contact=htContacts.get(contactId);
		if(contact.getEmails()==null){
			listEmail=new ArrayList<EmailDetails>();
		}else{
			listEmail=contact.getEmails();
		}
		EmailDetails emailBean=new EmailDetails();

		emailBean.setEmailDataID(cursor.getString(0));
		int type=cursor.getInt(cursor.getColumnIndex("data2"));
		int index=cursor.getColumnIndex("data1");
		if((cursor.getString(index))!=null){
			String email=cursor.getString(index);

			if(type==ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM){
				String customLabel=cursor.getString(cursor.getColumnIndex("data3"));
				if(customLabel==null) {
					emailBean.setCustomLabel("Custom");
				}else{
					emailBean.setCustomLabel(customLabel);
				}
			}
			emailBean.setEmail(email);
			switch (type) {
				case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
					emailBean.setEmailType("0");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
					emailBean.setEmailType("1");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
					emailBean.setEmailType("2");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
					emailBean.setEmailType("3");
					break;
				case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
					emailBean.setEmailType("4");
					break;
			}
		}

		listEmail.add(emailBean);
		contact.setEmails(listEmail);
	}

	/**
	 * Writes one emailr element per bean with a code; code 0 uses its custom label as the
	 * category, the others fixed words such as home or mobile.
	 */
	private void getEmail(ContactDetails contact, StringBuilder sb) {
		if(contact.getEmails()!=null&&contact.getEmails().size()>0){
			ArrayList<EmailDetails> listEmail=contact.getEmails();
			for(int i=0,size=listEmail.size();i<size;i++){
				EmailDetails eDetails=listEmail.get(i);
				if(eDetails!=null&&eDetails.getEmailType()!=null){
					appendStartTag("emailr", eDetails.getEmailDataID(), sb);
					appendXML("emailid", eDetails.getEmail(), null, sb);
					if(eDetails.getEmailType().equals("1")){
						appendXML("emailcategory", "home", null, sb);
					}else if(eDetails.getEmailType().equals("4")){
						appendXML("emailcategory", "mobile", null, sb);
					} else if(eDetails.getEmailType().equals("3")){
						appendXML("emailcategory", "other", null, sb);
					}else if(eDetails.getEmailType().equals("2")){
						appendXML("emailcategory", "work", null, sb);
					}else if(eDetails.getEmailType().equals("0")){
						appendXML("emailcategory", eDetails.getCustomLabel(), null, sb);
					}
					appendEndTag("emailr", sb);
				}
			}
		}
	}

	/**
	 * Reads a Phone row: data1 number, data2 type, data3 label. The 21 listed types map to codes 0
	 * to 20; other types, or a row without a number, leave the code null, and the number is then
	 * skipped on output.
	 */
	private void getPhone(String contactId, Cursor cursor) {
		ArrayList<PhoneDetails> listPhone;
		ContactDetails contact=htContacts.get(contactId);
		if(contact.getPhones()==null){
			listPhone=new ArrayList<PhoneDetails>();

		}else{
			listPhone=contact.getPhones();

		}
		PhoneDetails phonebean=new PhoneDetails();
		phonebean.setPhoneDataID(cursor.getString(0));
		int type=cursor.getInt(cursor.getColumnIndex("data2"));
		int index=cursor.getColumnIndex("data1");
		if((cursor.getString(index))!=null){
			String phone=cursor.getString(index);
			// For an assistant number the label is kept inside the number, joined by seven hash
			// signs, e.g. label desk and number 555 give desk#######555; a custom number without a
			// label gets Custom.
			if(type==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
					||type==ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT){
				String customLabel=cursor.getString(cursor.getColumnIndex("data3"));
				if(type==ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
					if(customLabel==null) {
						phonebean.setCustomLabel("Custom");
					}else{
						phonebean.setCustomLabel(customLabel);
					}
				}else{
					phone=customLabel+"#######"+phone;
				}
			}

			phonebean.setPhone(phone);
			switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
				phonebean.setPhoneType("0");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				phonebean.setPhoneType("1");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				phonebean.setPhoneType("2");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				phonebean.setPhoneType("3");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				phonebean.setPhoneType("4");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				phonebean.setPhoneType("5");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				phonebean.setPhoneType("6");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				phonebean.setPhoneType("7");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
				phonebean.setPhoneType("8");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
				phonebean.setPhoneType("9");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				phonebean.setPhoneType("10");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
				phonebean.setPhoneType("11");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
				phonebean.setPhoneType("12");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
				phonebean.setPhoneType("13");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
				phonebean.setPhoneType("14");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
				phonebean.setPhoneType("15");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
				phonebean.setPhoneType("16");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				phonebean.setPhoneType("17");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
				phonebean.setPhoneType("18");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
				phonebean.setPhoneType("19");
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
				phonebean.setPhoneType("20");
				break;
			}
		}
		listPhone.add(phonebean);
		contact.setPhones(listPhone);
	}

	/**
	 * Writes one phoner element per bean with a code, turning each code back into a category word,
	 * e.g. 10 becomes phonemainlabel and 16 ttd; code 0 uses the custom label.
	 */
	private void getPhone(ContactDetails contact, StringBuilder sb) {
		if(contact.getPhones()!=null&&contact.getPhones().size()>0){
			ArrayList<PhoneDetails> listPhone=contact.getPhones();
			for(int i=0,size=listPhone.size();i<size;i++){
				PhoneDetails pDetails=listPhone.get(i);
				if(pDetails!=null&&pDetails.getPhoneType()!=null){
					appendStartTag("phoner", pDetails.getPhoneDataID(), sb);
					appendXML("phonenumber", pDetails.getPhone(), null, sb);
					if(pDetails.getPhoneType().equals("19")){
						appendXML("phonecategory", "assistant", null, sb);
					}else if(pDetails.getPhoneType().equals("8")){
						appendXML("phonecategory", "callback", null, sb);
					}else if(pDetails.getPhoneType().equals("9")){
						appendXML("phonecategory", "car", null, sb);
					}else if(pDetails.getPhoneType().equals("10")){
						appendXML("phonecategory", "phonemainlabel", null, sb);
					}else if(pDetails.getPhoneType().equals("5")){
						appendXML("phonecategory", "home fax", null, sb);
					}else if(pDetails.getPhoneType().equals("4")){
						appendXML("phonecategory", "work fax", null, sb);
					}else if(pDetails.getPhoneType().equals("1")){
						appendXML("phonecategory", "home", null, sb);
					}else if(pDetails.getPhoneType().equals("11")){
						appendXML("phonecategory", "isdn", null, sb);
					}else if(pDetails.getPhoneType().equals("12")){
						appendXML("phonecategory", "main", null, sb);
					}else if(pDetails.getPhoneType().equals("20")){
						appendXML("phonecategory", "mms", null, sb);
					}else if(pDetails.getPhoneType().equals("2")){
						appendXML("phonecategory", "mobile", null, sb);
					}else if(pDetails.getPhoneType().equals("13")){
						appendXML("phonecategory", "other fax", null, sb);
					}else if(pDetails.getPhoneType().equals("7")){
						appendXML("phonecategory", "other", null, sb);
					}else if(pDetails.getPhoneType().equals("6")){
						appendXML("phonecategory", "pager", null, sb);
					}else if(pDetails.getPhoneType().equals("14")){
						appendXML("phonecategory", "radio", null, sb);
					}else if(pDetails.getPhoneType().equals("15")){
						appendXML("phonecategory", "telex", null, sb);
					}else if(pDetails.getPhoneType().equals("16")){
						appendXML("phonecategory", "ttd", null, sb);
					}else if(pDetails.getPhoneType().equals("17")){
						appendXML("phonecategory", "workmobile", null, sb);
					}else if(pDetails.getPhoneType().equals("18")){
						appendXML("phonecategory", "workpager", null, sb);
					}else if(pDetails.getPhoneType().equals("3")){
						appendXML("phonecategory", "workphone", null, sb);
					}else if(pDetails.getPhoneType().equals("0")){
						appendXML("phonecategory", pDetails.getCustomLabel(), null, sb);
					}
					appendEndTag("phoner", sb);
				}
			}
		}
	}

	/**
	 * Fills name fields from a StructuredName row: data2 given, data3 family, data4 prefix, data5
	 * middle, data6 suffix, data7 phonetic given, data8 phonetic middle, data9 phonetic family. A
	 * field is set only while it is still empty, so the first row wins for a contact with several
	 * name rows. It reads managedCursor rather than cursor; they are the same object because
	 * startGeneratingContactsXml passes managedCursor to getContactDetails.
	 */
	private void getName(String contactId, Cursor cursor) {
		try{
			ContactDetails contact = htContacts.get(contactId);
			String displayName="";
			String lastName="";
			String firstName="";
			String middleName="";
			String prefixName="";
			String suffixName="";
			String phoneticlast="";
			String phoneticfirst="";
			String phoneticmiddlename="";
			int nameDataId = managedCursor.getColumnIndex("data1");
			String nameData = managedCursor.getString(0);
			if (contact != null) {
				contact.setNameDataID(nameData);
			}
			if (contact != null) {
				if (contact.getDisplayName() == null
						|| contact.getDisplayName().trim()
						.equalsIgnoreCase("")) {
					// An empty display name from the Contacts table is looked up again through the
					// Data table.
					String displayname = getDisplayNameForContactId(mContext, contactId);
					if (displayname != null) {
						displayName = displayname;
						contact.setDisplayName(displayName);
					}
				}
			}
			int familyNameIndex = managedCursor.getColumnIndex("data3");
			if (managedCursor.getString(familyNameIndex) != null && contact != null) {
				if (contact.getFamilyName() == null
						|| contact.getFamilyName().trim()
						.equalsIgnoreCase("")) {
					String lname = managedCursor.getString(familyNameIndex);
					lastName = lname;
					contact.setFamilyName(lastName);
				}
			}


			int givenNameIndex = managedCursor.getColumnIndex("data2");

			if (managedCursor.getString(givenNameIndex) != null && contact != null) {
				if (contact.getGivenName() == null
						|| contact.getGivenName().trim()
						.equalsIgnoreCase("")) {
					String fname = managedCursor.getString(givenNameIndex);
					firstName = fname;
					contact.setGivenName(firstName);
				}
			}

			int middleNameIndex = managedCursor.getColumnIndex("data5");
			if (managedCursor.getString(middleNameIndex) != null && contact != null) {
				if (contact.getMiddleName() == null
						|| contact.getMiddleName().trim()
						.equalsIgnoreCase("")) {
					String mname = managedCursor.getString(middleNameIndex);
					middleName = mname;
					contact.setMiddleName(middleName);
				}
			}

			int phoneticFamilyNameIndex = managedCursor.getColumnIndex("data9");
			if (managedCursor.getString(phoneticFamilyNameIndex) != null && contact != null) {
				if (contact.getPhoneticFamilyName() == null
						|| contact.getPhoneticFamilyName()
						.trim().equalsIgnoreCase("")) {
					String phoneticlastName = managedCursor
							.getString(phoneticFamilyNameIndex);
					phoneticlast = phoneticlastName;
					contact.setPhoneticFamilyName(phoneticlast);
				}
			}


			int phoneticGivenNameIndex = managedCursor.getColumnIndex("data7");
			if (managedCursor.getString(phoneticGivenNameIndex) != null && contact != null) {
				if (contact.getPhoneticGivenName() == null
						|| contact.getPhoneticGivenName()
						.trim().equalsIgnoreCase("")) {
					String phoneticfirstName = managedCursor
							.getString(phoneticGivenNameIndex);
					phoneticfirst = phoneticfirstName;
					contact.setPhoneticGivenName(phoneticfirst);
				}
			}


			int phoneticMiddleNameIndex = managedCursor.getColumnIndex("data8");
			if (managedCursor.getString(phoneticMiddleNameIndex) != null && contact != null) {
				if (contact.getPhoneticMiddleName() == null
						|| contact.getPhoneticMiddleName()
						.trim().equalsIgnoreCase("")) {
					String phoneticmiddleName = managedCursor
							.getString(phoneticMiddleNameIndex);
					phoneticmiddlename = phoneticmiddleName;
					contact.setPhoneticMiddleName(phoneticmiddlename);
				}
			}

			int suffixIndex = managedCursor.getColumnIndex("data6");
			if (managedCursor.getString(suffixIndex) != null && contact != null) {
				if (contact.getSuffix() == null
						|| contact.getSuffix().trim().equalsIgnoreCase("")) {
					String suffix = managedCursor.getString(suffixIndex);
					suffixName = suffix;
					contact.setSuffix(suffixName);
				}
			}
			int prefixIndex = managedCursor.getColumnIndex("data4");
			if (managedCursor.getString(prefixIndex) != null && contact != null) {
				if (contact.getPrefix() == null
						|| contact.getPrefix().trim().equalsIgnoreCase("")) {
					String prefix = managedCursor.getString(prefixIndex);
					prefixName = prefix;
					contact.setPrefix(prefixName);
				}
			}
		}catch(Exception e){
			Logger.log(mContext, " get name Exception = " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the nine name parts, each tagged with the name row id; null or blank parts produce no
	 * element. Tag names such as displyname are written exactly as spelled here.
	 */
	private void getName(ContactDetails contact, StringBuilder sb) {
		String lname = (contact.getFamilyName());
		String fname = (contact.getGivenName());
		String mname = (contact.getMiddleName());
		String prefixname = (contact.getPrefix());
		String suffixname = (contact.getSuffix());
		String phoneticlast = (contact.getPhoneticFamilyName());
		String phoneticfirst = (contact.getPhoneticGivenName());
		String phoneticmiddlename = (contact.getPhoneticMiddleName());
		String displyname = (contact.getDisplayName());

		appendXML("displyname", displyname, contact.getNameDataID(), sb);
		appendXML("lname", lname, contact.getNameDataID(), sb);
		appendXML("fname", fname, contact.getNameDataID(), sb);
		appendXML("mname", mname, contact.getNameDataID(), sb);
		appendXML("phoneticlast", phoneticlast, contact.getNameDataID(), sb);
		appendXML("phoneticfirst", phoneticfirst, contact.getNameDataID(), sb);
		appendXML("phoneticmiddlename", phoneticmiddlename, contact.getNameDataID(), sb);
		appendXML("suffixname", suffixname, contact.getNameDataID(), sb);
		appendXML("prefixname", prefixname, contact.getNameDataID(), sb);
	}

	/**
	 * Opens a container element, adding the data row id as an unescaped id attribute when present;
	 * appendEndTag closes it.
	 */
	private void appendStartTag(String tagName, String id, StringBuilder sb) {
		if (id != null) {
			sb.append("<" + tagName + " id=\"" + id + "\">\n");
		} else {
			sb.append("<" + tagName + ">\n");
		}
	}

	/**
	 * Null, empty or whitespace-only values produce no element at all. The value is wrapped in
	 * CDATA, with any "]]>" split across two sections, and the id is inserted without escaping.
	 */
	private void appendXML(String tagName, String value, String id, StringBuilder sb) {
		if (value != null && value.trim().length() > 0) {
			if (id != null) {
				sb.append("<" + tagName + " id=\"" + id + "\">");
			} else {
				sb.append("<" + tagName + ">");
			}
			sb.append("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			sb.append("</" + tagName + ">" + "\n");
		}
	}

	private void appendEndTag(String tagName, StringBuilder sb) {
		sb.append("</" + tagName + ">\n");
	}

	/**
	 * Deletes the whole working folder, not only the zip: contacts.xml and .nomedia go as well.
	 * Later runs recreate the folder through their dir.exists checks, and exceptions are only
	 * logged.
	 */
	private void deleteContactsZipFile() {
		try{
			if(root==null){
				root = Environment.getExternalStorageDirectory();
			}
			if(dir==null){
				dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator+mContext.getApplicationContext().getPackageName()+File.separator+"contact");
			}
			deleteRecursive(dir);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Children are deleted before their directory because File.delete does not remove a non-empty
	 * directory.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	/**
	 * Returns the display name of the first Data row whose contact id matches, or null when there
	 * is none; the id is bound as a query argument, and the cursor is closed in the finally block.
	 */
	public String getDisplayNameForContactId(Context context,
			String contactid) {
		String result = null;

		Uri lookupUri = ContactsContract.Data.CONTENT_URI;
		String[] mProjection = {
				ContactsContract.Data.DISPLAY_NAME
		};
		String mSelectionClause = ContactsContract.Data.CONTACT_ID + " LIKE ? ";
		String[] mSelectionArgs = {
				contactid
		};
		Cursor nameCur = context.getContentResolver().query(lookupUri,
				mProjection, mSelectionClause, mSelectionArgs, null);

		try {
			if (nameCur != null)
				if (nameCur.getCount() > 0
						&& nameCur.moveToNext())
					result = nameCur
							.getString(0);
		} finally {
			if (nameCur != null) {
				nameCur.close();
			}
		}
		return result;
	}

	/**
	 * Starts each run from scratch: resets htContacts and listContactID and creates one bean per
	 * row of the Contacts table, using the contact _id as id, contact id and map key, with its
	 * display name and duplicate set to false. Exceptions are swallowed, leaving whatever was
	 * loaded so far.
	 */
	private void initializeContactDetailsBeanWithContactId() {
		Cursor cursor = null;
		htContacts = new HashMap<String, ContactDetails>();
		listContactID=new ArrayList<>();
		try {
			Uri photoUri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = new String[]{
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME
			};
			cursor = mContext.getContentResolver().query(photoUri, projection, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ContactDetails contactBean = null;
				while (cursor.moveToNext()) {
					contactBean = new ContactDetails();
					contactBean.setID(cursor.getString(0));
					contactBean.setContactID(cursor.getString(0));
					contactBean.setDisplayName(cursor.getString(1));
					contactBean.setDuplicate(false);
					htContacts.put(cursor.getString(0), contactBean);
						listContactID.add(cursor.getString(0));
				}
			}
		}catch(Exception e){

		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * Rebuilds htContacts with only the beans ContactDetails.isValidContact accepts and removes
	 * the other ids from listContactID, so generateXML meets only ids that have a bean. An
	 * exception abandons the filtering and leaves htContacts as it was.
	 */
	private void removeInvalidContactDetailBeans(){
		try{
			HashMap<String, ContactDetails> tempMap=new HashMap<String, ContactDetails>();
			final Iterator<Map.Entry<String, ContactDetails>> etr = htContacts.entrySet().iterator();
			while (etr.hasNext()) {
				ContactDetails contactBean = etr.next().getValue();
				if(contactBean.isValidContact()) {
					tempMap.put(contactBean.getID(), contactBean);
				}else{
					listContactID.remove(contactBean.getID());
				}
			}
			htContacts=tempMap;
		}catch(Exception ex){
		}
	}
	
	/**
	 * Reconciles the structured name with the display name. It composes prefix, given, middle and
	 * family name with spaces, plus ", suffix"; e.g. Dr, Ann, Lee and Jr give Dr Ann Lee, Jr. When
	 * the result differs from the display name, and the display name is accepted by
	 * Utility.validateEmail, or the composed name is empty or differs only in case, all parts are
	 * replaced by the display name as given name.
	 */
	private void verifyDisplayName(ContactDetails bean){
		String displayName = bean.getDisplayName();
		if(displayName==null) {
			return ;
		}
		String prefixName = bean.getPrefix();
		String firstName = bean.getGivenName();
		String middleName = bean.getMiddleName();
		String lastName = bean.getFamilyName();
		String sufixName = bean.getSuffix();
		String dname = "";
		if(prefixName!=null&&!prefixName.trim().equals("")){
			dname=prefixName;
		}
		if(firstName!=null&&!firstName.trim().equals("")){
			if(dname.equals("")){
				dname=firstName;
			}else{
				dname+=(" "+firstName);
			}
		}
		if(middleName!=null&&!middleName.trim().equals("")){
			if(dname.equals("")){
				dname=middleName;
			}else{
				dname+=(" "+middleName);
			}
		}
		if(lastName!=null&&!lastName.trim().equals("")){
			if(dname.equals("")){
				dname=lastName;
			}else{
				dname+=(" "+lastName);
			}
		}
		if(sufixName!=null&&!sufixName.trim().equals("")){
			dname+=(", "+sufixName);
		}
		if(dname!=null&&!dname.trim().equals("")){
			dname=dname.trim();
		}
		if(!displayName.equals(dname)) {
			if (!Utility.validateEmail(displayName)) {
				if (dname.trim().equals("") || displayName.equalsIgnoreCase(dname)) {
					bean.setPrefix(null);
					bean.setGivenName(displayName);
					bean.setMiddleName(null);
					bean.setFamilyName(null);
					bean.setSuffix(null);
				} else {
					// Otherwise each part found in the remaining display name is cut from its
					// front by the part's length, and each part not found is cleared; e.g. display
					// name Ann Lee with prefix Dr, given Ann and family Lee clears the prefix,
					// strips Ann to leave Lee, then strips Lee.
					if (prefixName != null && !prefixName.trim().equals("")) {
						if (displayName.contains(prefixName)) {
							displayName = displayName.substring(prefixName.length()).trim();
						} else {
							bean.setPrefix(null);
						}
					}
					if (sufixName != null && !sufixName.trim().equals("")) {
						if (displayName.contains(sufixName)) {
							displayName = displayName.substring(0, displayName.indexOf(sufixName)).trim();
							if (displayName.endsWith(",")) {
								displayName = displayName.substring(0, displayName.indexOf(",")).trim();
							}
						} else {
							bean.setSuffix(null);
						}
					}
					if (firstName != null && !firstName.trim().equals("")) {
						if (displayName.contains(firstName)) {
							displayName = displayName.substring(firstName.length()).trim();
						} else {
							bean.setGivenName(null);
						}
					}
					if (middleName != null && !middleName.trim().equals("")) {
						if (displayName.contains(middleName)) {
							// When the remaining text is just the family name, the middle name is
							// cleared instead of being stripped.
							if (displayName.equalsIgnoreCase(lastName)) {
								bean.setMiddleName(null);
							} else {
								displayName = displayName.substring(middleName.length()).trim();
							}

						} else {
							bean.setMiddleName(null);
						}
					}
					if (lastName != null && !lastName.trim().equals("")) {
						if (displayName.contains(lastName)) {
							displayName = displayName.substring(lastName.length()).trim();
						} else {
							bean.setFamilyName(null);
						}
					}
				}
			} else {
				bean.setPrefix(null);
				bean.setGivenName(displayName);
				bean.setMiddleName(null);
				bean.setFamilyName(null);
				bean.setSuffix(null);
			}
		}
	}

	/**
	 * Owns progress notification 123456789 on channel "435263", the same id startBackup
	 * clears on permission denial.
	 */
	private class NotificationHelper {
		/**
		 * Set in createNotification; the other methods use it and so depend on that call having
		 * run first.
		 */
		private NotificationManager mNotificationManager;
		private int NOTIFICATION_ID = 123456789;
		private final CharSequence DISPLAY_MESG = "Backing up Contact(s)";
		private Context mContext;
		/**
		 * Last percentage posted; progressUpdate posts again only when the value changes.
		 */
		public int last = 0;
		public NotificationHelper(Context mContext) {
			this.mContext = mContext;
		}
		/**
		 * Posts the progress notification with an empty bar, and also sets the outer out to null
		 * so the next startGeneratingContactsXml opens a fresh zip file.
		 */
		private void createNotification() {
			out=null;
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence contentText = DISPLAY_MESG;
			long notifTime = System.currentTimeMillis();
			NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, "435263");
			notifBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			notifBuilder.setContentTitle("IBackup");
			notifBuilder.setContentText(contentText);
			notifBuilder.setTicker(contentText);
			notifBuilder.setWhen(notifTime);
			notifBuilder.setProgress(100, 0, false);
			notifBuilder.setOnlyAlertOnce(true);
			notifBuilder.setOngoing(false);
			Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notifBuilder.setContentIntent(contentIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			mNotificationManager.notify(NOTIFICATION_ID, notifBuilder.build());
		}
		/**
		 * The percentage is computed in long arithmetic and truncated before rounding, e.g. 8192
		 * of 40960 bytes gives 819200 / 40960 = 20 and 40959 of 40960 gives 99; zero bytes or a
		 * zero total show 0. Posting only on a change limits updates to at most one per percent.
		 */
		private void progressUpdate(long len, long totalCount) {
			int percentageComplete = 0;
			if (len != 0 && totalCount != 0) {
				percentageComplete = Math.round(100 * len / totalCount);
			}
			if(percentageComplete!=last) {
				long notifTime = System.currentTimeMillis();

				NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, "435263");
				notifBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				notifBuilder.setContentTitle("IBackup");
				notifBuilder.setContentText(DISPLAY_MESG);
				notifBuilder.setWhen(notifTime);
				notifBuilder.setProgress(100, percentageComplete, false);
				notifBuilder.setOnlyAlertOnce(true);
				notifBuilder.setOngoing(false);
				Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
				PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				notifBuilder.setContentIntent(contentIntent);
                Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

				mNotificationManager.notify(NOTIFICATION_ID, notifBuilder.build());
				last = percentageComplete;
			}
		}

		/**
		 * Shows a full bar; generateContactXmlForUpload calls it when a helper already exists as
		 * contact reading starts.
		 */
		private void totalRequestUpdate() {
			long notifTime = System.currentTimeMillis();
			NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext, "435263");
			notifBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			notifBuilder.setContentTitle("IBackup");
			notifBuilder.setContentText(DISPLAY_MESG);
			notifBuilder.setWhen(notifTime);
			notifBuilder.setProgress(100, 100, false);
			notifBuilder.setOnlyAlertOnce(true);
			notifBuilder.setOngoing(false);
			Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notifBuilder.setContentIntent(contentIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			mNotificationManager.notify(NOTIFICATION_ID, notifBuilder.build());
		}

		/**
		 * Cancels only the progress notification; the result notification posted by
		 * showNotification stays.
		 */
		public void completed() {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

		/**
		 * Cancels every notification this app has posted, not only this helper's.
		 */
		public void cancelAll() {
			mNotificationManager.cancelAll();
		}

	}

}
