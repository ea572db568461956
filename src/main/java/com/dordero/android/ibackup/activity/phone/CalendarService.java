/*
 * Backs up the device's calendar events as one zipped XML file on a remote server, running as an
 * IntentService so the work happens on a background thread. The path is fixed: events and their
 * reminders are read from the calendar content provider, written to events.xml, zipped to <device
 * id>.zip, checked against the server by content hash, and uploaded only when the server does not
 * already hold that hash. The outcome string then drives a notification, an upload summary and a
 * broadcast that can start the next backup. A shared stop flag in UtilityBackupAll is polled
 * through checkStatus between steps and inside loops, and cached fields (settings, root, dir,
 * upload path, notification helper) are filled in lazily by whichever method needs them first.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import permissions.dispatcher.PermissionUtils;

/**
 * Android creates the service through the no-argument constructor and runs onHandleIntent on one
 * worker thread, one intent at a time, so the mutable fields below are only touched from that
 * thread, apart from onCreate and onDestroy.
 */
public class CalendarService extends IntentService {

	/**
	 * Server folder for the backup, built lazily as "/" + model/device id + "/Calendar/";
	 * "calendar.xml" is appended to it in the File_path request headers.
	 */
	private String strXmlUploadPath = null;
	private NotificationHelper mNotificationHelper;
	private Context mContext;
	/**
	 * Byte size of the zip being uploaded, set in uploadToServer before the send loop and read by
	 * publishProgress as the denominator of the percentage.
	 */
	private long contentLength;
	private SharedPreferences settings;
	/**
	 * External storage root and the app's calendar working directory; several methods fill these
	 * in if null, and all of them build the same path so the XML, the zip and the upload agree on
	 * file locations.
	 */
	private File root;
	private File dir;
	/**
	 * Held only during the check-and-upload phase, and only when the device is online over Wi-Fi.
	 */
	private WifiManager.WifiLock _wifiLock;
	private WifiManager wifiManager;
	/**
	 * Created in onCreate, which runs on the main thread, so toasts posted from the worker thread
	 * through it are shown on the main looper.
	 */
	private Handler mHandler;
	/**
	 * All four must be granted; if any one is missing, event reading is skipped and the
	 * permission-denied path clears the calendar backup state.
	 */
	private String[] calendarPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};

	/**
	 * The string becomes the name of the IntentService worker thread.
	 */
	public CalendarService() {
         this("Calendar Service");
     }
	
	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	public CalendarService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The context and preferences are cached on first use; onDestroy clears settings, so each
		// new service instance reads the preferences again.
		if (mContext == null) {
			mContext = this.getApplicationContext();
		}
		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		// The intent is ignored unless the "currentbackup" preference is "Calendar"
		// (case-insensitive); a missing key reads as "" and nothing runs.
		if (settings.getString("currentbackup", "").equalsIgnoreCase("Calendar")) {
			if (mNotificationHelper == null) {
				mNotificationHelper = new NotificationHelper(mContext);
			}
			
			// The progress notification is shown before any reading or network work begins.
			mNotificationHelper.createNotification();
			// Any exception is logged and swallowed so the service can finish normally and
			// onDestroy can release the lock and notifications.
			try {
				startCalendarHandling();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Releases the Wi-Fi lock again in case handling threw before its own release; completed()
		// removes the progress notification, and cancelAll() then clears every notification this
		// app has posted.
		_keepOnStop();
		if (mNotificationHelper != null) {
			mNotificationHelper.completed();
			mNotificationHelper.cancelAll();
			mNotificationHelper = null;
		}
		settings=null;
		super.onDestroy();
	}

	/**
	 * Does nothing when offline or not on Wi-Fi, so on mobile data the upload runs without a lock;
	 * each call creates a fresh lock that _keepOnStop releases.
	 */
	private void _keepOnStart() {
		if (!Utility.isOnline(mContext)) return;
		if (!Utility.isCurrentlyUsingWifi(mContext)) return;

		if(wifiManager == null){
			wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		}
		if (wifiManager != null) {
			_wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
			_wifiLock.acquire();
		}
	}

	/**
	 * Can be called repeatedly: the isHeld check prevents releasing twice, so both
	 * startCalendarHandling and onDestroy call it.
	 */
	private void _keepOnStop() {
		if(_wifiLock != null && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
		_wifiLock = null;
		wifiManager = null;
	}

	/**
	 * Drives one backup run. With permissions granted it generates the zip; on "SUCCESS" it takes
	 * the Wi-Fi lock, asks the server about the hash, and uploads only when the answer is no and
	 * the run is not stopped. The permission-denied case resets state and returns without a result
	 * notification. Every other outcome, such as "FAIL" or "No Calendar Events found", falls
	 * through to handleResult.
	 */
	private void startCalendarHandling() {
        Log.i("CalendarService", "--------------> in startCalendarHandling() in Thread: "+ Thread.currentThread().getName());

    	Context ctx = getApplicationContext();
    	SharedPreferences s = ctx.getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE);
    	// This editor is only committed on the permission-denied branch.
    	SharedPreferences.Editor editor = s.edit();

		String strResult;
		if (PermissionUtils.hasSelfPermissions(this, calendarPermissions)) {
			strResult = generateCalendarXmlForUpload();
		} else {
			strResult = getResources().getString(R.string.permission_denied);
		}

		if(strResult.equalsIgnoreCase("SUCCESS")) {
			_keepOnStart();
			// The server check runs before the stop check, but isFileExist itself skips the
			// network when the run is stopped and then reports false.
			boolean exists = this.isFileExist();
			if(!checkStatus()) {
				// When the server already holds the same hash, the outcome is "FILE ALREADY
				// EXISTS" and no bytes are sent.
				strResult = exists ? "FILE ALREADY EXISTS" : this.startCalendarUpload();
			}
			else{

				strResult = "Upload Cancelled";
			}
		} else if (strResult.equalsIgnoreCase(getResources().getString(R.string.permission_denied))) {
			// Setting the calendar status flag marks this backup as stopped, which every later
			// checkStatus sees; the cleared notification id matches NotificationHelper's progress
			// id.
			UtilityBackupAll.setCalendarStatus(true);
			UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Calendar");
			UtilityBackupAll.clearNotification(getApplicationContext(), 23456789, "Calendar", 1);
			editor.putBoolean("backupProgressCalendar", false);
			editor.apply();
			return;
		}

        Log.i("CalendarService", "----------> strResult: "+ strResult+ " in Thread: "+ Thread.currentThread().getName());
       	if(strResult!=null){
       		this.handleResult(strResult);
       	}
       	// Releases the lock taken before the upload; reaching here without it held is harmless.
       	_keepOnStop();
    }
	
	/**
	 * Returns "Upload Cancelled" without touching the provider if the stop flag is set. When
	 * reached from onHandleIntent the helper already exists, so the else branch runs and the bar
	 * is redrawn at 100% while events are read.
	 */
	private String generateCalendarXmlForUpload() {
        Log.i("CalendarService", "--------------> in generateCalendarXmlForUpload() in Thread: "+ Thread.currentThread().getName());
		String result = "";
		if (!checkStatus()) {
				if (settings == null) {
					settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				}
				if (settings.getString("currentbackup", "")
						.equalsIgnoreCase("Calendar")) {
					if (mNotificationHelper == null) {
						mNotificationHelper = new NotificationHelper(mContext);
						mNotificationHelper.createNotification();
					} else {
						mNotificationHelper.totalRequestUpdate();
					}
				}
				result = startGeneratingCalendarXml();
		} else {
			result = "Upload Cancelled";
		}

		return result;
	}
	
	/**
	 * Must run after generateXml, because the hash sent to the server is the MD5 that generateXml
	 * stores for events.xml. Returns true only when the server's error message contains "FILE
	 * ALREADY EXISTS".
	 */
	private boolean isFileExist() {
        Log.i("CalendarService", "------------------> isFileExist() in Thread: "+ Thread.currentThread().getName());

		 if(strXmlUploadPath==null)
		    	strXmlUploadPath = "/"+Utility.getdeviceModel_deviceId(mContext)+"/Calendar/";
		if(settings==null)
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String userName = settings.getString("username", "");
		String serverName = settings.getString("servername", "");
		// Uses the same endpoint as the upload; only the request body differs.
		String strUrl = "https://" + serverName + "/evs/uploadFile";
		String hashCode = UtilityBackupAll.getHashkeyCalendar();

		boolean isfileExists = false;
		if (!checkStatus()) {
			isfileExists = this.hitServerForFileExistCheck(strUrl,strXmlUploadPath,hashCode,userName);
		}
		return isfileExists;
	}
	
	/**
	 * Builds the arguments for uploadToServer from preferences and the same zip path that zipFile
	 * wrote, and returns the server's parsed reply or "Upload Cancelled".
	 */
	private String startCalendarUpload() {
        Log.i("CalendarService", "------------------> startCalendarUpload() in Thread: "+ Thread.currentThread().getName());

		String md5 = Utility.getDeviceID(mContext);
		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}
		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getApplication().getPackageName() + File.separator + "calendar");
		}
		
		String  result = "";
		String fileName = dir + File.separator + md5 + ".zip";
		// Keeps only the last path segment, e.g. ".../calendar/abc123.zip" becomes "abc123.zip",
		// which is the filename sent in the multipart header.
		String fName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
		
		if (strXmlUploadPath == null) {
			strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext)
					+ "/Calendar/";
		}

		if (settings == null) {
			settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}
		
		String userName = settings.getString("username", "");
		String serverName = settings.getString("servername", "");
		String password = settings.getString("password", "");
		String encPassword = settings.getString("encpassword", "");
		// An empty "encpassword" stays empty, and uploadToServer then leaves out the pvtkey part;
		// otherwise the decrypted value is sent.
		String pvtKeyStr = encPassword;
		if(pvtKeyStr != null && !pvtKeyStr.equalsIgnoreCase("")){
			pvtKeyStr = Utility.getDecryptedPvtKey(mContext, encPassword);
		}
		String strUrl = "https://" + serverName +"/evs/uploadFile";
		String encodedFileName = "";
		// UTF-8 is always available in Java, so the catch is not expected to run; if it did, the
		// encoded name would stay "".
		try {
			encodedFileName = URLEncoder.encode(fName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		String hashCode = UtilityBackupAll.getHashkeyCalendar();
		
		// The last stop check before the network upload starts.
		if (!checkStatus()) {
			result = this.uploadToServer(strUrl,strXmlUploadPath,encodedFileName,userName,password,pvtKeyStr,hashCode,fileName);
		} else {
			result = "Upload Cancelled";
		}

		return result;
	}
	
	/**
	 * Always shows the result notification first; without a logged-in user it stops there, with no
	 * summary and no broadcast. "SUCCESS" records the hash in the upload database and reports "S".
	 * "FILE ALREADY EXISTS" and "No Calendar Events found" report nothing, and every other text
	 * reports "F".
	 */
	private void handleResult(String result) {
        Log.i("CalendarService", "------------------> handleResult() in Thread: "+ Thread.currentThread().getName());

		showNotification(result);
		if(!Utility.isLogin(getApplicationContext())){
			return;
		}
		String fName = null;
		if(root==null){
			root = Environment.getExternalStorageDirectory();
		}
		String md5String = Utility.getDeviceID(mContext);
		if(dir == null){
			dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getApplication().getPackageName() + File.separator + "calendar");
		}
		// Recomputes the same zip path used for the upload, so the upload record points at the
		// file that was sent.
		fName = dir + File.separator + md5String + ".zip";
		if(strXmlUploadPath==null)
	    	strXmlUploadPath = "/"+Utility.getdeviceModel_deviceId(mContext)+"/Calendar/";
		
		if(result.trim().equalsIgnoreCase("SUCCESS")){
			String xmlHashCode= UtilityBackupAll.getHashkeyCalendar();
			UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, fName, strXmlUploadPath, xmlHashCode);
			Utility.callUploadsummarytask(mContext,"S","14");
		}
		else if(!(result.trim().equals("FILE ALREADY EXISTS"))&&!(result.trim().equalsIgnoreCase(("No Calendar Events found")))){
				Utility.callUploadsummarytask(mContext,"F","14");
		}
		
		// When not stopped, the progress broadcast is always sent with "SUCCESS", so the backup
		// chain moves on whatever the outcome of this run.
		if(!checkStatus()){
			if (settings == null) {
				settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			if (settings.getString("currentbackup", "").equalsIgnoreCase("Calendar")) {
				if (mNotificationHelper != null) {
					mNotificationHelper.completed();
					mNotificationHelper = null;
				}
				this.sendBroadcastForProgress(0,"SUCCESS");
			}
		}
	}
	
	/**
	 * Posts a hand-built multipart/form-data body. The parts go in this order: uid, pwd, optional
	 * pvtkey, p (server folder), iscontacts, Camera_upload and Photo_MD5, then the zip under
	 * "definition". Several values are repeated as request headers. It returns the parsed server
	 * reply; if the stop flag is set mid-stream it returns "" at once, and the finally block still
	 * closes the file and disconnects.
	 */
	public String uploadToServer(String strUrl, String strXmlPath,String encodedFileName, String uName, String pwd, String pvtKeyStr, String hashCode, String fileName) {

		String absurl = strUrl;
		String xmlSavePath = strXmlPath;
		String response = "fail";
		String result = "";

		HttpsURLConnection conn = null;
		
		DataOutputStream dos = null;

		String existingFileName = fileName;

		// Quoted because it is placed directly after filename= in the Content-Disposition header.
		encodedFileName = "\""+encodedFileName+"\"";

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "AaB03x";

		// bytesAvailable is always set to 8192, so every read buffer is exactly maxBufferSize
		// bytes.
		int bytesRead, bytesAvailable, bufferSize;
		byte[] buffer;
		int maxBufferSize = 8192;

		FileInputStream fis = null;

		try {
			URL url = new URL(absurl);

			conn = (HttpsURLConnection) url.openConnection();

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // The boundary named here must match the "--AaB03x" separators written into the body,
            // or the server cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary="+boundary);
            conn.setRequestProperty("Camera_upload", "Yes");
            conn.setRequestProperty("File_path",xmlSavePath+"calendar.xml");
            conn.setRequestProperty("Photo_MD5", hashCode);
            conn.setRequestProperty("User", uName);


            dos = new DataOutputStream(conn.getOutputStream());

            // The first part opens with "--boundary" and no leading CRLF; every later part starts
            // with CRLF, which also ends the previous part's value.
            dos.writeBytes(twoHyphens+boundary+lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; name=\"uid\""+lineEnd+lineEnd);
    		dos.writeBytes(uName);

    		dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\""+lineEnd+lineEnd);
    		// Text values that may hold non-ASCII characters go through getBytes("UTF-8"), because
    		// DataOutputStream.writeBytes keeps only the low byte of each char.
    		dos.write(pwd.getBytes("UTF-8"));
    		if(pvtKeyStr!=null && !pvtKeyStr.equalsIgnoreCase("")){
    			dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
        		dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\""+lineEnd+lineEnd);
        		dos.write(pvtKeyStr.getBytes("UTF-8"));
    		}
    		String par = xmlSavePath;
    		dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\""+lineEnd+lineEnd);
    		dos.write(par.getBytes("UTF-8"));

    		String isContact = "yes";
    		dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\""+lineEnd+lineEnd);
    		dos.write(isContact.getBytes("UTF-8"));

    		String cameraUpload = "yes";
    		dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\""+lineEnd+lineEnd);
    		dos.write(cameraUpload.getBytes("UTF-8"));

    		dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\""+lineEnd+lineEnd);
    		dos.write(hashCode.getBytes("UTF-8"));
    		
    		dos.writeBytes(lineEnd+twoHyphens+boundary+lineEnd);
    		// After this header, the content type and a blank line, the raw zip bytes follow
    		// directly.
    		dos.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename="+encodedFileName+lineEnd).getBytes("UTF-8"));
    		dos.write(("Content-Type: application/octet-stream" + lineEnd + lineEnd).getBytes("UTF-8"));

    		File file = new File(existingFileName);
    		fis = new FileInputStream (file);

            bytesAvailable = 8192;
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // Reads the zip in 8192-byte chunks until read returns -1. For example, a 20,000-byte
            // file is sent as 8192, 8192 and 3616 bytes, with progress reported at 8192, 16384 and
            // 20000.
            bytesRead = fis.read(buffer);
            long totalUploadedBytes = 0;

            contentLength = file.length();
            
          	while (bytesRead > 0) {
          		// Stops between chunks when the backup is stopped; the request is never finished,
          		// and the empty return makes the result notification silent.
          		if(checkStatus()){
          			fis.close();
          			fis = null;
                    return "";
                }
                dos.write(buffer, 0, bytesRead);
                totalUploadedBytes +=bytesRead;

                publishProgress(totalUploadedBytes);

                bytesAvailable = 8192;
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];

                bytesRead = fis.read(buffer);
          	}
          	

            // The closing delimiter "--AaB03x--" ends the multipart body.
            dos.writeBytes(lineEnd+twoHyphens+boundary+twoHyphens+lineEnd);
            dos.flush();

            dos.close();

            // Reading the response completes the request. An error status makes getInputStream
            // throw, which the catch logs, leaving result as "".
            InputStream is = conn.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is));

			String line;
			StringBuffer resp1 = new StringBuffer();
			while((line = r.readLine()) != null) {
				resp1.append(line);
			}
			result = resp1.toString();
			is.close();
            fis.close();
        }
		catch(Exception e){
			e.printStackTrace();
		}
        finally{
    		if(fis != null){
				 try {
					 fis.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
		 	}
			if (conn != null){
				 try{
					conn.disconnect();
				 } catch (Exception e){
					e.printStackTrace();
				 }
			}
		 }

		 // A blank parsed response turns into "fail", and "ERROR" is replaced by the server's
		 // error text, so callers can match messages such as "INVALID PASSWORD" or "FILE ALREADY
		 // EXISTS".
		 XMLParser xmlParser = new XMLParser(8, mContext);
		 xmlParser.parseDocument(result);
		 String serverServerAddress = xmlParser.getResponse();
		 String serverErrorMessage= xmlParser.getErrorMessage();
		 if(serverServerAddress.trim().equals("")){
			 serverServerAddress = response;
		 } else if(serverServerAddress.trim().equalsIgnoreCase("ERROR")){
			 serverServerAddress = serverErrorMessage;
		 }

		return serverServerAddress;
	}
	
	/**
	 * Swallows every exception so a notification problem can never abort the upload loop.
	 */
	private void publishProgress(Long l) {
		try {
			if (mNotificationHelper != null) {
				mNotificationHelper.progressUpdate(l, contentLength);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends a POST with only the identifying headers and no body, with 60-second connect and read
	 * timeouts. Any exception turns the reply into "fail", which makes the method return false, so
	 * the upload then goes ahead.
	 */
	private boolean hitServerForFileExistCheck(String strUrl,
			String strXmlPath, String hashCode, String userName) {
		if(mContext==null){
			mContext=this.getApplicationContext();
		}
		InputStream inputStream = null;
		String result = "";
		try {
			URL url;
			url = new URL(strUrl);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(60000);
			connection.setConnectTimeout(60000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Camera_upload", "Yes");
			connection.setRequestProperty("File_path", strXmlPath
					+ "calendar.xml");
			connection.setRequestProperty("Photo_MD5", hashCode);
			connection.setRequestProperty("User", userName);
			inputStream = connection.getInputStream();
			if (inputStream != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(
						inputStream));
				StringBuffer resp = new StringBuffer();
				String line1;
				while ((line1 = r.readLine()) != null) {
					resp.append(line1);
				}
				result = resp.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "fail";
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		XMLParser xmlParser = new XMLParser(8, mContext);
		xmlParser.parseDocument(result);
		String serverErrorMessage = xmlParser.getErrorMessage();
		return (serverErrorMessage.trim()).contains("FILE ALREADY EXISTS");
	}
	
	/**
	 * Reads all non-deleted events sorted by dtstart into CalendarInfo objects with their
	 * reminders, then writes the XML and zips it. Returns "SUCCESS", "FAIL", "Upload Cancelled",
	 * "No Calendar Events found", or "" when a NumberFormatException ends the run early.
	 */
	private String startGeneratingCalendarXml() {
		Cursor cursor = null;
		String str = "";
        String accountType;
        String accountName;
        try {
            Log.i("CalendarService", "--------------> in startGeneratingCalendarXml() ");

            ArrayList<String> zipData = new ArrayList<String>();
            ArrayList<String> sync_id = new ArrayList<String>();

            // From API level 14 the provider uses account_type and account_name; older providers
            // expose the owner and account type under other column names.
            if(Build.VERSION.SDK_INT >= 14) {
                accountType = "account_type";
                accountName = "account_name";
            }
            else {
                accountType = "_sync_account_type";
                accountName = "ownerAccount";
            }
            cursor = getCalendarManagedCursor(new String[] { "_id",accountType,accountName, "title","eventLocation","description","eventTimezone",
                            "rrule", "hasAlarm","dtstart","dtend","calendar_id","allDay"}
                    ,"deleted=0", "events");
            Hashtable<String, CalendarInfo> uniqueIDInfo = new Hashtable<String, CalendarInfo>();
            CalendarInfo calendar = new CalendarInfo();
            int rowNo = 0;
            sync_id.clear();
            // Index 0 holds a fixed label, so event number n sits at index n; generateXml reads
            // sync_id.get(i+1) for that reason.
            sync_id.add(0, "CALENDER EVENTS");
            if(cursor != null && cursor.moveToFirst()) {

                    do {
                        // A stop inside the loop only breaks out; the check after the loop then
                        // returns "Upload Cancelled".
                        if (checkStatus())
                            break;
                        rowNo++;
                        CalendarInfo cal = new CalendarInfo();
                        cal.setEventID(cursor.getString(0));
                        cal.setAccountType(cursor.getString(1));
                        try {
                            // Only names containing "@" are kept; any other value, and a null that
                            // makes contains throw, becomes "Phone Calendar".
                            if (cursor.getString(2).contains("@")) {
                                cal.setAccountName(cursor.getString(2));
                            } else {
                                cal.setAccountName("Phone Calendar");
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            cal.setAccountName("Phone Calendar");
                        }
                        cal.settitle(cursor.getString(3));
                        cal.setEventLocation(cursor.getString(4));
                        cal.setDescription(cursor.getString(5));
                        cal.seteventTimezone(cursor.getString(6));
                        String rrule = cursor.getString(7);
                        // Each ";"-separated rule part is matched by name. For example
                        // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives freq 1, interval 2 and byDay
                        // "MO,WE"; DAILY, WEEKLY, MONTHLY and YEARLY map to 0 to 3. The substring
                        // offsets skip "FREQ=", "INTERVAL=", "BYDAY=" and "BYMONTHDAY=".
                        if (rrule != null && rrule.length() > 0) {
                            String rRule[] = cursor.getString(7).split(";");
                            for (int j = 0; j < rRule.length; j++) {
                                if (rRule[j].contains("FREQ")) {
                                    // A non-numeric INTERVAL value makes Integer.valueOf throw
                                    // NumberFormatException, which is caught outside the loop, so
                                    // no XML is written for the run.
                                    String frequency = rRule[j].substring(5);
                                    if (frequency.equalsIgnoreCase("DAILY"))
                                        cal.setFreq(0);
                                    else if (frequency.equalsIgnoreCase("WEEKLY"))
                                        cal.setFreq(1);
                                    else if (frequency.equalsIgnoreCase("MONTHLY"))
                                        cal.setFreq(2);
                                    else if (frequency.equalsIgnoreCase("YEARLY"))
                                        cal.setFreq(3);
                                } else if (rRule[j].contains("INTERVAL"))
                                    cal.setInterval(Integer.valueOf(rRule[j].substring(9)));
                                else if (rRule[j].contains("BYDAY")) {
                                    // substring never returns null, so any BYDAY on a monthly rule
                                    // clears both byDay and freq, as does a weekly rule whose days
                                    // are exactly "MO,TU,WE,TH,FR". The test uses whatever freq is
                                    // set so far, so it depends on FREQ coming before BYDAY in the
                                    // rule.
                                    if ((cal.getFreq() == 2 && rRule[j].substring(6) != null) || (cal.getFreq() == 1 && rRule[j].substring(6).equalsIgnoreCase("MO,TU,WE,TH,FR"))) {
                                        cal.setByDay(null);
                                        cal.setFreq(null);
                                    } else
                                        cal.setByDay(rRule[j].substring(6));
                                } else if (rRule[j].contains("BYMONTHDAY"))
                                    cal.setByDate(rRule[j].substring(11));
                            }
                        }
                        // The raw rule is kept as well, so the XML carries the original text next
                        // to the parsed fields.
                        cal.setRrule(cursor.getString(7));
                        cal.setHasAlarm(cursor.getString(8));
                        cal.setStartTime(cursor.getLong(9));
                        // A dtend of 0 is replaced by start + 3,600,000 ms, a one-hour event.
                        if (cursor.getLong(10) == 0)
                            cal.setEndTime(cursor.getLong(9) + 3600000);
                        else
                            cal.setEndTime(cursor.getLong(10));
                        cal.setCalendarID(cursor.getString(11));
                        cal.setAllDay(cursor.getString(12));

                        calendar = cal;
                        // Runs a separate reminders query for each event row.
                        calendar = getRemainder(calendar);
                        uniqueIDInfo.put(cursor.getString(0), calendar);
                        sync_id.add(rowNo, cursor.getString(0));

                    } while (cursor.moveToNext());

                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                if(!(checkStatus())) {
                    str = generateXml(uniqueIDInfo, sync_id);
                } else {
                    return "Upload Cancelled";
                }
                // generateXml returns the literal "SUCCESS", which is the same interned string, so
                // this reference comparison matches on success.
                if (str != "SUCCESS") {
                    return str;
                }

                if (root == null) {
                    root = Environment.getExternalStorageDirectory();
                }
                if (dir == null) {
                    dir = new File(root.getAbsolutePath() +File.separator + "Android/data" + File.separator + getApplication().getPackageName() + File.separator + "calendar");
                }
                if (str != null) {
                    String name = "events.xml";
                    String fileName = dir + File.separator + name;
                    zipData.add(fileName);
                }
                // A failed zip turns the whole run into "FAIL"; the XML file stays on disk.
                if (!zipFile(zipData)) {
                    str = "FAIL";
                }
            } else {
                // An empty result or a null cursor gives this text, which handleResult neither
                // reports as a failure nor treats as a duplicate.
                str = "No Calendar Events found";
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return str;
	}
	
	private Cursor getCalendarManagedCursor(String[] PROJECTION, String selection, String tableName) {
		// Events are ordered by dtstart and reminders are left unsorted; query exceptions are
		// swallowed, and if both this and the fallback fail, the method returns null.
		Uri eventsPath = Uri.parse("content://com.android.calendar/" + tableName);
		Cursor cursor = null;
		try {
			if (!tableName.equalsIgnoreCase("reminders")) {
				cursor = getContentResolver().query(eventsPath, PROJECTION, selection, null, "dtstart");
			}
			else {
				cursor = getContentResolver().query(eventsPath, PROJECTION, selection, null, null);
			}
		} catch (Exception e) {
		}
		// Fall back to the legacy calendar provider
		if (cursor == null) {
			eventsPath = Uri.parse("content://calendar/" + tableName);
			try {
				if (!tableName.equalsIgnoreCase("reminders")) {
					cursor = getContentResolver().query(eventsPath, PROJECTION, selection, null, "dtstart");
				}
				else {
					cursor = getContentResolver().query(eventsPath, PROJECTION, selection, null, null);
				}
			} catch (Exception e2) {
			}
		}
		return cursor;
	}
	
	private CalendarInfo getRemainder(CalendarInfo cal) {

		Cursor cur = null;
        ArrayList<String> minutes = new ArrayList<String>();
        ArrayList<String> method= new ArrayList<String>();

		// The event id is joined straight into the selection, so the match uses the provider's own
		// id string.
		cur =getCalendarManagedCursor(
		                new String[] { "minutes","method"},"event_id="+cal.getEventID(),"reminders");

        if(cur != null && cur.moveToFirst()) {
            do {
                minutes.add(cur.getString(0));
                method.add(cur.getString(1));
            } while (cur.moveToNext());
        }

        if (cur != null){
            cur.close();
        }
		// minutes and method are parallel lists with one entry per reminder row; an event without
		// reminders gets two empty lists, not null.
		cal.setReminderMin(minutes);
		cal.setReminderMethod(method);
		return cal;
	}
	
	/**
	 * Writes events.xml, replacing any earlier copy, with one <event> per map entry in sync_id
	 * order. After the last event it closes the file, takes its MD5 and stores it as the calendar
	 * hash used for the server check and upload. Failing to open the file returns "FAIL", and an
	 * empty map returns "".
	 */
	private String generateXml(Hashtable<String, CalendarInfo> uniqueIDInfo, ArrayList<String> sync_id)  {
		Log.i("CalendarService", "--------------> in generateXml() ");

        BufferedWriter out = null;
        if (root == null) {
            root = Environment.getExternalStorageDirectory();
        }
        if (dir == null) {
            dir = new File(root.getAbsolutePath() + File.separator + "Android/data"
                    + File.separator + getApplication().getPackageName() + File.separator + "calendar");
        }
        // The directory may not exist on a first run; FileWriter cannot create missing parent
        // folders.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String fileName = dir + File.separator + "events.xml";

        try {
            out = new BufferedWriter(new FileWriter(fileName));
        } catch (IOException e) {
            return "FAIL";

        }
        String md5String = "";
        String result = "";
        StringBuilder sb = new StringBuilder();
        DateFormat.getDateFormat(this);
        DateFormat.getTimeFormat(this);
        
        try {
        // written counts the events written so far. For example, with 3 events it goes 1, 2, 3,
        // and only when it equals the map size is the closing tag written and the hash taken.
        if (uniqueIDInfo != null && uniqueIDInfo.size() > 0) {
            int written = 1;
            int count = uniqueIDInfo.size();
            for (int i = 0; i < count; i++) {
                try {
                    if (written == 1) {
                        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<events>\n");
                    }
                    // i+1 skips the label at index 0 of sync_id.
                    CalendarInfo mCalendar = uniqueIDInfo.get(sync_id.get(i+1));
                    sb.append("<event>"+"\n");
                    sb.append("<calendar>\n");
                    // calendarType carries the calendar_id column value.
                    appendXML("calendarType", String.valueOf(mCalendar.getCalendarID()),null,sb);                                          //calendarType
                    appendXML("calendarTitle", mCalendar.getAccountName(),null,sb);                                                    //calendarTitle
                    sb.append("</calendar>"+"\n");
                    appendXML("eventIdentifier", mCalendar.getEventID(),null,sb);
                    appendXML("account_type", mCalendar.getAccountType(),null,sb);
                    appendXML("title", mCalendar.gettitle(),null,sb);                                                                  //title
                    appendXML("location",mCalendar.getEventLocation(),null,sb);
                    appendXML("notes", mCalendar.getDescription(),null,sb);
                    // Start and end are epoch milliseconds written as decimal text.
                    appendXML("startDate", mCalendar.getStartTime()+"",null,sb);                                                              //startDate
                    appendXML("endDate", mCalendar.getEndTime()+"",null,sb);                                                                //endDate
                    appendXML("timeZone", mCalendar.geteventTimezone(),null,sb);                                                            //timeZone
                    appendXML("isAllDay", String.valueOf(mCalendar.getAllDay()),null,sb);                                                               //isAllDay
                    getRemainderXml(mCalendar,sb);                                                                             //alarm
                    getRRuleXml(mCalendar,sb);
                    sb.append("</event>"+"\n");
                    out.write(sb.toString());
                    // The builder is reused for every event and emptied after each write, so no
                    // event is written twice.
                    sb.delete(0, sb.length());
                    if (written != uniqueIDInfo.size()) {
                        written++;
                    }
                    else {
                        out.write("</events>\n");
                        out.flush();
                        out.close();
                        // The hash is taken only after the file is closed, so it covers the
                        // complete document.
                        md5String = Utility.getMd5FromFile(fileName);
                        if (md5String != null) {
                            UtilityBackupAll.sethashkeyCalendar(md5String);
                            result = "SUCCESS";
                        } else {
                            result = "FAIL";
                        }
                    }
                } catch (IOException e) {
                    result = "FAIL";
                }
            }
        }
        } finally {
            try {
                // Closing again after the close in the loop has no effect on a Writer.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
	}
	
	/**
	 * Returns the result of compressing the listed files into
	 * root/Android/data/<package>/calendar/<device id>.zip, the same path the upload reads. A null
	 * or empty list returns true without creating anything.
	 */
	private boolean zipFile(ArrayList<String> zipData) {
		String zipFile = null;

			if (zipData != null) {
				if (zipData.size() > 0) {
					if (root == null) {
						root = Environment.getExternalStorageDirectory();
					}
					String m = Utility.getDeviceID(mContext);
					zipFile = root.getAbsolutePath() + File.separator + "Android/data" + File.separator + getApplication().getPackageName() + File.separator + "calendar" + File.separator + m + ".zip";
					Compress c = new Compress(zipData, zipFile);
					return c.zip();
				}
			}
			return true;
	}
	
	private boolean checkStatus() {
        // A set calendar status flag means the backup was stopped. Every check that sees it also
        // sends a progress broadcast, so repeated checks in a stopped run send it again each time.
        if (UtilityBackupAll.getCalendarStatus()) {
        	this.sendBroadcastForProgress(0,"");
            return true;
        }
        else
        	return false;
	}

	/**
	 * Null or blank values are skipped, so the tag is left out entirely. For example, data "a]]>b"
	 * is written as "<![CDATA[a]]]]><![CDATA[>b]]>", which reads back as the original text.
	 */
	private void appendXML(String tag, String data,String id,StringBuilder sb) {
		if (data != null) {
			if (data.trim().length() > 0) {
				if(id!=null)
					sb.append("<" + tag + " id=\"" + id + "\">");
				else
					sb.append("<" + tag + ">");
				// Split any CDATA terminator in the data so it cannot close the section early
				sb.append("<![CDATA["+ data.replace("]]>", "]]]]><![CDATA[>") + "]]>");
				sb.append("</" + tag + ">\n");
			}
		}
	}
	
	/**
	 * Writes one <alarm> per reminder, pairing method and minutes by index; the offset is in
	 * seconds, so a 10-minute reminder becomes "600".
	 */
	private void getRemainderXml(CalendarInfo mCalendar, StringBuilder sb) {
        if (mCalendar.getReminderMin()!=null && mCalendar.getReminderMin().size() > 0) {
            ArrayList<String> minArry = mCalendar.getReminderMin();
            ArrayList<String> methodArry = mCalendar.getReminderMethod();
            for (int i = 0; i < minArry.size(); i++) {
                sb.append("<alarm>\n");
                appendXML("alarmtype",methodArry.get(i),null,sb);
                appendXML("relativeOffset",String.valueOf(Long.valueOf(minArry.get(i)) * 60),null,sb);
                sb.append("</alarm>\n");
            }
        }
    }
	
	private void getRRuleXml(CalendarInfo mCalendar,StringBuilder sb) {
        // Only events with a recurrence rule get a <recurrenceRule> block; parsed fields go
        // through String.valueOf before appendXML's blank test.
        if (mCalendar.getRrule() != null) {
            sb.append("<recurrenceRule>\n");
            appendXML("rrule",mCalendar.getRrule(),null,sb);
            appendXML("frequency",String.valueOf(mCalendar.getFreq()),null,sb);
            appendXML("interval", String.valueOf(mCalendar.getInterval()),null,sb);
            appendXML("byDate",String.valueOf(mCalendar.getByDate()),null,sb);
            appendXML("byDay",String.valueOf(mCalendar.getByDay()),null,sb);
            sb.append("</recurrenceRule>\n");
        }
    }

	private void sendBroadcastForProgress(int progress,String result) {
			if(settings == null) {
				settings = getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE);
			}
			// Does nothing unless the calendar is the current backup in the chain.
			if(settings.getString("currentbackup", "").equalsIgnoreCase("Calendar")) {
				// When stopped, the UI update is sent and the next backup starts whatever the
				// result text is.
				if(UtilityBackupAll.getCalendarStatus()) {
					Utility.sendbroadcastForUpdate(mContext);
					if(settings.getString("currentbackup", "").equalsIgnoreCase("Calendar")) {
						UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 1));
					}
				}
				else {
					Utility.sendbroadcastForUpdate(mContext);
					// When not stopped, only "SUCCESS" or "FILE ALREADY EXISTS" start the next
					// backup; handleResult always passes "SUCCESS".
					if((result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("FILE ALREADY EXISTS")) && settings.getString("currentbackup", "").equalsIgnoreCase("Calendar")) {
						UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 1));
					}
				}
			}
	}
	
	/**
	 * Only "SUCCESS", "FILE ALREADY EXISTS" and "FAIL" reach the result notification below.
	 * Cancellation and account errors show a toast on the main thread and return, and credential
	 * or account errors first delete all app data. An invalid server address asks HttpUtils for
	 * the address again, and any other text returns silently.
	 */
	private void showNotification(String strResult) {

		String notificationMessage = "";
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationTittle = "Backup";
        if (strResult != null && strResult.equalsIgnoreCase("SUCCESS")) {
                notificationMessage = "Backed up Calendar Event(s)";
                notificationTittle = "Backed up";
        } else if (strResult != null && strResult.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                notificationMessage = "Event(s) backup are up-to-date";
                notificationTittle = "Backup up-to-date";
        } else if (strResult != null && strResult.equalsIgnoreCase("Upload Cancelled")) {

                // Toasts need a looper thread, so they are posted through the handler created on
                // the main thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(),"Calendar backup cancelled", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

                return;

        } else if (strResult != null && strResult.equalsIgnoreCase("FAIL")) {
                notificationMessage = "Event(s) backup failed";
                notificationTittle = "Backup failed";
        } else if (strResult != null
                    && (strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD"))) {
                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(),R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });

                return;
        } else if (strResult != null && strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                if (settings == null) {
                    settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                }
                String strUserId = settings.getString("username", "");
                String strPassword = settings.getString("password", "");
           		HttpUtils.getServerAddress(strUserId, strPassword, getApplicationContext());
           		return;
        } else if (strResult != null && (strResult.equalsIgnoreCase("AUTHENTICATION FAILED"))) {

                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                @Override
                public void run() {
                	Toast toast = Toast.makeText(getApplicationContext(),R.string.MSG_AUTHEHTICATION_FAILED,Toast.LENGTH_SHORT);
                	toast.show();
                }
                });
                return;
        } else if (strResult != null && (strResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))) {
                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {

                @Override
                public void run() {
               	Toast toast = Toast.makeText(getApplicationContext(),R.string.account_not_yet_configured,Toast.LENGTH_SHORT);
						toast.show();
                }
                });
                return;
        } else if (strResult != null && (strResult.equalsIgnoreCase("you are trying to access a canceled account."))) {
                Utility.deleteAlldata(getApplicationContext());
                mHandler.post(new Runnable() {
                @Override
                public void run() {
               	Toast toast = Toast.makeText(getApplicationContext(),R.string.try_to_access_cancelled_account,Toast.LENGTH_SHORT);
						toast.show();
                }
                });
                return;

        } else if (strResult != null && strResult.indexOf("Your account is temporarily unavailable") != -1) {
                mHandler.post(new Runnable() {

                	@Override
                    public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(),R.string.ERROR_ACCOUNT_MAINTENANCE,
                            Toast.LENGTH_SHORT);
					toast.show();
                    }
                    });
            return;
        } else {
            return;
        }
        if(settings==null){
            settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        }
        // A scheduled run also records the title and the time, formatted as "MMM dd, yyyy, hh:mm
        // aa" in parentheses, when the user preference "1" is true.
        if(settings.getString("schedulestatus", "").equalsIgnoreCase("started"))
        {
            SharedPreferences userData = getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), MODE_PRIVATE);
            settings.getString("currentbackup", "");
            if(userData.getBoolean("1", false))
            {
                SimpleDateFormat sdf =new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
                String currentDate=sdf.format(new Date());
                UtilityBackupAll.setScheduleCalendarStatus(notificationTittle + " (" + currentDate + ")");
            }
        }

        String tickerText = notificationMessage;
        long when = System.currentTimeMillis();
        // Id 2345678 is separate from the progress id 23456789, so removing the progress
        // notification leaves this result in place.
        NotificationCompat.Builder  mBuilder =	new NotificationCompat.Builder(mContext,"435263");
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle("IBackup");
        mBuilder.setContentText(tickerText);
        mBuilder.setTicker(tickerText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent notificationIntent = new Intent(mContext,  BackupallActivtiy.class);
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // On Android 8 and later a notification is only shown if its channel exists, so the
        // channel is created before notify.
        Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
        if(mNotificationManager!=null){
        	mNotificationManager.notify(2345678, mBuilder.build());
        }
    }
	
	/**
	 * An inner class so it can reach the service's settings field. createNotification must run
	 * before the other methods, because it sets mNotificationManager, and each place here that
	 * creates a helper calls it right away.
	 */
	private class NotificationHelper {
		
		private NotificationManager mNotificationManager;
	    /**
	     * The same id is cleared by UtilityBackupAll.clearNotification on the permission-denied
	     * path.
	     */
	    private int NOTIFICATION_ID = 23456789;
	    private final CharSequence DISPLAY_MESG = "Backing up Calendar Event(s)";
	    /**
	     * The last percentage posted; progressUpdate compares against it before rebuilding the
	     * notification.
	     */
	    public int last = 0;
	    private Context mContext;
	    
	    public NotificationHelper(Context context) {
			mContext = context;
		}
	    
	    private void createNotification() {
			mNotificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = DISPLAY_MESG;
			long when = System.currentTimeMillis();
            NotificationCompat.Builder  mBuilder =	new NotificationCompat.Builder(mContext,"435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle("IBackup");
            mBuilder.setContentText(tickerText);
            mBuilder.setTicker(tickerText);
            mBuilder.setWhen(when);
            mBuilder.setProgress(100, 0, false);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
			
	        Intent notificationIntent = new Intent(mContext,  BackupallActivtiy.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(
	                    mContext, 0, notificationIntent,
	                    PendingIntent.FLAG_UPDATE_CURRENT);

	        mBuilder.setContentIntent(contentIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	    
	    /**
	     * The percentage is worked out in long arithmetic, so 100 * l cannot overflow int for
	     * large files. For example, l = 16384 with contentLength = 20000 gives 1638400 / 20000 =
	     * 81%. A new notification is posted only when the whole number changes.
	     */
	    private void progressUpdate(long l, long contentLength) {
	        if (l > contentLength) {
	            String downloaded = calculateTransfer(contentLength);
	        } else {
	            String downloaded = calculateTransfer(l);
	        }
	        String contentLeng = calculateTransfer(contentLength);
	        int progress = ((int)((100 * l) / contentLength));
	        if (progress != last) {
	            //No need to increase number of API calls
	            CharSequence tickerText = DISPLAY_MESG;
	            long when = System.currentTimeMillis();
                NotificationCompat.Builder  mBuilder =	new NotificationCompat.Builder(mContext,"435263");
                mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
                mBuilder.setContentTitle("IBackup");
                mBuilder.setContentText(tickerText);
                mBuilder.setWhen(when);
                mBuilder.setProgress(100, progress, false);
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setOngoing(false);

	            Intent notificationIntent = new Intent(mContext,  BackupallActivtiy.class);
	            PendingIntent contentIntent = PendingIntent.getActivity(
	                        mContext, 0, notificationIntent,
	                        PendingIntent.FLAG_UPDATE_CURRENT);
	            mBuilder.setContentIntent(contentIntent);
                Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
	            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	            last = progress;
	        }
	    }

	    /**
	     * Converts a byte count to one decimal with a unit. For example, 1,500,000 is divided by
	     * 1048575, giving "1.4Mb", and 2048 gives "2.0Kb". Values of 1023 or less stay in "b".
	     */
	    private String calculateTransfer(Long l) {
	        if (l> 1048575) {
	            return roundFloat(Float.valueOf((l)/(float)(1048575))) + "Mb";
	        } else if (l> 1023) {
	            return roundFloat(Float.valueOf((l)/(float)(1024))) + "Kb";
	        } else {
	            return roundFloat(Float.valueOf((l))) + "b";
	        }
	    }
	    
	    /**
	     * Rounds to one decimal place: 1.4305 times 10 is 14.305, which rounds to 14 and divides
	     * back to 1.4.
	     */
	    public Float roundFloat(Float f) {
	         float places = (float) Math.pow(10.0, (double) 1);
	         return ((float) Math.round(f * places)) / places;
	    }
	    
	    /**
	     * Replaces the progress notification under the same id with a full 100/100 bar, shown
	     * while events are being read.
	     */
	    private void totalRequestUpdate() {
	    	
	    	long when = System.currentTimeMillis();
            NotificationCompat.Builder  mBuilder =	new NotificationCompat.Builder(mContext,"435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle("IBackup");
            mBuilder.setContentText(DISPLAY_MESG);
            mBuilder.setWhen(when);
            mBuilder.setProgress(100, 100, false);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
	       
	        Intent notificationIntent = new Intent(mContext,  BackupallActivtiy.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(
	                    mContext, 0, notificationIntent,
	                    PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(contentIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    }
	    
	    /**
	     * Removes only the progress notification; cancelAll below removes every notification of
	     * the app. Both reset "showPasscode".
	     */
	    public void completed() {
			mNotificationManager.cancel(NOTIFICATION_ID);
			clearShowPasscodeInPreferences();	
		}
		
		public void cancelAll() {
			mNotificationManager.cancelAll();
			clearShowPasscodeInPreferences();
		}
		
		/**
		 * commit writes synchronously before returning, unlike the apply used on the
		 * permission-denied path.
		 */
		private void clearShowPasscodeInPreferences(){
			if(settings==null)
				settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("showPasscode", " ");
			editor.commit();
		}
	}
}
